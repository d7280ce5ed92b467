/*
 * Station that records the start. After SIUnit.punch logs the punch, punchSICard writes this
 * unit's code and the time as the card's start punch.
 */
package sol.ola.simulator.punchingunit;

import java.util.Date;

import sol.ola.simulator.punchingcard.SICard;

public class StartUnit extends SIUnit implements SIPunchable {

	public StartUnit(int unitId, int punchingCode) {
		super(unitId, punchingCode);
	}

	@Override
	public void punchSICard(SICard card, Date time) {
		card.addStartPunch(punchingCode, time);
	}

	@Override
	public String getDescription() {
		return "Start Unit (" + punchingCode + ")";
	}

}
