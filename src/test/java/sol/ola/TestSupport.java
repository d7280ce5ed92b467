package sol.ola;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Starts SimOLA's programs and the stand-ins as child processes, the way users start them. */
public final class TestSupport {

	private TestSupport() {
	}

	/**
	 * Lines are joined with "\n" and end with one. The file is written in ISO-8859-1, the same
	 * charset read uses.
	 */
	public static File write(File dir, String name, String... lines) throws IOException {
		File file = new File(dir, name);
		Files.write(file.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.ISO_8859_1));
		return file;
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
	}

	/** Starts a JVM on the test class path in dir; its output goes to dir/output.txt. */
	public static Process startJava(File dir, String... args) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		// Headless, so the child JVMs need no display.
		command.add("-Djava.awt.headless=true");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.addAll(Arrays.asList(args));
		// Errors are merged into the output. Each start overwrites dir/output.txt, so read it
		// before starting another JVM in the same dir.
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
		builder.redirectOutput(new File(dir, "output.txt"));
		return builder.start();
	}

	/** Runs a JVM to its end and returns its exit code; the output is in dir/output.txt. */
	public static int runJava(File dir, String... args) throws Exception {
		Process process = startJava(dir, args);
		try {
			// The child gets at most 60 s. The finally kills a hung child so it never outlives the
			// test, and exitValue is then valid.
			assertTrue("still running: " + Arrays.toString(args), process.waitFor(60, TimeUnit.SECONDS));
		} finally {
			process.destroyForcibly();
		}
		return process.exitValue();
	}

	/** The Simulator's log (not the error log) in dir/logs. */
	public static String simulatorLog(File dir) throws IOException {
		// Only names starting "SimOLA_2" are read, so the error log is left out; exactly one such
		// log must exist.
		File[] logs = new File(dir, "logs").listFiles((d, name) -> name.startsWith("SimOLA_2"));
		assertTrue("no log in " + dir, logs != null && logs.length == 1);
		return read(logs[0]);
	}

	/** A socat pair of virtual serial ports: /dev/NAME for the Simulator, /tmp/ola-NAME for OLA's side. */
	public static Process socat(String name) throws Exception {
		// Stale links are removed first, so the wait below only sees links made by this socat.
		new File("/dev/" + name).delete();
		new File("/tmp/ola-" + name).delete();
		Process socat = new ProcessBuilder("setsid", "socat", "pty,raw,echo=0,link=/dev/" + name,
				"pty,raw,echo=0,link=/tmp/ola-" + name).redirectErrorStream(true).start();
		// Waits up to 5 s (50 × 100 ms) for both links to appear.
		for (int i = 0; i < 50 && !(new File("/dev/" + name).exists() && new File("/tmp/ola-" + name).exists()); i++)
			Thread.sleep(100);
		assertTrue("socat did not make /dev/" + name, new File("/dev/" + name).exists());
		return socat;
	}

	/** Stops the processes and waits for them (socat removes its links as it ends). */
	public static void stop(List<Process> processes) throws InterruptedException {
		// All are signalled before any is awaited, so they stop together, each awaited for up to
		// 10 s.
		for (Process process : processes)
			process.destroy();
		for (Process process : processes)
			process.waitFor(10, TimeUnit.SECONDS);
	}

	/** Waits until file holds text. */
	public static String waitFor(File file, String text) throws Exception {
		String content = "";
		// Polls for about 10 s. If the text never appears, what was read is returned and the
		// caller's assertion fails.
		for (int i = 0; i < 100 && !content.contains(text); i++) {
			Thread.sleep(100);
			content = file.exists() ? read(file) : "";
		}
		return content;
	}
}
