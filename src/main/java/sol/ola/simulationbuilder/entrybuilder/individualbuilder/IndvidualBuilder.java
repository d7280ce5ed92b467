/*
 * Generates simulated individual entries for an event and writes them as an XML EntryList.
 * buildEntries loads the event's classes in sequence order and a pool of at most 100 competitors.
 * It then fills each class in turn with up to the requested number of runners that match the
 * class's sex and age. Each runner taken is removed from the shared pool, so nobody is entered
 * twice and earlier classes get first pick. Card numbers are zero, taken from a running counter,
 * or taken from the runner's own card, and the result goes to completeFileName.
 */
package sol.ola.simulationbuilder.entrybuilder.individualbuilder;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartDocument;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import sol.ola.simulationbuilder.db.DatabaseConnection;
import sol.ola.simulationbuilder.entrybuilder.IEntryBuilder;

public class IndvidualBuilder implements IEntryBuilder {
	/**
	 * Counter for generated card numbers. It is reset from the argument on each buildEntries call
	 * and then shared by all classes, so starting at 500 with three auto entries gives 500, 501
	 * and 502 and leaves the counter at 503.
	 */
	protected int nextAutoSINumber = 1;

	
	
	@Override
	public void buildEntries(DatabaseConnection db, int eventId,
			int numberOfEntries, boolean autoSI, boolean noSINumbers, int nextAutoSINumber,
			String completeFileName, String simpleFileName) {
		this.nextAutoSINumber = nextAutoSINumber;
		
		Vector<EntryClass> entryClasses = getEventClasses(db, eventId);
		Vector<PersonEntry> entries = getEntries(db, entryClasses, numberOfEntries, autoSI, noSINumbers);
		writeCompleteEntries(completeFileName, entries);
		

	}

	/**
	 * The runner pool is loaded once and passed to every class, which is what stops one runner
	 * appearing in two classes. A class gets fewer than numberOfEntries entries when the pool runs
	 * out of matching runners.
	 */
	private Vector<PersonEntry> getEntries(DatabaseConnection db,
			Vector<EntryClass> entryClasses, int numberOfEntries, boolean autoSI, boolean noSINumbers) {
		Vector<PersonEntry> entries = new Vector<PersonEntry>();
		Vector<Runner> runners = getRunnersFromOLA(db);
		for(EntryClass entryClass: entryClasses){
			Vector<PersonEntry> classEntries = getEntriesForClass(entryClass, numberOfEntries, autoSI, noSINumbers, runners);
			entries.addAll(classEntries);
		}
		return entries;
	}

	protected Vector<PersonEntry> getEntriesForClass(EntryClass entryClass,
			int numberOfEntries, boolean autoSI, boolean noSINumbers, Vector<Runner> runners) {
		Vector<PersonEntry> entries = new Vector<PersonEntry>(numberOfEntries);
		for(int i = 0; i < numberOfEntries; i++){
			Runner runner =
					popNextRunner(runners,
								entryClass.sex,
								entryClass.lowAge,
								entryClass.highAge);
			// Stopping here leaves the class short rather than failing, because no remaining
			// runner matches.
			if(runner == null){
				break;	// there are no more runners that match the class
			}
			PersonEntry personEntry = new PersonEntry();
			personEntry.Family = runner.familyName;
			personEntry.Given = runner.firstName;
			personEntry.PersonId = runner.personId;
			personEntry.Club = runner.club;
			personEntry.ClassId = entryClass.classId;
			personEntry.ClassName = entryClass.className;
			// noSINumbers overrides autoSI, and only when both are false is the runner's stored
			// card used. That stored card is 0 for a runner who has no SI card.
			if(noSINumbers){
				personEntry.SINumber = 0;				
			}
			else if(autoSI){
				personEntry.SINumber = getAutoSINumber();
			}
			else {
				personEntry.SINumber = runner.siNumber;				
			}
			entries.add(personEntry);
		}
		return entries;
	}

	private int getAutoSINumber() {
		return nextAutoSINumber++;
	}

