/*
 * Builds the input files for simulating one event from the database: first a controls file, then
 * the schedule file or files. parseArgs must see -e, -cf and -sf before the constructor creates
 * the DatabaseConnection, which applies a -df config file if one was given. buildSimulation opens
 * the connection and runs ControlBuilder. It then asks ScheduleBuilderFactory for a schedule
 * builder, passes it the replay and add-finish flags, and closes the connection at the end.
 */
package sol.ola.simulationbuilder;

import sol.ola.simulationbuilder.controlbuilder.ControlBuilder;
import sol.ola.simulationbuilder.db.DatabaseConnection;
import sol.ola.simulationbuilder.schedulebuilder.IScheduleBuilder;
import sol.ola.simulationbuilder.schedulebuilder.ScheduleBuilderFactory;
import sol.ola.simulationbuilder.schedulebuilder.relaybuilder.RelayBuilder;

public class SimBuilder {
	private DatabaseConnection db;
	private String scheduleFileName;
	private String controlsFileName;
	/**
	 * Set only by -xf, and used only when the chosen schedule builder is a RelayBuilder.
	 */
	private String checkinFileName = null;
	private int eventId;
	private String databaseConfigFileName = null;
	/**
	 * Switched on by -replay and -addfinish and passed unchanged to buildSchedule.
	 */
	private boolean replayEvent = false;
	private boolean addFinish = false;
	
	/**
	 * @param scheduleFileName the scheduleFileName to set
	 */
	public void setScheduleFile(String scheduleFileName) {
		this.scheduleFileName = scheduleFileName;
	}

	/**
	 * @param controlsFileName the controlsFileName to set
	 */
	public void setControlsFile(String controlsFileName) {
		this.controlsFileName = controlsFileName;
	}

	/**
	 * @param eventId the eventId to set
	 */
	public void setEventId(int eventId) {
		this.eventId = eventId;
	}

	public static void main(String[] args) {
		SimBuilder simBuilder = new SimBuilder(args);
		simBuilder.buildSimulation();
	}

	/**
	 * Package-private, so it is reached through main or from this package.
	 */
	SimBuilder(String[] args) {
        parseArgs(args);
		db = new DatabaseConnection();
		if (databaseConfigFileName != null)
			db.setDbConfigFile(databaseConfigFileName);
	}
	
	public void buildSimulation() {
		db.connect();

		// First build the controls file
		ControlBuilder controlBuilder = new ControlBuilder();
		controlBuilder.buildControls(db, eventId, controlsFileName);

		// Then build the schedule file(s)
		IScheduleBuilder scheduleBuilder = ScheduleBuilderFactory.getScheduleBuilder(db, eventId);
		
		// A null builder means the factory had no builder for the event's form. The controls file
		// has already been written by then, and the connection is still closed below.
		if (scheduleBuilder != null) {
			// The check-in file applies only to relay schedules; with any other builder, -xf is
			// accepted but has no effect.
			if ((checkinFileName != null) && (scheduleBuilder instanceof RelayBuilder))
				((RelayBuilder)scheduleBuilder).setAssignSICardsAtCheckin(true, checkinFileName);			
			scheduleBuilder.buildSchedule(db, eventId, scheduleFileName, replayEvent, addFinish);
		} else
			System.err.println("Unknown eventform, unable to create schedule!");
		
		db.disconnect();
	}

    /**
     * Shares one index between options and their values, so "-e 5 -cf c.txt -sf s.txt" sets
     * eventId to 5 and both file names. The cf, sf and e flags track the three required options.
     * If any is missing, or an error stopped the loop, the usage line is printed and the program
     * exits with status 1. -replay and -addfinish match ignoring case; the other options must
     * match exactly.
     */
    private void parseArgs(String[] args) {
        int i = 0;
        boolean cf = false;
        boolean sf = false;
        boolean e = false;
        boolean parseOK = true;
        while (i < args.length) {
            final String arg = args[i++];
            if (arg.equals("-sf")) {
                if (i < args.length) {
                    this.scheduleFileName = args[i++];
                    sf = true;
                } else {
                    System.err.println("-sf requires a filename");
                    parseOK = false;
                    break;
                }
            } else if (arg.equals("-cf")) {
                if (i < args.length) {
                    this.controlsFileName = args[i++];
                    cf = true;
                } else {
                    System.err.println("-cf requires a filename");
                    parseOK = false;
                    break;
                }
            } else if (arg.equals("-xf")) {
                if (i < args.length)
                    this.checkinFileName = args[i++];
                else {
                    System.err.println("-xf requires a filename");
                    parseOK = false;
                    break;
                }
            } else if (arg.equals("-df")) {
                if (i < args.length)
                    this.databaseConfigFileName = args[i++];
                else {
                    System.err.println("-df requires a filename");
                    parseOK = false;
                    break;
                }
            } else if (arg.equals("-e")) {
                if (i < args.length) {
                    eventId = Integer.parseInt(args[i++]);
                    e = true;
                } else {
                    System.err.println("-e requires a number");
                    parseOK = false;
                    break;
                }
            } else if (arg.equalsIgnoreCase("-replay")) {
                replayEvent = true;
            } else if (arg.equalsIgnoreCase("-addfinish")) {
            	addFinish = true;
            } else {
                System.err.println("Unknown argument");
                parseOK = false;
                break;
            }
        }
        if (parseOK == false || cf == false || sf == false || e == false) {
            System.err.println("Usage: SimOla -e eventId -cf controls_file -sf schedule_file [-xf checkin_file] [-df dbConfig_file] [-replay] [-addfinish]");
            System.exit(1);
        }
    }	
}
