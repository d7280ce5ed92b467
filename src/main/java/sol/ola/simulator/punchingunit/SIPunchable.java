/*
 * Contract for punching stations: connecting, punching a card at a given time, and reporting code,
 * description and online state.
 */
package sol.ola.simulator.punchingunit;

import java.util.Date;

import sol.ola.simulator.punchingcard.SICard;

public interface SIPunchable {
	public void connect();

	public void disconnect();

	public void punch(SICard card, Date time);

	public String getDescription();

	public boolean isOnline();
	
	public int getPunchingCode();
}
