package sol.ola.simulator.onlineconnection;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;

import sol.ola.simulator.si.SIPacket;

/**
 * OnlineconnectionSIRaw creates a single instance (singleton pattern) for sending punches
 * in SI raw format over TCP/IP.
 * 
 *
 */
public class OnlineConnectionSIRaw implements OnlineSendable {

	private static OnlineConnectionSIRaw onlineConnection = null;

	private Socket connection;
	private OutputStream os;
	private String ipaddr;
	
	/**
	 * Get the OnlineConnectionSIRaw object
	 * @param ipaddr
	 * @param port
	 * @return OnlineConnectionSIRaw
	 */
	public static OnlineConnectionSIRaw getOnlineConnectionSIRaw(String ipaddr, String port) {	
		// Only the first call creates the instance, so later address or port arguments are
		// ignored.
		if(onlineConnection == null){
			// A port that is null, empty or not an unsigned decimal number falls back to 10002.
			if(port == null || port.isEmpty() || !isInteger(port)) {
				port = "10002";
			}
			onlineConnection = new OnlineConnectionSIRaw(ipaddr, Integer.parseUnsignedInt(port));
		}

		return onlineConnection;		
	}
	

	private static boolean isInteger( String input ) {
		try {
			Integer.parseUnsignedInt(input);
			return true;
		} catch ( Exception e) {
			return false;
		}
	}

	
	/**
	 * The constructor always overwrites this initial value.
	 */
	private int port = 10002;


	private OnlineConnectionSIRaw (String ipaddr, int port)
	{
		this.ipaddr = ipaddr;
		this.port = port;
	}
	
	
	/** 
	 * Connect over TCP/IP, and save connection
	 */
	@Override
	public boolean connect() {

		try {
			// connect() must succeed before sendSIPunch() or disconnect(), because only this
			// method sets the socket and stream.
			connection = new Socket(ipaddr, port);
			os = connection.getOutputStream();
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Close outputstream and connection
	 */
	@Override
	public void disconnect()
	{
		try {
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			connection.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Send a punch in Raw mode over TCP/IP.
	 * 
	 * @param controlcode
	 * @param sicard
	 * @param punchingtime
	 */
	@Override
	public void sendSIPunch(int controlcode, int sicard, Date punchingtime) 
	{	
		try {
			// Each punch is written in the same raw format that OnlineConnectionSerial writes to
			// its serial line.
			os.write(SIPacket.toRawComFormatOldMode(controlcode, sicard, punchingtime));
			os.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	
		System.out.println("SICard " + sicard + " punch sent over TCP/IP (SI Raw)");
	}

}
