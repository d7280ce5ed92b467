/*
 * Simulates punches and SI card readouts over a serial port, with one instance per port name held
 * in a shared map. A caller gets an instance from getOnlineConnectionSerial and must call connect
 * before sending, because sendSIPunch and sendSICardReadOut do nothing while not connected.
 * disconnect closes the port and clears the flag so connect can reopen it.
 */
package sol.ola.simulator.onlineconnection;

import java.util.Date;
import java.util.HashMap;

import sol.ola.simulator.punchingcard.SICard;
import sol.ola.simulator.punchingcard.SICard5;
import sol.ola.simulator.punchingcard.SICard6;
import sol.ola.simulator.si.SIPacket;
import sol.ola.simulator.si.TASystem;

public class OnlineConnectionSerial implements OnlineSendable {

	/**
	 * Keyed by port name, so a later request for the same port returns the first instance and
	 * ignores its baud rate.
	 */
	private static HashMap<String, OnlineConnectionSerial> connection = new HashMap<String, OnlineConnectionSerial>();

	/**
	 * Get the OnlineConnectionSerial object for a com port
	 * @param comport
	 * @param baudrate
	 * @return OnlineConnectionSerial
	 */
	public static OnlineConnectionSerial getOnlineConnectionSerial(String comport, String baudrate) {

		if(!connection.containsKey(comport)) {
			// A null or unsupported rate falls back to 38400, e.g. "9600" becomes "38400", so
			// parseInt below always gets a valid number.
			if(baudrate == null) baudrate = "38400";
			if(!(baudrate.equalsIgnoreCase("38400")||baudrate.equalsIgnoreCase("4800")))
				baudrate = "38400";
			connection.put(comport, new OnlineConnectionSerial(comport, Integer.parseInt(baudrate)));
		}

		return connection.get(comport);		
	}


	private SerialConnection serialConnection;
	private String comport;
	private int baudrate;
	private boolean connected;
	
	private OnlineConnectionSerial(String comport, int baudrate)
	{
		this.comport = comport;
		this.baudrate = baudrate;
		serialConnection = new SerialConnection();
	}


	@Override
	public boolean connect() {
		// Skips reopening an open port; the flag keeps whatever openConnection returned.
		if(!connected)
			this.connected = serialConnection.openConnection(comport, baudrate);
		return this.connected;
	}


	@Override
	public void disconnect() {
		if(connected) {
			serialConnection.closeConnection();
			connected = false;
		}
	}

	
	public void sendSICardReadOut(SICard sicard)
	{
		if(connected) {
			// Drains waiting bytes so the following waitFor compares only the reply to this
			// exchange.
			serialConnection.read();
			// Card types other than SICard5 and SICard6 send nothing.
			if(sicard instanceof SICard5) {
			
				serialConnection.send(SIPacket.getSICard5DownBytes());
				
				// Blocks with no timeout until exactly these bytes arrive.
				serialConnection.waitFor(TASystem.getSICard5DownResponse(), true);
	
				serialConnection.send(SIPacket.getSICard5Data(sicard.getCardData()));
				
				serialConnection.waitFor(TASystem.getSICard5DataAck(), true);
	
				serialConnection.send(SIPacket.getSICard5UpBytes());
			}
			else if(sicard instanceof SICard6) {
				
				serialConnection.send(SIPacket.getSICard6DownBytes(sicard));
				
				serialConnection.waitFor(TASystem.getSICard6DownResponse(), true);
	
				serialConnection.send(SIPacket.getSICard6Data(sicard.getCardData()));
				
				serialConnection.waitFor(TASystem.getSICard6DataAck(), true);
	
				serialConnection.send(SIPacket.getSICard6UpBytes());
			}
		}
	}
	
	/**
	 * Send a punch in Raw mode over the serial line.
	 * 
	 * @param controlcode
	 * @param sicard
	 * @param punchingtime
	 */
	@Override
	public void sendSIPunch(int controlcode, int sicard, Date punchingtime) 
	{
		if(connected) {
			serialConnection.send(SIPacket.toRawComFormatOldMode(controlcode, sicard, punchingtime));
			System.out.println("SICard " + sicard + " punch sent over serial line");
		}
	}
	
}
