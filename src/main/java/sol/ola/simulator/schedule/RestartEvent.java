/*
 * Database step with no card or control, so it sorts after card events at the same time. At its
 * time it sets the start time of one race class to restartTime for each result row whose start
 * time is unset or later than restartStopTime.
 */
package sol.ola.simulator.schedule;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;

import sol.ola.simulationbuilder.db.DatabaseConnection;

public class RestartEvent extends Event {
	private DatabaseConnection db;
	private int raceClassId;
	private String restartTime;
	private String restartStopTime;

	public RestartEvent(Date eventTime, DatabaseConnection db, int raceClassId, String restartTime, String restartStopTime) {
		super(eventTime, null, null);
		this.db = db;
		this.raceClassId = raceClassId;
		this.restartTime = restartTime;
		this.restartStopTime = restartStopTime;
	}

	@Override
	public void execute() {
		String SQL = "UPDATE results SET startTime = ? WHERE raceClassId = ? AND (startTime IS NULL OR startTime > ?)";
		// try-with-resources closes the statement; SQL errors are only printed, so the simulation
		// carries on.
		try (PreparedStatement pstmt = db.getConnection().prepareStatement(SQL)) {
			pstmt.setString(1, restartTime);
			pstmt.setInt(2, raceClassId);
			pstmt.setString(3, restartStopTime);
			pstmt.executeUpdate();
			System.out.println("Set starttime to " + restartTime + " for restarted runners with raceclassid " + raceClassId);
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
		return "Set restarttime for raceclassId " + raceClassId;
	}

}
