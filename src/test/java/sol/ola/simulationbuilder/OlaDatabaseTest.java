/*
 * Tests the command-line programs that use the event database: Events, SimBuilder, EntryGenerator
 * and Simulator. Each runs as a child JVM in the test's temporary folder, after stubs/ola-db.sh
 * has reloaded the sample data. The tests check exit codes, printed output, the schedule,
 * controls, check-in and XML files written into that folder, and, for the Simulator, rows read
 * back from the database. The helpers parse tab-separated schedules, run SQL through
 * DatabaseConnection, and read XML with DOM.
 */
package sol.ola.simulationbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sol.ola.TestSupport.read;
import static sol.ola.TestSupport.runJava;
import static sol.ola.TestSupport.simulatorLog;
import static sol.ola.TestSupport.write;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import sol.ola.simulationbuilder.db.DatabaseConnection;
import sol.ola.simulator.control.ControlMap;
import sol.ola.simulator.schedule.Schedule;

/** The programs that use OLA's database, on the stand-in that stubs/ola-db.sh (re)loads before each test. */
public class OlaDatabaseTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File dir;
	/**
	 * Absolute because the child JVMs run in the temporary folder, where a relative path would no
	 * longer find the file.
	 */
	private final String dbConfig = new File("stubs/ola-db.conf").getAbsolutePath();

	@Before
	public void loadSample() throws Exception {
		// Reloads the sample data before every test, so updates made by one test do not reach the
		// next. inheritIO shows the script's output, and a nonzero exit fails the test.
		Process process = new ProcessBuilder("bash", "stubs/ola-db.sh").inheritIO().start();
		assertEquals(0, process.waitFor());
		dir = folder.getRoot();
	}

	/**
	 * startJava overwrites output.txt on every run, so this returns only the last child's output.
	 */
	private String output() throws Exception {
		return read(new File(dir, "output.txt"));
	}

	/** Schedule lines by card, in file order: each int[] is { delta, control }. */
	private Map<Integer, List<int[]>> punchesByCard(String fileName) throws Exception {
		// Lines are "delta tab card tab control"; comment lines and the reference line are
		// skipped. The LinkedHashMap keeps cards in first-seen order, and each card's punches stay
		// in file order. For example, "60\t12345\t31" adds { 60, 31 } to card 12345.
		Map<Integer, List<int[]>> cards = new LinkedHashMap<Integer, List<int[]>>();
		for (String line : read(new File(dir, fileName)).split("\n")) {
			String[] fields = line.split("\t");
			if (line.startsWith("#") || fields[0].equals("reference"))
				continue;
			int card = Integer.parseInt(fields[1]);
			if (!cards.containsKey(card))
				cards.put(card, new ArrayList<int[]>());
			cards.get(card).add(new int[] { Integer.parseInt(fields[0]), Integer.parseInt(fields[2]) });
		}
		return cards;
	}

	/**
	 * Only the control codes, so a card's route can be compared as a list.
	 */
	private static List<Integer> codes(List<int[]> punches) {
		List<Integer> codes = new ArrayList<Integer>();
		for (int[] punch : punches)
			codes.add(punch[1]);
		return codes;
	}

	/**
	 * A sorted set compares the lines without regard to order, and it also drops duplicate lines.
	 */
	private TreeSet<String> scheduleLines(String fileName) throws Exception {
		TreeSet<String> lines = new TreeSet<String>(Arrays.asList(read(new File(dir, fileName)).split("\n")));
		lines.removeIf(line -> line.startsWith("#"));
		return lines;
	}

	private static TreeSet<String> lines(String... lines) {
		return new TreeSet<String>(Arrays.asList(lines));
	}

	/**
	 * Opens and closes its own connection. It returns the first column of every row, each followed
	 * by ";". An SQL NULL comes back as a null string and is appended as "null".
	 */
	private String query(String sql) throws Exception {
		DatabaseConnection db = new DatabaseConnection();
		db.connect();
		try {
			ResultSet rs = db.getConnection().createStatement().executeQuery(sql);
			StringBuilder sb = new StringBuilder();
			while (rs.next())
				sb.append(rs.getString(1)).append(";");
			return sb.toString();
		} finally {
			db.disconnect();
		}
	}

	/**
	 * Runs the updates in the given order on one connection.
	 */
	private void execute(String... sqls) throws Exception {
		DatabaseConnection db = new DatabaseConnection();
		db.connect();
		try {
			for (String sql : sqls)
				db.getConnection().createStatement().executeUpdate(sql);
		} finally {
			db.disconnect();
		}
	}

	private Document xml(String fileName) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dir, fileName));
	}

	/**
	 * getElementsByTagName finds every descendant with that tag, in document order, at any depth.
	 * So "Name" picks up both the team's Name and its Class's Name.
	 */
	private static List<String> texts(Document document, String tag) {
		List<String> texts = new ArrayList<String>();
		NodeList nodes = document.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++)
			texts.add(nodes.item(i).getTextContent());
		return texts;
	}

	@Test
	public void eventsListsEventsWithTheirRaces() throws Exception {
		// Exit code 0 and one line per event, listing its id, name, date, type and race.
		assertEquals(0, runJava(dir, "sol.ola.simulationbuilder.Events"));
		String output = output();
		assertTrue(output, output.matches("(?s)EventId +EventName.*\n1 +Sample Individual +2026-06-13 00:00:00.0 +IndSingleDay +1 +Race1 +2026-06-13 10:00:00.0.*"));
		assertTrue(output, output.matches("(?s).*\n2 +Sample Relay +2026-06-14 00:00:00.0 +RelaySingleDay +2 +Relay +2026-06-14 11:00:00.0.*"));

		// a DB config value may hold '=', as a URL's parameters or a password do
		execute("CREATE OR REPLACE USER 'simola'@'localhost' IDENTIFIED BY 'pass=word'", "GRANT SELECT ON OLA.* TO 'simola'@'localhost'");
		write(dir, "db.conf", "DBURL=jdbc:mysql://localhost:3307/OLA?useSSL=false", "USERNAME=simola", "PASSWORD=pass=word");
		assertEquals(0, runJava(dir, "sol.ola.simulationbuilder.Events", "-df", "db.conf"));
		assertTrue(output(), output().contains("Sample Relay"));
	}

	@Test
	public void simBuilderGeneratesIndividualControlsAndSchedule() throws Exception {
		assertEquals(0, runJava(dir, "sol.ola.simulationbuilder.SimBuilder", "-e", "1", "-cf", "controls.txt", "-sf", "schedule.txt"));
		// The whole controls file is compared, including the extra fields on the READOUT line and
		// on the last control.
		assertEquals("CLEAR\t1\t1\nCHECK\t2\t2\nSTART\t3\t3\nFINISH\t4\t4\nREADOUT\t10\t10\tCOM\tONLINE\n"
				+ "CONTROL\t31\t31\nCONTROL\t32\t32\nCONTROL\t33\t33\nCONTROL\t34\t34\tONLINE\tONLINE\n", read(new File(dir, "controls.txt")));
		assertTrue(read(new File(dir, "schedule.txt")).startsWith("#reference time\nreference\t10:00:00\n"));

		Map<Integer, List<int[]>> cards = punchesByCard("schedule.txt");
		assertEquals(new TreeSet<Integer>(Arrays.asList(12345, 500123, 23456, 600001, 34567)), new TreeSet<Integer>(cards.keySet()));
		// H21 starts at its allocated start (no start punch), D21 punches start (limitedPunchingStart)
		assertEquals(Arrays.asList(1, 2, 31, 32, 34, 4, 10), codes(cards.get(12345)));
		assertEquals(Arrays.asList(1, 2, 3, 33, 32, 34, 4, 10), codes(cards.get(600001)));
		// Pairs of card and allocated start in seconds after the reference time. For card 12345,
		// starting at 1800, the clear punch must fall between 1470 and 1540 and the check punch 5
		// s after it. Every later punch must come after the one before and no earlier than 1800.
		int[] allocatedStarts = { 12345, 1800, 500123, 1920, 23456, 2040, 600001, 1860, 34567, 1980 };
		for (int i = 0; i < allocatedStarts.length; i += 2) {
			List<int[]> punches = cards.get(allocatedStarts[i]);
			int start = allocatedStarts[i + 1];	// a limited punching start comes up to 9 s after it
			assertTrue(punches.get(0)[0] >= start - 330 && punches.get(0)[0] <= start - 260);
			assertEquals(punches.get(0)[0] + 5, punches.get(1)[0]);
			for (int p = 2; p < punches.size(); p++)
				assertTrue("in time order", punches.get(p)[0] > Math.max(punches.get(p - 1)[0], start - 1));
		}

		ControlMap controls = new ControlMap();
		controls.loadControlsFromFile(new File(dir, "controls.txt").getPath());
		Schedule schedule = new Schedule();
		schedule.loadScheduleFromFile(new File(dir, "schedule.txt").getPath(), controls);
		// Loading the files with the Simulator's own ControlMap and Schedule shows they parse, and
		// that the schedule yields 37 events.
		assertEquals(37, schedule.getEvents().size());
	}

	@Test
	public void simBuilderReplaysReadCardsWithAndWithoutAddedFinish() throws Exception {
		String[] replay = { "reference\t10:00:00",
				"1555\t600001\t1", "1560\t600001\t2", "1862\t600001\t3", "2400\t600001\t33", "2730\t600001\t32", "3120\t600001\t34", "3480\t600001\t4", "3510\t600001\t10",
				"1495\t12345\t1", "1500\t12345\t2", "1805\t12345\t3", "2400\t12345\t31", "3000\t12345\t32", "3600\t12345\t34", "3910\t12345\t4", "3940\t12345\t10",
				"1615\t500123\t1", "1620\t500123\t2", "1923\t500123\t3", "2700\t500123\t31", "3300\t500123\t32", "3900\t500123\t34", "4200\t500123\t10" };
		assertEquals(0, runJava(dir, "sol.ola.simulationbuilder.SimBuilder", "-e", "1", "-cf", "controls.txt", "-sf", "replay.txt", "-replay"));
		// Card 500123's read card has no control 4, so SimBuilder reports it. Without -addfinish,
		// the replay holds exactly the punches read.
		assertTrue(output().contains("Finishtime missing for SI-Card:500123"));
		assertEquals(lines(replay), scheduleLines("replay.txt"));

		assertEquals(0, runJava(dir, "sol.ola.simulationbuilder.SimBuilder", "-e", "1", "-cf", "controls.txt", "-sf", "finish.txt", "-replay", "-addfinish"));
		TreeSet<String> withFinish = lines(replay);
		// With -addfinish the missing finish is added 5 s before the readout at 4200, giving 4195.
		withFinish.add("4195\t500123\t4");
		assertEquals(withFinish, scheduleLines("finish.txt"));
	}

	@Test
	public void simBuilderGeneratesRelayWithCheckInFile() throws Exception {
		assertEquals(0, runJava(dir, "sol.ola.simulationbuilder.SimBuilder", "-e", "2", "-cf", "controls.txt", "-sf", "schedule.txt", "-xf", "checkin.txt"));
		assertTrue(output(), output().contains("Forks are OK"));
		assertTrue(read(new File(dir, "controls.txt")).endsWith("CONTROL\t41\t41\nCONTROL\t42\t42\nCONTROL\t43\t43\n"));

		// Check-in lines from index 3 hold a card and a "team-leg-1" key, which legs maps to that
		// card's punches. Two teams of three legs give six cards.
		String[] checkin = read(new File(dir, "checkin.txt")).split("\n");
		assertEquals("COMxx\t115200", checkin[1]);
		Map<Integer, List<int[]>> cards = punchesByCard("schedule.txt");
		Map<String, List<int[]>> legs = new LinkedHashMap<String, List<int[]>>();
		for (int i = 3; i < checkin.length; i++) {
			String[] fields = checkin[i].split("\t");
			legs.put(fields[1], cards.get(Integer.parseInt(fields[0])));
		}
		assertEquals(lines("1-1-1", "1-2-1", "1-3-1", "2-1-1", "2-2-1", "2-3-1"), new TreeSet<String>(legs.keySet()));
		assertEquals(6, cards.size());
		for (String bib : new String[] { "1", "2" }) {
			List<int[]> first = legs.get(bib + "-1-1");
			// A first-leg runner clears 270 to 330 s before the reference time.
			assertTrue(first.get(0)[0] >= -330 && first.get(0)[0] <= -270);
			for (int leg = 2; leg <= 3; leg++) {
				List<int[]> previous = legs.get(bib + "-" + (leg - 1) + "-1");
				// The previous leg's finish is its second-to-last punch, since the last one is the
				// readout.
				int finish = previous.get(previous.size() - 2)[0];
				List<int[]> punches = legs.get(bib + "-" + leg + "-1");
				assertEquals(4, previous.get(previous.size() - 2)[1]);
				// the next leg clears about five minutes before, and runs from, the previous leg's finish
				assertTrue(punches.get(0)[0] >= finish - 330 && punches.get(0)[0] <= finish - 270);
				assertTrue(punches.get(2)[0] > finish);
			}
			// legs of a class with a best time of 15 minutes (OLA keeps hundredths) take under two hours
			List<int[]> last = legs.get(bib + "-3-1");
			// From the first leg's clear to the last leg's final punch must be under 21600 s, two
			// hours per leg.
			assertTrue(last.get(last.size() - 1)[0] - first.get(0)[0] < 3 * 7200);
		}
	}

	@Test
	public void simBuilderReplaysRelayPunchingEntries() throws Exception {
		assertEquals(0, runJava(dir, "sol.ola.simulationbuilder.SimBuilder", "-e", "2", "-cf", "controls.txt", "-sf", "replay.txt", "-replay"));
		// The second leg clears 5 s before and checks exactly at the previous leg's finish minus
		// 300 s. Card 7101 finishes at 1200, so 7102 clears at 895 and checks at 900.
		assertEquals(lines("reference\t11:00:00",
				"-305\t7101\t1", "-300\t7101\t2", "480\t7101\t41", "900\t7101\t42", "1200\t7101\t4", "1230\t7101\t10",
				"895\t7102\t1", "900\t7102\t2", "1680\t7102\t42", "2100\t7102\t43", "2460\t7102\t4", "2490\t7102\t10",
				"2095\t700103\t1", "2100\t700103\t2", "3000\t700103\t43", "3420\t700103\t41", "3810\t700103\t4", "3840\t700103\t10",
				"-245\t8101\t1", "-240\t8101\t2", "540\t8101\t41", "960\t8101\t42", "1320\t8101\t4", "1350\t8101\t10"),
				scheduleLines("replay.txt"));
	}

	@Test
	public void simBuilderWithoutEventPrintsUsage() throws Exception {
		// Without -e, SimBuilder prints its usage and exits with 1.
		assertEquals(1, runJava(dir, "sol.ola.simulationbuilder.SimBuilder", "-cf", "controls.txt", "-sf", "schedule.txt"));
		assertTrue(output(), output().contains("Usage: SimOla -e eventId"));
	}

	@Test
	public void entryGeneratorWritesIndividualEntryList() throws Exception {
		assertEquals(0, runJava(dir, "sol.ola.simulationbuilder.EntryGenerator", "-e", "1", "-rf", "runners.xml"));
		Document runners = xml("runners.xml");
		assertEquals("3.0", runners.getDocumentElement().getAttribute("iofVersion"));
		// Ten entries, one per sample person. getTextContent joins the texts of all descendants
		// with no separator, so Person gives its id, family name and given name run together.
		assertEquals(10, runners.getElementsByTagName("PersonEntry").getLength());
		Element first = (Element) runners.getElementsByTagName("PersonEntry").item(0);
		assertEquals("1001AnderssonAnders", ((Element) first.getElementsByTagName("Person").item(0)).getTextContent());
		assertEquals("1OK Ravinen", ((Element) first.getElementsByTagName("Organisation").item(0)).getTextContent());
		assertEquals("12345", first.getElementsByTagName("ControlCard").item(0).getTextContent());
		assertEquals("1H21", first.getElementsByTagName("Class").item(0).getTextContent());
		// men run H21, women D21
		assertEquals("2D21", ((Element) runners.getElementsByTagName("PersonEntry").item(7)).getElementsByTagName("Class").item(0).getTextContent());

		// With -asi, cards are numbered from the -si value. -n 2 in each of the two classes gives
		// cards 100 to 103; -nsi writes 0 for every card.
		assertEquals(0, runJava(dir, "sol.ola.simulationbuilder.EntryGenerator", "-e", "1", "-rf", "auto.xml", "-asi", "-si", "100", "-n", "2"));
		assertEquals(Arrays.asList("100", "101", "102", "103"), texts(xml("auto.xml"), "ControlCard"));
		assertEquals(0, runJava(dir, "sol.ola.simulationbuilder.EntryGenerator", "-e", "1", "-rf", "none.xml", "-nsi", "-n", "1"));
		assertEquals(Arrays.asList("0", "0"), texts(xml("none.xml"), "ControlCard"));
	}

	@Test
	public void entryGeneratorKeepsToTheClassesAgeLimits() throws Exception {
		// H21 becomes a class for 20 and under, D21 one for 35 and over; one man has no date of birth
		execute("UPDATE eventClasses SET highAge = 20 WHERE eventClassId = 1", "UPDATE eventClasses SET lowAge = 35 WHERE eventClassId = 2",
				"UPDATE persons SET dateOfBirth = MAKEDATE(YEAR(CURDATE()) - 20, 100) WHERE personId IN (2, 5)",
				"UPDATE persons SET dateOfBirth = MAKEDATE(YEAR(CURDATE()) - 35, 100) WHERE personId = 10",
				"UPDATE persons SET dateOfBirth = NULL WHERE personId = 3");
		assertEquals(0, runJava(dir, "sol.ola.simulationbuilder.EntryGenerator", "-e", "1", "-rf", "runners.xml"));
		Document runners = xml("runners.xml");
		assertEquals(Arrays.asList("500123", "7102", "45678"), texts(runners, "ControlCard"));
		assertEquals(Arrays.asList("1H21", "1H21", "2D21"), texts(runners, "Class"));
	}

	@Test
	public void entryGeneratorRefusesAutoAndNoSINumbersTogether() throws Exception {
		// -asi and -nsi together make EntryGenerator exit with 1 and print its usage.
		assertEquals(1, runJava(dir, "sol.ola.simulationbuilder.EntryGenerator", "-e", "1", "-asi", "-nsi"));
		assertTrue(output(), output().contains("-nsi can not be set together with -asi"));
		assertTrue(output(), output().contains("Usage: EntryBuilder"));
	}

	@Test
	public void entryGeneratorWritesRelayTeamAndRunnerFiles() throws Exception {
		assertEquals(0, runJava(dir, "sol.ola.simulationbuilder.EntryGenerator", "-e", "2", "-n", "2", "-tf", "teams.xml", "-rf", "runners.xml"));
		Document teams = xml("teams.xml");
		assertEquals(2, teams.getElementsByTagName("TeamEntry").getLength());
		// teams.xml is the simple file: teams with no runners. runners.xml is the complete file,
		// with each runner's leg and card.
		assertEquals(0, teams.getElementsByTagName("TeamEntryPerson").getLength());
		// Each team's Name is followed by its Class's Name.
		assertEquals(Arrays.asList("OK Ravinen 1", "H21 Relay", "OK Ravinen 2", "H21 Relay"), texts(teams, "Name"));

		Document runners = xml("runners.xml");
		assertEquals("3.0", runners.getDocumentElement().getAttribute("iofVersion"));
		assertEquals(2, runners.getElementsByTagName("TeamEntry").getLength());
		assertEquals(Arrays.asList("1", "2", "3", "1", "2", "3"), texts(runners, "Leg"));
		assertEquals(Arrays.asList("12345", "500123", "23456", "7101", "7102", "700103"), texts(runners, "ControlCard"));
		Element firstRunner = (Element) runners.getElementsByTagName("TeamEntryPerson").item(0);
		assertEquals("1001AnderssonAnders", firstRunner.getElementsByTagName("Person").item(0).getTextContent());
		assertEquals("SI", ((Element) firstRunner.getElementsByTagName("ControlCard").item(0)).getAttribute("punchingSystem"));
	}

	@Test
	public void entryGeneratorNumbersRelayCardsAndStopsWhenRunnersRunOut() throws Exception {
		assertEquals(0, runJava(dir, "sol.ola.simulationbuilder.EntryGenerator", "-e", "2", "-n", "5", "-asi", "-si", "100", "-tf", "teams.xml", "-rf", "runners.xml"));
		// seven men make two whole teams of three
		assertEquals(2, xml("teams.xml").getElementsByTagName("TeamEntry").getLength());
		// Auto numbering follows team, then leg order: 100 to 102 for the first team, 103 to 105
		// for the second.
		assertEquals(Arrays.asList("100", "101", "102", "103", "104", "105"), texts(xml("runners.xml"), "ControlCard"));
	}

	@Test
	public void simulatorGivesRestartedRunnersTheRestartTime() throws Exception {
		write(dir, "controls.txt", "CLEAR\t1\t1", "FINISH\t4\t4", "READOUT\t10\t10");
		write(dir, "schedule.txt", "reference\t10:00:00", "0\t12345\t1", "9000\t12345\t4", "9010\t12345\t10");
		// The schedule clears card 12345 at the reference time, finishes it at 9000 s and reads it
		// out 10 s later, at speed 100.
		assertEquals(0, runJava(dir, "sol.ola.simulator.Simulator", "-cf", "controls.txt", "-sf", "schedule.txt", "-s", "100", "-dc",
				"-ar", "-er", "1", "-df", dbConfig));
		// The Simulator log must report the restart as the new start time.
		assertTrue(simulatorLog(dir).contains("Set starttime to 2026-06-13 12:00:00"));
		// H21 restarts at 12:00 for runners not started by 11:30; D21 has no restart
		assertEquals("2026-06-13 10:30:05.0;2026-06-13 12:00:00.0;2026-06-13 12:00:00.0;2026-06-13 10:31:02.0;null;",
				query("SELECT startTime FROM results WHERE resultId <= 5 ORDER BY resultId"));
	}

	@Test
	public void simulatorMovesZeroTimeEveryHour() throws Exception {
		write(dir, "controls.txt", "CLEAR\t1\t1", "FINISH\t4\t4", "READOUT\t10\t10");
		write(dir, "schedule.txt", "reference\t10:00:00", "0\t12345\t1", "9000\t12345\t4", "9010\t12345\t10");
		assertEquals(0, runJava(dir, "sol.ola.simulator.Simulator", "-cf", "controls.txt", "-sf", "schedule.txt", "-s", "100", "-dc",
				"-az", "-iz", "2026-06-13", "10:00:00", "-df", dbConfig, "-er", "1"));
		// Race 1's date ends at 12:00 from an initial zero time of 10:00:00, while race 2 keeps
		// its own value.
		assertEquals("2026-06-13 12:00:00.0;2026-06-14 11:00:00.0;", query("SELECT raceDate FROM eventRaces ORDER BY eventRaceId"));

		// Without -iz, -az is refused: exit code 1 and a message naming the flags it needs.
		assertEquals(1, runJava(dir, "sol.ola.simulator.Simulator", "-cf", "controls.txt", "-sf", "schedule.txt", "-az", "-df", dbConfig, "-er", "1"));
		assertTrue(output(), output().contains("-az requires -iz and -df to be set"));
	}
}
