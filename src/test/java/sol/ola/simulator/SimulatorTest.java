/*
 * Checks the offline simulator end to end. One test runs the Simulator main class in its own JVM
 * on a control file and a schedule, then reads back its log. One checks the exit code and usage
 * text for bad arguments. One loads a Schedule directly against a ControlMap to see which lines it
 * drops. The tests share the control definitions in CONTROLS, and each writes its files into a
 * fresh temporary folder.
 */
package sol.ola.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sol.ola.TestSupport.read;
import static sol.ola.TestSupport.runJava;
import static sol.ola.TestSupport.simulatorLog;
import static sol.ola.TestSupport.write;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sol.ola.simulator.control.ControlMap;
import sol.ola.simulator.schedule.ReadOutEvent;
import sol.ola.simulator.schedule.Schedule;

public class SimulatorTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Tab-separated type, control code and punching code, after a "#" header line. Codes 1, 2, 3,
	 * 4 and 10 fill the clear, check, start, finish and readout roles, and 31 and 32 are plain
	 * controls without a connection.
	 */
	static final String[] CONTROLS = { "# type\tcontrol\tpunching code", "CLEAR\t1\t1", "CHECK\t2\t2", "START\t3\t3",
			"CONTROL\t31\t31", "CONTROL\t32\t32", "FINISH\t4\t4", "READOUT\t10\t10" };

	@Test
	public void playsScheduleWithOfflineUnitsAndReadsOutBothCards() throws Exception {
		File dir = folder.getRoot();
		write(dir, "controls.txt", CONTROLS);
		// Each schedule line holds seconds after the reference time, a card number and a control
		// code. The 70 s line for 500123 is listed before the 60 s line for 12345, so the
		// ordered-log check below shows that events play by time, not by file order.
		write(dir, "schedule.txt", "reference\t10:00:00",
				"0\t12345\t1", "1\t500123\t1", "5\t12345\t2", "6\t500123\t2", "10\t12345\t3", "12\t500123\t3",
				"70\t500123\t31", "60\t12345\t31", "100\t12345\t32", "110\t500123\t32",
				"130\t12345\t4", "140\t500123\t4", "150\t12345\t10", "160\t500123\t10");

		assertEquals(0, runJava(dir, "sol.ola.simulator.Simulator", "-cf", "controls.txt", "-sf", "schedule.txt", "-s", "100", "-dc"));

		String log = simulatorLog(dir);
		String[] punches = { "12345 punched at control 1 at", "500123 punched at control 1 at",
				"12345 punched at control 2 at", "500123 punched at control 2 at",
				"12345 punched at control 3 at", "500123 punched at control 3 at",
				"12345 punched at control 31 at", "500123 punched at control 31 at",
				"12345 punched at control 32 at", "500123 punched at control 32 at",
				"12345 punched at control 4 at", "500123 punched at control 4 at" };
		// Each punch must be found after the previous one. Starting from -1 also makes a missing
		// punch fail, since indexOf gives -1 for it.
		int last = -1;
		for (String punch : punches) {
			int at = log.indexOf(punch);
			assertTrue(punch + " in order in\n" + log, at > last);
			last = at;
		}
		// Card times are seconds since midnight in 12-hour format: 10:00:00 is 36000
		assertTrue(log, log.contains("SICard: 12345\nCheck: 36005\nStart: 36010\nControl: 31 36060\nControl: 32 36100\nFinish: 36130\n"));
		assertTrue(log, log.contains("SICard: 500123\nCheck: 36006\nStart: 36012\nControl: 31 36070\nControl: 32 36110\nFinish: 36140\n"));
		// The readouts at 150 s and 160 s follow the last punch at 140 s, so the first card record
		// must come after every punch line.
		assertTrue(log.indexOf("SICard: 12345") > last);
	}

	@Test
	public void unknownArgumentPrintsUsageAndExits1() throws Exception {
		File dir = folder.getRoot();
		// Both runs must exit with 1: first for an unrecognised option, then for -sf given with no
		// filename after it.
		assertEquals(1, runJava(dir, "sol.ola.simulator.Simulator", "-cf", "controls.txt", "-x"));
		String output = read(new File(dir, "output.txt"));
		assertTrue(output, output.contains("Unknown argument"));
		assertTrue(output, output.contains("Usage: SimOla"));
		assertEquals(1, runJava(dir, "sol.ola.simulator.Simulator", "-sf"));
		assertTrue(read(new File(dir, "output.txt")).contains("-sf requires a filename"));
	}

	@Test
	public void scheduleSkipsLinesWithoutControlOrReference() throws Exception {
		File dir = folder.getRoot();
		ControlMap controls = new ControlMap();
		controls.loadControlsFromFile(write(dir, "controls.txt", CONTROLS).getPath());
		PrintStream err = System.err;
		ByteArrayOutputStream messages = new ByteArrayOutputStream();
		// Schedule reports skipped lines on System.err, so it is captured here. The finally block
		// restores it even if loading throws, so output in later tests goes to the real stream
		// again.
		System.setErr(new PrintStream(messages, true));
		Schedule schedule = new Schedule();
		try {
			// Four lines are given. The first comes before any reference line, and the one for
			// control 99 names a control absent from CONTROLS. Both are dropped with a message,
			// leaving the events at 10 s (control 1) and 30 s (control 10).
			schedule.loadScheduleFromFile(write(dir, "schedule.txt", "5\t12345\t1", "reference\t10:00:00",
					"10\t12345\t1", "20\t12345\t99", "30\t12345\t10").getPath(), controls);
		} finally {
			System.setErr(err);
		}
		assertTrue(messages.toString(), messages.toString().contains("Reference time missing in SimOla!"));
		assertTrue(messages.toString(), messages.toString().contains("Definition for control 99 missing in SimOla!"));
		assertEquals(2, schedule.getEvents().size());
		// The first kept event is 10 s after 10:00:00, which is 10000 ms. The last is the control
		// 10 line, a READOUT control.
		assertEquals(10000, schedule.getFirstEventDate().getTime() - schedule.getReferenceTime().getTime());
		assertTrue(schedule.getEvents().last() instanceof ReadOutEvent);
	}
}
