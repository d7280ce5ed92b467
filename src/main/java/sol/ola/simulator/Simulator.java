/*
 * Starts and controls a simulation, from the command line or through the GUI. Command-line mode
 * needs both -cf and -sf, which load controls, the schedule and, optionally, check-in data at
 * construction. startSimulation connects the punching units and scanners, resets the schedule and,
 * when auto-managing, connects the database and adds the runtime zero-time and restart events. It
 * then starts the engine thread with this object as its callback. simulationIsFinished undoes
 * those connections, and the callback methods forward engine notifications to a GUI callback when
 * one is set.
 */
package sol.ola.simulator;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import sol.ola.simgui.SimulatorMainFrame;
import sol.ola.simulationbuilder.db.DatabaseConnection;
import sol.ola.simulator.control.Control;
import sol.ola.simulator.control.ControlMap;
import sol.ola.simulator.punchingunit.SIPunchable;
import sol.ola.simulator.scanner.BarCodeScanner;
import sol.ola.simulator.scanner.BibNumberMap;
import sol.ola.simulator.schedule.RestartEvent;
import sol.ola.simulator.schedule.Schedule;
import sol.ola.simulator.schedule.UpdateZeroTimeEvent;
import sol.ola.simulator.simulation.CheckInHandler;
import sol.ola.simulator.simulation.SimulatorEngine;

public class Simulator implements SimulationDoneCallback{
	
	/**
	 * Shared instance: main replaces it with the parsed one, and getSimulator creates one only if
	 * none exists.
	 */
	private static Simulator simulator = null;
	
	private BibNumberMap bibNumberMap;
	private List<BarCodeScanner> scanners;

	private SimulationDoneCallback simDoneCallback;
	
	/**
	 * A lazily created instance gets null args, so runCmdLine stays false and the caller must load
	 * files through setup before starting.
	 */
	public static Simulator getSimulator(){
		if(simulator == null){
			simulator = new Simulator(null);
		}
		return simulator;
	}

