/*
 * Reads the controls of every race of an event from the database, groups them by race name and
 * writes one controls file per race. buildControls drives the work. loadDataFromOLA maps each
 * row's type code to a control type and adds it through addControl, which creates a race's list on
 * first use with fixed clear, check, start, finish and readout entries at its head. writeToFile
 * then writes each race's list through getControlsForRace, adding the race name to the file name
 * when there is more than one race.
 */
package sol.ola.simulationbuilder.controlbuilder;

import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import sol.ola.simulationbuilder.db.DatabaseConnection;

public class ControlBuilder {
    /**
     * Keyed by race name. Each list begins with the five fixed entries added by getControlList,
     * followed by the race's controls in query order.
     */
    private HashMap<String, List<Control>> controlLists;
    
	public ControlBuilder() {
		controlLists = new HashMap<String, List<Control>>();
		
	}
	
	private void addControl(String name, String controlType, int controlCode, int punchingCode) {
		List<Control> controlList = getControlList(name);
	    Control control = new Control(controlType, controlCode, punchingCode);
	    controlList.add(control);
	}
	
	private List<Control> getControlList(String name) {
	    List<Control> controlList = null;
		if ((controlList = controlLists.get(name)) == null) {
	        // The new list goes into the map before the fixed controls are added, because
	        // addControl calls back into getControlList; otherwise the lookup would fail again and
	        // recurse without end.
	        controlLists.put(name, controlList = new LinkedList<Control>());
	        // Add clear, check, start, finish and readout controls as well...
	        addControl(name, "CLEAR", 1, 1);
	        addControl(name, "CHECK", 2, 2);
	        addControl(name, "START", 3, 3);
	        addControl(name, "FINISH", 4, 4);
	        addControl(name, "READOUT", 10, 10, "COM", "ONLINE");
		}
		return controlList;
	}
	
    private void addControl(String name, String controlType, int controlCode, int punchingCode, String onlineType, String onlineConfig) {
        List<Control> controlList = getControlList(name);
        Control control = new Control(controlType, controlCode, punchingCode);
        control.setOnlineType(onlineType);
        control.setOnlineConfig(onlineConfig);
        controlList.add(control);
    }	

	@Override
	public String toString() {
	    StringBuilder sb = new StringBuilder();
	    // HashMap gives no order between races, while the order within each race's list is kept.
	    for (List<Control> controlList : controlLists.values())
	        for (Iterator<Control> i = controlList.iterator(); i.hasNext();)
	            sb.append(i.next() + "\n");  
	    return sb.toString();
	}
	
    public String getControlsForRace(String name) {
        StringBuilder sb = new StringBuilder();
        List<Control> controlList = controlLists.get(name);
        for (Iterator<Control> i = controlList.iterator(); i.hasNext();) 
            sb.append(i.next() + "\n");
        return sb.toString();
    }
	
	private void writeToFile(String fileName) {
		try {
            boolean addName = false;
            // With a single race, the given file name is used as it is.
            if (controlLists.size() > 1)
                addName = true;
		    
		    for (String name : controlLists.keySet()) {
		        String realFileName = fileName;
		        if (addName) {
		            // Example: controls.txt with races Day1 and Day2 gives controls_Day1.txt and
		            // controls_Day2.txt; a name with no dot, such as controls, gives
		            // controls_Day1.
		            int dotPos = fileName.lastIndexOf(".");
		            if (dotPos == -1)
		                realFileName = fileName + "_" + name;
		            else
		                realFileName = fileName.substring(0, dotPos) + "_" + name + fileName.substring(dotPos);
		        }
    			FileWriter fw = new FileWriter(realFileName);
    			fw.write(getControlsForRace(name));
    			fw.flush();
    			fw.close();
    			System.out.println("Controls file written: " + realFileName);
		    }
		} catch (IOException e) {
			// An IO failure stops writing the remaining race files and only prints the stack
			// trace; the caller carries on.
			e.printStackTrace();
		}		
	}
	
	public void buildControls(DatabaseConnection db, int eventId, String fileName) {
		loadDataFromOLA(db, eventId);
		writeToFile(fileName);
	}
	
	private void loadDataFromOLA(DatabaseConnection db, int eventId) {
	    // Only punching codes from 31 to 255 are read, which stays clear of codes 1 to 10 used by
	    // the fixed entries. Rows are ordered by control Id, so each race's controls follow that
	    // order.
	    String SQL = "SELECT a.Id AS controlCode, a.typeCode, c.punchingCode, d.name " +
	    		"FROM controls a INNER JOIN controlspunchingunits b ON a.controlId = b.control INNER JOIN punchingunits c ON b.punchingUnit = c.punchingUnitId " +
	    		"INNER JOIN eventRaces d ON a.eventRaceId = d.eventRaceId " +
	    		"WHERE d.eventId = ? AND c.punchingCode BETWEEN 31 AND 255 ORDER BY a.Id";	    
	    
	    try (PreparedStatement pstmt = db.getConnection().prepareStatement(SQL)) {
	        pstmt.setInt(1, eventId);
			ResultSet rs = pstmt.executeQuery();

			while (rs.next()) {
			    int controlCode = rs.getInt("controlCode");
			    String typeCode = rs.getString("typeCode");
			    int punchingCode = rs.getInt("punchingCode");
			    String eventRaceName = rs.getString("name");
			    boolean online = false;
			    // FC, SC and WC map to FINISH, START and CONTROL, ignoring case. WTC becomes an
			    // online CONTROL, and any other code is written as UNKNOWN.
			    String controlType = "UNKNOWN";
			    if (typeCode.equalsIgnoreCase("FC")) 
			        controlType = "FINISH";
			    else if (typeCode.equalsIgnoreCase("SC"))
			        controlType = "START";
			    else if (typeCode.equalsIgnoreCase("WC")) 
			        controlType = "CONTROL";
			    else if (typeCode.equalsIgnoreCase("WTC")) { 
			        controlType = "CONTROL";
			        // Add internet support
			        online = true;
			    }
			    
			    if (!online) 
			        addControl(eventRaceName, controlType, controlCode, punchingCode);
			    else
			        addControl(eventRaceName, controlType, controlCode, punchingCode, "ONLINE", "ONLINE");
			}
		} catch (SQLException e) {
			// An SQL failure prints the stack trace and leaves the lists with whatever rows were
			// read so far; buildControls still writes them.
			e.printStackTrace();
		}
	}

}
