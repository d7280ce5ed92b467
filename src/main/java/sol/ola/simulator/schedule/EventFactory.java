/*
 * Picks the event type for a scheduled punch: a control whose first unit is a ReadOutStation gets
 * a ReadOutEvent, and any other control gets a PunchEvent.
 */
package sol.ola.simulator.schedule;

import java.util.Date;

import sol.ola.simulator.control.Control;
import sol.ola.simulator.punchingcard.SICard;
import sol.ola.simulator.readoutunit.ReadOutStation;

public class EventFactory {

	public static Event GetEvent(Date eventTime, SICard siCard, Control control) {
		// Test first unit
		if (control.getFirstPunchingUnit() instanceof ReadOutStation) {
			return new ReadOutEvent(eventTime, siCard, control); 
		} else {
			return new PunchEvent(eventTime, siCard, control);
		}
	}

}
