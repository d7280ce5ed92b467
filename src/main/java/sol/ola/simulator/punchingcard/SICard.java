/*
 * Abstract card model built on a raw byte image in cardData, which each subclass lays out; the add
 * punch methods write into that image and getSICardNumber reads the number back.
 */
package sol.ola.simulator.punchingcard;

import java.util.Date;

public abstract class SICard {
	protected byte[] cardData;

	public byte[] getCardData() {
		return cardData;
	}
	
	public abstract void addCheckPunch(int controlCode, Date time);
	public abstract void addClearPunch(int controlCode, Date time);
	public abstract void addControlPunch(int controlCode, Date time);
	public abstract void addFinishPunch(int controlCode, Date time);
	public abstract void addStartPunch(int controlCode, Date time);	
	
	public abstract int getSICardNumber();

	public abstract String toString();	
}
