/*
 * Holds the simulation's events in two time-ordered sets: a loaded master set and a working copy
 * that the runner consumes. loadScheduleFromFile and addCheckInEvents change only the master set.
 * reset copies the master into the working set, which getNextEvent drains and addRuntimeEvent
 * extends, so reset must run after loading and before any event is taken.
 */
package sol.ola.simulator.schedule;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeSet;

import sol.ola.simulator.control.Control;
import sol.ola.simulator.control.ControlMap;
import sol.ola.simulator.punchingcard.SICard;
import sol.ola.simulator.punchingcard.SICardFactory;
import sol.ola.simulator.scanner.BarCodeScanner;
import sol.ola.simulator.scanner.BibNumberMap;

public class Schedule  {

	/**
	 * The working copy; it is null until the first reset.
	 */
	private TreeSet<Event> currentSortedEvents;
	/**
	 * The master set; it is kept across runs so that reset can replay the schedule.
	 */
	private TreeSet<Event> backupSortedEvents;
	private Date referenceTime = null;
	/**
	 * Keeps one SICard per card number, so all events for a card share its state and clearSICards
	 * reaches each card.
	 */
	private HashMap<Integer, SICard> sicardMap;
	
	
	public Date getReferenceTime() {
		return referenceTime;
	}

	public Schedule() {
		backupSortedEvents = new TreeSet<Event>();
	}

	private void addScheduledEvent(Event event) {
		backupSortedEvents.add(event);
	}

	public void addRuntimeEvent(Event event) {
		currentSortedEvents.add(event);
	}
	
	public Event getNextEvent() {
		// Removes and returns the earliest event, or null when none remain.
		return currentSortedEvents.pollFirst();
	}

	public void loadScheduleFromFile(String fileName, ControlMap controlMap){
		try {
			sicardMap = new HashMap<Integer, SICard>();
			FileReader fr = new FileReader(fileName);
			BufferedReader br = new BufferedReader(fr);
			String line;
			try {
				while ((line = br.readLine()) != null) {
					try {
						if (!line.startsWith("#")) {
							// Data fields are tab-separated: time in seconds after the reference,
							// card number and punching code.
							String[] splitArray = line.split("\t");
							if (splitArray[0].equalsIgnoreCase("reference")) {
								// Skapa referenstiden
								SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd");
								// Combines today's date with the file's clock time, so "12:00:00"
								// becomes noon today.
								referenceTime = new SimpleDateFormat ("yyyy-MM-ddHH:mm:ss").parse(sdf.format(new Date()) + splitArray[1]);
							} else if (referenceTime!=null) {
								int time = Integer.parseInt(splitArray[0]);
								int siCardNumber = Integer.parseInt(splitArray[1]);
								int punchingCode = Integer.parseInt(splitArray[2]);
								// Example: a reference of 10:00:00 and a time of 90 give 10:01:30;
								// the long cast keeps large second counts from overflowing int.
								Date eventTime = new Date(referenceTime.getTime()+(long) time*1000);
								
								SICard siCard;
								if ((siCard=sicardMap.get(siCardNumber))==null) {
									siCard = SICardFactory.GetSICard(siCardNumber);
									sicardMap.put(siCardNumber, siCard);
								}
								
								Control control;
								if ((control = controlMap.get(punchingCode))!=null) {
									Event event = EventFactory.GetEvent(eventTime, siCard, control);
									addScheduledEvent(event);
								} else {
									System.err.println("Definition for control " + punchingCode + " missing in SimOla!");
								}

							} else {
								// Data lines that come before the reference line are reported and
								// dropped.
								System.err.println("Reference time missing in SimOla!");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				br.close();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// Runs even after file errors, so the working set holds whatever did load.
		reset();
	}
	
	public void reset() {
		currentSortedEvents = new TreeSet<Event>(backupSortedEvents);
	}
	
	public Date getFirstEventDate() {
		if ((currentSortedEvents!=null) && (currentSortedEvents.size()>0))
			return currentSortedEvents.first().getEventTime();
		else
			return null;
	}
	
	public Date getLastEventDate() {
		if ((currentSortedEvents!=null) && (currentSortedEvents.size()>0))
			return currentSortedEvents.last().getEventTime();
		else
			return null;
	}
	
	public void clearSICards() {
		if (sicardMap!=null) {
			for (SICard siCard : sicardMap.values()) {
				// Adds a clear punch dated now to each card created during loading.
				siCard.addClearPunch(0, new Date());
			}
		}
	}
	
	/**
	 * Counts over the working set, so call it after reset to see check-in changes.
	 */
	public int getNumberOfStepEvents() {
		int i = 0;
		for (Event event : currentSortedEvents) {
			if (event.isSingleStep())
				i++;
		}
		return i;
	}

	public void addCheckInEvents(BibNumberMap bibNumberMap, BarCodeScanner scanner) {
		ArrayList<Event> removeList = new ArrayList<Event>();
		ArrayList<Event> addList = new ArrayList<Event>();
		// Events are collected first and changed after the loop, because modifying a TreeSet while
		// iterating it throws.
		for (Event event : backupSortedEvents) {
			if (event instanceof PunchEvent) {
				PunchEvent punchEvent = (PunchEvent) event;
				if (punchEvent.getControl().getUnitTypeString().equalsIgnoreCase("CHECK")) {
					removeList.add(event);
					// A card with no barcode loses its check-in punch and gets no replacement.
					String barCode = bibNumberMap.get(punchEvent.getSicard().getSICardNumber());
					if (barCode!=null) {
						CheckInEvent checkInEvent = new CheckInEvent(punchEvent.getEventTime(), punchEvent.getSicard(), punchEvent.getControl(), barCode, scanner);
						addList.add(checkInEvent);
					}
				}
			}
		}
		backupSortedEvents.removeAll(removeList);
		backupSortedEvents.addAll(addList);
	}

	/**
	 * Returns the master set itself, so a caller's changes carry into later resets.
	 */
	public TreeSet<Event> getEvents() {
		return backupSortedEvents;
	}

}
