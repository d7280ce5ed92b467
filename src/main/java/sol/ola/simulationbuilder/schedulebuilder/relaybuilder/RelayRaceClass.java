/*
 * Names a relay class and holds its number of legs and its entered teams, keyed by entry id.
 */
package sol.ola.simulationbuilder.schedulebuilder.relaybuilder;

import java.util.HashMap;

public class RelayRaceClass {
	private String name;
	private int noOfLegs;
	private HashMap<Integer,Team> teams;

	public RelayRaceClass(String name, int noOfLegs) {
		this.name = name;
		this.noOfLegs = noOfLegs;
		this.teams = new HashMap<Integer,Team>();
	}

	public String getName() {
		return name;
	}

	public HashMap<Integer,Team> getTeams() {
		return teams;
	}

	/**
	 * An existing entry id is overwritten.
	 */
	public void addTeam(int entryId, Team team) {
		this.teams.put(entryId, team);
	}

	public int getNoOfLegs() {
		return noOfLegs;
	}

	/**
	 * Returns only the name, so printing the object shows its name.
	 */
	@Override
	public String toString() {
		return name;
	}
	
	
}
