/*
 * Drives a barcode scanner over its own serial link. scan sends the code as UTF-8 bytes, and
 * waitForCheckInCompleted blocks until the bytes of "OK" come back. connect opens the port once
 * and keeps reusing the open link on later calls.
 */
package sol.ola.simulator.scanner;

import java.nio.charset.StandardCharsets;

import sol.ola.simulator.onlineconnection.SerialConnection;

public class BarCodeScanner {
	private SerialConnection serialConnection;
	private boolean connected;
	private String comport;
	private int baudrate;
	
	public BarCodeScanner(String comport, int baudrate) {
		this.comport = comport;
		this.baudrate = baudrate;
		this.serialConnection = new SerialConnection();
	}

	public boolean connect() {
		// The guard keeps a second connect call from reopening a port that is already open.
		if (!connected)
			connected = serialConnection.openConnection(comport, baudrate);
		
		return connected;
	}
	
	public void disconnect() {
		if (connected) {
			serialConnection.closeConnection();
			connected = false;
		}
	}
	
	public void scan(String barCode) {
		serialConnection.send(barCode.getBytes(StandardCharsets.UTF_8));
	}

	public void waitForCheckInCompleted() {
		serialConnection.waitFor("OK".getBytes(StandardCharsets.UTF_8), true);
	}


}
