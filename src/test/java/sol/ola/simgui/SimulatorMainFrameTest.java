/*
 * Tests the Simulator window in this JVM by calling its own button handlers. Its file chooser is
 * swapped for one that hands back files from a queue without showing a dialog. Setup writes a
 * controls file and a schedule file, then loads them by clicking the two select buttons in the
 * queue's order. The user.dir property points at the temporary folder while a test runs, so the
 * window's logs land there, and is restored afterwards. The tests then run the schedule to its
 * end, or check that a badly formatted pause time is refused.
 */
package sol.ola.simgui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sol.ola.TestSupport.read;
import static sol.ola.TestSupport.write;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Simulator window, driven through its own handlers (needs a display, e.g. xvfb-run). */
public class SimulatorMainFrameTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private SimulatorMainFrame frame;
	/**
	 * Files the chooser hands out, first in first out. Controls go in first and schedule second,
	 * the same order the select buttons are clicked in setup. Once empty, poll gives null and the
	 * chooser returns a null file.
	 */
	private final Deque<File> chosenFiles = new ArrayDeque<File>();
	private String userDir;

	@Before
	public void openWindow() throws Exception {
		userDir = System.getProperty("user.dir");
		// Changed before the window is built and restored in closeWindow, so it does not leak into
		// later tests.
		System.setProperty("user.dir", folder.getRoot().getPath());	// the window's log files go here
		File dir = folder.getRoot();
		// Six tab-separated lines give six rows in the controls table, each holding a type and two
		// codes.
		chosenFiles.add(write(dir, "controls.txt", "CLEAR\t1\t1", "CHECK\t2\t2", "START\t3\t3", "CONTROL\t31\t31", "FINISH\t4\t4",
				"READOUT\t10\t10"));
		// Ten punch lines for two cards give ten schedule rows. The last line, "160 500123 10",
		// uses control 10, which the controls file makes READOUT, so row 9 shows "Readout
		// Station".
		chosenFiles.add(write(dir, "schedule.txt", "reference\t09:30:00", "0\t12345\t1", "1\t500123\t1", "10\t12345\t3",
				"12\t500123\t3", "60\t12345\t31", "70\t500123\t31", "130\t12345\t4", "140\t500123\t4", "150\t12345\t10", "160\t500123\t10"));
		SwingUtilities.invokeAndWait(() -> {
			frame = new SimulatorMainFrame();
			// showOpenDialog shows nothing: it takes the next queued file and always reports
			// APPROVE_OPTION, which getSelectedFile then returns.
			frame.fileChooser = new JFileChooser() {
				private static final long serialVersionUID = 1L;
				private File selected;

				@Override
				public int showOpenDialog(Component parent) {
					selected = chosenFiles.poll();
					return APPROVE_OPTION;
				}

				@Override
				public File getSelectedFile() {
					return selected;
				}
			};
			frame.setVisible(true);
		});
		click("selectControlsFileButton");
		click("selectScheduleFileButton");
	}

	@After
	public void closeWindow() throws Exception {
		SwingUtilities.invokeAndWait(() -> frame.dispose());
		System.setProperty("user.dir", userDir);
	}

	@SuppressWarnings("unchecked")
	private <T> T field(String name) throws Exception {
		Field field = SimulatorMainFrame.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(frame);
	}

	private void click(String button) throws Exception {
		AbstractButton b = field(button);
		SwingUtilities.invokeAndWait(() -> b.doClick());
	}

	@Test
	public void loadsFilesAndRunsScheduleToItsEnd() throws Exception {
		assertEquals(6, frame.controlsTableModel.getRowCount());
		assertEquals(10, frame.scheduleTableModel.getRowCount());
		assertEquals("Readout Station", frame.scheduleTableModel.getValueAt(9, 1));
		assertEquals("09:30:00", ((JTextField) field("referenceTimeTextField")).getText());

		// The slider is set on the event thread. A reflection exception inside the lambda is
		// wrapped, since the Runnable cannot throw checked exceptions.
		SwingUtilities.invokeAndWait(() -> {
			try {
				((JSlider) field("simulationSpeed")).setValue(100);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		click("simulationStartButton");
		JTextField finishTime = field("simulationFinishTimeTextField");
		// Polls up to 100 times at 100 ms, about ten seconds, until the window fills in the finish
		// time.
		for (int i = 0; i < 100 && finishTime.getText().isEmpty(); i++)
			Thread.sleep(100);
		assertTrue("finished", !finishTime.getText().isEmpty());
		// After the run, start is enabled again and stop disabled.
		assertTrue(((AbstractButton) field("simulationStartButton")).isEnabled());
		assertTrue(!((AbstractButton) field("simulationStopButton")).isEnabled());
		JProgressBar progress = field("simulationProgressBar");
		// Both maximum and value are 2, so the bar ends full.
		assertEquals(2, progress.getMaximum());
		assertEquals(2, progress.getValue());
		// Picks the Simulator log by its SimOLA_2 prefix, as simulatorLog does in TestSupport.
		File[] logs = new File(folder.getRoot(), "logs").listFiles((d, name) -> name.startsWith("SimOLA_2"));
		String log = read(logs[0]);
		// The log must hold a punch line for card 500123 and a card readout block for the same
		// card.
		assertTrue(log, log.contains("SICard 500123 punched at control 31 at") && log.contains("SICard: 500123\nCheck: 61166\nStart: 34212\n"));
	}

	@Test
	public void refusesPauseTimeInAnotherFormat() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			try {
				((JTextField) field("pauseAfterTextField")).setText("9.45");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		AbstractButton start = field("simulationStartButton");
		// invokeLater, not invokeAndWait, since the click opens a message dialog that would keep
		// invokeAndWait from returning until it closed.
		SwingUtilities.invokeLater(() -> start.doClick());
		JOptionPane message = null;
		// Scans every window in this JVM for a showing JDialog, about ten seconds at most, and
		// takes its first content component as the JOptionPane.
		for (int i = 0; i < 100 && message == null; i++) {
			Thread.sleep(100);
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing())
					message = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
		}
		assertEquals("Pause time must have format HH:mm:ss", message.getMessage());
		// Closes the dialog so the event thread can finish the click.
		SwingUtilities.getWindowAncestor(message).dispose();
		// An empty start time shows that no simulation started.
		assertEquals("", ((JTextField) field("simulationStartTimeTextField")).getText());
	}
}
