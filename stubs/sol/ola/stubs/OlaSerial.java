/*
 * Stand-in for OLA (or MEOS) on the other end of a serial line, for trying SimOLA without OLA.
 * It reads each given port (for example the OLA side of a socat pair, /tmp/ola-COM10), prints every
 * message it receives in hex, and answers what TASystem expects: SI5 card inserted -> 02 31 03,
 * SI6 card inserted -> 02 61 10 08 03 (MEOS: 02 61 08 03), card data (SI5 block, or SI6 block 7,
 * the last one sent) -> 02 06 03 (MEOS: 06), and OK to a scanned bar code (text without STX).
 * Usage: java -cp simola.jar sol.ola.stubs.OlaSerial [-meos] port...
 */
package sol.ola.stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class OlaSerial implements Runnable {
	private static final int STX = 0x02, ETX = 0x03, DLE = 0x10;

	private final String port;
	private final boolean meos;

	public OlaSerial(String port, boolean meos) {
		this.port = port;
		this.meos = meos;
	}

	public static void main(String[] args) {
		boolean meos = Arrays.asList(args).contains("-meos");
		for (String arg : args) {
			if (!arg.equals("-meos"))
				new Thread(new OlaSerial(arg, meos)).start();
		}
	}

	public void run() {
		try (FileInputStream in = new FileInputStream(port); OutputStream out = new FileOutputStream(port)) {
			ByteArrayOutputStream pending = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				pending.write(buffer, 0, n);
				byte[] data = pending.toByteArray();
				int used = handle(data, out);
				pending.reset();
				pending.write(data, used, data.length - used);
			}
		} catch (IOException e) {
			System.err.println(port + ": " + e);
		}
	}

	// Answers each whole message at the start of data; returns the number of bytes used
	private int handle(byte[] data, OutputStream out) throws IOException {
		int pos = 0;
		while (pos < data.length) {
			int end = pos;
			ByteArrayOutputStream payload = new ByteArrayOutputStream();
			if (data[pos] == STX) {
				end = pos + 1;
				while (end < data.length && data[end] != ETX) {
					if (data[end] == DLE)
						end++;
					if (end < data.length)
						payload.write(data[end++]);
				}
				if (end >= data.length)
					return pos;	// wait for the rest of the message
			} else {
				while (end + 1 < data.length && data[end + 1] != STX)
					end++;
			}
			byte[] message = Arrays.copyOfRange(data, pos, end + 1);
			System.out.println(port + ": " + toHex(message));
			byte[] answer = answer(message[0] == STX ? payload.toByteArray() : null);
			if (answer.length > 0) {
				out.write(answer);
				out.flush();
			}
			pos = end + 1;
		}
		return pos;
	}

	private byte[] answer(byte[] payload) {
		byte[] ack = meos ? new byte[] { 0x06 } : new byte[] { STX, 0x06, ETX };
		if (payload == null)
			return "OK".getBytes();
		int command = payload.length > 0 ? payload[0] & 0xFF : 0;
		if (command == 0x46 && payload.length > 1 && payload[1] == 0x49)
			return new byte[] { STX, 0x31, ETX };
		if (command == 0x66)
			return meos ? new byte[] { STX, 0x61, 0x08, ETX } : new byte[] { STX, 0x61, DLE, 0x08, ETX };
		if (command == 0x31 || (command == 0x61 && payload.length > 2 && payload[2] == 7))
			return ack;
		return new byte[0];
	}

	static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x ", b & 0xFF));
		return sb.toString().trim();
	}
}
