/*
 * Base class for punching stations. punch logs the card number and time in an in-memory list, has
 * the subclass write the punch onto the card, prints a line, and forwards the punch over an
 * OnlineSendable when one is set and connected. setOnlineConnection must be called before connect
 * has any effect, and disconnect and sending only act while the unit is connected.
 */
package sol.ola.simulator.punchingunit;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import sol.ola.simulator.onlineconnection.OnlineSendable;
import sol.ola.simulator.punchingcard.SICard;

public abstract class SIUnit implements SIPunchable {

	public class SIPunch {
		private int cardNumber;
		private Date time;

		SIPunch(int cardNumber, Date time) {
			this.cardNumber = cardNumber;
			this.time = time;
		}
		
		public int getCardNumber() {
			return cardNumber;
		}
		
		public Date getTime() {
			return time;
		}
		
	}
	
    protected int punchingCode;
    private boolean onlineUnit;
    private boolean connected;

    private OnlineSendable connection;

    private List<SIPunch> punchList = new LinkedList<SIPunch>();

    public SIUnit(int controlCode, int punchingCode) {
    	this.punchingCode = punchingCode; 
    	this.onlineUnit = false;
    	this.connected = false;
    }

    public void connect() {
    	if (this.onlineUnit) {
    		// connected takes the value that connect() reports, so a failed connection leaves the
    		// unit offline and sendSICardNumber skips it.
    		this.connected = connection.connect();
    	}
    }
    
    public void disconnect() {
    	if (this.onlineUnit && this.connected) {
    		this.connection.disconnect();
    		this.connected = false;
    	}
    }

    /*
     * SIUnit takes care of storing punches
     */
    public List<SIPunch> getPunches() {
    	// Returns the field itself, so callers see punches that are added later.
    	return this.punchList;
    }

    /*
     * SIUnit takes care of storing punches and informing the people
     */
    public void punch(SICard card, Date time){
    	// The log entry is added before the card is written, so the punch appears in getPunches
    	// even if punchSICard throws.
    	punchList.add(new SIPunch(card.getSICardNumber(), time));
    	punchSICard(card, time);
    	System.out.println("SICard " + card.getSICardNumber() + " punched at control " + punchingCode + " at " + time);
    	sendSICardNumber(card, time);		// send punched SICard to online control
    }

    /*
     * Each SIUnit category defines how a SICard is punched.
     * Therefore this is abstract.
     */
    public abstract void punchSICard(SICard card, Date time);
    
    /*
     * Send punched SICard online
     */
    private void sendSICardNumber(SICard siCard, Date time) {
    	if (this.onlineUnit && this.connected) {
    		this.connection.sendSIPunch(this.punchingCode, siCard.getSICardNumber(), time);
    	}
    }
    
    public void setOnlineConnection(OnlineSendable connection) {
    	// Marks the unit as online but does not connect it; connect still has to be called before
    	// punches are sent.
    	this.onlineUnit = true;
    	this.connection = connection;
    }
    
	@Override
    public boolean isOnline() {
    	if (this.onlineUnit && this.connected) {
    		return true;
    	}
    	else {
    		return false;
    	}
    }
    
    public int getPunchingCode() {
    	return this.punchingCode;
    }
}
