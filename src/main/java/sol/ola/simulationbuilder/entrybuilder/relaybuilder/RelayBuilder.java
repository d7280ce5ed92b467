/*
 * Generates relay team entries from the event database and writes them as two XML entry lists.
 * buildEntries reads the event's classes and each class's leg count, then builds every team from
 * one runner list taken once from the database. It writes that same team list twice: first with
 * only team name, club and class, then with each runner as a numbered leg. Teams are numbered per
 * club across all classes. Runner lookup, per-class entry selection and the node-writing helpers
 * come from IndvidualBuilder.
 */
package sol.ola.simulationbuilder.entrybuilder.relaybuilder;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import sol.ola.simulationbuilder.db.DatabaseConnection;
import sol.ola.simulationbuilder.entrybuilder.individualbuilder.Club;
import sol.ola.simulationbuilder.entrybuilder.individualbuilder.EntryClass;
import sol.ola.simulationbuilder.entrybuilder.individualbuilder.IndvidualBuilder;
import sol.ola.simulationbuilder.entrybuilder.individualbuilder.PersonEntry;
import sol.ola.simulationbuilder.entrybuilder.individualbuilder.Runner;

public class RelayBuilder extends IndvidualBuilder {

	/**
	 * One generated team: the club taken from its leg 1 runner, its class, and its runners in leg
	 * order, which writeTeamEntries numbers as Leg 1, 2, 3 and so on.
	 */
	private static class TeamEntry {
		String name;
		Club club;
		EntryClass entryClass;
		Vector<PersonEntry> runners;
	}

	/**
	 * Stores nextAutoSINumber in the inherited field before any team is built. Teams are built
	 * once, so the simple file and the complete file list the same teams in the same order. The
	 * simple file is written first.
	 */
	@Override
	public void buildEntries(DatabaseConnection db, int eventId,
			int numberOfTeams, boolean autoSI, boolean noSINumbers, int nextAutoSINumber,
			String completeFileName, String simpleFileName) {
		this.nextAutoSINumber = nextAutoSINumber;

		Vector<EntryClass> entryClasses = getEventClasses(db, eventId);
		HashMap<Integer, Integer> numberOfLegs = getNumberOfLegs(db, eventId);
		Vector<TeamEntry> teams = getTeams(db, entryClasses, numberOfLegs, numberOfTeams, autoSI, noSINumbers);
		writeTeamEntries(simpleFileName, teams, false);
		writeTeamEntries(completeFileName, teams, true);
	}

	/**
	 * Fetches the runner list once and passes that same list to every getEntriesForClass call, in
	 * every class. Each class is asked up to numberOfTeams times for a team of legs entries. A
	 * short result ends only that class, and the next class is still tried. teamsPerClub is shared
	 * by all classes, so a club's team numbers keep rising from one class to the next.
	 */
	private Vector<TeamEntry> getTeams(DatabaseConnection db, Vector<EntryClass> entryClasses,
			HashMap<Integer, Integer> numberOfLegs, int numberOfTeams, boolean autoSI, boolean noSINumbers) {
		Vector<TeamEntry> teams = new Vector<TeamEntry>();
		HashMap<Integer, Integer> teamsPerClub = new HashMap<Integer, Integer>();
		Vector<Runner> runners = getRunnersFromOLA(db);
		for (EntryClass entryClass : entryClasses) {
			// Unboxes the class's leg count, so every class from getEventClasses needs an entry in
			// numberOfLegs. Without one, this line throws NullPointerException.
			int legs = numberOfLegs.get(entryClass.classId);
			for (int i = 0; i < numberOfTeams; i++) {
				Vector<PersonEntry> teamRunners = getEntriesForClass(entryClass, legs, autoSI, noSINumbers, runners);
				if (teamRunners.size() < legs) {
					break;	// there are no more runners that match the class
				}
				TeamEntry team = new TeamEntry();
				// The leg 1 runner's club names the team. Later runners may belong to other clubs,
				// and the complete file writes each runner's own club.
				team.club = teamRunners.get(0).Club;
				Integer clubTeams = teamsPerClub.get(team.club.ClubId);
				// For example, a club with short name "OK Ravinen" gets count 1 for its first
				// team, named "OK Ravinen 1", and count 2 for its second, named "OK Ravinen 2",
				// even if that team is in another class.
				clubTeams = (clubTeams == null) ? 1 : clubTeams + 1;
				teamsPerClub.put(team.club.ClubId, clubTeams);
				team.name = team.club.ShortName + " " + clubTeams;
				team.entryClass = entryClass;
				team.runners = teamRunners;
				teams.add(team);
			}
		}
		return teams;
	}

