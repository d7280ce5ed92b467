/*
 * Command-line entry point that reads options into fields, opens a database connection and hands
 * all settings to an entry builder chosen for the event. The constructor fills in defaults and
 * lets parseArgs override them. Only then does it create the DatabaseConnection, so a -df config
 * file can be applied before connecting. buildEntryLists then connects, asks EntryBuilderFactory
 * for an IEntryBuilder for the event, passes every option and both file names to it, and
 * disconnects.
 */
package sol.ola.simulationbuilder;

import sol.ola.simulationbuilder.db.DatabaseConnection;
import sol.ola.simulationbuilder.entrybuilder.EntryBuilderFactory;
import sol.ola.simulationbuilder.entrybuilder.IEntryBuilder;

public class EntryGenerator {
    private DatabaseConnection db;
    /**
     * Set only by -e; without that option it keeps the int default of 0.
     */
    private int eventId;
    private int numberOfTeams;    
    private boolean autoSINumbers;      // If true we don't use SI numbers from OLA, but keep a number counter
    private boolean noSINumbers;        // If true we don't create any SI numbers at all    
    private int nextAutoSINumber;       // The next SI card number to use
    private String dbConfigFileName;
    private String teamFileName;
    private String runnerFileName;
    

    public static void main(String[] args) {
        EntryGenerator eb = new EntryGenerator(args);
        eb.buildEntryLists();
    }
    
    public EntryGenerator(String [] args) {
        this.dbConfigFileName = null;
        this.autoSINumbers = false;
        this.noSINumbers = false;
        // Defaults that parseArgs may overwrite: 50 teams, an SI counter starting at 1, and
        // teams.xml and runners.xml as the file names.
        this.numberOfTeams = 50;
        
        this.nextAutoSINumber = 1;
        this.teamFileName = "teams.xml";
        this.runnerFileName = "runners.xml";        
        // Must run before the connection object is built, because dbConfigFileName is only known
        // after parsing.
        parseArgs(args);
        db = new DatabaseConnection();
        if (dbConfigFileName != null)
            db.setDbConfigFile(dbConfigFileName);        
    }
    
    /**
     * Walks args with one shared index, so an option that takes a value also consumes the next
     * element: "-e 12 -n 80" puts 12 in eventId and 80 in numberOfTeams. The first error stops the
     * loop, prints the usage line and exits with status 1. Integer.parseInt on a non-numeric value
     * throws NumberFormatException instead of reaching that path.
     */
    private void parseArgs(String[] args) {
        int i = 0;
        // Records whether -asi or -nsi has been seen, so the second of either is rejected, even a
        // repeat of the same flag. This keeps autoSINumbers and noSINumbers from both being true.
        boolean si = false;
        boolean parseOK = true;
        while (i < args.length) {
            final String arg = args[i++];
            if (arg.equals("-tf")) {
                if (i < args.length)
                    teamFileName = args[i++];
                else {
                    System.err.println("-tf requires a filename");
                    parseOK = false;
                    break;
                }
            } else if (arg.equals("-rf")) {
                if (i < args.length)
                    runnerFileName = args[i++];
                else {
                    System.err.println("-rf requires a filename");
                    parseOK = false;
                    break;
                }                
            } else if (arg.equals("-df")) {
                if (i < args.length)
                    this.dbConfigFileName = args[i++];
                else {
                    System.err.println("-df requires a filename");
                    parseOK = false;
                    break;
                }
            } else if (arg.equals("-e")) {
                if (i < args.length)
                    this.eventId = Integer.parseInt(args[i++]);
                else {
                    System.err.println("-e requires a number");
                    parseOK = false;
                    break;
                }                
            } else if (arg.equals("-n")) {
                if (i < args.length)
                    this.numberOfTeams = Integer.parseInt(args[i++]);
                else {
                    System.err.println("-n requires a number");
                    parseOK = false;
                    break;
                }                                
            } else if (arg.equals("-si")) {
                if (i < args.length)
                    this.nextAutoSINumber = Integer.parseInt(args[i++]);
                else {
                    System.err.println("-si requires a number");
                    parseOK = false;
                    break;
                }                
            } else if (arg.equals("-asi")) {
                if (si == false) {
                    this.autoSINumbers = true;
                    si = true;
                } else {
                    System.err.println("-asi can not be set together with -nsi");
                    parseOK = false;
                    break;                    
                }
            } else if (arg.equals("-nsi")) {
                if (si == false) {
                    this.noSINumbers = true;
                    si = true;
                } else {
                    System.err.println("-nsi can not be set together with -asi");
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
            System.err.println("Usage: EntryBuilder -e eventId [-tf team_file] [-rf runner_file] [-df dbConfig_file] [-asi|-nsi] [-si first_auto_si_card_number] [-n number_of_teams]");
            System.exit(1);
        }
    }

    private void buildEntryLists() {
        // The connection is opened first and passed to both the factory and the builder, then
        // closed once buildEntries returns.
        db.connect();
        IEntryBuilder entryBuilder = EntryBuilderFactory.getEntryBuilder(db, eventId);
        entryBuilder.buildEntries(db, eventId, numberOfTeams, autoSINumbers, noSINumbers, nextAutoSINumber, runnerFileName, teamFileName);          
        db.disconnect();
    }

}
