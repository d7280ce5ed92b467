/*
 * Models a card as a 1024-byte image: a big-endian card number at offset 10, a one-byte control
 * punch counter at 18, fixed 4-byte records for finish, start, check and clear, and control
 * records from offset 768. Every punch goes through addPunch, which writes a PM flag, the control
 * code and the seconds within the half-day. Clearing fills records with 0xEE. toString reads the
 * same offsets back and lists as many control records as the counter holds.
 */
package sol.ola.simulator.punchingcard;

import java.util.Date;

public class SICard6 extends SICard {
    private static final int MASK = 0xFF;

    // Arraypositions in the SIcard
    private static final int CARD_NUMBER = 10;
    private static final int PUNCH_POINTER = 18;
    private static final int FINISH_PUNCH = 20;
    private static final int START_PUNCH = 24;
    private static final int CHECK_PUNCH = 28;
    private static final int CLEAR_PUNCH = 32;
    private static final int PUNCHES = 768;
 
    // Each punch takes 4 bytes: PM flag, control code, time high byte, time low byte

    SICard6(final int cardNumber) {
    	this.cardData = new byte[1024];
    	
    	this.cardData[CARD_NUMBER]     = (byte) (cardNumber >> 24);		// msb	
    	this.cardData[CARD_NUMBER + 1] = (byte) (cardNumber >> 16);	
    	this.cardData[CARD_NUMBER + 2] = (byte) (cardNumber >> 8);	
    	this.cardData[CARD_NUMBER + 3] = (byte) cardNumber;	
    }
    
    @Override
    public void addCheckPunch(final int controlCode, final Date time) {
    	addPunch(controlCode, time, CHECK_PUNCH);
    }

    /**
     * The counter is reset and all records are filled with 0xEE before the clear punch is written,
     * so the clear record is the only punch record left holding data.
     */
    @Override
    public void addClearPunch(final int controlCode, final Date time) {
    	// Reset punch pointer

    	this.cardData[PUNCH_POINTER] = 0;
    	
    	// Clear check punch
    	clearPunch(CHECK_PUNCH);
    	
    	// Clear start punch
    	clearPunch(START_PUNCH);
    	
    	// Clear finish punch
    	clearPunch(FINISH_PUNCH);
    	 	
    	// Clear all control punch data
    	for (int i=0; i < 64; i++) {
    		// The 64 records of 4 bytes cover offsets 768 to 1023, which ends exactly at the end
    		// of the 1024-byte array.
    		clearPunch(PUNCHES+(i * 4));
    	}
    	
    	//  Add new clear punch
    	addPunch(controlCode, time, CLEAR_PUNCH);
    }
    
    @Override
    public void addControlPunch(final int controlCode, final Date time) {
    	final int punchPosition = cardData[PUNCH_POINTER];

    	// Example: with the counter at 2, the third control punch is written at 768 + 2*4 = 776
    	// through 779.
    	final int punchPointer = PUNCHES + punchPosition * 4;
    	addPunch(controlCode, time, punchPointer);
    	
    	// Add one to punch pointer
    	cardData[PUNCH_POINTER] = (byte)(punchPosition + 1);
    }
    
    @Override
    public void addFinishPunch(final int controlCode, final Date time) {
    	addPunch(controlCode, time, FINISH_PUNCH);
    }
    
    private void addPunch(final int controlCode, final Date time, final int cardPosition) {
    	/*
    	* The time is stored as seconds in 12-hour format with a flag for PM
    	*/
       // Convert to seconds
	final int secondsSinceMidnight =
	    (time.getHours() * 60 + time.getMinutes()) * 60 + time.getSeconds();

	// The remainder is smaller than the original only from 12:00:00 on, which is how PM is
	// detected below; for example 14:30:15 is 52215 s, which leaves 9015 and sets the flag to 1.
	final int secondsSince12 = secondsSinceMidnight % (12 * 60 * 60);
	
	// PM?
	if (secondsSince12 < secondsSinceMidnight) {
		cardData[cardPosition] = 1;
	} else {
		cardData[cardPosition] = 0;		// AM
	}
	cardData[cardPosition + 1] = (byte) controlCode;		// control code
	// The seconds are at most 43199, so two big-endian bytes hold them; 9015 is stored as 0x23
	// then 0x37.
	cardData[cardPosition + 2] = (byte) (secondsSince12 >> 8);	// higher byte
	cardData[cardPosition + 3] = (byte) (secondsSince12 );		// lower byte
    }
    
    
    @Override
    public void addStartPunch(final int controlCode, final Date time) {
        addPunch(controlCode, time, START_PUNCH);
    }

    private void clearPunch(final int cardPosition) {
    	cardData[cardPosition] = (byte)0xEE;
    	cardData[cardPosition + 1] = (byte)0xEE;
    	cardData[cardPosition + 2] = (byte)0xEE;
    	cardData[cardPosition + 3] = (byte)0xEE;
    }
    
    @Override
    public int getSICardNumber() {
    	// Each byte is masked with 0xFF before shifting, so a negative byte cannot sign-extend
    	// into the higher bits; this reverses the constructor's byte layout.
    	final int cardNumber = ( (cardData[CARD_NUMBER] & MASK) << 24) | 
    		((cardData[CARD_NUMBER + 1] & MASK) << 16) |
    		((cardData[CARD_NUMBER + 2] & MASK) << 8 ) |
    		(cardData[CARD_NUMBER + 3] & MASK);
    	
    	
        return cardNumber;
    }

    /**
     * Returns only the seconds within the half-day, without the PM flag at pos, so 2:30:15 AM and
     * PM both print 9015.
     */
    private String getSICardTime(final int pos) {
        // Time 00:00AM = 0s
        return "" + (((cardData[pos+2] & MASK) << 8) | (cardData[pos+3] & MASK));
    }

    private int getControlCode(final int pos) {
    	return (cardData[pos+1] & MASK) ;
    }
    
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("SICard: "+getSICardNumber()+"\n");
        sb.append("Check: "+getSICardTime(CHECK_PUNCH)+"\n");
        sb.append("Start: "+getSICardTime(START_PUNCH)+"\n");
        // Only control records below the counter are listed, which means only the punches made
        // since the last clear.
        for ( int i = 0; i < cardData[PUNCH_POINTER]; i++ ) {
            final int pos = PUNCHES + i * 4;
        	sb.append("Control: "+getControlCode(pos)+" "+getSICardTime(pos)+"\n");
        }
        sb.append("Finish: "+getSICardTime(FINISH_PUNCH)+"\n");
        return sb.toString();
    }
}
