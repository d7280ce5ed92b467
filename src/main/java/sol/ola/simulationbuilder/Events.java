/*
 * Lists every event race stored in the database as a fixed-width text table. The constructor
 * parses the only supported option, -df, and creates the connection. loadEventsFromOLA then
 * connects, reads one row per event race joined to its parent event, stores each row as an inner
 * Event in insertion order, and disconnects. toString prints a header line followed by one line
 * per stored row, using the same column format so the columns line up.
 */
package sol.ola.simulationbuilder;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import sol.ola.simulationbuilder.db.DatabaseConnection;

public class Events {
    private DatabaseConnection db;
    private Collection<Event> events; 
    private String dbConfigFileName = null;    
    
    /**
     * One joined row: the parent event's name, start date, form and id, together with one race's
     * name, id and race date, the last kept as zeroTime.
     */
    private class Event {
        private String name;
        private Date startDate;
        private String eventType;
        private int eventId;
        private String eventRaceName;
        private int eventRaceId;
        private Date zeroTime;
        
        /**
         * zeroTime arrives as a Timestamp, a subclass of Date, so it is stored in the Date field
         * directly.
         */
        public Event(String name, Date startDate, String eventType, int eventId, String eventRaceName, int eventRaceId, Timestamp zeroTime) {
            this.name = name;
            this.startDate = startDate;
            this.eventType = eventType;
            this.eventId = eventId;
            this.eventRaceName = eventRaceName;
            this.eventRaceId = eventRaceId;
            this.zeroTime = zeroTime;
        }        
                
        public String getName() {
            return name;
        }


        public Date getStartDate() {
            return startDate;
        }


        public String getEventType() {
            return eventType;
        }

        public int getEventId() {
            return eventId;
        }


        @Override
        public String toString() {
            // Left-aligned columns of width 15, 30, 25, 20, 15, 30 and 25. It must stay identical
            // to the header format in Events.toString for the table to align.
            String format = "%1$-15s%2$-30s%3$-25s%4$-20s%5$-15s%6$-30s%7$-25s";
            return String.format(format, eventId, name, startDate, eventType, eventRaceId, eventRaceName, zeroTime);
        }
    }
    
    public static void main(String[] args) {
        Events events = new Events(args);
        events.loadEventsFromOLA();
        System.out.println(events);
    }
    
    public Events(String[] args) {
        parseArgs(args);
        db = new DatabaseConnection();
        if (dbConfigFileName != null)
            db.setDbConfigFile(dbConfigFileName);
        events = new LinkedList<Event>();
    }

    private void loadEventsFromOLA() {
        db.connect();
        // The inner join leaves out events with no races and repeats an event once per race; rows
        // are sorted by event start date, then by event name.
        String SQL = "SELECT a.name, a.startDate, a.eventForm, a.eventId, er.name as er_name, er.eventRaceId, er.raceDate FROM events a INNER JOIN eventRaces er ON er.eventId = a.eventId ORDER BY a.startDate, a.name";        
        
        try (PreparedStatement pstmt = db.getConnection().prepareStatement(SQL)) {
            ResultSet rs = pstmt.executeQuery();
            
            while (rs.next()) {
                String name = rs.getString("name");
                Timestamp startDate = rs.getTimestamp("startDate");
                String eventType = rs.getString("eventForm");
                int eventId = rs.getInt("eventId");
                String eventRaceName = rs.getString("er_name");
                int eventRaceId = rs.getInt("eventRaceId");
                Timestamp startTime = rs.getTimestamp("raceDate");
                Event event = new Event(name, startDate, eventType, eventId, eventRaceName, eventRaceId, startTime);
                events.add(event);
            }
        } catch (SQLException e) {
            // Any SQL failure prints the stack trace and ends the program with status 1.
            e.printStackTrace();
            System.exit(1);
        }
        db.disconnect();
    }
    
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        String format = "%1$-15s%2$-30s%3$-25s%4$-20s%5$-15s%6$-30s%7$-25s";
        sb.append(String.format(format, "EventId", "EventName", "EventDate", "EventType", "EventRaceId", "EventRaceName", "ZeroTime"));
        sb.append(System.getProperty("line.separator"));
                
        // Iterates in the LinkedList's insertion order, which is the query's sort order.
        Iterator<Event> i = events.iterator();
        while (i.hasNext()) {
            sb.append(i.next());
            sb.append(System.getProperty("line.separator"));
        }
        return sb.toString();
    }    

    /**
     * -df followed by a file name is the only accepted option. Anything else, or -df as the last
     * argument, prints the usage line and exits with status 1.
     */
    private void parseArgs(String[] args) {
        int i = 0;
        boolean parseOK = true;
        while (i < args.length) {
            final String arg = args[i++];
            if (arg.equals("-df")) {
                if (i < args.length)
                    this.dbConfigFileName = args[i++];
                else {
                    System.err.println("-df requires a filename");
                    parseOK = false;
                    break;
                }
            } else {
                System.err.println("Unknown argument");
                parseOK = false;
                break;
            }
        }
        if (parseOK == false) {
            System.err.println("Usage: Events [-df dbConfig_file]");
            System.exit(1);
        }
    }    

}