	/**
	 * Returns the first matching runner in pool order and removes it from the pool. Returning
	 * right after the remove ends the for-each loop before the iterator is used again, which
	 * avoids a ConcurrentModificationException.
	 */
	private Runner popNextRunner(Vector<Runner> runners, String sex,
			int lowAge, int highAge) {
		for(Runner runner: runners){
		// Age is the current year minus the birth year, so the birthday is ignored. A missing
		// birth date gives -1, which fails any class that has age bounds.
		int age = runner.dateOfBirth == null ? -1 : new java.util.Date().getYear() - runner.dateOfBirth.getYear();
			// The sexes must match case-insensitively. When both bounds are zero any age passes,
			// even an unknown one. Otherwise the age must be known, at least lowAge, and at most
			// highAge unless highAge is zero: lowAge 21 with highAge 0 accepts an age of 35 but
			// rejects a runner with no birth date.
			if(runner.sex.equalsIgnoreCase(sex) && ((lowAge == 0 && highAge == 0) || (age >= 0 && age >= lowAge && (highAge == 0 || age <= highAge)))){
				runners.remove(runner);
				return runner;
			}
		}
		return null;
	}

	/**
	 * Only competitors with both a personIds row and a default organisation are returned, because
	 * of the inner joins. The left join keeps runners who have no SI card, and their card number
	 * reads as 0. A person with several matching card or id rows appears once per row. The limit
	 * of 100 caps the whole pool, and a SQL error returns the rows read so far.
	 */
	protected Vector<Runner> getRunnersFromOLA(DatabaseConnection db) {
		Vector<Runner> runners = new Vector<Runner>();
		String SQL = "SELECT p.familyName, p.firstName, p.sex, p.dateOfBirth, c.externalId, " +
				   "b.cardNumber, o.shortName, o.organisationId " +
				   "FROM persons p " +
				   "LEFT JOIN electronicpunchingcards b ON p.personId = b.competitorId " +
				   "AND b.electronicPunchingCardType = 'SI' " +
				   "INNER JOIN personIds c ON p.personId = c.personId " +
				   "INNER JOIN organisations o on o.organisationId = p.defaultOrganisationId " +
				   "WHERE p.competitor = 1 " +
				   "limit 100";
		try (PreparedStatement pstmt = db.getConnection().prepareStatement(SQL)) {
			ResultSet rs = pstmt.executeQuery();
			while(rs.next()){
				String familyName = rs.getString("familyName");
				String firstName = rs.getString("firstName");
				String sex = rs.getString("sex");
				Date dateOfBirth = rs.getDate("dateOfBirth");
				int personId = rs.getInt("externalId");
				int siNumber = rs.getInt("cardNumber");
				String organisation = rs.getString("shortName");
				int organisationId = rs.getInt("organisationId");
				Club club = new Club(organisationId, organisation);
				
				Runner runner = new Runner(familyName, firstName,
								sex, dateOfBirth, personId,
								siNumber, club);
				
				runners.add(runner);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return runners;
	}

	/**
	 * Classes come back ordered by sequence, then by id, and that order decides which class draws
	 * runners first. A missing age bound reads as 0, which means no limit.
	 */
	protected Vector<EntryClass> getEventClasses(DatabaseConnection db, int eventId) {
		Vector<EntryClass> entryClasses = new Vector<EntryClass>();
		String SQL = "SELECT ec.name, ec.eventClassId, " +
					 "ec.sex, ec.lowAge, ec.highAge " +
					 "FROM eventclasses ec " +
					 "WHERE ec.eventId = ? " +
					 "ORDER BY ec.sequence, ec.eventClassId";
		try (PreparedStatement pstmt = db.getConnection().prepareStatement(SQL)) {
			pstmt.setInt(1, eventId);
			ResultSet rs = pstmt.executeQuery();
			while(rs.next()){
				String className = rs.getString("name");
				int classId = rs.getInt("eventClassId");
				String sex = rs.getString("sex");
				// Classes with sex "O" are treated as male classes and draw only male runners.
				if(sex.equalsIgnoreCase("O")){
					sex = "M";
				}
				int lowAge = rs.getInt("lowAge");
				int highAge = rs.getInt("highAge");
				EntryClass entryClass = new EntryClass(classId, className, sex, lowAge, highAge);
				entryClasses.add(entryClass);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return entryClasses;
	}

	
	/**
	 * Writes the file in ISO-8859-1 with one PersonEntry per entry, holding Person, Organisation,
	 * ControlCard and Class. A stream or file error prints a stack trace and writes nothing
	 * further.
	 */
	private void writeCompleteEntries(String fileName, Vector<PersonEntry> entries) {
		try {
			XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
			XMLEventWriter eventWriter = outputFactory.createXMLEventWriter(new FileOutputStream(fileName), "ISO-8859-1");
			XMLEventFactory eventFactory = XMLEventFactory.newInstance();
			// A DTD event holding only a newline, used to put line breaks between the top-level
			// elements.
			XMLEvent nlFormating = eventFactory.createDTD("\n");
			StartDocument startDocument = eventFactory.createStartDocument("ISO-8859-1");
			eventWriter.add(startDocument);
			eventWriter.add(nlFormating);
			
			StartElement entryListStartElement = eventFactory.createStartElement("", "", "EntryList");
			eventWriter.add(entryListStartElement);
			// StAX requires an attribute event to follow its start element directly, before any
			// child content.
			eventWriter.add(eventFactory.createAttribute("iofVersion", "3.0"));
			eventWriter.add(nlFormating);
				
			Iterator<PersonEntry> iterator = entries.iterator();
			while(iterator.hasNext()){
				PersonEntry entry = iterator.next();
				eventWriter.add(eventFactory.createStartElement("", "", "PersonEntry"));
				eventWriter.add(eventFactory.createStartElement("", "", "Person"));

					createAttributeNode(eventWriter, "Id", Integer.toString(entry.PersonId), "type", "Sweden");

					eventWriter.add(eventFactory.createStartElement("", "", "Name"));
						createNode(eventWriter, "Family", entry.Family);
						createNode(eventWriter, "Given", entry.Given);
					eventWriter.add(eventFactory.createEndElement("", "", "Name"));
				eventWriter.add(eventFactory.createEndElement("", "", "Person"));
				eventWriter.add(eventFactory.createStartElement("", "", "Organisation"));
				eventWriter.add(eventFactory.createAttribute("type", "Club"));
					createAttributeNode(eventWriter, "Id", Integer.toString(entry.Club.ClubId), "type", "Sweden");
					createNode(eventWriter, "ShortName", entry.Club.ShortName);
				eventWriter.add(eventFactory.createEndElement("", "", "Organisation"));
				// Writes 0 as the card number when noSINumbers was set.
				createAttributeNode(eventWriter, "ControlCard", Integer.toString(entry.SINumber), "punchingSystem", "SI");
				eventWriter.add(eventFactory.createStartElement("", "", "Class"));
					createAttributeNode(eventWriter, "Id", Integer.toString(entry.ClassId), "type", "Sweden");
					createNode(eventWriter, "Name", entry.ClassName);
				eventWriter.add(eventFactory.createEndElement("", "", "Class"));
				eventWriter.add(eventFactory.createEndElement("", "", "PersonEntry"));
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
	 * Emits a text-only element, <name>value</name>.
	 */
	protected void createNode(XMLEventWriter eventWriter, String name,
			String value) throws XMLStreamException {
		XMLEventFactory eventFactory = XMLEventFactory.newInstance();
		
		eventWriter.add(eventFactory.createStartElement("", "", name));
		eventWriter.add(eventFactory.createCharacters(value));
		eventWriter.add(eventFactory.createEndElement("", "", name));
	}
	
	/**
	 * Emits one element with a single attribute and text content. The attribute is added right
	 * after the start element, as StAX requires.
	 */
	protected void createAttributeNode(XMLEventWriter eventWriter,
			String nodeName, String nodeValue,
			String attributeName, String attributeValue) throws XMLStreamException {
		XMLEventFactory eventFactory = XMLEventFactory.newInstance();
		
		eventWriter.add(eventFactory.createStartElement("", "", nodeName));
		eventWriter.add(eventFactory.createAttribute(attributeName, attributeValue));
		eventWriter.add(eventFactory.createCharacters(nodeValue));
		eventWriter.add(eventFactory.createEndElement("", "", nodeName));
	}

}
