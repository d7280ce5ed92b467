/*
 * Turns one individual event into a punch schedule file, either by replaying card readouts stored
 * in the database or by inventing random times from the entered courses. Both paths fill
 * raceClasses, keyed by class name, with Runner objects keyed by result id, and set referenceTime
 * from the first row's race date. writeToFile then prints a header followed by the lines built in
 * toString. Every punch time is held as whole seconds after referenceTime, so prepare must reset
 * the fields before each race is loaded.
 */
package sol.ola.simulationbuilder.schedulebuilder.individualbuilder;

import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import sol.ola.simulationbuilder.db.DatabaseConnection;
import sol.ola.simulationbuilder.schedulebuilder.Control;
import sol.ola.simulationbuilder.schedulebuilder.IScheduleBuilder;
import sol.ola.simulationbuilder.schedulebuilder.Runner;

public class IndvidualBuilder implements IScheduleBuilder {

	/**
	 * Race date of the first loaded row; null means nothing was loaded, and writeToFile then
	 * writes no file.
	 */
	private Date referenceTime;
	private HashMap<String, RaceClass> raceClasses;
	/**
	 * referenceTime as seconds since midnight, subtracted from the raw card times in replay mode.
	 */
	private int rawReferenceTime;
	/**
	 * Fallback ideal time, in the same seconds as punch times, for classes whose estimated best
	 * time is 0.
	 */
	private int defaultIdealTime;
	
	/**
	 * Start-method values checked in generateSchedule; a method matching neither the allocated nor
	 * the limited form gets a random start in the first hour after the class's first start.
	 */
	private static final String TIME_START = "allocatedStart";
	private static final String PUNCH_START = "punchingStart";
	private static final String PUNCH_TIME_START = "limitedPunchingStart";
	
	public IndvidualBuilder(){
		prepare();
	}
	
	/**
	 * Resets the per-race state; buildSchedule calls it again for each race so that no race
	 * measures its times from another race's reference.
	 */
	private void prepare() {
		referenceTime = null;
		defaultIdealTime = 2700;
		raceClasses = new HashMap<String, RaceClass>();
	}

	/**
	 * In replay mode each race of the event is loaded and written on its own; otherwise the
	 * entered courses of the whole event are loaded once, given random times and written to
	 * fileName.
	 */
	@Override
	public void buildSchedule(DatabaseConnection db, int eventId,
			String fileName, boolean replayEvent, boolean fakeFinishPunch) {
		
		if(replayEvent)
		{
			HashMap<Integer,String> eventRaces = getEventRaces(db,eventId);
			for(Integer eventRaceId : eventRaces.keySet()) {
				prepare(); 
				loadScheduleDataFromOLA(db, eventId,eventRaceId, fakeFinishPunch);
				String realFileName = fileName;
				// With several races the race name goes before the extension, so sched.txt and
				// race Day1 give sched_Day1.txt, and a name without a dot just gets _Day1
				// appended.
				if(eventRaces.size() > 1)
				{
					int dotPos = fileName.lastIndexOf(".");
					if(dotPos == -1)
					{
						realFileName = fileName + "_" + eventRaces.get(eventRaceId);
					}
					else
					{
						realFileName = fileName.substring(0,dotPos) + "_" + eventRaces.get(eventRaceId) + fileName.substring(dotPos);
					}
				}
				writeToFile(realFileName);
				raceClasses.clear();
				// The connection is dropped and reopened after each race, before the next race's
				// query runs.
				db.disconnect();
				db.connect();
			}
		}
		else
		{
			// Order matters: generateSchedule needs the runners and referenceTime that
			// loadDataFromOLA sets.
			loadDataFromOLA(db, eventId);
			generateSchedule();
			writeToFile(fileName);
		}
	}

