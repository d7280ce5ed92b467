/*
 * Picks a schedule builder by looking up the event's form in the events table. A relay single-day
 * form gets a RelayBuilder, and the individual single-day and multi-day forms both get an
 * IndvidualBuilder, matched ignoring case.
 */
package sol.ola.simulationbuilder.schedulebuilder;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import sol.ola.simulationbuilder.db.DatabaseConnection;
import sol.ola.simulationbuilder.schedulebuilder.individualbuilder.IndvidualBuilder;
import sol.ola.simulationbuilder.schedulebuilder.relaybuilder.RelayBuilder;

public class ScheduleBuilderFactory {
	
	private static String REALY_SINGLE_DAY = "RelaySingleDay";
	private static String INDIVIDUAL_SINGLE_DAY = "IndSingleDay";
	private static String INDIVIDUAL_MULTI_DAY = "IndMultiDay";
	
	public static IScheduleBuilder getScheduleBuilder(DatabaseConnection db, int eventId)
	{
		String SQL = "SELECT e.eventForm FROM events e WHERE e.eventId = ?";
		
		try (PreparedStatement pstmt = db.getConnection().prepareStatement(SQL)) {
			pstmt.setInt(1, eventId);
			ResultSet rs  = pstmt.executeQuery();
			while(rs.next())
			{
				String eventForm = rs.getString("eventForm");
				if(eventForm.equalsIgnoreCase(REALY_SINGLE_DAY))
					return new RelayBuilder();
				else if(eventForm.equalsIgnoreCase(INDIVIDUAL_SINGLE_DAY))
					return new IndvidualBuilder();
				else if(eventForm.equalsIgnoreCase(INDIVIDUAL_MULTI_DAY))
					return new IndvidualBuilder();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Reached when no row exists, when the form matches none of the three values, or when the
		// query threw, so callers get null.
		return null;
	}
	

}
