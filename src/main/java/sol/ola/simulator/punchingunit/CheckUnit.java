/*
 * Station that writes a check punch. SIUnit.punch logs the punch, and then punchSICard stores this
 * unit's code and the time on the card.
 */
package sol.ola.simulator.punchingunit;

import java.util.Date;

import sol.ola.simulator.punchingcard.SICard;

public class CheckUnit extends SIUnit implements SIPunchable {

	public CheckUnit(int unitId, int punchingCode) {
		super(unitId, punchingCode);
	}

	@Override
	public void punchSICard(SICard card, Date time) {
		card.addCheckPunch(punchingCode, time);
	}

	@Override
	public String getDescription() {
		return "Check Unit (" + punchingCode + ")";
	}
}