	/**
	 * Writes the reference time as HH:mm:ss, a column header, then one line per punch from
	 * toString; if nothing was loaded it only prints a message.
	 */
	private void writeToFile(String fileName) {
		if(referenceTime == null) {
			System.err.println("No punches to schedule, file not written: " + fileName);
			return;
		}
		try {
			FileWriter fw = new FileWriter(fileName);
			fw.write("#reference time\n");
			DateFormat df = new SimpleDateFormat("HH:mm:ss");
			
			fw.write("reference\t" + df.format(referenceTime) + "\n");
			fw.write("#deltatime\tsicard\tcontrol\n");
			fw.write(toString());
			fw.flush();
			fw.close();
			System.out.println("Schedule file written: " + fileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rows come ordered by result and control number, so each runner's course punches are appended
	 * in that order. Every row repeats the card-level times, and addScheduledPunch uses them only
	 * on a runner's first row.
	 */
	private void loadScheduleDataFromOLA(DatabaseConnection db, int eventId, int eventRaceId,
			boolean fakeFinishPunch) {
		String SQL = "SELECT er.raceDate, rc.startMethod, ec.name, r.resultId, r.startTime AS olaStartTime, r.entryId, r.allocatedStartTime, rfepc.readInTime, rfepc.checkTime, rfepc.startTime, rfepc.finishTime, rfepc.cardNumber, rp.punchingCode, rp.punchingTime  FROM events e INNER JOIN eventraces er ON e.eventId = er.eventId INNER JOIN raceclasses rc ON er.eventRaceId = rc.eventRaceId INNER JOIN eventclasses ec on rc.eventClassId = ec.eventClassId INNER JOIN results r ON rc.raceClassId = r.raceClassId INNER JOIN rawdatafromelectronicpunchingcards rfepc ON r.rawDataFromElectronicPunchingCardsId = rfepc.ID INNER JOIN rawpunches rp ON rp.rawCardId = rfepc.ID WHERE e.eventId = ? AND er.eventRaceId = ? ORDER BY er.eventRaceId, r.resultId, rp.controlNumber";
		try (PreparedStatement pstmt = db.getConnection().prepareStatement(SQL)) {
			pstmt.setInt(1, eventId);
			pstmt.setInt(2, eventRaceId);
			ResultSet rs  = pstmt.executeQuery();
			
			while(rs.next())
			{
				
				Date raceDate = rs.getTimestamp("raceDate");
			
				String raceClassName = rs.getString("name");
				String startMethod = rs.getString("startMethod");
				int resultId = rs.getInt("resultId"); 
				int siCardNumber = rs.getInt("cardNumber");
				int rawCheckTime = rs.getInt("checkTime");
				int rawStartTime = rs.getInt("startTime");
				int rawFinishTime = rs.getInt("finishTime");
				Date olaStartTime = rs.getTimestamp("olaStartTime");
				Date readInTime = rs.getTimestamp("readInTime");
				Date allocatedStartTime = rs.getTimestamp("allocatedStartTime");
				
				int controlCode = rs.getInt("punchingCode");
				int rawPunchTime = rs.getInt("punchingTime");
				// The first row fixes the reference for the whole race, and its time of day in
				// seconds is what raw punch times are shifted by; a race date at 10:00:00 gives
				// 36000.
				if(referenceTime == null)
				{
					referenceTime = raceDate;
					Calendar cal = Calendar.getInstance();
					cal.setTime(referenceTime);
					//For synchronizsing time
					rawReferenceTime = cal.get(Calendar.HOUR_OF_DAY)*60*60 + cal.get(Calendar.MINUTE)*60 + cal.get(Calendar.SECOND);
				}
				
				addScheduledPunch(raceClassName,startMethod,siCardNumber,rawStartTime,controlCode, resultId, rawPunchTime, rawFinishTime,readInTime, rawCheckTime, fakeFinishPunch, allocatedStartTime, olaStartTime);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shifts a raw seconds value by the reference and wraps at 12 hours: with rawReferenceTime
	 * 36000, a raw 37800 gives (37800+43200-36000)%43200 = 1800, and a raw 3600 gives 10800.
	 */
	private int getPunchTime(int punchTime) {
		//Number of seconds in 12 hours
		return (punchTime + (60*60*12) - rawReferenceTime) % (60*60*12);
	}
	
	/**
	 * Finds or creates the class and runner for this row. The clear, check, start, finish and
	 * readout punches are built only when the runner is new, while every row adds one course
	 * punch.
	 */
	private void addScheduledPunch(String raceClassName, String startMethod,int siCardNumber,
			int rawStartTime, int controlCode, int resultId, int rawPunchTime,int rawFinishTime,
			Date readInTime, int rawCheckTime, boolean fakeFinishPunch, Date allocatedStartTime, Date olaStartTime) {
		RaceClass raceClass;
		if((raceClass = raceClasses.get(raceClassName)) == null)
		{
			// In replay mode the class keeps a start offset and ideal time of 0, since the times
			// come from the card rather than being generated.
			raceClasses.put(raceClassName, (raceClass = new RaceClass(raceClassName,0,startMethod,0)));
		}
		Runner runner;
		if((runner = raceClass.getRunners().get(resultId)) == null)
		{
			raceClass.addRunner(resultId,(runner = new Runner("JD", olaStartTime, siCardNumber)));
			
			Control control;
			
			// Clear, code 1, is the check time minus 5 seconds, and check, code 2, is the check
			// time itself; both are skipped when the raw check time equals 0xEEEE.
			if(rawCheckTime != 0xEEEE)
			{
				//Use check-time - 5 seconds as clear time and use check control as check
				control = getControl(1,getPunchTime(rawCheckTime)-5); 
				runner.setClear(control);
				control = getControl(2,getPunchTime(rawCheckTime));
				runner.setCheck(control);
			}
			
			//Use start punch if present
			if(rawStartTime != 0xEEEE)
			{
				control = getControl(3,getPunchTime(rawStartTime));
				runner.setStart(control);
			}

			// Finish is code 4. When the raw finish equals 0xEEEE, a finish is made up from the
			// readout time only if fakeFinishPunch is set; otherwise the runner has none.
			if(rawFinishTime != 0xEEEE)
			{
				control = getControl(4,getPunchTime(rawFinishTime));
				runner.setFinish(control);
			}
			else if(fakeFinishPunch)
			{
				//No finish punch present: use readout time - 5 seconds as finish
				control = getControl(4,getPunchTime(readInTime)-5);
				runner.setFinish(control);
			}
			// Readout is code 10 and is set for every new runner, measured from the read-in
			// timestamp rather than from the raw clock.
			control = getControl(10,getPunchTime(readInTime));
			runner.setReadout(control);
		}
		runner.addControl(getControl(controlCode,getPunchTime(rawPunchTime)));
	}
	
	/**
	 * Whole seconds from referenceTime to the given date, truncated toward zero; referenceTime
	 * must already be set.
	 */
	private int getPunchTime(Date punchDate)
	{
		return (int) ((punchDate.getTime() - referenceTime.getTime()) / 1000);
	}
	
	/**
	 * Distance is 0 because replayed punches already carry their time.
	 */
	private Control getControl(int controlCode, int punchTime) {
		Control control = new Control(controlCode, 0);
		control.setPunchTime(punchTime);
		return control;
	}

	/**
	 * Builds the schedule body. For every runner with a nonzero SI card it writes lines of offset,
	 * card and code in the order clear, check, start, course punches, finish and readout, skipping
	 * null punches. Classes and runners come out in HashMap order, not sorted by time.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		Iterator<RaceClass> raceClassIterator = raceClasses.values().iterator();
		while (raceClassIterator.hasNext()) {
            
            RaceClass raceClass = raceClassIterator.next();            
            Iterator<Runner> runnerIterator = raceClass.getRunners().values().iterator();
            while (runnerIterator.hasNext()) {
	            Runner runner = runnerIterator.next();
 	            if(runner.getSiCardNumber() != 0)
 	            {
 	            	Control control = runner.getClear();
 	            	if(control != null)
 	            		sb.append(control.getPunchTime() + "\t" + runner.getSiCardNumber() + "\t" + control.getControlCode() + "\n");
 	            	            	
 	            	control = runner.getCheck();
 	            	if(control != null)
 	            		sb.append(control.getPunchTime() + "\t" + runner.getSiCardNumber() + "\t" + control.getControlCode() + "\n");
 	            	            	
 	            	control = runner.getStart();
 	            	if(control != null)
 	            		sb.append(control.getPunchTime() + "\t" + runner.getSiCardNumber() + "\t" + control.getControlCode() + "\n");
 	            	            		
 	            	Iterator<Control> controlIterator = runner.getControls().iterator();
 	            	while (controlIterator.hasNext()) {
 	                    control = controlIterator.next();
 	                    sb.append(control.getPunchTime() + "\t" + runner.getSiCardNumber() + "\t" + control.getControlCode() + "\n");
 	            	}
 	            	
 	            	control = runner.getFinish();
 	            	if(control != null)
 	            		sb.append(control.getPunchTime() + "\t" + runner.getSiCardNumber() + "\t" + control.getControlCode() + "\n");
 	            	else if(runner.getReadout() != null)
 	            	{
 	            		System.out.println("Warning: Finishtime missing for SI-Card:" + runner.getSiCardNumber() + ". OLA will stop until confirmed by user.");
 	            	}
 	            	
 	            	control = runner.getReadout();
 	            	if(control != null)
 	            		sb.append(control.getPunchTime() + "\t" + runner.getSiCardNumber() + "\t" + control.getControlCode() + "\n");
 	            }
            }
		}
		return sb.toString();
	}

	/**
	 * Maps race id to race name for the event; the HashMap does not keep the raceDate order of the
	 * query.
	 */
	private HashMap<Integer, String> getEventRaces(DatabaseConnection db, int eventId) {
		HashMap<Integer,String> eventRaces = new HashMap<Integer,String>();
		String SQL = "SELECT er.eventRaceId, er.name  FROM eventraces er WHERE er.eventId = ? ORDER BY er.raceDate";
		try (PreparedStatement pstmt = db.getConnection().prepareStatement(SQL)) {
			pstmt.setInt(1, eventId);
			ResultSet rs  = pstmt.executeQuery();
			while(rs.next())
			{
				String eventRaceName = rs.getString("name");
				int eventRaceId = rs.getInt("eventRaceId");
				eventRaces.put(eventRaceId, eventRaceName);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return eventRaces;
	}

	/**
	 * Reads each runner's course controls in course order, one row per control, as the basis for a
	 * made-up schedule.
	 */
	private void loadDataFromOLA(DatabaseConnection db, int eventId) {
		// Get the result
		String SQL = "SELECT a.eventForm, b.raceDate, c.startMethod, c.firstStartTime, c.estimatedBestTime, d.allocatedStartTime, d.resultId, d.bibNumber, e.cardNumber,g.ID, h.name, i.courseLength FROM events a INNER JOIN eventraces b on a.eventId = b.eventId INNER JOIN raceclasses c on b.eventRaceId = c.eventRaceId INNER JOIN results d on c.raceClassId = d.raceClassId INNER JOIN electronicpunchingcards e on d.electronicPunchingCardId = e.cardId INNER JOIN courseswaypointcontrols f on d.individualCourseId = f.courseId INNER JOIN controls g on f.controlId = g.controlId INNER JOIN eventclasses h on c.eventClassId = h.eventClassId INNER JOIN courses i on f.courseId = i.courseId WHERE a.eventId = ? ORDER BY d.resultId, f.ordered";
		try (PreparedStatement pstmt = db.getConnection().prepareStatement(SQL)) {
			pstmt.setInt(1, eventId);
			ResultSet rs  = pstmt.executeQuery();
			
			while(rs.next())
			{
				Date raceDate = rs.getTimestamp("raceDate");
			
				String raceClassName = rs.getString("name");
				String startMethod = rs.getString("startMethod");
				int firstStartTime = 0;
				Date firstStartTimeDate = rs.getTimestamp("firstStartTime");
				// The estimated best time is divided by 100, so 360000 becomes 3600; a value of 0
				// falls back to defaultIdealTime.
				int idealTime = rs.getInt("estimatedBestTime");
				if (idealTime == 0)
					idealTime = defaultIdealTime;
				else
					idealTime = idealTime / 100;
				int resultId = rs.getInt("resultId");
				int siCardNumber = rs.getInt("cardNumber");
				Date startTime = rs.getTimestamp("allocatedStartTime");
				int courseDistance = rs.getInt("courseLength");
				int bibNumber = rs.getInt("bibNumber");
				
				int controlCode = rs.getInt("ID");
				int controlDistance = 0;
				if (referenceTime == null)
					referenceTime = raceDate;
				
				// Class first start as seconds after the reference race date.
				firstStartTime = (int)((firstStartTimeDate.getTime() - referenceTime.getTime()) / 1000);
				
				addPunch(raceClassName, startMethod, firstStartTime, idealTime, siCardNumber, startTime, courseDistance, controlCode, controlDistance, resultId, bibNumber);						
			}										
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The class keeps the first start and ideal time of its first row; later rows for the same
	 * class name only add runners and controls.
	 */
	private void addPunch(String raceClassName,String startMethod, int firstStartTime, int idealTime, int siCardNumber,
			Date startTime, int courseDistance, int controlCode, int controlDistance,
			int resultId, int bibNumber) {
		RaceClass raceClass;
		if((raceClass = raceClasses.get(raceClassName)) == null)
		{
			raceClasses.put(raceClassName, (raceClass = new RaceClass(raceClassName,firstStartTime,startMethod,idealTime)));
		}
		Runner runner;
		if((runner = raceClass.getRunners().get(resultId)) == null)
		{
			raceClass.addRunner(resultId,(runner = new Runner("JD", startTime, siCardNumber)));
		}
		// Course punches start with distance 0 and no time; generateSchedule fills in the time
		// later.
		Control control = new Control(controlCode, controlDistance);
		runner.addControl(control);
	}

	/**
	 * Gives each runner with a nonzero SI card a start, walks the course adding random split
	 * times, then adds finish and readout, all as seconds after referenceTime. The running
	 * punchTime carries each step into the next.
	 */
	private void generateSchedule() {
		int readOutWalkTime = 15;
		Random randomGenerator = new Random();
		Iterator<RaceClass> raceClassIterator = raceClasses.values().iterator();
		while (raceClassIterator.hasNext()) {
            
            RaceClass raceClass = raceClassIterator.next();
            String startMethod = raceClass.getStartMethod();
            int firstStartTime = raceClass.getFirstStartTime();
            Iterator<Runner> runnerIterator = raceClass.getRunners().values().iterator();
            while (runnerIterator.hasNext()) {
                
                Runner runner = runnerIterator.next();
 	            if(runner.getSiCardNumber() != 0)
 	            {
 	            	int punchTime;
	            	// allocatedStart uses the allocated start exactly, limitedPunchingStart adds 0
	            	// to 9 seconds to it, and any other method starts at random within 3600
	            	// seconds of the class first start.
	            	if(startMethod.equalsIgnoreCase(TIME_START))
	            		punchTime = (int)((runner.getStartTime().getTime() - referenceTime.getTime()) / 1000);
	            	else if (startMethod.equalsIgnoreCase(PUNCH_TIME_START))
	                	punchTime = (int)((runner.getStartTime().getTime() - referenceTime.getTime()) / 1000)+ randomGenerator.nextInt(10);
		            else
		            	punchTime = firstStartTime + randomGenerator.nextInt(60*60); //Runner will start within an hour
		            
     	            // Total course time lies between the ideal time and just under twice it, for
     	            // example 2700 to 5399.
     	            int runnerTime = raceClass.getIdealTime() + randomGenerator.nextInt(raceClass.getIdealTime());
		            
     	            // Clear falls 330 to 271 seconds before the start, and check five seconds
     	            // after clear.
     	            int clearTime = punchTime - 5 * 60 + randomGenerator.nextInt(60) - 30;
     	            Control clear = new Control(1, 0);
     	            clear.setPunchTime(clearTime);
     	            runner.setClear(clear);
     	                
		            Control check = new Control(2, 0);
		            clearTime += 5;
		            check.setPunchTime(clearTime);
		            runner.setCheck(check);
		                
		            // Only punching start methods get a start punch; allocatedStart runners have
		            // clear and check but no code 3.
		            if (startMethod.equalsIgnoreCase(PUNCH_START) || startMethod.equalsIgnoreCase(PUNCH_TIME_START))
		            {
		            	Control start = new Control(3, 0);
		                start.setPunchTime(punchTime);
		                runner.setStart(start);                    
		            }

		            // With no course length, each control counts as one unit and the final leg as
		            // one more, so four controls give a length of 5.
		            int courseDistance = runner.getCourseDistance();
		            if (courseDistance == 0)
		            	courseDistance = runner.getControls().size() + 1;

		            Iterator<Control> controlIterator = runner.getControls().iterator();
		            while (controlIterator.hasNext()) {
                        Control control = controlIterator.next();
                        
		            	int controlDistance = control.getDistance(); 
		            	if (controlDistance == 0)
	            		controlDistance = courseDistance / (runner.getControls().size() + 1);
		            	
		            	// Share of the total for this leg: with runnerTime 3000, length 5 and
		            	// distance 1, splitTime is 600, and the next line adds 600 plus up to 1200
		            	// more, truncated to int.
		            	int splitTime = (runnerTime * controlDistance) / courseDistance;

	                    punchTime += splitTime + (splitTime * 2) * randomGenerator.nextDouble();
	                    control.setPunchTime(punchTime);
		            }
                    
                    Control finish = new Control(4, 0);
                    // Finish follows the last control by 30 to 59 seconds, and readout follows
                    // finish by 15 to 29 seconds.
                    punchTime += 30 + randomGenerator.nextInt(30);
                    finish.setPunchTime(punchTime);
                    runner.setFinish(finish);
                    
                    Control readout = new Control(10, 0);
                    punchTime += readOutWalkTime + randomGenerator.nextInt(readOutWalkTime);
                    readout.setPunchTime(punchTime);
                    runner.setReadout(readout);
 	            }
            }
		}
	}

}