	/**
	 * Maps each event class id to its leg count. getInt returns 0 for an SQL NULL, so Math.max
	 * turns a missing or zero count into one leg. On an SQLException the stack trace is printed
	 * and the rows read so far are returned, possibly none. Closing the statement also closes its
	 * result set.
	 */
	private HashMap<Integer, Integer> getNumberOfLegs(DatabaseConnection db, int eventId) {
		HashMap<Integer, Integer> numberOfLegs = new HashMap<Integer, Integer>();
		String SQL = "SELECT ec.eventClassId, ec.numberOfLegs FROM eventclasses ec WHERE ec.eventId = ?";
		try (PreparedStatement pstmt = db.getConnection().prepareStatement(SQL)) {
			pstmt.setInt(1, eventId);
			ResultSet rs = pstmt.executeQuery();
			while(rs.next()){
				numberOfLegs.put(rs.getInt("eventClassId"), Math.max(1, rs.getInt("numberOfLegs")));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return numberOfLegs;
	}

	/**
	 * Writes the teams in ISO-8859-1 under an EntryList root. With withRunners false, each
	 * TeamEntry holds only Name, Organisation and Class. An XMLStreamException, or a file that
	 * cannot be opened, is printed and stops the writing, which can leave the file partly written
	 * or not created.
	 */
	private void writeTeamEntries(String fileName, Vector<TeamEntry> teams, boolean withRunners) {
		try {
			XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
			XMLEventWriter eventWriter = outputFactory.createXMLEventWriter(new FileOutputStream(fileName), "ISO-8859-1");
			XMLEventFactory eventFactory = XMLEventFactory.newInstance();
			// A DTD event is written out as its text, unchanged, so this event adds a raw line
			// break. Line breaks follow the prolog, the root start tag and each team, which puts
			// each team on its own line.
			XMLEvent nlFormating = eventFactory.createDTD("\n");
			eventWriter.add(eventFactory.createStartDocument("ISO-8859-1"));
			eventWriter.add(nlFormating);

			eventWriter.add(eventFactory.createStartElement("", "", "EntryList"));
			// Must come straight after its start element and before any child, since the writer
			// attaches attributes to the last start element.
			eventWriter.add(eventFactory.createAttribute("iofVersion", "3.0"));
			eventWriter.add(nlFormating);

			for (TeamEntry team : teams) {
				eventWriter.add(eventFactory.createStartElement("", "", "TeamEntry"));
				createNode(eventWriter, "Name", team.name);
				createOrganisation(eventWriter, team.club);
				if (withRunners) {
					// Leg numbers follow the runners' order in the vector and start at 1 for each
					// team.
					int leg = 1;
					for (PersonEntry entry : team.runners) {
						eventWriter.add(eventFactory.createStartElement("", "", "TeamEntryPerson"));
						eventWriter.add(eventFactory.createStartElement("", "", "Person"));
							createAttributeNode(eventWriter, "Id", Integer.toString(entry.PersonId), "type", "Sweden");
							eventWriter.add(eventFactory.createStartElement("", "", "Name"));
								createNode(eventWriter, "Family", entry.Family);
								createNode(eventWriter, "Given", entry.Given);
							eventWriter.add(eventFactory.createEndElement("", "", "Name"));
						eventWriter.add(eventFactory.createEndElement("", "", "Person"));
						createOrganisation(eventWriter, entry.Club);
						createNode(eventWriter, "Leg", Integer.toString(leg++));
						createAttributeNode(eventWriter, "ControlCard", Integer.toString(entry.SINumber), "punchingSystem", "SI");
						eventWriter.add(eventFactory.createEndElement("", "", "TeamEntryPerson"));
					}
				}
				// Class comes after the runners inside every TeamEntry, in both files.
				eventWriter.add(eventFactory.createStartElement("", "", "Class"));
					createAttributeNode(eventWriter, "Id", Integer.toString(team.entryClass.classId), "type", "Sweden");
					createNode(eventWriter, "Name", team.entryClass.className);
				eventWriter.add(eventFactory.createEndElement("", "", "Class"));
				eventWriter.add(eventFactory.createEndElement("", "", "TeamEntry"));
				eventWriter.add(nlFormating);
			}
			eventWriter.add(eventFactory.createEndElement("", "", "EntryList"));
			eventWriter.add(nlFormating);
			eventWriter.add(eventFactory.createEndDocument());
			eventWriter.close();
		} catch (XMLStreamException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes an Organisation element of type Club holding the club's id and short name. It is used
	 * for the team and for each runner. The type attribute is added before any child element so it
	 * lands on Organisation.
	 */
	private void createOrganisation(XMLEventWriter eventWriter, Club club) throws XMLStreamException {
		XMLEventFactory eventFactory = XMLEventFactory.newInstance();
		eventWriter.add(eventFactory.createStartElement("", "", "Organisation"));
		eventWriter.add(eventFactory.createAttribute("type", "Club"));
			createAttributeNode(eventWriter, "Id", Integer.toString(club.ClubId), "type", "Sweden");
			createNode(eventWriter, "ShortName", club.ShortName);
		eventWriter.add(eventFactory.createEndElement("", "", "Organisation"));
	}
}
