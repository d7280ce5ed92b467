package sol.ola.simulator.onlineconnection;

import java.util.Date;

import sol.ola.simulator.LROC.LROCPunch;
import sol.ola.simulator.LROC.LROCServer;

/**
 * One instance serves the whole program; the rocids given on the first call are kept, and later
 * arguments are ignored.
 */
public class OnlineConnectionLROC implements OnlineSendable {

	private static OnlineConnectionLROC onlineConnection = null;


	/**
	 * Get the OnlineConnectionLROC object
	 * @param rocids
	 * @return OnlineConnectionLROC
	 */
	public static OnlineConnectionLROC getOnlineConnectionLROC(String rocids) {		
		if(onlineConnection == null){
			onlineConnection = new OnlineConnectionLROC(rocids);
		}

		return onlineConnection;		
	}


	private String[] rocids;
	
	
	private OnlineConnectionLROC (String rocids)
	{
		// Ids are separated by semicolons, so "a;b" gives two ids, and every punch is then added
		// once for each id.
		this.rocids = rocids.split(";");
	}
	
	
	/** 
	 * Nothing to do for LROC here. Must just be true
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
	 * Send a punch to the LROC system
	 * 
	 * @param controlcode
	 * @param sicard
	 * @param punchingtime
	 */
	@Override
	public void sendSIPunch(int controlcode, int sicard, Date punchingtime)  {

		// LROCServer receives one LROCPunch for each id, all with the same card, control and time.
		for(String rocid : rocids) {


			LROCServer.AddPunch(new LROCPunch(rocid, controlcode, sicard, punchingtime));

			System.out.println("SICard " + sicard + " punch sent to LROC " + rocid);

		}
	}

}
