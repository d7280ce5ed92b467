/*
 * Base for scheduled simulation steps, each holding a time, an optional card and an optional
 * control. The ordering defined here decides the order in which Schedule's TreeSet runs them.
 */
package sol.ola.simulator.schedule;

import java.util.Date;

import sol.ola.simulator.control.Control;
import sol.ola.simulator.punchingcard.SICard;

public abstract class Event implements Comparable<Event> {

	protected Date eventTime;
	protected SICard siCard;
	protected Control control;

	public Event(Date eventTime, SICard sicard, Control control) {
		this.eventTime = eventTime;
		this.siCard = sicard;
		this.control = control;
	}

	@Override
	public int compareTo(Event o) {
		if (eventTime.compareTo(o.eventTime)!=0)
			return eventTime.compareTo(o.eventTime);
		if (((siCard!=null)&&(o.siCard!=null)) && (siCard.getSICardNumber()!=o.siCard.getSICardNumber()))
			return siCard.getSICardNumber()-o.siCard.getSICardNumber();
		if (siCard==null)
			return 1;
		else if (o.siCard==null)
			return -1;
		else
			return control.getPunchingCode() - o.control.getPunchingCode();
	}

	public abstract void execute();

	public Control getControl() {
		return control;
	}

	public Date getEventTime() {
		return eventTime;
	}

	public SICard getSicard() {
		return siCard;
	}

	public abstract String getDescription();

	public abstract boolean isSingleStep();

}
