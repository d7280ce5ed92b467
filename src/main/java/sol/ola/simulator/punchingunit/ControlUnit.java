/*
 * Station for control points. After SIUnit.punch logs the punch, punchSICard appends a control
 * punch with this unit's code and the time to the card.
 */
package sol.ola.simulator.punchingunit;

import java.util.Date;

import sol.ola.simulator.punchingcard.SICard;

public class ControlUnit extends SIUnit implements SIPunchable {

	public ControlUnit(int unitId, int punchingCode) {
		super(unitId, punchingCode);
	}

	@Override
	public void punchSICard(SICard card, Date time) {
		card.addControlPunch(punchingCode, time);
	}

	@Override
	public String getDescription() {
		return "Control Unit (" + punchingCode + ")";
	}
}