	/**
	 * In command-line mode, the log files are opened before running, so the rest of the output,
	 * including the final message, goes to those files; runSimulation blocks until the engine
	 * thread ends.
	 */
	public static void main(String[] args) {
		System.out.println("OLA Simulator Started");
		simulator = new Simulator(args);
		
		if(simulator.runAsCmdLine()){
			simulator.openNewLogFiles();
			simulator.runSimulation();
		}else{
			SimulatorMainFrame.main(null);
		}
				
		System.out.println("OLA Simulator Finished");
		
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stays null until loadControlsFile runs, and the schedule, check-in and connect methods all
	 * read it.
	 */
	private ControlMap controlMap;

	

	/**
	 * The defaults below apply unless arguments or setters change them: speed 1, readout limit 120
	 * s, check-in limit 60 s, readout delay 0 and port 8081; an eventRaceId of 0 counts as unset.
	 */
	private String controlsFileName = "";
	private boolean ffwToNextEvent = false;
	private boolean runCmdLine = false;
	private Schedule schedule;
	private String scheduleFileName = "";
	private SimulatorEngine simEngine;
	private int simulationSpeed = 1;
	private String checkinFileName = "";
	private DatabaseConnection db;
	private boolean autoManageZeroTime = false;
	private String initialZeroTime = "";
	private String databaseConfigFileName = "";
	private boolean disableCommunication = false;
	private boolean autoManageRestartTime = false;
	private int eventRaceId;
	private int readoutdelaylimit = 120;
	private int checkindelaylimit = 60;
	private int readoutdelay = 0;
	private int LROCPort = 8081;
	private boolean MEOS_Mode = false;

	/**
	 * parseArgs must run first because it fills the fields read below, and it may end the JVM. The
	 * speed is pushed to the engine only when it is above 1.
	 */
	public Simulator(String[] args) {		
		parseArgs(args);
		
		simEngine = new SimulatorEngine();
		db = new DatabaseConnection();
		
		if(runCmdLine){
			setup(scheduleFileName,controlsFileName,checkinFileName);
			if(simulationSpeed > 1){
				 simEngine.setSimulationSpeed(simulationSpeed);
			}
			if(ffwToNextEvent){
				 simEngine.setFfwToNextEvent();
			}
			if(autoManageZeroTime || autoManageRestartTime){
				db.setDbConfigFile(databaseConfigFileName);
			}
		}
	}

	public void connectOnlineUnits(){
		// With -dc, no punching unit is connected or disconnected.
		if(disableCommunication) return;
		
		Iterator<Control> i = controlMap.values().iterator();
		while(i.hasNext()){
			Iterator<SIPunchable> siIter = i.next().getPunchingUnits().iterator();
			while(siIter.hasNext()){
				SIPunchable siUnit = siIter.next();
				siUnit.connect();
			}
		}
	}
	
	public void disconnectOnlineUnits(){
		if(disableCommunication) return;
		
		Iterator<Control> i = controlMap.values().iterator();
		while(i.hasNext()){
			Iterator<SIPunchable> siIter = i.next().getPunchingUnits().iterator();
			while(siIter.hasNext()){
				SIPunchable siUnit = siIter.next();
				siUnit.disconnect();
			}
		}
	}

	public void connectScanner() {
		if(disableCommunication) return;
		// The scanner list is null until a check-in file is loaded.
		if(scanners == null) return;
		Iterator<BarCodeScanner> s = scanners.iterator();
		while(s.hasNext()){
			s.next().connect();
		}
	}
	
	public void disconnectScanner() {
		if(disableCommunication) return;
		if(scanners == null) return;
		Iterator<BarCodeScanner> s = scanners.iterator();
		while(s.hasNext()){
			s.next().disconnect();
		}
	}

	public ControlMap getControlMap() {
		return controlMap;
	}
	
	public void loadControlsFile(String fileName){
		// Each call replaces the control map, so the schedule and check-in data must be loaded
		// again after it.
		controlMap = new ControlMap();
		controlMap.loadControlsFromFile(fileName);
		
	}
	
	/**
	 * Needs the controls loaded first. Scanner i is paired with punching unit i of the first
	 * control whose type is CHECK, ignoring case. That control must have at least as many units as
	 * there are scanners, or the get call throws.
	 */
	public void loadCheckInFile(String fileName){
		bibNumberMap = new BibNumberMap();
		scanners = bibNumberMap.loadBibNumbersFromFile(fileName);
		
		List<SIPunchable> checkUnits = new ArrayList<SIPunchable>();
		
		CheckInHandler.resetCheckInStations();
		Iterator<Control> i = controlMap.values().iterator();
		while(i.hasNext()){
			Control c = i.next();
			if(c.getUnitTypeString().equalsIgnoreCase("CHECK")){
				checkUnits = c.getPunchingUnits();
				break;
			}
		}

		for(int stationIndex = 0; stationIndex < scanners.size() ;stationIndex++){
			CheckInHandler.addCheckInStation(checkUnits.get(stationIndex), scanners.get(stationIndex));
		}
		
	}
	
	public Schedule loadScheduleFile(String fileName){
		// Needs the control map already loaded; the schedule's reference time becomes the engine's
		// reference time.
		schedule = new Schedule();
		schedule.loadScheduleFromFile(fileName, controlMap);
		simEngine.setReferenceTime(schedule.getReferenceTime().getTime());
		return schedule;
	}
	
	/**
	 * Value flags take the next token, and -iz takes two tokens joined by a space. A missing
	 * value, an unknown flag or a failed cross-check prints the usage and exits with status 1. A
	 * non-numeric number makes Integer.parseInt throw NumberFormatException.
	 */
	private void parseArgs(String[] args){
		int i = 0;
		
		boolean cf = false;
		boolean sf = false;
		
		boolean parseOK = true;
		while (args != null && i < args.length) {
			String arg = args[i++];
			if (arg.equals("-sf")) {
				if (i < args.length){
					scheduleFileName = args[i++];
					sf = true;
				}else {
					System.err.println("-sf requires a filename");
					parseOK = false;
					break;
				}
			} else if (arg.equals("-cf")) {
				if (i < args.length){
					controlsFileName = args[i++];
					cf = true;
				}else {
					System.err.println("-cf requires a filename");
					parseOK = false;
					break;
				}
			}else if (arg.equals("-df")) {
				if (i < args.length){
					databaseConfigFileName = args[i++];
				}else {
					System.err.println("-df requires a filename");
					parseOK = false;
					break;
				}
			}else if (arg.equals("-xf")) {
				if (i < args.length){
					checkinFileName = args[i++];
				}else {
					System.err.println("-xf requires a filename");
					parseOK = false;
					break;
				}
			}else if (arg.equals("-s")) {
				if (i < args.length){
					simulationSpeed = Integer.parseInt(args[i++]);
				}else {
					System.err.println("-s requires a number (1 - 100)");
					parseOK = false;
					break;
				}
			}else if (arg.equals("-iz")) {
				if (i + 1 < args.length){
					String izDatePart = args[i++];
					String izTimePart = args[i++];
					initialZeroTime = izDatePart + " " + izTimePart;
				}else {
					System.err.println("-iz requires a DateTime on format yyyy-MM-dd HH:mm:ss");
					parseOK = false;
					break;
				}
			}else if (arg.equals("-az")) {
				autoManageZeroTime = true;
			}else if (arg.equals("-f")) {
				ffwToNextEvent = true;
			
			}else if (arg.equals("-ar")) {
				autoManageRestartTime = true;
			}else if (arg.equals("-dc")) {
				disableCommunication = true;
			}else if (arg.equals("-meos")) {
				MEOS_Mode = true;
			}else if (arg.equals("-er")) {
				if (i < args.length){
					eventRaceId = Integer.parseInt(args[i++]);
				}else {
					System.err.println("-er requires eventRace_Id");
					parseOK = false;
					break;
				}
			}else if (arg.equals("-rdl")) {
				if (i < args.length){
					readoutdelaylimit = Integer.parseInt(args[i++]);
				}else {
					System.err.println("-rdl requires a number in seconds");
					parseOK = false;
					break;
				}
			}else if (arg.equals("-cdl")) {
				if (i < args.length){
					checkindelaylimit = Integer.parseInt(args[i++]);
				}else {
					System.err.println("-cdl requires a number in seconds");
					parseOK = false;
					break;
				}
			}
			else if (arg.equals("-rd")) {
				if (i < args.length){
					readoutdelay = Integer.parseInt(args[i++]);
				}else {
					System.err.println("-rd requires a number in seconds");
					parseOK = false;
					break;
				}
			}
			else if (arg.equals("-lp")) {
				if (i < args.length){
					LROCPort = Integer.parseInt(args[i++]);
				}else {
					System.err.println("-lp requires a number in seconds");
					parseOK = false;
					break;
				}
			}else {
				System.err.println("Unknown argument");
				parseOK = false;
				break;
			}
		}
		
		// -az also needs -iz and -df, and -ar needs a nonzero -er and -df.
		if(autoManageZeroTime && (initialZeroTime.isEmpty() || databaseConfigFileName.isEmpty())){
			parseOK = false;
			System.err.println("-az requires -iz and -df to be set");
		}
		
		if(autoManageRestartTime && (eventRaceId == 0 || databaseConfigFileName.isEmpty())){
			parseOK = false;
			System.err.println("-ar requires --er and df to be set");
		}
		// Command-line mode needs both files; -xf stays optional.
		if(cf && sf) runCmdLine = true;

		if(!parseOK){
			System.err.println("Usage: SimOla [-s speed] [-f] [-p] [-cf controls_file -sf schedule_file] [-xf checkin_file] [-az -iz yyyy-MM-DD HH:mm:ss -df dbConfig_file] [-ar -er eventRaceId -df dbConfig_file] [-cdl max_checkin_delay_seconds] [-rdl max_readout_delay_seconds] [-rd readout_delay_seconds] [-lp lroc_portnumber] [-meos]");
			System.exit(1);
		}
	}
	
	public boolean runAsCmdLine(){
		return runCmdLine;
	}
	
	/**
	 * Returns the engine thread without waiting. The delay limits and port are read only here, so
	 * changing them applies from the next start. The database is connected only when an
	 * auto-manage flag is on.
	 */
	public Thread startSimulation() {
		connectOnlineUnits();
		connectScanner();
		schedule.reset();
		schedule.clearSICards();
		if (autoManageZeroTime || autoManageRestartTime) {
			db.connect();
			if (autoManageZeroTime) {
				setupManagedZeroTime();
			}
			if (autoManageRestartTime) {
				setupManagedRestartTime();
			}
		}
		return simEngine.startSimulation(schedule, this, readoutdelay,readoutdelaylimit, checkindelaylimit, LROCPort);
	}


	/**
	 * The query uses a scrollable result set so that it can read the earliest restart first and
	 * then rewind with beforeFirst.
	 */
	private void setupManagedRestartTime() {
		String SQL = "SELECT rc.raceClassId, rc.restartTime, rc.restartStopTime FROM raceClasses rc"
				+ " WHERE rc.eventRaceId = ?"
				+ " AND rc.restartTime IS NOT NULL"
				+ " AND rc.restartStopTime IS NOT NULL"
				+ " ORDER BY rc.restartTime";
		
		try (PreparedStatement pstmt = db.getConnection()
					.prepareStatement(SQL, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {

			pstmt.setInt(1, eventRaceId);
			ResultSet rs = pstmt.executeQuery();
			// If there are no rows, timediff stays 0 and no event is added.
			long timediff = 0;
			if(rs.first()){
				Date first  = schedule.getFirstEventDate();
				Date firstRestartDate = rs.getTimestamp("restartTime");
								
				Calendar cal = Calendar.getInstance();
				cal.setTime(first);
				// The first schedule event and the first restart are reduced to seconds of the day
				// in the default time zone. Adding a day and taking the remainder gives the
				// seconds forward to the next time that clock time comes round. Example: first
				// event 10:00 (36000) and restart 12:30 (45000) give (131400-36000)%86400 = 9000,
				// so 2.5 h later. A restart at 09:00 gives 82800, so 23 h later.
				int ft = (cal.get(Calendar.HOUR_OF_DAY)*60*60 + cal.get(Calendar.MINUTE)*60 + cal.get(Calendar.SECOND));
				cal.setTime(firstRestartDate);
				int frt = (cal.get(Calendar.HOUR_OF_DAY)*60*60 + cal.get(Calendar.MINUTE)*60 + cal.get(Calendar.SECOND));
				frt += 24 * 60 * 60;
				int diff = (frt - ft) % (24*60*60);
				Date firstRestartEventDate = new Date(first.getTime() + (diff * 1000));
				// Every restart is shifted by this same offset, which keeps the gaps between
				// restarts.
				timediff = firstRestartEventDate.getTime()-firstRestartDate.getTime();
				rs.beforeFirst();
			}
			while(rs.next())
			{
				int raceClassId = rs.getInt("raceClassId");
			    String restartTime = rs.getString("restartTime");
			    String restartStopTime = rs.getString("restartStopTime");
			    
			    Date et = new Date(rs.getTimestamp("restartTime").getTime() + timediff);
			    RestartEvent re = new RestartEvent(et, db, raceClassId, restartTime, restartStopTime);
			    schedule.addRuntimeEvent(re);
			}
			
		} catch (SQLException e) {
			// Events added before an SQLException stay in the schedule.
			e.printStackTrace();
		}
	}

	/**
	 * Adds one zero-time update per hour, starting an hour after the first event and staying
	 * strictly before the last one. Example: first event 10:00 and last 12:30 give updates at
	 * 11:00 and 12:00. None is added if the schedule ends within the hour or either date is null.
	 */
	private void setupManagedZeroTime() {
		Date first  = schedule.getFirstEventDate();
		Date last   = schedule.getLastEventDate();
		if(first == null || last == null){
			return;
		}
		
		final long hourtime = 60*60*1000;
		
		Date updateZeroTimeEventTime = new Date(first.getTime() + hourtime);
		
		while (updateZeroTimeEventTime.before(last)){
			UpdateZeroTimeEvent uzte = new UpdateZeroTimeEvent(updateZeroTimeEventTime, db, eventRaceId);
			schedule.addRuntimeEvent(uzte);
			updateZeroTimeEventTime = new Date(updateZeroTimeEventTime.getTime()+hourtime);
		}
	}
	
	@SuppressWarnings("unused")
	private void setInitialZeroDate(String initialZeroTime){
		String SQL = "UPDATE eventraces SET raceDate = ?";
		
		try (PreparedStatement pstmt = db.getConnection().prepareStatement(SQL)) {
			pstmt.setString(1, initialZeroTime);
			pstmt.executeUpdate();
			System.out.println("Set ZeroTime to " + initialZeroTime);
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void simulationIsFinished() {
		disconnectScanner();
		disconnectOnlineUnits();
		// Same condition as in startSimulation, so the database is disconnected only if it was
		// connected there.
		if(autoManageZeroTime || autoManageRestartTime){
			db.disconnect();
		}
		
		if(simDoneCallback != null) simDoneCallback.simulationIsFinished();
	}
	
	/**
	 * These only set engine flags and return at once; the engine thread acts on them.
	 */
	public void stopSimulation(){
		simEngine.setStoped(true);
	}
	
	public void pauseSimulation() {
		simEngine.setPaused(true);
	}
	
	public void continueSimulation() {
		simEngine.setPaused(false);
	}

	/**
	 * Blocks until the engine thread ends, joining again after each interrupt.
	 */
	public void runSimulation() {
		Thread simulationThread = startSimulation();
				
		while(simulationThread.isAlive()){
			try {
				simulationThread.join();
			} catch (InterruptedException e) {
			}
		}		
	}

	/**
	 * Only true is passed to the engine; false is just stored.
	 */
	public void setFfwToNextEvent(boolean ffwToNextEvent) {
		this.ffwToNextEvent = ffwToNextEvent;
		if(ffwToNextEvent ==true)
		   simEngine.setFfwToNextEvent();
		
	}

	public void setPauseTime(Date pauseTime) {
		simEngine.setPauseTime(pauseTime);
		
	}

	public void setSimulationSpeed(int simulationSpeed) {
		this.simulationSpeed = simulationSpeed;
		simEngine.setSimulationSpeed(simulationSpeed);
		
	}

	/**
	 * The order matters: the schedule and check-in data both read the control map. An empty
	 * check-in name skips the check-in data and events.
	 */
	public void setup(String scheduleFileName, String controlFileName, String checkInFileName) {
		loadControlsFile(controlFileName);
		loadScheduleFile(scheduleFileName); 
		if(!checkInFileName.isEmpty()){
			loadCheckInFile(checkInFileName);
			addCheckInEvents();
		}
	}

	/**
	 * Uses the first scanner, so a check-in file with at least one scanner must be loaded.
	 */
	public void addCheckInEvents() {		
		schedule.addCheckInEvents(bibNumberMap, scanners.get(0));
	}

	public void setSimulationEndCallback(SimulationDoneCallback simulatorMainFrame) {
		simDoneCallback = simulatorMainFrame;
	}

	/**
	 * The database config and event id are set only when at least one flag is on.
	 */
	public void setAutoManageControl(boolean autoManageZeroTime, boolean autoManageRestart, int eventRaceId, String dbConfigFile) {
		this.autoManageZeroTime = autoManageZeroTime;
		this.autoManageRestartTime = autoManageRestart;
		if(autoManageZeroTime || autoManageRestart){
			db.setDbConfigFile(dbConfigFile);
			this.eventRaceId = eventRaceId;
		}
		
	}

	public void reset() {
		simEngine.reset();
		
	}
	
	@Override
	public void setCurrentEventDescription(String description) {
		if(simDoneCallback != null) simDoneCallback.setCurrentEventDescription(description);
		
	}

	public boolean isScheduleLoaded() {
		if(schedule != null) return true;
		return false;
	}

	/**
	 * Needs a loaded schedule.
	 */
	public int getSingleSteps() {
		return schedule.getNumberOfStepEvents();
	}

	@Override
	public void step() {
		if(simDoneCallback != null) simDoneCallback.step();
		
	}

	public void setIsLoading(boolean isLoading) {
		simEngine.setIsLoading(isLoading);
		
	}

	public void doSingleStep() {
		simEngine.setOneSingleStep();
		
	}

	public void setCheckInDelayLimit(int checkindelaylimit) {
		this.checkindelaylimit = checkindelaylimit;
	}
	
	public void setReadoutDelayLimit(int readoutdelaylimit) {
		this.readoutdelaylimit = readoutdelaylimit;
	}

	@Override
	public void setCurrentSimulationTime(Date simulationTime) {
		if(simDoneCallback != null) simDoneCallback.setCurrentSimulationTime(simulationTime);
		
	}

	@Override
	public void pause() {
		if(simDoneCallback != null) simDoneCallback.pause();
		
	}

	public void setReadoutDelay(int readoutdelay) {
		this.readoutdelay = readoutdelay;
		
	}

	public void setLROCPort(int lrocPort) {
		this.LROCPort = lrocPort;
	}
	
	/**
	 * Sends stdout and stderr to new timestamped files under logs in the working directory,
	 * creating that directory if needed. If an IOException occurs, the streams stay as they were.
	 */
	public void openNewLogFiles()
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String dateString = dateFormat.format(new Date());

		try {
			String userDir = System.getProperty("user.dir");
			String logDir = userDir + File.separator + "logs";
			Files.createDirectories(Paths.get(logDir));

			PrintStream ps = new PrintStream(logDir + File.separator + "SimOLA_" + dateString + ".log");
			System.setOut(ps);
			PrintStream err = new PrintStream(logDir + File.separator + "SimOLA_Error_" + dateString + ".log");
			System.setErr(err);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public boolean IsMEOS_Mode() {
		return MEOS_Mode;
	}

	public void setMeosMode(boolean meosMode) {
		this.MEOS_Mode = meosMode;
	}

}
