/*
 * Builds a relay punch schedule file from an event database, either by replaying the punches
 * recorded for the event or by generating simulated ones. buildSchedule picks the path. Replay
 * goes through loadScheduleDataFromOLA. Generation goes through loadDataFromOLA, then
 * generateSchedule draws times, then validateForks compares split counts across teams. Both paths
 * fill one shared tree of classes, teams, legs and runners, keyed by class name, entry id, leg
 * number and result id, and every int time in it is whole seconds after referenceTime. writeToFile
 * serialises that tree through toString, and writeSICardAssignFile can add a second file mapping
 * assigned card numbers to bib, leg and runner position.
 */
package sol.ola.simulationbuilder.schedulebuilder.relaybuilder;

import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import sol.ola.simulationbuilder.db.DatabaseConnection;
import sol.ola.simulationbuilder.schedulebuilder.Control;
import sol.ola.simulationbuilder.schedulebuilder.IScheduleBuilder;
import sol.ola.simulationbuilder.schedulebuilder.Runner;

/**
 * One instance holds the tree, leader times, reference time and card counter for a build. Nothing
 * resets raceClasses, leaderTimes, referenceTime or siCard5Number, so a second buildSchedule call
 * on the same instance adds to the first one's data.
 */
public class RelayBuilder implements IScheduleBuilder {

	/**
	 * Class name to class. Each class holds teams by entry id, each team holds legs by leg number,
	 * and each leg holds runners by result id.
	 */
	private HashMap<String, RelayRaceClass> raceClasses;
	/**
	 * For each class name, maps leg number to the earliest simulated finish second seen on that
	 * leg. generateSchedule fills it, and the chase-start rule reads the entry for the previous
	 * leg.
	 */
	private HashMap<String, HashMap<Integer, Integer>> leaderTimes;
	/**
	 * Zero point for all int times. It is set once, from the raceDate of the first row read, and
	 * later rows never change it.
	 */
	private Date referenceTime;
	/**
	 * Ideal time in seconds used for a leg whose estimatedBestTime is 0.
	 */
	private int defaultIdealTime;
	/**
	 * Holds validateForks' result on the generation path and stays false on the replay path.
	 */
	private boolean validForks = false; // Only really used in a simulation case
										// to validate the forks
	private boolean assignSICardsAtCheckin;
	private String assignSICardFileName; // Just in cases where
											// assignSICardsAtCheckin is true
	private int siCard5Number;

	/**
	 * Call this before buildSchedule. Enabling it selects a literal 0 card number in the load
	 * query and drops the card join, makes generateSchedule hand out card numbers, and makes
	 * buildSchedule write fileName as a second file.
	 */
	public void setAssignSICardsAtCheckin(boolean assignSICardsAtCheckin,
			String fileName) {
		this.assignSICardsAtCheckin = assignSICardsAtCheckin;
		this.assignSICardFileName = fileName;
	}

	public RelayBuilder() {
		referenceTime = null;
		defaultIdealTime = 900;
		assignSICardsAtCheckin = false;
		assignSICardFileName = null;
		// Next card number handed out by getSICardNumber, increasing by one per timed runner:
		// 20000, 20001 and so on.
		siCard5Number = 20000;
		raceClasses = new HashMap<String, RelayRaceClass>();
		leaderTimes = new HashMap<String, HashMap<Integer, Integer>>();
	}

	public void setDefaultIdealTime(int defaultIdealTime) {
		this.defaultIdealTime = defaultIdealTime;
	}

	/**
	 * Start methods are compared case-insensitively with raceclasses.startMethod. Only TIME_START
	 * leads into the allocation-method rules, and PUNCH_START and PUNCH_TIME_START are the only
	 * two that give a runner a start punch.
	 */
	private static final String TIME_START = "allocatedStart"; // FIXME: Put in
																// constant
																// class
	private static final String PUNCH_START = "punchingStart";
	private static final String PUNCH_TIME_START = "limitedPunchingStart";

