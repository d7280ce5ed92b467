/*
 * Picks the entry builder for an event from the eventForm column of the events table. The relay
 * form yields a RelayBuilder, and both individual forms, single-day and multi-day, yield an
 * IndvidualBuilder.
 */
package sol.ola.simulationbuilder.entrybuilder;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import sol.ola.simulationbuilder.db.DatabaseConnection;
import sol.ola.simulationbuilder.entrybuilder.individualbuilder.IndvidualBuilder;
import sol.ola.simulationbuilder.entrybuilder.relaybuilder.RelayBuilder;

public class EntryBuilderFactory {
	private static String REALY_SINGLE_DAY = "RelaySingleDay";	// Use relay entry builder
	private static String INDIVIDUAL_SINGLE_DAY = "IndSingleDay"; // Use individual entry builder
	private static String INDIVIDUAL_MULTI_DAY = "IndMultiDay"; // Use individual entry builder
	
	/**
	 * Form names are compared case-insensitively. Returns null when no row has a known form,
	 * including when the event does not exist or the query fails, so callers must check for null.
	 */
	public static IEntryBuilder getEntryBuilder(DatabaseConnection db, int eventId){
		String SQL = "SELECT e.eventForm FROM events e WHERE e.eventId = ?";
		try (PreparedStatement pstmt = db.getConnection().prepareStatement(SQL)) {
			pstmt.setInt(1, eventId);
			ResultSet rs = pstmt.executeQuery();
			while(rs.next()){
				String eventForm = rs.getString("eventForm"); 
				if(eventForm.equalsIgnoreCase(REALY_SINGLE_DAY)){
					return new RelayBuilder();
				}
				else if(eventForm.equalsIgnoreCase(INDIVIDUAL_SINGLE_DAY)) {
					return new IndvidualBuilder();
				}
				else if(eventForm.equalsIgnoreCase(INDIVIDUAL_MULTI_DAY)) {
					return new IndvidualBuilder();
				}

			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
}
