package sol.ola.simulator.onlineconnection;

import java.util.Date;

/**
 * All online connections should implement this interface, telling the framework how to connect, disconnect, and send data.
 * 
 *
 */
public interface OnlineSendable {
		
	/**
	 * Connect to the endpoint
	 * 
	 * @return true if connection was established. 
	 */
	boolean connect();
	
	/**
	 * Disconnect the OnlineSendable
	 */
	void disconnect();
	
	/**
	 * Send SI punch to the endpoint
	 * 
	 * @param controlcode
	 * @param sicard
	 * @param punchingtime
	 */
	void sendSIPunch(int controlcode, int sicard, Date punchingtime);
}
