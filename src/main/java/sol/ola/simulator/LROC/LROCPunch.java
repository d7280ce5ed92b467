/*
 * Holds one simulated punch: the unit id, control code, card number and time given at
 * construction, plus a sequence number assigned later and a delivered flag that starts false.
 */
package sol.ola.simulator.LROC;

import java.util.Date;

public class LROCPunch {
  private int punchnumber;
  private String rocid;
  private int controlcode;
  private int sicard;
  private Date punchingtime;
  private boolean delivered;
    
  public boolean isDelivered() {
    return this.delivered;
  }
  
  public void setDelivered(boolean delivered) {
    this.delivered = delivered;
  }
  
  public int getPunchnumber() {
    return punchnumber;
  }
  public String getRocid() {
    return rocid;
  }
  public int getControlcode() {
    return controlcode;
  }
  public int getSicard() {
    return sicard;
  }
  public Date getPunchingtime() {
    return punchingtime;
  }
  
  public LROCPunch(String rocid, int controlcode, int sicard, Date punchingtime) {
    this.rocid = rocid;
    this.controlcode = controlcode;
    this.sicard = sicard;
    this.punchingtime = punchingtime;
    this.delivered = false;
  }

  /**
   * Set by LROCServer.AddPunch from its shared counter; until then the number is 0, the int
   * default.
   */
  public void SetPunchNumber(int punchnumber) {
    this.punchnumber = punchnumber;
  }
}
