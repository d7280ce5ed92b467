/*
 * Database step that moves one race's date one hour later, keyed by eventRaceId, each time it
 * runs. It has no card or control, so it sorts after card events at the same time and does not
 * count as a single step.
 */
package sol.ola.simulator.schedule;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;

import sol.ola.simulationbuilder.db.DatabaseConnection;

public class UpdateZeroTimeEvent extends Event {
	DatabaseConnection db;
	int eventRaceId;

	public UpdateZeroTimeEvent(Date eventTime, DatabaseConnection db, int eventRaceId) {
		super(eventTime, null, null);
		this.db = db;
		this.eventRaceId = eventRaceId;
	}

	@Override
	public void execute() {
		String SQL = "UPDATE eventraces SET raceDate = DATE_ADD(raceDate, INTERVAL 1 HOUR) WHERE eventRaceId = ?";
		try (PreparedStatement pstmt = db.getConnection().prepareStatement(SQL)) {
			pstmt.setInt(1, eventRaceId);
			pstmt.executeUpdate();
			System.out.println("Updated ZeroTime");
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean isSingleStep() {
		return false;
	}

	@Override
	public String getDescription() {
		return "Update ZeroTime";
	}

}
