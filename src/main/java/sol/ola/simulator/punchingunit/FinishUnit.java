/*
 * Station that records the finish. After SIUnit.punch logs the punch, punchSICard writes this
 * unit's code and the time as the card's finish punch.
 */
package sol.ola.simulator.punchingunit;

import java.util.Date;

import sol.ola.simulator.punchingcard.SICard;

public class FinishUnit extends SIUnit implements SIPunchable {

	public FinishUnit(int unitId, int punchingCode) {
		super(unitId, punchingCode);
	}

	@Override
	public void punchSICard(SICard card, Date time) {
		card.addFinishPunch(punchingCode, time);
	}

	@Override
	public String getDescription() {
		return "Finish Unit (" + punchingCode + ")";
	}
}
