/*
 * Tests a SIMaster window on one end of a virtual serial port pair, with the OlaSerial program on
 * the other end. Whatever that program receives is printed into output.txt in the temporary
 * folder. Setup starts the port pair and that program, then opens the window; teardown disposes
 * the window before stopping both processes. The tests read the window's private components by
 * reflection, post clicks onto the event thread, and poll the output file for the messages that
 * arrive. The last test checks the raw data hex dump format.
 */
package sol.ola.simaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sol.ola.TestSupport.read;
import static sol.ola.TestSupport.socat;
import static sol.ola.TestSupport.startJava;
import static sol.ola.TestSupport.stop;
import static sol.ola.TestSupport.waitFor;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** SIMaster on a virtual port with the OLA stand-in on the other end (needs a display). */
public class SIMasterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Child processes started in setup; stop ends all of them after each test.
	 */
	private final List<Process> processes = new ArrayList<Process>();
	private SIMaster master;
	private File ola;

	@Before
	public void openWithStandIn() throws Exception {
		// Makes /dev/COM78 for the window and /tmp/ola-COM78 for the receiving program, linked to
		// each other.
		processes.add(socat("COM78"));
		processes.add(startJava(folder.getRoot(), "sol.ola.stubs.OlaSerial", "/tmp/ola-COM78"));
		// startJava sends the child's output to output.txt in the folder it runs in, so this file
		// holds what the receiving program logs.
		ola = new File(folder.getRoot(), "output.txt");
		// A fixed wait before the window is built. Nothing checks that the receiving program is
		// ready.
		Thread.sleep(1500);
		// The window is built and shown on the event thread, and setup continues only once it is
		// visible.
		SwingUtilities.invokeAndWait(() -> {
			master = new SIMaster();
			master.setVisible(true);
		});
	}

	@After
	public void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> master.dispose());
		stop(processes);
	}

	/**
	 * The unchecked cast fails only where the result is assigned, with ClassCastException if the
	 * field has another type.
	 */
	@SuppressWarnings("unchecked")
	private <T> T field(String name) throws Exception {
		Field field = SIMaster.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(master);
	}

	/**
	 * Collects all items first so a failed assertion shows every port the window listed.
	 */
	private void selectPort() throws Exception {
		JComboBox<?> ports = field("serialPortsCombo");
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < ports.getItemCount(); i++)
			items.add(ports.getItemAt(i));
		assertTrue(items.toString(), items.contains("COM78"));
		SwingUtilities.invokeAndWait(() -> ports.setSelectedItem("COM78"));
	}

	/**
	 * Posts a single button-one click at 5,5 straight to the component, so click listeners run
	 * without a real mouse. invokeLater does not wait for the click to be handled.
	 */
	private static void leftClick(Component component) {
		SwingUtilities.invokeLater(() -> component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
	}

	@Test
	public void leftClickReadsCardOutOnChosenPort() throws Exception {
		selectPort();
		JPanel cards = field("siCardsPanel");
		// The panel holds 17 components. The one at index 5 shows card 500000 and name "Test 1" in
		// its second and third labels, and its first component is the one clicked.
		assertEquals(17, cards.getComponentCount());
		JPanel card = (JPanel) cards.getComponent(5);
		assertEquals("500000", ((JLabel) card.getComponent(1)).getText());
		assertEquals("Test 1", ((JLabel) card.getComponent(2)).getText());
		leftClick(card.getComponent(0));

		// waitFor polls about ten seconds and returns what it has even if the text never came, so
		// the assertions below are what fail then.
		String[] messages = waitFor(ola, "02 61 28 10 07 ").split("\n");
		assertTrue(messages.length >= 4);
		assertEquals("/tmp/ola-COM78: 02 66 ff ff ff 10 00 10 07 a1 20 03", messages[0]);
		assertTrue(messages[1].startsWith("/tmp/ola-COM78: 02 61 28 10 00 "));
		assertTrue(messages[3].startsWith("/tmp/ola-COM78: 02 61 28 10 07 "));
	}

	@Test
	public void punchButtonPunchesTypedCardAtFinish() throws Exception {
		selectPort();
		JTextField cardNumber = field("siCardNo");
		JButton punch = field("punchButton");
		// SIMaster reports punches on this JVM's System.out, so a capturing auto-flushing stream
		// replaces it and is put back in finally.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			leftClick(punch);
			// Events run in the order posted, so this empty task returns only after the click
			// above was handled, and its output can be checked.
			SwingUtilities.invokeAndWait(() -> { });
			assertEquals("empty field: nothing is punched", "", printed.toString());
			SwingUtilities.invokeAndWait(() -> cardNumber.setText("12345"));
			// jSerialComm flushes a virtual port as it closes it, which can drop a punch sent just before: punch again then
			for (int i = 0; i < 20 && read(ola).isEmpty(); i++) {
				leftClick(punch);
				Thread.sleep(1000);
			}
		} finally {
			System.setOut(out);
		}
		// The first two lines must report card 12345 at control 10; (?s).* lets any repeated
		// punches from the retry loop follow.
		assertTrue(printed.toString(), printed.toString().matches("SICard 12345 punched at control 10 at .*\nSICard 12345 punch sent over serial line\n(?s).*"));
		// SI raw punch: STX 53, time flag, control 10, card 12345, FE, time, CRC, ETX
		for (String received : read(ola).split("\n"))
			assertTrue(received, received.matches("/tmp/ola-COM78: 02 53 10 0[01] 10 0a 10 00 30 39 fe .* 03"));
	}

	@Test
	public void rawdataIsShownAsHexDump() {
		byte[] data = new byte[20];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 13);
		// Byte i is i * 13 cast to byte. For example, byte 1 is 0x0d and byte 19 is 247, 0xf7. The
		// dump prints 16 bytes per line as four groups of four, each line labelled with its
		// offset, so the second line starts at 0x0010 and holds four bytes.
		assertEquals(String.format("0x0000 000d1a27 34414e5b 6875828f 9ca9b6c3%n0x0010 d0ddeaf7"), SiRawdataViewer.byteArrayToHex(data));
	}
}
