/*
 * Reads out a card at a ReadOutStation control. When ReadOutHandler is running, the event queues
 * itself there instead of punching directly.
 */
package sol.ola.simulator.schedule;

import java.util.Date;

import sol.ola.simulator.control.Control;
import sol.ola.simulator.punchingcard.SICard;
import sol.ola.simulator.simulation.ReadOutHandler;

public class ReadOutEvent extends Event implements SIEvent{

	public ReadOutEvent(Date eventTime, SICard sicard, Control control) {
		super(eventTime, sicard, control);
	}

	@Override
	public void execute() {
		try {
			if (ReadOutHandler.isStarted()) {
				ReadOutHandler.addReadOutEvent(this);
			} else {
				control.getFirstPunchingUnit().punch(siCard, eventTime);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isSingleStep() {
		return true;
	}

	@Override
	public String getDescription() {
		return "Readout " + siCard.getSICardNumber();
	}

}
