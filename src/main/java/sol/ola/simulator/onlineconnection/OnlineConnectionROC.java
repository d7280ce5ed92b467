package sol.ola.simulator.onlineconnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * OnlineconnectionROC creates a single instance (singleton pattern) for sending punches directly
 * to the ROC system. The important method here is sendSIPunch(), which creates the
 * correct string as data and an URL that is used to send to ROC.<p>
 * For connections to ROC you must have the MAC Address for finding the correct ClassPage.
 * 
 *
 */
public class OnlineConnectionROC implements OnlineSendable {

	private static OnlineConnectionROC onlineConnection = null;


	/**
	 * Get the OnlineConnectionROC object
	 * @param macaddrs
	 * @return OnlineConnectionROC
	 */
	public static OnlineConnectionROC getOnlineConnectionROC(String macaddrs) {		
		// Only the first call creates the instance, so later macaddrs arguments have no effect.
		if(onlineConnection == null){
			onlineConnection = new OnlineConnectionROC(macaddrs);
		}

		return onlineConnection;		
	}

	
	private SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
	private SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");


	private String[] macaddrs;
	
	
	private OnlineConnectionROC (String macaddrs)
	{
		// Addresses are separated by semicolons, and each punch is sent once for each address.
		this.macaddrs = macaddrs.split(";");
	}
	
	
	/** 
	 * Nothing to do for ROC here. Must just be true
	 * 
	 */
	@Override
	public boolean connect() {			
		return true;
	}
	
	@Override
	public void disconnect()
	{
	}
	
	
	/**
	 * Send a punch via URL to ROC, once for every MAC address.
	 * 
	 * @param controlcode
	 * @param sicard
	 * @param punchingtime
	 */
	@Override
	public void sendSIPunch(int controlcode, int sicard, Date punchingtime)  {

		// The length value is the character count of the data part, which is appended directly
		// after it and begins with '&'.
		String urlstring = "http://roc.olresultat.se/ver6.9/sendpunches.asp?macaddr=%s&length=%d%s";
		String datatemplate = "&1=roc.txt&punchdata1=SimOLA&control1=%d&sinumber1=%d&date1=%s&sitime1=%s";
		
		// The punch time is split into a separate date field and time field, formatted in the
		// default time zone.
		String data = String.format(datatemplate,
										controlcode,
										sicard,
										sdfDate.format(punchingtime),
										sdfTime.format(punchingtime));

		for(String macaddr : macaddrs) {

			try {
				// A failure for one address is printed and the loop goes on to the next address.
				URL url = new URL (String.format(urlstring, macaddr, data.length(), data));
	
				// Opening the stream issues the GET request; the response body is closed without
				// being read.
				InputStream is = url.openStream();
				is.close();
				
		    } catch (MalformedURLException e1) {
		        e1.printStackTrace();
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
	
			System.out.println("SICard " + sicard + " punch sent to ROC " + macaddr);

		}
	}

}
