/*
 * Builds a schedule for one event from the database and writes it to a file.
 */
package sol.ola.simulationbuilder.schedulebuilder;

import sol.ola.simulationbuilder.db.DatabaseConnection;

public interface IScheduleBuilder {
	
	public void buildSchedule(DatabaseConnection db, int eventId, String fileName, boolean replayEvent, boolean fakeFinishPunch);
	
}
