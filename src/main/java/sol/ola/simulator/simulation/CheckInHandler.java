/*
 * Runs one worker thread per registered check-in station, each pairing an SI unit with a bar-code
 * scanner. A worker takes events from one shared blocking queue, scans the bar code, punches the
 * card, then waits for the scanner to finish the check-in. Callers go through
 * resetCheckInStations, addCheckInStation, startCheckInThreads and addCheckInEvent, and end with
 * stopCheckInThreads. A set of busy card numbers and the queue head let waitforSlowCheckIn hold
 * the producer back.
 */
package sol.ola.simulator.simulation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import sol.ola.simulator.punchingunit.SIPunchable;
import sol.ola.simulator.scanner.BarCodeScanner;
import sol.ola.simulator.schedule.CheckInEvent;
import sol.ola.simulator.schedule.Event;
import sol.ola.simulator.schedule.SIEvent;

/**
 * 
 * Beskrivning:
 * <ul>
 *   <li> Ger mjukvarusimulering av en TSS-enhet (läs/-skriv-enhet avsedd för inscanning av inbetalningsbeviset)</li> 
 * </ul>
 * 
 */
public class CheckInHandler implements Runnable {
	/**
	 * Registration record holding the pair that one worker thread will drive.
	 */
	private static class CheckInStation {
		SIPunchable siUnit;
		BarCodeScanner scanner;
		public CheckInStation(SIPunchable siUnit, BarCodeScanner scanner) {
			super();
			this.siUnit = siUnit;
			this.scanner = scanner;
		}
	}
	
	/**
	 * The queue and busy-card set are shared by all workers and recreated on each start.
	 */
	private static BlockingQueue<CheckInEvent> checkInQueue;
	private static Set<Integer> currentCardNumbers;
	private static boolean isStarted = false;
	private static ArrayList<CheckInStation> stations = null;
	private static List<Thread> threads = null;
	/**
	 * Seconds the oldest queued event may lag behind a new event before waitforSlowCheckIn blocks.
	 */
	private static int delayLimit = 60;
	private SIPunchable siUnit = null;
	private BarCodeScanner scanner = null;
	
	public static void resetCheckInStations() {
		stations = new ArrayList<CheckInStation>();
	}
	
	public static boolean isStarted() {
		return isStarted;
	}

	private CheckInHandler(SIPunchable siUnit, BarCodeScanner scanner) {
		this.siUnit = siUnit;
		this.scanner = scanner;
	}
	
	@Override
	public void run() {
		boolean finished = false;
		while (!finished) {
			Integer cardNumber = 0;
			try {
				CheckInEvent qEvent = checkInQueue.take();
				// An event with a null control is the stop signal put in by stopCheckInThreads.
				finished = qEvent.getControl() == null;
				if (!finished) {
					cardNumber = qEvent.getSicard().getSICardNumber();
					scanner.scan(qEvent.getBarCode());
					siUnit.punch(qEvent.getSicard(), qEvent.getEventTime());
					
					// Wait for CheckIn to be completed, before reading new card
					// (Since you cannot keep two cards in the mouth of an SI station)
					scanner.waitForCheckInCompleted();
				}
			} catch (Exception e) {
				// A failure is only printed, and the loop goes on to the next event.
				System.err.println(e);
			}
			// Runs after success or failure, freeing the card for waitforSlowCheckIn. For the stop
			// signal, cardNumber is still 0.
			currentCardNumbers.remove(cardNumber);
		}
	}
	
	/**
	 * Requires resetCheckInStations first, since stations starts out null.
	 */
	public static void addCheckInStation(SIPunchable siUnit, BarCodeScanner scanner) {
		stations.add(new CheckInStation(siUnit, scanner));
	}
	
	public static void startCheckInThreads() {
		// Without a prior reset, stations is null, no thread starts and isStarted stays false.
		if (stations != null) {
			checkInQueue = new LinkedBlockingQueue<CheckInEvent>();
			currentCardNumbers = ConcurrentHashMap.newKeySet();
			threads = new ArrayList<Thread>();
			for (CheckInStation station : stations) {
				Thread checkInThread;
				checkInThread = new Thread(new CheckInHandler(station.siUnit, station.scanner));
				checkInThread.start();
				threads.add(checkInThread);
			}
			isStarted = true;
		} else
			isStarted = false;
	}
	
	public static void stopCheckInThreads() {		
		if (isStarted) {
			// One stop event per thread, queued behind any pending events. Each worker exits after
			// taking one, and join then waits for all of them.
			for (int i = 0; i < threads.size(); i++) {
				try {
					checkInQueue.put(new CheckInEvent(null, null, null, null, null));					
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

	public static void waitforSlowCheckIn(Event event) {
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
		
		// Wait while the oldest queued check-in lags more than delayLimit behind this event
		while (!ready) {
			Event oldestCheckInEvent = checkInQueue.peek();
			// Ready when the queue is empty, or when the oldest event's time plus delayLimit
			// seconds is later than this event's time. With 60 s, a queued 10:00:00 event holds
			// back a 10:01:00 event until it is taken, but not a 10:00:59 one.
			if (oldestCheckInEvent == null || oldestCheckInEvent.getEventTime().getTime() + delayLimit*1000 > event.getEventTime().getTime())
				ready = true;
			else
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {}
		}					
	}

	public static void setDelayLimit(int delayLimit) {
		CheckInHandler.delayLimit = delayLimit;
	}

	public static void addCheckInEvent(CheckInEvent checkInEvent) throws InterruptedException {
		// The card is marked busy before it is queued, so waitforSlowCheckIn already sees it while
		// it waits for a worker.
		currentCardNumbers.add(checkInEvent.getSicard().getSICardNumber());
		checkInQueue.put(checkInEvent);
	}

	public static int getQueueLength() {
		// Returns 0 before the first start, when the queue does not exist yet.
		return checkInQueue != null ? checkInQueue.size() : 0;
	}	
}
