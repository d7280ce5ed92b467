package sol.ola.simulator.onlineconnection;

import com.fazecast.jSerialComm.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class SerialConnection {

	private SerialPort serialPort;
	private InputStream is;
	private OutputStream os;

	/**
	 * Close connection to serial port
	 */
	public void closeConnection() {
		if (this.serialPort != null) {
			try {
				// The streams are closed before the port itself.
				this.is.close();
				this.os.close();
			} catch (IOException e) {
				System.err.println(e);
			}
			this.serialPort.closePort();
		}
	}

	/**
	 * Open connection to serial port
	 * 
	 * @param portName
	 * @param baudRate
	 * @return always true
	 */
	public boolean openConnection(String portName, int baudRate) {
		// The result of openPort() is not checked, so this method reports true even when the port
		// did not open.
		this.serialPort = SerialPort.getCommPort(portName);
		this.serialPort.openPort();
		this.serialPort.setComPortParameters(baudRate, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
		this.serialPort.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
		this.is = this.serialPort.getInputStream();
		this.os = this.serialPort.getOutputStream();
		return true;
	}

	/**
	 * Read the bytes currently available and return them
	 * 
	 * @return the read data
	 */
	public byte[] read() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int newData = 0;
		// Only bytes already buffered are read, so the result is empty when nothing has arrived
		// yet.
		while (this.serialPort.bytesAvailable() != 0)
			try {
				newData = this.is.read();
				bytes.write(newData);
			} catch (IOException ex) {
				ex.printStackTrace();
				// On an error, bytes already read in this call are discarded.
				return (new byte[0]);
			}
		return bytes.toByteArray();
	}

	/**
	 * Send bytes to serial port
	 * 
	 * @param bytes
	 */
	public void send(byte[] bytes) {
		try {
			this.os.write(bytes);
		} catch (IOException ex) {
			System.err.println("Error writing to outputstream: " + ex);
		}
	}

	/**
	 * Poll every 100 ms until waitforData is read. If forever is false,
	 * the data is only checked once.
	 * 
	 * @param waitforData
	 * @param forever
	 */
	public void waitFor(byte[] waitforData, boolean forever) {
		int count = 0;
		byte[] data = this.read();
		// Each poll compares only the bytes read in that poll with the whole expected array, so a
		// reply split across two polls does not match. When forever is false, count < 0 never
		// holds and only the first read is checked.
		while (!Arrays.equals(data, waitforData) && (forever || count < 0)) {
			count++;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			data = this.read();
		}
	}
}
