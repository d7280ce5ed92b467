/*
 * Check-in step for one card. It hands itself to the running CheckInHandler, or, when no handler
 * is running, scans the barcode, punches the control's first unit and waits for the scanner's OK.
 * Its barcode comes from BibNumberMap via Schedule.addCheckInEvents.
 */
package sol.ola.simulator.schedule;

import java.util.Date;

import sol.ola.simulator.control.Control;
import sol.ola.simulator.punchingcard.SICard;
import sol.ola.simulator.scanner.BarCodeScanner;
import sol.ola.simulator.simulation.CheckInHandler;

public class CheckInEvent extends Event implements SIEvent{
	private String barCode;
	private BarCodeScanner scanner;

	public CheckInEvent(Date eventTime, SICard sicard, Control control, String barCode, BarCodeScanner scanner) {
		super(eventTime, sicard, control);
		this.barCode = barCode;
		this.scanner = scanner;
	}
	
	@Override
	public void execute() {
		try {
			if (CheckInHandler.isStarted()) {
				// The handler then deals with this event, so nothing is scanned or punched here.
				CheckInHandler.addCheckInEvent(this);
			} else {
				scanner.scan(barCode);
				control.getFirstPunchingUnit().punch(siCard, eventTime);
				// Blocks this thread until the scanner reports OK, so the next event cannot start
				// in the middle of a check-in.
				scanner.waitForCheckInCompleted();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getDescription() {
		return "SI " + siCard.getSICardNumber() + " checking in with barcode " + barCode;
	}

	@Override
	public boolean isSingleStep() {
		return true;
	}

	public String getBarCode() {
		return barCode;
	}

}
