/*
 * Plays a schedule of events on its own thread with a simulated clock that follows the wall clock,
 * runs at a multiple of it, or jumps straight to each event. The run loop takes events in order,
 * waits on the readout and check-in handlers, waits for the event time, obeys pause and
 * single-step requests, then executes the event and reports through the callback. stopSimulation
 * only joins the thread, so the loop must first end by setStoped(true) or by an empty schedule.
 */
package sol.ola.simulator.simulation;

import java.text.SimpleDateFormat;
import java.util.Date;

import sol.ola.simulator.LROC.LROCServer;
import sol.ola.simulator.SimulationDoneCallback;
import sol.ola.simulator.schedule.Event;
import sol.ola.simulator.schedule.Schedule;

/**
 * Handles timing of the simulation and invokes real-time actions at the correct
 * time.
 */
public class SimulatorEngine implements Runnable {

	private long currentSimulationTime = 0;
	private int simulationSpeed = 1;
	private boolean realTime = true;
	private volatile boolean runToNextEvent = false;
	private boolean isPaused = false;
	private volatile boolean isStoped = false;
	private boolean doOneSingleStep = false;
	private Schedule schedule;
	private Thread simulationThread;
	private SimulationDoneCallback simulator;
	private volatile boolean isLoading = false;
	private int LROCPort;
	private SimpleDateFormat timeFormat;
	private Date pauseTime = null;

	public SimulatorEngine() {
		timeFormat = new SimpleDateFormat("HH:mm:ss");
	}

	public void setPauseTime(Date pauseTime) {
		this.pauseTime = pauseTime;
	}

	/**
	 * One-shot request: waitforEvent clears it after moving the clock to the next event time.
	 * Turning off real time keeps that clock from being reset to the wall clock.
	 */
	public void setFfwToNextEvent() {
		runToNextEvent = true;
		realTime = false;
	}

	/**
	 * Any speed other than 1 turns real-time mode off, and setting 1 again does not turn it back
	 * on; only reset does.
	 */
	public void setSimulationSpeed(int simulationSpeed) {
		this.simulationSpeed = simulationSpeed;
		if (simulationSpeed != 1)
			realTime = false;
	}

	public Thread startSimulation(Schedule schedule, SimulationDoneCallback simulator, int readoutdelay, int readoutdelaylimit, int checkindelaylimit, int LROCPort) {
		this.schedule = schedule;
		this.simulator = simulator;
		this.LROCPort = LROCPort;
		ReadOutHandler.setReadoutDelay(readoutdelay);
		ReadOutHandler.setDelayLimit(readoutdelaylimit);
		CheckInHandler.setDelayLimit(checkindelaylimit);
		setStoped(false);
		setPaused(false);
		simulationThread = new Thread(this);
		simulationThread.start();
		return simulationThread;
	}

	public void stopSimulation() {
		try {
			simulationThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * With a reference time of 08:00 and an offset of 600000 ms the clock becomes 08:10, so
	 * earlier events then run without waiting.
	 */
	public synchronized void setFfwToDeltaTime(Schedule schedule, long ffwToDeltaTime) {
		this.currentSimulationTime = schedule.getReferenceTime().getTime() + ffwToDeltaTime;
		realTime = false;
	}

	public void setReferenceTime(long referenceTime) {
		this.currentSimulationTime = referenceTime;
	}

	private void waitforEvent(Event event) {
		try {
			// In real-time mode each wait starts from the wall clock.
			if (realTime) {
				currentSimulationTime = new Date().getTime();
			}
			if (runToNextEvent || simulationSpeed >= 100) {
				runToNextEvent = false;
				currentSimulationTime = event.getEventTime().getTime();
			} else {
				if (event.getEventTime().getTime() > currentSimulationTime) {
					// Polls in 100 ms sleeps; each sleep moves the clock on by speed times 100 ms,
					// so speed 10 moves it 1000 ms per sleep.
					long waitTime = 100;
					while (event.getEventTime().getTime() > currentSimulationTime && !isStoped) {
						// While paused and no step is asked for, the clock stays still and the
						// event description is shown again.
						if (isPaused && !doOneSingleStep)
							simulator.setCurrentEventDescription(event.getDescription());
						else {
							if (simulationSpeed >= 100) {
								currentSimulationTime = event.getEventTime().getTime();
								waitTime = 0;
							} else
								currentSimulationTime += simulationSpeed * waitTime;
							// Shortens the sleep to match an overshoot: at speed 10 an overshoot
							// of 400 ms gives a sleep of 100 - 40 = 60 ms.
							if (event.getEventTime().getTime() < currentSimulationTime)
								waitTime -= (currentSimulationTime - event.getEventTime().getTime()) / simulationSpeed;
						}
						Thread.sleep(waitTime);
					}
					currentSimulationTime = event.getEventTime().getTime();
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public synchronized void setPaused(boolean isPaused) {
		this.isPaused = isPaused;
	}

	public synchronized boolean isPaused() {
		return isPaused;
	}

	@Override
	public void run() {

		Event event;
		ReadOutHandler.startReadoutThreads();
		CheckInHandler.startCheckInThreads();
		LROCServer lroc = new LROCServer(LROCPort);
		lroc.start();
		// The first event is not taken until loading has finished.
		while (isLoading) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		while (!isStoped) {
			event = schedule.getNextEvent();
			if (event == null)
				break;
			if (pauseTime != null) {
				// Pauses once the next event reaches the pause time, and clears that time so the
				// pause fires only once.
				if ( event.getEventTime().compareTo(pauseTime) >= 0 ){
					setPaused(true);
					doOneSingleStep = false;
					pauseTime = null;
					simulator.pause();
				}
					
			}
			// A single step runs through events that are not single-step events until it reaches
			// one, which is shown and ends the step.
			if (isPaused() && (!doOneSingleStep || event.isSingleStep())) {
				simulator.setCurrentEventDescription(timeFormat.format(event.getEventTime()) + " -> " + event.getDescription());
				doOneSingleStep = false;
			}
			ReadOutHandler.waitforSlowReadout(event);
			CheckInHandler.waitforSlowCheckIn(event);
			waitforEvent(event);
			// Probaly stopped
			if (!isStoped) {
				//Waits here while paused unless a single step is requested
				while (!isStoped && isPaused() && !doOneSingleStep) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
				// Probaly stopped
				if (!isStoped) {
					event.execute();
					ReadOutHandler.updateLastRealPunchTime(event);
					if (event.isSingleStep())
						simulator.step();
					simulator.setCurrentSimulationTime(event.getEventTime());
				}
			}
		}
		// Cleanup runs whether the loop ended by a stop or by an empty schedule.
		CheckInHandler.stopCheckInThreads();
		ReadOutHandler.stopReadoutThreads();
		lroc.stop();
		if (simulator != null)
			simulator.simulationIsFinished();
	}

	public synchronized void setStoped(boolean isStoped) {
		this.isStoped = isStoped;
	}

	public synchronized boolean isStoped() {
		return isStoped;
	}

	public synchronized void setOneSingleStep() {
		doOneSingleStep = true;
	}

	public synchronized boolean doOneSingleStep() {
		return doOneSingleStep;
	}

	/**
	 * Brings back real-time mode but keeps the speed as it is.
	 */
	public void reset() {
		realTime = true;
		currentSimulationTime = 0;
	}

	public void setIsLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}
}
