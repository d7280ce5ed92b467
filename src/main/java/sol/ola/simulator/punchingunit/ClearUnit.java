/*
 * Station that clears the card. After SIUnit.punch logs the punch, punchSICard calls addClearPunch
 * with this unit's code and the time.
 */
package sol.ola.simulator.punchingunit;

import java.util.Date;

import sol.ola.simulator.punchingcard.SICard;

public class ClearUnit extends SIUnit implements SIPunchable {

	public ClearUnit(int unitId, int punchingCode) {
		super(unitId, punchingCode);
	}

	@Override
	public void punchSICard(SICard card, Date time) {
		card.addClearPunch(punchingCode, time);
	}

	@Override
	public String getDescription() {
		return "Clear Unit (" + punchingCode + ")";
	}
}
