/*
 * Reads out SI cards with one worker thread per punching unit of the control passed to setControl.
 * All workers take ReadOutEvents from one shared blocking queue. Before punching a card on its
 * unit, a worker waits until readoutDelay seconds have passed since that card's last recorded real
 * punch. updateLastRealPunchTime records those times, and waitforSlowReadout holds the producer
 * back while a card is busy or the queue lags too far. stopReadoutThreads ends the workers with
 * one null-control event each.
 */
package sol.ola.simulator.simulation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import sol.ola.simulator.control.Control;
import sol.ola.simulator.punchingcard.SICard;
import sol.ola.simulator.punchingunit.SIPunchable;
import sol.ola.simulator.schedule.Event;
import sol.ola.simulator.schedule.PunchEvent;
import sol.ola.simulator.schedule.ReadOutEvent;
import sol.ola.simulator.schedule.SIEvent;

/**
 * 
 * Beskrivning:
 * <ul>
 *   <li> Hanterar utläsning av SI-brickor via kontrollens stämpelenheter</li> 
 * </ul>
 * 
 */
public class ReadOutHandler implements Runnable {
	private static BlockingQueue<ReadOutEvent> readoutQueue;
	private static Set<Integer> currentCardNumbers;
	private static boolean isStarted = false;
	private static Control control = null;
	private static List<Thread> threads = null;
	private static int delayLimit = 120;
	/**
	 * Seconds that must pass between a card's last real punch and its readout; 0 means no wait.
	 */
	private static int readoutDelay = 0;	
	/**
	 * Wall-clock time of each card's latest punch on an online unit, keyed by card number and
	 * cleared on each start.
	 */
	private static ConcurrentHashMap<Integer, Date> lastPunchTime = new  ConcurrentHashMap<Integer, Date>();
	private SIPunchable siUnit = null;
	
	public static boolean isStarted() {
		return isStarted;
	}

	private ReadOutHandler(SIPunchable siUnit) {
		this.siUnit = siUnit;
	}
	
	@Override
	public void run() {
		boolean finished = false;
		
		while (!finished) {
			Integer cardNo = 0;
			try {				
				ReadOutEvent qEvent = readoutQueue.take();
				// A null control is the stop signal put in by stopReadoutThreads.
				finished = qEvent.getControl() == null;
				if (!finished) {
					SICard siCard = qEvent.getSicard();
					cardNo = siCard.getSICardNumber();
					
					if (lastPunchTime.containsKey(cardNo)) {
						Date now = new Date();
						Date lastPunch = lastPunchTime.get(cardNo);
						// Remaining wait in milliseconds. With a delay of 5 s and a punch 2 s ago
						// it is 3000 ms. A punch 6 s ago gives a negative value and no sleep.
						long waittime = readoutDelay*1000 - (now.getTime()-lastPunch.getTime());
						if (waittime > 0)
							Thread.sleep(waittime);
					}
			
					siUnit.punch(qEvent.getSicard(), qEvent.getEventTime());
				}
			} catch (Exception e) {
				// A failure is only printed, and the worker keeps taking events.
				System.err.println(e);
			}
			// Runs after success or failure, so waitforSlowReadout stops waiting on this card.
			currentCardNumbers.remove(cardNo);
		}
	}	
	
	public static void setControl(Control control) {
		ReadOutHandler.control = control;
	}

	/**
	 * setControl must be called first, because control.getPunchingUnits() decides the number of
	 * workers. isStarted becomes true even when there are no units.
	 */
	public static void startReadoutThreads() {
		lastPunchTime.clear();
		readoutQueue = new LinkedBlockingQueue<ReadOutEvent>();
		currentCardNumbers = ConcurrentHashMap.newKeySet();
		threads = new ArrayList<Thread>();
		for (SIPunchable siUnit : control.getPunchingUnits()) {
			Thread readOutThread;
			readOutThread = new Thread(new ReadOutHandler(siUnit));
			readOutThread.start();
			threads.add(readOutThread);
		}
		isStarted = true;
	}
	
	public static void stopReadoutThreads() {		
		if (isStarted) {
			// One stop event per thread, queued behind any pending readouts. Each worker takes one
			// and exits, and join then waits for all.
			for (int i = 0; i < threads.size(); i++) {
				try {
					readoutQueue.put(new ReadOutEvent(null, null, null));					
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			for (Thread thread : threads) {
				try {
					thread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		isStarted = false;		
	}

	public static void waitforSlowReadout(Event event) {
		boolean ready = false;
		
		if (!isStarted) return;
		
		// Check if this card is in handling somewhere
		// Wait until it is not
		if (event instanceof SIEvent) {
			int cardNumber = event.getSicard().getSICardNumber();
			boolean cardIsReady = false;
			while (!cardIsReady) {
				if (!currentCardNumbers.contains(cardNumber))
					cardIsReady = true;
				else {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {}					
				}
			};
		}
		
		// Wait while the oldest queued readout lags more than delayLimit behind this event
		while (!ready) {
			Event oldestReadoutEvent = readoutQueue.peek();
			// With the default delayLimit of 120 s, a queued readout at 10:00:00 holds back an
			// event at 10:02:00 or later until it is taken.
			if (oldestReadoutEvent == null || oldestReadoutEvent.getEventTime().getTime() + delayLimit*1000 > event.getEventTime().getTime())
				ready = true;
			else
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {}
		}					
	}

	public static void setDelayLimit(int delayLimit) {
		ReadOutHandler.delayLimit = delayLimit;
	}
	
	public static void setReadoutDelay(int delay) {
		ReadOutHandler.readoutDelay  = delay;
	}

	public static void updateLastRealPunchTime(Event event) {
		if (event instanceof PunchEvent) {
			PunchEvent pEvent = (PunchEvent) event;
			 // Only punches whose control's first unit is online are recorded. The stored time is
			 // the current wall-clock time, not the event time, matching the clock used by the
			 // worker.
			 if (pEvent.getControl().getFirstPunchingUnit().isOnline()) {
				 Integer siCard = pEvent.getSicard().getSICardNumber();
				 if (lastPunchTime.containsKey(siCard))
					 lastPunchTime.replace(siCard, new Date());
				 else
					 lastPunchTime.put(siCard, new Date());
			 }
		}
	}
	
	public static void addReadOutEvent(ReadOutEvent readOutEvent) throws InterruptedException {
		// The card is marked busy before it is queued, so waitforSlowReadout already sees it while
		// it waits for a worker.
		currentCardNumbers.add(readOutEvent.getSicard().getSICardNumber());
		readoutQueue.put(readOutEvent);		
	}

	public static int getQueueLength() {
		// Returns 0 before the first start, when the queue does not exist yet.
		return readoutQueue != null ? readoutQueue.size() : 0;
	}
}
