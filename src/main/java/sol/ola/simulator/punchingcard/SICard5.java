package sol.ola.simulator.punchingcard;

import java.util.Date;

public class SICard5 extends SICard {
    private static final int MASK = 0xFF;

    // Arraypositions in the SIcard
    private static final int CARD_NUMBER_HIGH = 4;
    private static final int CARD_NUMBER_LOW = 5;
    private static final int CARD_SERIES = 6;
    private static final int START_TIME = 19;
    private static final int FINISH_TIME = 21;
    private static final int PUNCH_POINTER = 23;
    private static final int CHECK_TIME = 25;
    private static final int PUNCHES = 32;
  
    // Card data is 8 blocks of 16 bytes; blocks 2-7 each hold five timed punches
    // plus one code-only punch (punches 31-36) at the start of the block
    
    SICard5(int cardNumber) {
    	this.cardData = new byte[128];
    
    	// Numbers below 100000 get series byte 1; larger ones store number / 100000 as the series
    	// and the remainder below. Example: 234567 gives series 2 and 34567.
    	if (cardNumber < 100000) {
    		// This cards are original "SportIdent 5" cards - don't calculate series
    		cardData[CARD_SERIES] = 1;
    		} else {
    			this.cardData[CARD_SERIES] = (byte) (cardNumber / 100000);		// model series
    			cardNumber = cardNumber % 100000;

    		}
    		// Stored big-endian across bytes 4 and 5; only the low 16 bits are kept.
    		this.cardData[CARD_NUMBER_LOW] = (byte) cardNumber;					// lower byte
    		this.cardData[CARD_NUMBER_HIGH] = (byte) (cardNumber >> 8);			// higher byte
    		
    	}
      
    @Override
    public void addCheckPunch(final int controlCode, final Date time) {
    	addPunchTime(time, CHECK_TIME);	
    }

    @Override
    public void addClearPunch(final int controlCode, final Date time) {
    	// Reset punch pointer to the first punch

    	this.cardData[PUNCH_POINTER] = 1;

    	// mark check and start time as empty
    	this.cardData[CHECK_TIME] = (byte)0xEE;
    	this.cardData[CHECK_TIME + 1] = (byte)0xEE;
    	this.cardData[START_TIME] = (byte)0xEE;
    	this.cardData[START_TIME + 1] = (byte)0xEE;
    
    	// mark finish time as empty
    	this.cardData[FINISH_TIME] = (byte)0xEE;
    	this.cardData[FINISH_TIME + 1] = (byte)0xEE;
    
    	// mark all control punch times as empty and set code 0
    	for ( int i = 2; i < 8; i++ ) {
    	    // Byte 0 of each block 2-7 holds the code-only punch for positions 31-36.
    	    this.cardData[(i*16)]  = 0;
    	    for ( int j = 0; j < 5; j++ ) {
	    	this.cardData[(i*16)+1+j*3] = 0;
    	    	this.cardData[(i*16)+1+j*3+1] = (byte)0xEE;
    	    	this.cardData[(i*16)+1+j*3+2] = (byte)0xEE;
    	    }
    	}
    }
    
    @Override
    public void addControlPunch(final int controlCode, final Date time) {
    	// The pointer is 1-based; the clear punch sets it to 1.
    	int punchPosition = cardData[PUNCH_POINTER];
    	if ( punchPosition <= 30 ) {
    	    // Each timed slot is a code byte followed by two time bytes. Example: position 1 is
    	    // byte 33, position 6 is byte 49, position 30 is byte 125.
    	    int punchPointer = PUNCHES+1 + ((punchPosition-1)/5)*16 + ((punchPosition-1)%5)*3;
    	    cardData[punchPointer]   = (byte)controlCode;
    	    addPunchTime(time, punchPointer+1);
    	    cardData[PUNCH_POINTER] = (byte)(punchPosition+1);
    	}
    	else if ( punchPosition <= 36 ) {
    	    // Position 31 writes byte 32 and position 36 writes byte 112. Punches beyond 36 are
    	    // dropped.
    	    cardData[(punchPosition-29)*16]   = (byte)controlCode;
    	    cardData[PUNCH_POINTER] = (byte)(punchPosition+1);
    	}
    }
    
    @Override
    public void addFinishPunch(final int controlCode, final Date time) {
    	addPunchTime(time, FINISH_TIME);
    }
    
    private void addPunchTime(final Date time, final int cardPosition) {
    	// The card stores the time as seconds in 12-hour format
    	// Convert to seconds
    	final int secondsSinceMidnight =
    	    (time.getHours() * 60 + time.getMinutes()) * 60 + time.getSeconds();
    
    	// AM/PM is not stored, so 01:00:00 and 13:00:00 both give 3600. Example: 14:30:15 is
    	// 52215, which becomes 9015.
    	final int secondsSince12 = secondsSinceMidnight % (12 * 60 * 60);
    	
    	// The largest value, 43199, fits in the two bytes.
    	cardData[cardPosition]     = (byte) (secondsSince12 >> 8);	// higher byte
    	cardData[cardPosition + 1] = (byte) (secondsSince12 );		// lower byte
   }
    
    
    @Override
    public void addStartPunch(final int controlCode, final Date time) {
        addPunchTime(time, START_TIME);
    }

    
    @Override
    public int getSICardNumber() {
    	int cardNumber = ( (cardData[CARD_NUMBER_HIGH] & MASK) << 8) | (cardData[CARD_NUMBER_LOW] & MASK);
    	// Series 1 adds nothing; series 2 adds 200000, mirroring the constructor.
    	if (cardData[CARD_SERIES] != 1) {
    		// Not original SportIdent 5 card, add series
    		cardNumber += (cardData[CARD_SERIES] * 100000);   
    	}
    	
        return cardNumber;
    }

    /**
     * Gives the raw seconds as a decimal string, not a clock time.
     */
    private String getSICardTime(final int pos) {
        //TODO: Think about 12|24 hour mode
    	return "" + (((cardData[pos] & MASK) << 8) | (cardData[pos+1] & MASK));
    }

    private int getControlCode(final int pos) {
    	return (cardData[pos] & MASK) ;
    }
    
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("SICard: "+getSICardNumber()+"\n");
        sb.append("Check: "+getSICardTime(CHECK_TIME)+"\n");
        sb.append("Start: "+getSICardTime(START_TIME)+"\n");
        // Walks the same slot layout as addControlPunch, up to the pointer.
        for ( int i = 1; i < cardData[PUNCH_POINTER]; i++ ) {
            if ( i <= 30 ) {
        	int pos = PUNCHES+1 + ((i-1)/5)*16 + ((i-1)%5)*3;
        	sb.append("Control: "+getControlCode(pos)+" "+getSICardTime(pos+1)+"\n");
            }
            else if ( i <= 36 ) {
        	int pos = (i-29)*16;
        	sb.append("Control: "+getControlCode(pos)+"\n");
            }
        }
        sb.append("Finish: "+getSICardTime(FINISH_TIME)+"\n");
        return sb.toString();
    }
}
