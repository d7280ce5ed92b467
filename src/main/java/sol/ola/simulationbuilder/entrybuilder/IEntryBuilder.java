/*
 * Contract for generators that write simulated entries for one event to files.
 */
package sol.ola.simulationbuilder.entrybuilder;

import sol.ola.simulationbuilder.db.DatabaseConnection;

public interface IEntryBuilder {
	void buildEntries(DatabaseConnection db, int eventId, int numberOfEntries, boolean autoSI, boolean zeroSI, 
			int nextAutoSINumber, String completeFileName, String simpleFileName);
}
