/*
 * Groups the runners of one class by result id, together with the class's start method, its first
 * start offset in seconds and the ideal time used when generating times.
 */
package sol.ola.simulationbuilder.schedulebuilder.individualbuilder;

import java.util.HashMap;

import sol.ola.simulationbuilder.schedulebuilder.Runner;

public class RaceClass {

	private String name;
	private int firstStartTime;
	private String startMethod;
	private HashMap<Integer,Runner> runners;
	private int idealTime;
	
	public RaceClass(String name, int firstStartTime, String startMethod, int idealTime) {
		this.name = name;
		this.firstStartTime = firstStartTime;
		this.startMethod = startMethod;
		this.runners = new HashMap<Integer,Runner>();
		this.idealTime = idealTime;
	}

	public int getFirstStartTime() {
		return firstStartTime;
	}

	public String getName() {
		return name;
	}

	public String getStartMethod() {
		return startMethod;
	}

	@Override
	public String toString() {
		return name + " " + firstStartTime;
	}

	/**
	 * A second runner with the same result id replaces the first, since this is a plain map put.
	 */
	public void addRunner(Integer resultId, Runner runner) { 
		runners.put(resultId, runner);
	}

	public HashMap<Integer,Runner> getRunners() {
		return runners;
	}

	public int getIdealTime() {
		return idealTime;
	}

}
