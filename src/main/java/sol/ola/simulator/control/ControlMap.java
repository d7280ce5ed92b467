/*
 * Loads the simulated course from a tab-separated text file into a map keyed by control code. Each
 * non-comment line gives type, control code and punching code, then optionally an online type, a
 * comma-separated setup list and one extra parameter. For every line a Control is built holding
 * one punching unit, or one unit per setup entry when online settings are present, each bound to
 * the connection the online type selects. A READOUT line also becomes the control handed to
 * ReadOutHandler.
 */
package sol.ola.simulator.control;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

import sol.ola.simulator.onlineconnection.OnlineConnectionLROC;
import sol.ola.simulator.onlineconnection.OnlineConnectionROC;
import sol.ola.simulator.onlineconnection.OnlineConnectionSIRAP;
import sol.ola.simulator.onlineconnection.OnlineConnectionSIRaw;
import sol.ola.simulator.onlineconnection.OnlineConnectionSerial;
import sol.ola.simulator.punchingunit.CheckUnit;
import sol.ola.simulator.punchingunit.ClearUnit;
import sol.ola.simulator.punchingunit.ControlUnit;
import sol.ola.simulator.punchingunit.FinishUnit;
import sol.ola.simulator.punchingunit.SIUnit;
import sol.ola.simulator.punchingunit.StartUnit;
import sol.ola.simulator.readoutunit.ReadOutStation;
import sol.ola.simulator.simulation.ReadOutHandler;

public class ControlMap extends HashMap<Integer, Control> {

  /**
   * An unparsable number or a read error is printed and loading stops at that line, keeping the
   * controls stored before it; a missing file leaves the map unchanged.
   */
  public void loadControlsFromFile(String fileName) {
    Control control;
    try {
      FileReader fr = new FileReader(fileName);
      BufferedReader br = new BufferedReader(fr);
      String line;

      try {
        while ((line = br.readLine()) != null) {
          // Lines beginning with '#' are comments.
          if (!line.startsWith("#")) {
            String[] splitArray = line.split("\t");
            String controlType = splitArray[0];
            int controlCode = Integer.parseInt(splitArray[1]);
            int punchingCode = Integer.parseInt(splitArray[2]);
                  
            // Trailing columns are optional; the online branch is taken only when both type and
            // setup are present, so a type without a setup gives an offline unit.
            String onlineType = splitArray.length>3 ? splitArray[3] : null;
            String onlineSetup = splitArray.length>4 ? splitArray[4] : null;
            String onlineParameter1 = splitArray.length>5 ? splitArray[5] : null;
            
            if (controlType.equalsIgnoreCase(Control.READOUT)) {  
              control = new Control(Control.READOUT);
              if (onlineType==null || onlineSetup==null) {
                ReadOutStation siunit = new ReadOutStation(controlCode, punchingCode);
                control.addPunchingUnit(siunit);
              } else {
                control.setOnlineInfo(onlineType, onlineSetup, onlineParameter1);
                // Readout stations always get serial connections, whatever the online type says;
                // e.g. setup "COM3,COM4" gives two stations, one per port, under the same control.
                String[] comports = onlineSetup.split(",");
                for (String comport: comports) {
                    OnlineConnectionSerial con = OnlineConnectionSerial.getOnlineConnectionSerial(comport, onlineParameter1);
                    ReadOutStation siunit = new ReadOutStation(controlCode, punchingCode);
                    siunit.setOnlineConnection(con);
                    control.addPunchingUnit(siunit);
                }
              }
              // With several READOUT lines, the last one read is the control ReadOutHandler keeps.
              ReadOutHandler.setControl(control); // setzt Docu-Station auf diese Control
            } else {
              control = new Control(controlType);
              if (onlineType==null || onlineSetup==null) {
                SIUnit siunit = GetSIUnit(controlType, controlCode, punchingCode);
                control.addPunchingUnit(siunit);
              } else {
                control.setOnlineInfo(onlineType, onlineSetup, onlineParameter1);
                // One unit per comma-separated setup entry, all with the same codes; e.g. SIRAP
                // with setup "x,y" yields two units, each with its own connection built from that
                // entry and the shared parameter.
                String[] setup1s = onlineSetup.split(",");
                for (String setup1: setup1s) {
                  SIUnit siunit = GetSIUnit(controlType, controlCode, punchingCode);
                  if (onlineType.equalsIgnoreCase("COM")) {
                    OnlineConnectionSerial con;
                    con = OnlineConnectionSerial.getOnlineConnectionSerial(setup1, onlineParameter1);
                    siunit.setOnlineConnection(con);
                  } else if (onlineType.equalsIgnoreCase("SIRAP")) {
                      OnlineConnectionSIRAP con;
                      con = OnlineConnectionSIRAP.getOnlineConnectionSIRAP(setup1, onlineParameter1);
                      siunit.setOnlineConnection(con);
                  } else if (onlineType.equalsIgnoreCase("ROC")) {
                      OnlineConnectionROC con;
                      con = OnlineConnectionROC.getOnlineConnectionROC(setup1);
                      siunit.setOnlineConnection(con);
                  } else if (onlineType.equalsIgnoreCase("LROC")) {
                    OnlineConnectionLROC con;
                    con = OnlineConnectionLROC.getOnlineConnectionLROC(setup1);
                    siunit.setOnlineConnection(con);
                  } else if (onlineType.equalsIgnoreCase("SIRAW")) {
                      OnlineConnectionSIRaw con;
                      con = OnlineConnectionSIRaw.getOnlineConnectionSIRaw(setup1, onlineParameter1);
                      siunit.setOnlineConnection(con);
                  }
                  control.addPunchingUnit(siunit);
                }
              }
            }
             
            // A later line with the same control code replaces the earlier control.
            this.put(controlCode, control);
          }
        }

        br.close();
      } catch (NumberFormatException ex1) {
        ex1.printStackTrace();
      } catch (IOException ex2) {
        ex2.printStackTrace();
      }
    } catch (FileNotFoundException ex3) {
      ex3.printStackTrace();
    }
  }

  /**
   * Any type other than CLEAR, CHECK, START or FINISH, including CONTROL and unknown strings,
   * yields a ControlUnit.
   */
  private SIUnit GetSIUnit(String controlType, int controlCode,
      int punchingCode) {
    SIUnit siunit;
    if (controlType.equalsIgnoreCase(Control.CLEAR)) {
      siunit = new ClearUnit(controlCode, punchingCode);
    } else if (controlType.equalsIgnoreCase(Control.CHECK)) {
      siunit = new CheckUnit(controlCode, punchingCode);
    } else if (controlType.equalsIgnoreCase(Control.START)) {
      siunit = new StartUnit(controlCode, punchingCode);
    } else if (controlType.equalsIgnoreCase(Control.FINISH)) {
      siunit = new FinishUnit(controlCode, punchingCode);
    } else {
      siunit = new ControlUnit(controlCode, punchingCode);
    }
    return siunit;
  }
}