	/**
	 * Replay path: rebuilds each runner from the real recorded punches. With addFinish, a runner
	 * with no stored finish time gets a finish 5 s before readout.
	 */
	private void loadScheduleDataFromOLA(DatabaseConnection db, int eventId,
			boolean addFinish) {
		// One row per punch, ordered by race, result and punch order, so a runner's rows arrive
		// together and controls are appended in punching order. Rows with a null punchingTime are
		// excluded, and the inner joins drop results that have no card or no raw card data.
		String SQL = "SELECT ec.name, ec.numberOfLegs, er.raceDate, "
				+ "epc.cardNumber, pe.punchingCode, pe.punchingTime,"
				+ "r.resultId, r.startTime, r.finishTime, r.entryId, r.bibNumber, r.relayPersonOrder,"
				+ "rfepc.readInTime, rfepc.checkTime, rc.startMethod, rc.relayLeg "
				+ "FROM events e "
				+ "INNER JOIN eventraces er ON e.eventId = er.eventId "
				+ "INNER JOIN raceclasses rc ON er.eventRaceId = rc.eventRaceId "
				+ "INNER JOIN eventclasses ec on rc.eventClassId = ec.eventClassId "
				+ "INNER JOIN results r ON rc.raceClassId = r.raceClassId "
				+ "INNER JOIN electronicpunchingcards epc ON r.electronicPunchingCardId = epc.cardId "
				+ "INNER JOIN punchingentries pe ON r.resultId = pe.result "
				+ "INNER JOIN rawdatafromelectronicpunchingcards rfepc ON r.rawDataFromElectronicPunchingCardsId = rfepc.ID "
				+ "WHERE e.eventId = ? " + "AND pe.punchingTime IS NOT NULL "
				+ "ORDER BY er.eventRaceId, r.resultId, pe.ordered";
		try (PreparedStatement pstmt = db.getConnection().prepareStatement(SQL)) {
			pstmt.setInt(1, eventId);
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				Date raceDate = rs.getTimestamp("raceDate");
				String raceClassName = rs.getString("name");
				String startMethod = rs.getString("startMethod");
				int noOfLegs = rs.getInt("numberOfLegs");
				// Zero legs in the class, or leg 0 on a row, is treated as 1 so that leg index 1
				// always exists.
				if (noOfLegs == 0)
					noOfLegs = 1;
				int entryId = rs.getInt("entryId");
				int bibNumber = rs.getInt("bibNumber");
				int relayLeg = rs.getInt("relayLeg");
				if (relayLeg == 0)
					relayLeg = 1;
				int resultId = rs.getInt("resultId");
				int runnerOrder = rs.getInt("relayPersonOrder");
				int siCardNumber = rs.getInt("cardNumber");
				int checkTime = rs.getInt("checkTime");
				Date startTime = rs.getTimestamp("startTime");
				Date finishTime = rs.getTimestamp("finishTime");
				Date readInTime = rs.getTimestamp("readInTime");
				int controlCode = rs.getInt("punchingCode");
				Date punchTime = rs.getTimestamp("punchingTime");

				// Only the first row sets the reference, so events with several races measure
				// every race's times from the first race's date.
				if (referenceTime == null)
					referenceTime = raceDate;

				addScheduledPunch(raceClassName, startMethod, siCardNumber,
						startTime, controlCode, entryId, noOfLegs, relayLeg,
						resultId, punchTime, finishTime, readInTime,
						checkTime, addFinish, bibNumber, runnerOrder);

			}

		} catch (SQLException e) {
			// On a database error the stack trace is printed and the method returns, keeping
			// whatever rows were already added to the tree.
			e.printStackTrace();
		}
	}

	/**
	 * Finds or creates the class, team, leg and runner for the row. Clear, check, start, finish
	 * and readout are set only when the runner is first created, from that first row's values,
	 * while every call appends one control punch.
	 */
	private void addScheduledPunch(String raceClassName, String startMethod,
			int siCardNumber, Date startTime, int controlCode, int entryId,
			int noOfLegs, int relayLeg, int resultId, Date punchTime,
			Date finishTime, Date readInTime, int checkTime, boolean addFinish,
			int bibNumber, int runnerOrder) {

		RelayRaceClass raceClass;
		if ((raceClass = raceClasses.get(raceClassName)) == null) {
			raceClasses.put(raceClassName, raceClass = new RelayRaceClass(
					raceClassName, noOfLegs));
		}

		Team team;
		if ((team = raceClass.getTeams().get(entryId)) == null) {
			raceClass.addTeam(entryId, team = new Team(raceClass.getNoOfLegs()));
		}

		Leg leg;
		if ((leg = team.getLeg(relayLeg)) == null) {
			team.setLeg(relayLeg, leg = new Leg());
		}

		Runner runner;
		if ((runner = leg.getRunners().get(resultId)) == null) {
			leg.addRunner(resultId, runner = new Runner("JD", startTime,
					siCardNumber, 0, bibNumber, runnerOrder));

			// pt becomes the punch's seconds since midnight plus 12 hours. The hour, minute and
			// second are read in the JVM's default time zone.
			Calendar cal = Calendar.getInstance();
			cal.setTime(punchTime);
			int pt = cal.get(Calendar.HOUR_OF_DAY) * 60 * 60
					+ cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND);
			pt += 12 * 60 * 60;
			// Discard 12 hours, this is the approx difference in time or
			// time diff, if both are negative
			int diff = (pt - checkTime) % (12 * 60 * 60);

			// Example: a punch at 10:00:00 gives pt = 36000 + 43200 = 79200. With checkTime 35000,
			// diff = 44200 % 43200 = 1000, so check lands 1000 s before the punch's offset. Java's
			// % keeps the dividend's sign, so a negative pt - checkTime gives a negative diff and
			// puts check after the punch.
			int checkTimeSimulation = getPunchTime(punchTime) - diff;

			// When checkTime is 0xEEEE, neither clear nor check is set, and assignSICardToString
			// later leaves the runner out.
			if (checkTime != 0xEEEE) { // Workaround
				// Just 5 sec before check time, to get a small but out of the
				// way gap
				runner.setClear(getControl(1, checkTimeSimulation - 5));
				runner.setCheck(getControl(2, checkTimeSimulation));
			}
			// Timed-start methods get no start punch. A punch start also needs a stored startTime.
			if ((startMethod.equalsIgnoreCase(PUNCH_START) || startMethod
					.equalsIgnoreCase(PUNCH_TIME_START))
					&& startTime != null) {
				runner.setStart(getControl(3, getPunchTime(startTime)));
			}
			// A stored finish time wins. Otherwise addFinish derives one from readInTime, and with
			// neither the runner has no finish, which toString reports as a warning.
			if (finishTime != null) {
				runner.setFinish(getControl(4, getPunchTime(finishTime)));
			} else if (addFinish) {
				runner.setFinish(getControl(4, getPunchTime(readInTime) - 5));
			}
			// Readout always comes from readInTime under code 10. A null readInTime would fail in
			// getPunchTime.
			runner.setReadout(getControl(10, getPunchTime(readInTime)));

		}
		// Runs for every row, including the one that created the runner, so each recorded punch
		// becomes exactly one control.
		runner.addControl(getControl(controlCode, getPunchTime(punchTime)));
	}

	/**
	 * Wraps a code and a second offset into a Control with distance 0. Used for both real controls
	 * and the fixed codes 1, 2, 3, 4 and 10.
	 */
	private Control getControl(int controlCode, int punchTime) {
		Control control = new Control(controlCode, 0);
		control.setPunchTime(punchTime);
		return control;
	}

	/**
	 * Milliseconds after referenceTime divided by 1000 with integer truncation, so 90.7 s becomes
	 * 90 and earlier dates give negative values. Both loaders set referenceTime before the first
	 * call.
	 */
	private int getPunchTime(Date punchDate) {
		return (int) ((punchDate.getTime() - referenceTime.getTime())/1000L);
	}

	/**
	 * Generation-path loader: one row per course control per runner, carrying each leg's start,
	 * allocation, restart and chase settings.
	 */
	private void loadDataFromOLA(DatabaseConnection db, int eventId) {
		// With card assignment off, the LEFT JOIN keeps runners without a card. Their NULL
		// cardNumber reads as 0 through getInt, which is the same value the literal 0 column gives
		// when assignment is on.
		StringBuilder sb = new StringBuilder(
				"SELECT a.eventForm, b.raceDate, c.startMethod, c.allocationMethod,"
						+ " c.firstStartTime, c.estimatedBestTime, c.relayLeg, "
						+ "c.restartTime, c.restartStopTime, c.minRunners, c.maxAfterForChaseStart,"
						+ " d.allocatedStartTime, d.entryId, d.resultId, d.bibNumber, d.relayPersonOrder,"
						+ ((assignSICardsAtCheckin) ? "0 AS cardNumber"
								: "e.cardNumber")
						+ ", g.ID, h.name, h.numberOfLegs, i.courseLength"
						+ " FROM events a"
						+ " INNER JOIN eventraces b on a.eventId = b.eventId"
						+ " INNER JOIN raceclasses c on b.eventRaceId = c.eventRaceId"
						+ " INNER JOIN results d on c.raceClassId = d.raceClassId");
		if (!assignSICardsAtCheckin)
			sb.append(" LEFT JOIN electronicpunchingcards e on d.electronicPunchingCardId = e.cardId");

		// Ordering by leg, relay person order and f.ordered appends each runner's controls in
		// course order, which generateSchedule relies on to accumulate split times.
		sb.append(" INNER JOIN courseswaypointcontrols f on d.individualCourseId = f.courseId"
				+ " INNER JOIN controls g on f.controlId = g.controlId"
				+ " INNER JOIN eventclasses h on c.eventClassId = h.eventClassId"
				+ " INNER JOIN courses i on f.courseId = i.courseId"
				+ " WHERE a.eventId = ?"
				+ " ORDER BY c.eventClassId, c.relayLeg, d.relayPersonOrder, f.ordered");

		String SQL = sb.toString();
		try (PreparedStatement pstmt = db.getConnection().prepareStatement(SQL)) {
			pstmt.setInt(1, eventId);
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				Date raceDate = rs.getTimestamp("raceDate");
				String raceClassName = rs.getString("name");
				String startMethod = rs.getString("startMethod");
				int firstStartTime = 0;
				Date firstStartTimeDate = rs.getTimestamp("firstStartTime");
				int idealTime = rs.getInt("estimatedBestTime");
				// A stored 0 falls back to defaultIdealTime, otherwise the value is divided by
				// 100, so 180000 becomes 1800 seconds.
				if (idealTime == 0)
					idealTime = defaultIdealTime;
				else
					idealTime = idealTime / 100;
				int noOfLegs = rs.getInt("numberOfLegs");
				if (noOfLegs == 0)
					noOfLegs = 1;
				// Kept as stored. generateSchedule divides it by 100 and treats -1 as no cap.
				int maxChaseStart = rs.getInt("maxAfterForChaseStart");
				int entryId = rs.getInt("entryId");
				int relayLeg = rs.getInt("relayLeg");
				if (relayLeg == 0)
					relayLeg = 1;
				int minRunners = rs.getInt("minRunners");
				String allocationMethod = rs.getString("allocationMethod");
				Date restartTime = rs.getTimestamp("restartTime");
				Date restartStopTime = rs.getTimestamp("restartStopTime");
				int resultId = rs.getInt("resultId");
				int siCardNumber = rs.getInt("cardNumber");
				Date startTime = rs.getTimestamp("allocatedStartTime");
				int courseDistance = rs.getInt("courseLength");
				int bibNumber = rs.getInt("bibNumber");
				int runnerPosition = rs.getInt("relayPersonOrder");
				int controlCode = rs.getInt("ID");
				// Always 0 here, so generateSchedule spreads each course evenly over its controls.
				int controlDistance = 0;

				if (referenceTime == null)
					referenceTime = raceDate;

				// firstStartTime must be non-null, and it is converted the same way as
				// getPunchTime, to whole seconds after the reference.
				firstStartTime = (int) ((firstStartTimeDate.getTime() - referenceTime
						.getTime())/1000L);

				addPunch(raceClassName, startMethod, allocationMethod,
						firstStartTime, idealTime, siCardNumber, startTime,
						courseDistance, controlCode, controlDistance, entryId,
						noOfLegs, relayLeg, restartTime, restartStopTime,
						resultId, bibNumber, runnerPosition, minRunners,
						maxChaseStart);

			}

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same find-or-create chain as addScheduledPunch, but the Leg takes the timing settings of the
	 * first row seen for that team and leg, and later rows never alter them. The Runner likewise
	 * keeps the first row's card, start time and course length.
	 */
	private void addPunch(String raceClassName, String startMethod,
			String allocationMethod, int firstStartTime, int idealTime,
			int siCardNumber, Date startTime, int courseDistance,
			int controlCode, int controlDistance, int entryId, int noOfLegs,
			int relayLeg, Date restartTime, Date restartStopTime, int resultId,
			int bibNumber, int runnerPosition, int minRunners, int maxChaseStart) {

		RelayRaceClass raceClass;
		if ((raceClass = raceClasses.get(raceClassName)) == null) {
			raceClasses.put(raceClassName, raceClass = new RelayRaceClass(
					raceClassName, noOfLegs));
		}

		Team team;
		if ((team = raceClass.getTeams().get(entryId)) == null) {
			raceClass.addTeam(entryId, team = new Team(raceClass.getNoOfLegs()));
		}

		Leg leg;
		if ((leg = team.getLeg(relayLeg)) == null) {
			team.setLeg(
					relayLeg,
					leg = new Leg(allocationMethod, idealTime, restartTime,
							restartStopTime, minRunners, firstStartTime,
							startMethod, maxChaseStart));
		}

		Runner runner;
		if ((runner = leg.getRunners().get(resultId)) == null) {
			leg.addRunner(
					resultId,
					runner = new Runner("JD", startTime, siCardNumber,
							courseDistance, bibNumber, runnerPosition));
		}

		// Each row appends one control with code controls.ID and no punch time. The time is filled
		// in later by generateSchedule.
		Control control = new Control(controlCode, controlDistance);
		runner.addControl(control);
	}

	/**
	 * Walks each class leg by leg in ascending order, then every team and runner, choosing a start
	 * second, then clear, check, start, controls, finish and readout. Leg order matters: relay and
	 * chase rules read previous-leg finishes and leader times produced earlier in this same pass.
	 */
	private void generateSchedule() {
		final String NORMAL_DRAW = "sNormalDraw";
		final String NORMAL_RELAY = "relayFirstRunner";
		final String PARALLELL_RELAY_WAIT_FOR_LAST = "relayLastRunner";
		final String PARALLELL_RELAY_ONE_TO_ONE = "relayOneToOne";
		final String CHASE_DRAW = "chaseStartDraw";

		// Readout comes 15 to 29 s after finish.
		int readOutWalkTime = 15;

		// The Random is unseeded, so each run produces a different schedule.
		Random randomGenerator = new Random();
		Iterator<RelayRaceClass> raceClassIterator = raceClasses.values()
				.iterator();
		while (raceClassIterator.hasNext()) {
			RelayRaceClass raceClass = raceClassIterator.next();
			// Every team must hold a leg for each position up to getNoOfLegs, because the leg is
			// used without a null check.
			for (int legPosition = 1; legPosition <= raceClass.getNoOfLegs(); legPosition++) {
				Iterator<Team> teamIterator = raceClass.getTeams().values()
						.iterator();
				while (teamIterator.hasNext()) {
					Team team = teamIterator.next();
					Leg leg = team.getLeg(legPosition);
					String startMethod = leg.getStartMethod();
					int firstStartTime = leg.getFirstStartTime();
					Iterator<Runner> runnerIterator = leg.getRunners()
							.values().iterator();
					while (runnerIterator.hasNext()) {
						Runner runner = runnerIterator.next();

						// Only runners with a card number, or every runner when cards are assigned
						// at check-in, get times. All runners still reach storeForkData.
						if (assignSICardsAtCheckin
								|| runner.getSiCardNumber() != 0) {
							int punchTime;
							// TIME_START uses the allocation rules below. PUNCH_TIME_START uses
							// the allocated start plus 0 to 9 s. Any other method is treated as
							// punch start, at firstStartTime plus 0 to 7199 s.
							if (startMethod.equalsIgnoreCase(TIME_START)) {

								// A normal draw starts exactly at the allocated start time.
								if (leg.getAllocationMethod().equalsIgnoreCase(
										NORMAL_DRAW))
									punchTime = (int) ((runner.getStartTime()
											.getTime() - referenceTime
											.getTime()) / 1000L);

								else if (leg.getAllocationMethod()
										.equalsIgnoreCase(NORMAL_RELAY)) {
									// A normal relay hands over from whichever runner the previous
									// leg's collection yields first. A missing finish there counts
									// as 82800 s, i.e. 23 hours after the reference.
									Iterator<Runner> previousLegRunnerIterator = team
											.getLeg(legPosition - 1)
											.getRunners().values().iterator();
									Runner previousRunner = previousLegRunnerIterator
											.next();
									/*
									 * Enforce stop for approaching leaders of
									 * categories where outcome depends on
									 * runners not yet started on later legs,
									 * typically Team Sprints
									 */
									int finishTime = (previousRunner.getFinish() == null ? 23 * 60 * 60
											: previousRunner.getFinish()
													.getPunchTime());
									// Example: restartStopTime at offset 10800. A handover at
									// 11000 starts the runner at restartTime's offset, while a
									// handover at 10000 starts at 10000. With no restartTime the
									// handover time is used and a message goes to stderr.
									if (leg.getRestartStopTime() != null
											&& finishTime > (leg
													.getRestartStopTime()
													.getTime() - referenceTime
													.getTime()) / 1000L) {
										// Greatly simplified formula, should be
										// adapted to minRunners and the finish
										// times of the teams approaching
										if (leg.getRestartTime() != null)
											punchTime = (int) ((leg
													.getRestartTime().getTime() - referenceTime
													.getTime()) / 1000L);
										else {
											System.err
													.println("Restart stop time without a restart time value");
											punchTime = finishTime;
										}
									} else {
										punchTime = finishTime;
									}

								} else if (leg.getAllocationMethod()
										.equalsIgnoreCase(
												PARALLELL_RELAY_WAIT_FOR_LAST)) {
									// Waits for every runner of the previous leg: for finishes
									// 3500 and 3700 the handover is 3700, and any missing finish
									// forces 82800.
									Iterator<Runner> previousLegRunnerIterator = team
											.getLeg(legPosition - 1)
											.getRunners().values().iterator();
									Runner previousRunner = null;
									int finishTime = 0;
									while (previousLegRunnerIterator.hasNext()) {
										previousRunner = previousLegRunnerIterator
												.next();
										int time = (previousRunner.getFinish() == null ? 23 * 60 * 60
												: previousRunner.getFinish()
														.getPunchTime());
										if (time > finishTime)
											finishTime = time;
									}

									/*
									 * Enforce stop for approaching leaders of
									 * categories where outcome depends on
									 * runners not yet started on later legs,
									 * typically Team Sprints.
									 */
									if (leg.getRestartStopTime() != null
											&& finishTime > (leg
													.getRestartStopTime()
													.getTime() - referenceTime
													.getTime()) / 1000L) {
										// Greatly simplified formula, should be
										// adapted to minRunners and the finish
										// times of the teams approaching
										if (leg.getRestartTime() != null)
											punchTime = (int) ((leg
													.getRestartTime().getTime() - referenceTime
													.getTime()) / 1000L);
										else {
											System.err
													.println("Restart stop time without a restart time value");
											punchTime = finishTime;
										}
									} else {
										punchTime = finishTime;
									}
								} else if (leg.getAllocationMethod()
										.equalsIgnoreCase(
												PARALLELL_RELAY_ONE_TO_ONE)) {
									// Pairs by order: previous finishes 3600, 3500 and 3700 sort
									// to 3500, 3600, 3700, so the runner at position 2 takes over
									// at 3600.
									Iterator<Runner> previousLegRunnerIterator = team
											.getLeg(legPosition - 1)
											.getRunners().values().iterator();
									Runner previousRunner = null;
									int finishTime = 0;
									ArrayList<Integer> finishTimes = new ArrayList<Integer>();
									while (previousLegRunnerIterator.hasNext()) {
										previousRunner = previousLegRunnerIterator
												.next();
										finishTimes
												.add((previousRunner.getFinish() == null ? 23 * 60 * 60
														: previousRunner
																.getFinish()
																.getPunchTime()));
									}

									// Each runner takes over from the previous
									// leg runner finishing in the same order
									Collections.sort(finishTimes);
									int pos = runner.getRunnerPosition();
									// Runner position must lie between 1 and the number of
									// previous-leg runners, or get throws.
									finishTime = finishTimes.get(pos - 1);

									/*
									 * Enforce stop for approaching leaders of
									 * categories where outcome depends on
									 * runners not yet started on later legs,
									 * typically Team Sprints.
									 */
									if (leg.getRestartStopTime() != null
											&& finishTime > (leg
													.getRestartStopTime()
													.getTime() - referenceTime
													.getTime()) / 1000L) {
										if (leg.getRestartTime() != null)
											punchTime = (int) ((leg
													.getRestartTime().getTime() - referenceTime
													.getTime()) / 1000L);
										else {
											System.err
													.println("Restart stop time without a restart time value");
											punchTime = finishTime;
										}
									} else {
										punchTime = finishTime;
									}
								} else if (leg.getAllocationMethod()
										.equalsIgnoreCase(CHASE_DRAW)) {

									// Needs a leader entry for the previous leg, which exists only
									// if some runner of that leg in this class was timed earlier
									// in this pass. Example: leader 3600 and team 3750 give delta
									// 150. With maxAfterForChaseStart 12000 the cap is 120, so the
									// start is firstStartTime + 120. With -1 it is firstStartTime
									// + 150.
									int leaderFinishTime = leaderTimes.get(
											raceClass.getName()).get(
											legPosition - 1);
									Iterator<Runner> previousLegRunnerIterator = team
											.getLeg(legPosition - 1)
											.getRunners().values().iterator();
									Runner previousRunner = previousLegRunnerIterator
											.next();
									int finishTime = (previousRunner.getFinish() == null ? 23 * 60 * 60
											: previousRunner.getFinish()
													.getPunchTime());

									int delta = finishTime - leaderFinishTime;
									// Convert number specified in 100ths of a
									// second to seconds
									if (leg.getMaxChaseStart() != -1
											&& delta >= leg.getMaxChaseStart() / 100)
										punchTime = firstStartTime
												+ leg.getMaxChaseStart() / 100;
									else
										punchTime = firstStartTime + delta;
								} else {
									// Unrecognised allocation methods fall back to the allocated
									// start time.
									punchTime = (int) ((runner.getStartTime()
											.getTime() - referenceTime
											.getTime()) / 1000L);
								}

							} else if (startMethod
									.equalsIgnoreCase(PUNCH_TIME_START))
								punchTime = (int) ((runner.getStartTime()
										.getTime() - referenceTime.getTime()) / 1000L)
										+ randomGenerator.nextInt(10);
							else
								// Punch start
								punchTime = firstStartTime
										+ randomGenerator.nextInt(2 * 60 * 60);

							/*
							 * At races where the individual split times during
							 * the race is not used to seed later order
							 * (Estafett, Team Sprint, Leaders chase) the
							 * approximate leaders finish time for each leg is
							 * not really needed It is only used for Leaders
							 * Chase leg 2-n and should for those races be
							 * collected during the simulation. For all other
							 * relays, it is assumed that results and cards
							 * arrive at the finish in perfect order. If results
							 * for some reason arrive out of order (typically
							 * due to stop in the normal relay flow), the
							 * simulation runner must be used to try how the
							 * system handles this
							 */

							/*
							 * Create punches from check time to finish in
							 * simulation
							 */
							// 1. All punches (and start) are started at a time
							// in the future not dependent on the actual race
							// results
							// 2. The total time for the leg is calculated,
							// taking the ideal time into consideration
							// 3. The total time is apportioned to the control
							// according to distance
							int runnerTime = leg.getIdealTime()
									+ randomGenerator.nextInt(leg
											.getIdealTime()); // Make a more
																// advanced
																// formula

							/*
							 * 1. Clear is start - 5 minutes + 0-60 s random -
							 * 30 s 2. Check is clear + 5 s 3. Controls are
							 * punched according to distance 4. Finish is
							 * independent of the real test 5. Readout after
							 * finish
							 */
							int clearTime = punchTime - (5 * 60)
									+ randomGenerator.nextInt(60) - 30;
							// runnerTime above is idealTime plus 0 to idealTime-1, so 900 to 1799
							// for 900. Clear lies 330 to 271 s before the start second. Cards are
							// numbered here in iteration order, and only for timed runners.
							if (assignSICardsAtCheckin) {
								runner.setSiCardNumber(getSICardNumber(
										raceClass.getName(), legPosition));
							}

							// Clear uses code 1 and check uses code 2, 5 s after clear, matching
							// the codes the replay path uses.
							Control clear = new Control(1, 0);
							clear.setPunchTime(clearTime);
							runner.setClear(clear);

							Control check = new Control(2, 0);
							int checkTime = clearTime + 5;
							check.setPunchTime(checkTime);
							runner.setCheck(check);

							// The start punch is written only for punch-start methods, but
							// controls count from punchTime either way.
							if (startMethod.equalsIgnoreCase(PUNCH_START)
									|| startMethod
											.equalsIgnoreCase(PUNCH_TIME_START)) {
								Control start = new Control(3, 0);
								start.setPunchTime(punchTime);
								runner.setStart(start);
							}

							// With no course length, the course counts as controls + 1 units. Four
							// controls give 5, so each control gets one fifth of runnerTime.
							int courseDistance = runner.getCourseDistance();
							if (courseDistance == 0) // Total distance not
														// specified, set normal
														// distance between
														// control
								courseDistance = runner.getControls().size() + 1;

							Iterator<Control> controlIterator = runner
									.getControls().iterator();
							while (controlIterator.hasNext()) {
								Control control = controlIterator.next();
								// A zero distance takes an equal share. A 5000 course with four
								// controls gives each control 1000.
								int controlDistance = control.getDistance();
								if (controlDistance == 0) // Distance not
															// specified, set
															// normal distance
															// between controls
									controlDistance = courseDistance
											/ (runner.getControls().size() + 1);

								// Integer arithmetic: runnerTime 1500 with 1000 of 5000 gives 300.
								int splitTime = runnerTime * controlDistance
										/ courseDistance;

								// The compound assignment truncates the double sum back to int, so
								// each split adds between splitTime and just under three times
								// splitTime: 300 to 899 in the example above.
								punchTime += splitTime
										+ randomGenerator.nextDouble()
										* splitTime * 2;

								control.setPunchTime(punchTime);
							}

							// Finish comes 30 to 59 s after the last control. The remaining course
							// share plays no part.
							Control finish = new Control(4, 0);
							punchTime += (30 + randomGenerator.nextInt(30));
							finish.setPunchTime(punchTime);
							runner.setFinish(finish);
							Control readout = new Control(10, 0);
							punchTime += (readOutWalkTime + randomGenerator
									.nextInt(readOutWalkTime));
							readout.setPunchTime(punchTime);
							runner.setReadout(readout);

							/*
							 * Store own finish time, recollect to leader
							 */
							HashMap<Integer, Integer> classLeaderTimes;
							// Keeps, per class and leg, the smallest finish second among timed
							// runners, which the next leg's chase start reads.
							if ((classLeaderTimes = leaderTimes.get(raceClass
									.getName())) == null)
								leaderTimes.put(raceClass.getName(),
										classLeaderTimes = new HashMap<Integer, Integer>());

							Integer legLeaderPunchTime;
							if ((legLeaderPunchTime = classLeaderTimes
									.get(legPosition)) == null)
								classLeaderTimes.put(legPosition,
										legLeaderPunchTime = finish
												.getPunchTime());
							else if (legLeaderPunchTime.intValue() > finish
									.getPunchTime())
								classLeaderTimes.put(legPosition,
										finish.getPunchTime());

						}
						// Called for every runner, timed or not.
						storeForkData(team, leg, runner);
					}
				}
			}
		}
	}

	/**
	 * For a runner whose position is at most the leg's minRunners, adds one ControlLeg per
	 * consecutive pair of codes, starting from 1 and closing with code 2. Controls 31 and 45 give
	 * (1,31), (31,45) and (45,2). Higher positions add nothing.
	 */
	private void storeForkData(Team team, Leg leg, Runner runner) {
		// FORKS
		int lastPunchingCode = 1; // Start
		ControlLeg cl;
		Iterator<Control> controlIterator = runner.getControls().iterator();
		while (controlIterator.hasNext()) {
			Control control = controlIterator.next();

			// Add the leg if runner position is less that minimum runners
			if (runner.getRunnerPosition() <= leg.getMinRunners()) {
				cl = new ControlLeg(lastPunchingCode, control.getControlCode());
				team.addControlLeg(cl);
				lastPunchingCode = control.getControlCode();
			}
		}
		// Add the finish to the total split time
		if (runner.getRunnerPosition() <= leg.getMinRunners()) {
			cl = new ControlLeg(lastPunchingCode, 2);
			team.addControlLeg(cl);
			lastPunchingCode = 2;
		}
	}

	/**
	 * Returns the current counter and then advances it.
	 */
	private int getSICardNumber(String name, int legPosition) {
		return siCard5Number++;
	}

	/**
	 * Writes a reference line, with only the HH:mm:ss of referenceTime in the default time zone,
	 * then a column header, then the body from toString. On an IOException the stack trace is
	 * printed and the message is not shown.
	 */
	private void writeToFile(String fileName) {
		FileWriter fw;

		try {
			fw = new FileWriter(fileName);
			fw.write("#reference time\n");
			DateFormat df = new SimpleDateFormat("HH:mm:ss");
			fw.write("reference" + "\t" + df.format(referenceTime) + "\n");
			fw.write("#deltatime" + "\t" + "sicard" + "\t" + "control" + "\n");
			fw.write(this.toString());
			fw.flush();
			fw.close();
			System.out.println("Schedule file written: " + fileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each punch becomes a line of seconds-after-reference, card number and code, in the order
	 * clear, check, start, controls, finish, readout. Runners with card 0 are skipped. Classes and
	 * teams follow HashMap iteration order, so lines are not sorted by time.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		Iterator<RelayRaceClass> raceClassIterator = raceClasses.values()
				.iterator();
		while (raceClassIterator.hasNext()) {
			RelayRaceClass raceClass = raceClassIterator.next();
			Iterator<Team> teamIterator = raceClass.getTeams().values()
					.iterator();
			while (teamIterator.hasNext()) {
				Team team = teamIterator.next();
				for (int legPosition = 1; legPosition <= raceClass
						.getNoOfLegs(); legPosition++) {
					Leg leg = team.getLeg(legPosition);
					if (leg != null) {
						Iterator<Runner> runnerIterator = leg.getRunners()
								.values().iterator();
						while (runnerIterator.hasNext()) {
							Runner runner = runnerIterator.next();

							if (runner.getSiCardNumber() != 0) {
								Control control;
								// Clear
								if ((control = runner.getClear()) != null)
									sb.append(control.getPunchTime() + "\t"
											+ runner.getSiCardNumber() + "\t"
											+ control.getControlCode() + "\n");
								// Check
								if ((control = runner.getCheck()) != null)
									sb.append(control.getPunchTime() + "\t"
											+ runner.getSiCardNumber() + "\t"
											+ control.getControlCode() + "\n");
								// Start
								if ((control = runner.getStart()) != null)
									sb.append(control.getPunchTime() + "\t"
											+ runner.getSiCardNumber() + "\t"
											+ control.getControlCode() + "\n");
								// Control
								Iterator<Control> controlIterator = runner
										.getControls().iterator();
								while (controlIterator.hasNext()) {
									control = controlIterator.next();
									sb.append(control.getPunchTime() + "\t"
											+ runner.getSiCardNumber() + "\t"
											+ control.getControlCode() + "\n");
								}
								// Finish
								if ((control = runner.getFinish()) != null)
									sb.append(control.getPunchTime() + "\t"
											+ runner.getSiCardNumber() + "\t"
											+ control.getControlCode() + "\n");
								else
									System.out
											.println("Warning: Finishtime missing for SI-Card:"
													+ runner.getSiCardNumber()
													+ ". OLA will stop until confirmed by user.");
								// Readout
								if ((control = runner.getReadout()) != null)
									sb.append(control.getPunchTime() + "\t"
											+ runner.getSiCardNumber() + "\t"
											+ control.getControlCode() + "\n");
							}
						}
					}
				}
			}
		}

		return sb.toString();
	}

	@Override
	public void buildSchedule(DatabaseConnection db, int eventId,
			String fileName, boolean replayEvent, boolean addFinish) {
		// Replay uses recorded punches. Otherwise controls are loaded and timed, and forks are
		// checked.
		if (replayEvent) { // The addFinish is used as a safety measure in case
							// no cards turned in at finish
			loadScheduleDataFromOLA(db, eventId, addFinish);
		} else {
			loadDataFromOLA(db, eventId);
			generateSchedule();
			validForks = validateForks(); // FIXME, just used for debug
		}
		// The schedule file is always written. The card assignment file is written only when
		// assignment was enabled.
		writeToFile(fileName);
		if (assignSICardsAtCheckin)
			writeSICardAssignFile();
	}

	/*
	 * Validate forks by comparing all splits to all teams
	 */
	private boolean validateForks() {
		// Takes the first team of each class as reference and compares it with every team, itself
		// included, on the number of distinct ControlLeg entries and on each entry's getCounter.
		// Any mismatch is printed and clears forksOK.
		boolean forksOK = true;
		Iterator<RelayRaceClass> raceClassIterator = raceClasses.values()
				.iterator();
		while (raceClassIterator.hasNext()) {
			RelayRaceClass raceClass = raceClassIterator.next();
			Iterator<Team> refTeamIterator = raceClass.getTeams().values()
					.iterator();
			Team refTeam = refTeamIterator.next();
			// Iteration restarts from the first team, so the reference is also compared with
			// itself, which always matches.
			refTeamIterator = raceClass.getTeams().values().iterator();
			while (refTeamIterator.hasNext()) {
				Team team = refTeamIterator.next();
				if (refTeam.getControlLegMap().values().size() != team
						.getControlLegMap().values().size()) {
					forksOK = false;
					System.out
							.println("Not matching total number of unique splits, class: "
									+ raceClass.getName()
									+ ", refcl:"
									+ refTeam.getControlLegMap().values().size()
									+ " cl:"
									+ team.getControlLegMap().values().size());
				}
				Iterator<ControlLeg> refClIterator = refTeam
						.getControlLegMap().values().iterator();
				while (refClIterator.hasNext()) {
					ControlLeg refCL = refClIterator.next();
					ControlLeg cl;
					// Looks the reference ControlLeg up as a key in the other team's map. A
					// missing entry or a different counter counts as a mismatch.
					if ((cl = team.getControlLegMap().get(refCL)) == null
							|| refCL.getCounter() != cl.getCounter()) {
						forksOK = false;
						if (cl == null)
							System.out
									.println("Not matching number of splits, refcl:"
											+ refCL.getCounter() + " cl: null");
						else
							System.out
									.println("Not matching number of splits, refcl:"
											+ refCL.getCounter()
											+ " cl:"
											+ cl.getCounter());
					}
				}
			}
		}
		System.out
				.println((forksOK ? "Forks are OK"
						: "!!!Forks are not equal for all teams!!!"));
		return forksOK;
	}

	/**
	 * Writes a port and baud-rate header with the values COMxx and 115200 exactly as given, then
	 * one line per checked-in runner to the file named in setAssignSICardsAtCheckin.
	 */
	private void writeSICardAssignFile() {
		FileWriter fw;
		try {
			fw = new FileWriter(assignSICardFileName);
			fw.write("#comport\tbaudrate\n");
			fw.write("COMxx" + "\t" + "115200" + "\n");
			fw.write("#sicard\tbibcode\n");
			fw.write(assignSICardToString());
			fw.flush();
			fw.close();
			System.out.println("AssignSICard file written: "
					+ assignSICardFileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Produces a line per runner of card number, tab, then bib-leg-position, for example 20000,
	 * tab, 12-2-1. Only runners with a check punch are listed, which on the generation path means
	 * only timed runners.
	 */
	private String assignSICardToString() {
		StringBuilder sb = new StringBuilder();

		Iterator<RelayRaceClass> raceClassIterator = raceClasses.values()
				.iterator();
		while (raceClassIterator.hasNext()) {
			RelayRaceClass raceClass = raceClassIterator.next();
			Iterator<Team> teamIterator = raceClass.getTeams().values()
					.iterator();
			while (teamIterator.hasNext()) {
				Team team = teamIterator.next();
				for (int legPosition = 1; legPosition <= raceClass
						.getNoOfLegs(); legPosition++) {
					Leg leg = team.getLeg(legPosition);
					if (leg != null) {
						Iterator<Runner> runnerIterator = leg.getRunners()
								.values().iterator();
						while (runnerIterator.hasNext()) {
							Runner runner = runnerIterator.next();

							// Leave out runners not checked in
							if (runner.getCheck() != null)
								sb.append(runner.getSiCardNumber() + "\t"
										+ runner.getBibNumber() + "-"
										+ legPosition + "-"
										+ runner.getRunnerPosition() + "\n");
						}
					}
				}
			}
		}

		return sb.toString();
	}

}
