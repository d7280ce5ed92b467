/*
 * Pairs a club's organisation id with its short name.
 */
package sol.ola.simulationbuilder.entrybuilder.individualbuilder;

public class Club {
	public int ClubId;
	public String ShortName;
	
	public Club(int organisationId, String organisation){
		ClubId = organisationId;
		ShortName = organisation;
	}

}
