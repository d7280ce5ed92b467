/*
 * Groups the punching units that share one control code in the simulation, together with a type
 * string and optional online-connection settings. ControlMap builds one per input line, adds units
 * to it and stores it by control code; the type constants are what it compares against, ignoring
 * case.
 */
package sol.ola.simulator.control;

import java.util.ArrayList;
import java.util.List;

import sol.ola.simulator.punchingunit.SIPunchable;

public class Control {
  public static final String CLEAR = "CLEAR";
  public static final String CHECK = "CHECK";
  public static final String START = "START";
  public static final String CONTROL = "CONTROL";
  public static final String FINISH = "FINISH";
  public static final String READOUT = "READOUT";

  private List<SIPunchable> punchingUnitList;
  private String unitType;
  private String onlineProtocol;
  private String onlineAddres;
  private String onlineParameter1;

  public Control(String unitType) {
    this.unitType = unitType;
    punchingUnitList = new ArrayList<SIPunchable>();
  }
  
  public Control(String unitType, SIPunchable punchingUnit) {
    this.unitType = unitType;
    punchingUnitList = new ArrayList<SIPunchable>();
    punchingUnitList.add(punchingUnit); 
  }
    
  public void addPunchingUnit(SIPunchable punchingUnit) {
    punchingUnitList.add(punchingUnit);
  }
  
  /**
   * Returns null when no unit has been added, as after the single-argument constructor alone.
   */
  public SIPunchable getFirstPunchingUnit() {
    if (punchingUnitList.size() > 0) {
      return punchingUnitList.get(0);
    } else {
      return null;
    }
  }
  
  /**
   * Returns the internal list itself, so callers that add or remove units change this control.
   */
  public List<SIPunchable> getPunchingUnits() {
    return punchingUnitList;
  }
  
  public String getUnitTypeString() {
    return unitType;
  }
  
  /**
   * Taken from the first unit only; null when the list is empty.
   */
  public Integer getPunchingCode() {
    if (punchingUnitList.size() > 0) {
      return punchingUnitList.get(0).getPunchingCode();
    } else {
      return null;
    }
  }
  
  public void setOnlineInfo(String onlineType, String onlineSetup, String onlineParameter1) {
    this.onlineProtocol = onlineType;
    this.onlineAddres = onlineSetup;
    this.onlineParameter1 = onlineParameter1;
  }

  public String getOnlineProtocol() {
    return onlineProtocol;
  }
  
  public String getOnlineAddres() {
    return onlineAddres;
  }
  
  public String getOnlineParameter1() {
    return onlineParameter1;
  }
}
