/*
 * Describes one leg position of a relay team. It holds the runners entered on that leg, keyed by
 * result id, and the leg's timing and start settings. The constructor fixes these settings, and
 * the getters only read them afterwards.
 */
package sol.ola.simulationbuilder.schedulebuilder.relaybuilder;

import java.util.Date;
import java.util.HashMap;

import sol.ola.simulationbuilder.schedulebuilder.Runner;

public class Leg {

	private HashMap<Integer, Runner> runners;
	private int idealTime;
	private String allocationMethod;
	private Date restartTime;
	private Date restartStopTime;
	private int firstStartTime;
	private String startMethod;
	private int maxChaseStart;
	private int minRunners;
	
	/**
	 * Returns the map itself, so any change a caller makes shows up in this leg.
	 */
	public HashMap<Integer, Runner> getRunners() {
		return runners;
	}

	/**
	 * Creates only the runner map; every other setting stays null or zero.
	 */
	public Leg(){
		runners = new HashMap<Integer, Runner>();
	}
	
	public Leg(String allocationMethod, int idealTime, Date restartTime, Date restartStopTime, int minRunners, int firstStartTime, String startMethod, int maxChaseStart) {
		runners = new HashMap<Integer, Runner>();
		this.allocationMethod = allocationMethod;
		this.idealTime = idealTime;
		this.restartTime = restartTime;
		this.restartStopTime = restartStopTime;
		this.minRunners = minRunners;
		this.firstStartTime = firstStartTime;
		this.startMethod = startMethod;
		this.maxChaseStart = maxChaseStart;
	}

	/**
	 * Runners are keyed by result id, so a second runner with the same id replaces the first.
	 */
	public void addRunner(int resultId, Runner runner){
		runners.put(resultId, runner);
	}

	public String getAllocationMethod() {
		return allocationMethod;
	}

	public Date getRestartTime() {
		return restartTime;
	}
	
	public Date getRestartStopTime() {
		return restartStopTime;
	}

	public int getIdealTime() {
		return idealTime;
	}

	public int getMinRunners() {
		return minRunners;
	}

	public int getFirstStartTime() {
		return firstStartTime;
	}

	public String getStartMethod() {
		return startMethod;
	}

	public int getMaxChaseStart() {
		return maxChaseStart;
	}
	
}
