/*
 * Punches a card at the control's first unit at the scheduled time.
 */
package sol.ola.simulator.schedule;

import java.util.Date;

import sol.ola.simulator.control.Control;
import sol.ola.simulator.punchingcard.SICard;

public class PunchEvent extends Event implements SIEvent {
	
	public PunchEvent(Date eventTime, SICard sicard, Control control) {
		super(eventTime, sicard, control);
	}

	@Override
	public void execute() {
		control.getFirstPunchingUnit().punch(siCard, eventTime);
	}

	@Override
	public String getDescription() {
		return "SI " + siCard.getSICardNumber() + " punches at " + control.getFirstPunchingUnit().getDescription();
	}

	@Override
	public boolean isSingleStep() {
		return control.getFirstPunchingUnit().isOnline();
	}
	
}
