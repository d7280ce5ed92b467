package sol.ola.simulator.onlineconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static sol.ola.TestSupport.read;
import static sol.ola.TestSupport.runJava;
import static sol.ola.TestSupport.simulatorLog;
import static sol.ola.TestSupport.socat;
import static sol.ola.TestSupport.startJava;
import static sol.ola.TestSupport.stop;
import static sol.ola.TestSupport.write;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The command-line Simulator with online units, against local stand-ins. */
public class OnlineUnitsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File dir;
	private final List<Process> processes = new ArrayList<Process>();

	/**
	 * Controls without an online connection. Each test appends the lines for the controls it sends
	 * over a port, a socket or HTTP.
	 */
	private static final String OFFLINE = "CLEAR\t1\t1\nCHECK\t2\t2\nSTART\t3\t3\nCONTROL\t32\t32\nFINISH\t4\t4";
	// Card 12345 (SI5) and 500123 (SI6): check, start, controls 31 and 32, finish, readout
	private static final String[] SCHEDULE = { "reference\t10:00:00",
			"0\t12345\t1", "1\t500123\t1", "5\t12345\t2", "6\t500123\t2", "10\t12345\t3", "12\t500123\t3",
			"60\t12345\t31", "70\t500123\t31", "100\t12345\t32", "110\t500123\t32",
			"130\t12345\t4", "140\t500123\t4", "150\t12345\t10", "160\t500123\t10" };

	@Before
	public void setUp() {
		dir = folder.getRoot();
	}

	@After
	public void tearDown() throws Exception {
		stop(processes);
	}

	/** socat pairs for the ports, and the OLA stand-in on their OLA side; returns the stand-in's output file. */
	private File startOla(boolean meos, String... ports) throws Exception {
		List<String> args = new ArrayList<String>();
		args.add("sol.ola.stubs.OlaSerial");
		if (meos)
			args.add("-meos");
		for (String port : ports) {
			processes.add(socat(port));
			args.add("/tmp/ola-" + port);
		}
		File olaDir = folder.newFolder();
		processes.add(startJava(olaDir, args.toArray(new String[0])));
		Thread.sleep(1500);
		return new File(olaDir, "output.txt");
	}

	private int simulate(String controls, String... options) throws Exception {
		// OFFLINE ends without a newline, so the separator is added before the extra control
		// lines.
		write(dir, "controls.txt", OFFLINE + "\n" + controls);
		write(dir, "schedule.txt", SCHEDULE);
		List<String> args = new ArrayList<String>(Arrays.asList("sol.ola.simulator.Simulator", "-cf", "controls.txt", "-sf", "schedule.txt"));
		args.addAll(Arrays.asList(options));
		return runJava(dir, args.toArray(new String[0]));
	}

	/** The stand-in's messages from one port, in the order received. */
	private static List<String> messages(File olaOutput, String port) throws Exception {
		List<String> messages = new ArrayList<String>();
		for (String line : read(olaOutput).split("\n"))
			if (line.startsWith("/tmp/ola-" + port + ": "))
				messages.add(line.substring(port.length() + 11));
		return messages;
	}

	@Test
	public void readsOutSI5AndSI6CardsOnSerialPort() throws Exception {
		File ola = startOla(false, "COM71");
		assertEquals(0, simulate("CONTROL\t31\t31\nREADOUT\t10\t10\tCOM\tCOM71", "-s", "100"));
		List<String> messages = messages(ola, "COM71");
		// The seven messages are SI5 inserted, its data block, SI5 removed, SI6 inserted, then SI6
		// blocks 0, 6 and 7. An eighth, SI6 removed, may follow.
		assertTrue(messages.toString(), messages.size() >= 7);
		assertEquals("02 46 49 03", messages.get(0));
		// SI5: one block, card number 0x3039 at bytes 4-5, control 31 (0x1f) at 10:01:00 (36060 = 0x8cdc); every byte under 0x20 after DLE
		assertTrue(messages.get(1), messages.get(1).startsWith("02 31 28 10 00 10 00 10 00 10 00 30 39 10 01 "));
		assertTrue(messages.get(1), messages.get(1).contains(" 10 1f 8c dc ") && messages.get(1).endsWith(" 03"));
		assertEquals("02 46 4f 03", messages.get(2));
		// The SI6 inserted message carries card 500123 = 0x07a19b, with a DLE before 00 and before
		// 07 because both are under 0x20.
		assertEquals("02 66 ff ff ff 10 00 10 07 a1 9b 03", messages.get(3));
		// SI6: blocks 0, 6 and 7; block 6 holds the punches: PM flag, code, time (31 at 36070 = 0x8ce6)
		assertTrue(messages.get(4), messages.get(4).startsWith("02 61 28 10 00 ") && messages.get(4).contains(" 10 07 a1 9b "));
		// After control 31 comes control 32 as 0x20, which needs no DLE, at 36110 = 0x8d0e, whose
		// low byte 0x0e does get one.
		assertTrue(messages.get(5), messages.get(5).startsWith("02 61 28 10 06 10 00 10 1f 8c e6 10 00 20 8d 10 0e "));
		assertTrue(messages.get(6), messages.get(6).startsWith("02 61 28 10 07 "));
		// the last card-removed message can be lost: jSerialComm flushes a virtual port as it closes it
		assertTrue(messages.toString(), messages.size() == 7 || messages.get(7).equals("02 46 4f 03"));
	}

	@Test
	public void readsOutWithMeosHandshake() throws Exception {
		File ola = startOla(true, "COM72");
		assertEquals(0, simulate("CONTROL\t31\t31\nREADOUT\t10\t10\tCOM\tCOM72", "-s", "100", "-meos"));
		List<String> messages = messages(ola, "COM72");
		// MEOS gets no card-removed message
		assertEquals(messages.toString(), 6, messages.size());
		assertEquals("02 46 49 03", messages.get(0));
		assertEquals("02 66 ff ff ff 10 00 10 07 a1 9b 03", messages.get(2));
		assertFalse(messages.contains("02 46 4f 03"));
	}

	@Test
	public void sendsRawPunchOnSerialPort() throws Exception {
		File ola = startOla(false, "COM73");
		// at speed 50 the port stays open a while after the punches: jSerialComm flushes a virtual port as it closes it
		assertEquals(0, simulate("CONTROL\t31\t31\tCOM\tCOM73\t4800\nREADOUT\t10\t10", "-s", "50"));
		List<String> messages = messages(ola, "COM73");
		// Only control 31 is on COM73, and the readout has no port, so there is one raw punch per
		// card.
		assertEquals(messages.toString(), 2, messages.size());
		// STX 53, AM, control 31, card 0 30 39, FE, time 0x8cdc, then CRC and ETX
		assertTrue(messages.get(0), messages.get(0).matches("02 53 10 00 10 1f 10 00 30 39 fe 8c dc 10 00 (10 )?.. (10 )?.. 03"));
		// Card 500123 (07 a1 9b, with a DLE before 07) at 36070 = 0x8ce6.
		assertTrue(messages.get(1), messages.get(1).startsWith("02 53 10 00 10 1f 10 07 a1 9b fe 8c e6 "));
	}

	/** All that the Simulator sends on its connection, which it closes when the simulation ends. */
	private static byte[] received(ServerSocket server) throws Exception {
		// Bounds only the wait for the Simulator to connect. Reading then goes on until end of
		// stream, which comes when the Simulator closes the connection.
		server.setSoTimeout(30000);
		try (Socket socket = server.accept()) {
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int b = in.read(); b >= 0; b = in.read())
				bytes.write(b);
			return bytes.toByteArray();
		}
	}

	@Test
	public void sendsSirapAndSiRawPunchesOverTcp() throws Exception {
		// Port 0 lets the system pick free ports, which are then written into the control lines.
		try (ServerSocket sirap = new ServerSocket(0); ServerSocket siraw = new ServerSocket(0)) {
			// The control and schedule files are passed by name only, since the Simulator runs in
			// dir. Control 31 goes out as SIRAP at 60 s and control 33 as SI raw at 61 s.
			processes.add(startJava(dir, "sol.ola.simulator.Simulator", "-cf", write(dir, "controls.txt", OFFLINE,
					"CONTROL\t31\t31\tSIRAP\t127.0.0.1\t" + sirap.getLocalPort(),
					"CONTROL\t33\t33\tSIRAW\t127.0.0.1\t" + siraw.getLocalPort(), "READOUT\t10\t10").getName(),
					"-sf", write(dir, "schedule.txt", "reference\t10:00:00", "60\t12345\t31", "61\t12345\t33", "70\t12345\t10").getName(), "-s", "100"));
			byte[] packet = received(sirap);
			assertEquals(15, packet.length);
			assertEquals(31, packet[1]);
			// The card number is little-endian in bytes 3 to 6: 12345 = 0x3039 arrives as 39 30 00
			// 00.
			assertEquals(12345, (packet[3] & 0xFF) | (packet[4] & 0xFF) << 8 | (packet[5] & 0xFF) << 16 | (packet[6] & 0xFF) << 24);
			// tenths of seconds since midnight: 10:01:00
			assertEquals(360600, (packet[11] & 0xFF) | (packet[12] & 0xFF) << 8 | (packet[13] & 0xFF) << 16 | (packet[14] & 0xFF) << 24);
			// SI raw punch: control 33 (0x21, no DLE before it) at 10:01:01 (0x8cdd)
			assertTrue(hex(received(siraw)).matches("02 53 10 00 21 10 00 30 39 fe 8c dd 10 00 (10 )?.. (10 )?.. 03"));
		}
		// Once its sockets are closed, the simulation should end and the process exit.
		assertTrue(processes.get(0).waitFor(30, TimeUnit.SECONDS));
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x ", b & 0xFF));
		return sb.toString().trim();
	}

	@Test
	public void sendsPunchToRocThroughProxy() throws Exception {
		try (ServerSocket proxy = new ServerSocket(0)) {
			// The proxy settings come before the class name, so they are JVM system properties.
			// HttpURLConnection then sends the request to the local socket with the full URL in
			// the request line.
			processes.add(startJava(dir, "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + proxy.getLocalPort(),
					"sol.ola.simulator.Simulator", "-cf", write(dir, "controls.txt", OFFLINE,
							"CONTROL\t31\t31\tROC\t00:11:22:33:44:55", "READOUT\t10\t10").getName(),
					"-sf", write(dir, "schedule.txt", "reference\t10:00:00", "60\t12345\t31", "70\t12345\t10").getName(), "-s", "100"));
			proxy.setSoTimeout(30000);
			try (Socket socket = proxy.accept()) {
				// Only the request line is read, since the query carries all the punch data.
				String request = new Scanner(socket.getInputStream(), "ISO-8859-1").nextLine();
				// A minimal 200 answer with an empty body lets the Simulator's request finish.
				socket.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				// The date sent is the current day, so the expected value is computed at run time.
				String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
				assertTrue(request, request.startsWith("GET http://roc.olresultat.se/ver6.9/sendpunches.asp?macaddr=00:11:22:33:44:55&length="));
				// The trailing space after sitime1 ends the URL before the HTTP version, which
				// shows that sitime1 is the last parameter.
				assertTrue(request, request.contains("&1=roc.txt&punchdata1=SimOLA&control1=31&sinumber1=12345&date1=" + today + "&sitime1=10:01:00 "));
			}
		}
		assertTrue(processes.get(0).waitFor(30, TimeUnit.SECONDS));
		assertTrue(simulatorLog(dir).contains("SICard 12345 punch sent to ROC 00:11:22:33:44:55"));
	}

	private static String get(int port, String path, int expectedCode) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		assertEquals(expectedCode, connection.getResponseCode());
		// HttpURLConnection's getInputStream throws for error status codes, so only the status is
		// checked for those.
		if (expectedCode != 200)
			return null;
		// The \A delimiter makes the whole body one token. An empty body has no token and gives
		// "".
		try (Scanner scanner = new Scanner(connection.getInputStream(), "ISO-8859-1").useDelimiter("\\A")) {
			return scanner.hasNext() ? scanner.next() : "";
		}
	}

	@Test
	public void servesPunchesToLrocClients() throws Exception {
		int port;
		// Binding port 0 and closing it at once finds a free port to hand to the Simulator with
		// -lp.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// fast-forward to the punch, then the readout comes four seconds later in real time
		Process simulator = startJava(dir, "sol.ola.simulator.Simulator", "-cf", write(dir, "controls.txt", OFFLINE,
				"CONTROL\t31\t31\tLROC\tROC1", "READOUT\t10\t10").getName(),
				"-sf", write(dir, "schedule.txt", "reference\t10:00:00", "60\t12345\t31", "64\t12345\t10").getName(), "-f", "-lp", "" + port);
		processes.add(simulator);
		String punches = "";
		// Polls every 100 ms, up to 30 times (about 3 s), until the server answers with a punch.
		// Refused connections while it starts are ignored.
		for (int i = 0; i < 30 && punches.isEmpty(); i++) {
			Thread.sleep(100);
			try {
				punches = get(port, "/getpunches.asp?unitId=ROC1&lastId=0", 200);
			} catch (java.net.ConnectException e) {
				// not listening yet
			}
		}
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// The answer holds one line per punch: id, control, card, date and time. lastId=0 asks for
		// all punches, and the only one has id 1.
		assertEquals("1;31;12345;" + today + " 10:01:00\n", punches);
		// lastId=1 asks for punches after id 1, and there are none.
		assertEquals("", get(port, "/getpunches.asp?unitId=ROC1&lastId=1", 200));
		get(port, "/other.asp?unitId=ROC1", 501);
		assertTrue(simulator.waitFor(30, TimeUnit.SECONDS));
	}

	@Test
	public void checksInWithBarCodeScanner() throws Exception {
		File ola = startOla(false, "COM76", "COM77");
		// First comes the scanner's port and baud rate, then card-to-bar-code lines. Card 23456 is
		// left out.
		write(dir, "checkin.txt", "#comport\tbaudrate", "COM77\t38400", "#sicard\tbibcode", "12345\tBAR-1", "500123\tBAR-2");
		write(dir, "controls.txt", "CLEAR\t1\t1", "CHECK\t2\t2\tCOM\tCOM76", "READOUT\t10\t10");
		write(dir, "schedule.txt", "reference\t10:00:00", "0\t12345\t1", "1\t500123\t1", "2\t23456\t1",
				"5\t12345\t2", "6\t500123\t2", "7\t23456\t2", "60\t12345\t10", "61\t500123\t10", "62\t23456\t10");
		// Only CHECK control 2 has a port, so COM76 gets check punches and COM77 the scanned bar
		// codes.
		assertEquals(0, runJava(dir, "sol.ola.simulator.Simulator", "-cf", "controls.txt", "-sf", "schedule.txt", "-xf", "checkin.txt", "-s", "50"));

		// "BAR-1", "BAR-2" in ASCII on the scanner's port, each card's punch on the CHECK port
		List<String> scanned = messages(ola, "COM77");
		assertEquals(scanned.toString(), 2, scanned.size());
		assertEquals("42 41 52 2d 31", scanned.get(0));
		assertEquals("42 41 52 2d 32", scanned.get(1));
		List<String> punches = messages(ola, "COM76");
		// 12345 punches at 36005 = 0x8ca5 and 500123 at 36006 = 0x8ca6, with control 2 escaped as
		// 10 02. Nothing is sent for 23456.
		assertEquals(punches.toString(), 2, punches.size());
		assertTrue(punches.get(0), punches.get(0).startsWith("02 53 10 00 10 02 10 00 30 39 fe 8c a5 "));
		assertTrue(punches.get(1), punches.get(1).startsWith("02 53 10 00 10 02 10 07 a1 9b fe 8c a6 "));
		// the card the check-in file does not list is not checked in
		String log = simulatorLog(dir);
		assertFalse(log, log.contains("23456 punched at control 2 "));
		// The unlisted card is still read out.
		assertTrue(log, log.contains("SICard: 23456"));
	}
}
