/*
 * Models a readout unit that prints every card it reads and, once given a serial online connection
 * and connected, also forwards the readout through that connection. Until setOnlineConnection is
 * called, connect and disconnect do nothing and isOnline returns false, so the working order is
 * setOnlineConnection, then connect, then punch.
 */
package sol.ola.simulator.readoutunit;

import java.util.Date;

import sol.ola.simulator.onlineconnection.OnlineConnectionSerial;
import sol.ola.simulator.punchingcard.SICard;
import sol.ola.simulator.punchingunit.SIPunchable;

public class ReadOutStation  implements SIPunchable { 
	private OnlineConnectionSerial siConnection;
	private boolean onlineUnit;
	private boolean connected;
	private int punchingCode;

	
	public ReadOutStation(int controlCode, int punchingcode) {
		this.punchingCode = punchingcode;
	}
	
	public void setOnlineConnection(OnlineConnectionSerial connection) {
		this.onlineUnit = true;
		this.siConnection = connection;
	}

	@Override
	public void connect() {
		if (onlineUnit) {
			// connected holds whatever the connection reports, so a failed connect leaves punches
			// printed locally but not sent.
			connected = siConnection.connect();
		}
	}
	@Override
	public void disconnect() {
		if (onlineUnit) {
			if (connected) {
				siConnection.disconnect();
				connected = false;
			}
		}
	}
	
	@Override
	public void punch(SICard card, Date ts) {
		System.out.println("Readout station");
		System.out.print(card);
		// The card is printed in every case; only the sending step depends on having a connection
		// and being connected.
		if (onlineUnit) {
			if (connected) {
				siConnection.sendSICardReadOut(card);
			}
		}
	}

	@Override
	public String getDescription() {
		return "Readout Station";
	}

	@Override
	public boolean isOnline() {
		if (onlineUnit) 
			if (connected) 
				return true;
		return false;
	}

	@Override
	public int getPunchingCode() {
		return punchingCode;
	}

}
