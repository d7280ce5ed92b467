/*
 * Notifications about a running simulation: its end, the current event, each step, the simulated
 * time and pauses.
 */
package sol.ola.simulator;

import java.util.Date;

public interface SimulationDoneCallback {

	void simulationIsFinished();

	void setCurrentEventDescription(String description);

	void step();

	void setCurrentSimulationTime(Date simulationTime);

	void pause();

}
