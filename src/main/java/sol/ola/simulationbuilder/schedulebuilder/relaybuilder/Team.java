/*
 * Keeps a team's legs by 1-based position and counts each control leg it is given.
 */
package sol.ola.simulationbuilder.schedulebuilder.relaybuilder;

import java.util.HashMap;

public class Team {
	private Leg[] legs;
	
	private HashMap<ControlLeg,ControlLeg> usedControlLegs;

	public Team(int noOfLegs) {
		legs = new Leg[noOfLegs];
		usedControlLegs = new HashMap<ControlLeg,ControlLeg>();
	}
	
	/**
	 * Positions start at 1, so 0 throws ArrayIndexOutOfBoundsException.
	 */
	public Leg getLeg(int leg) {
		return legs[leg - 1];
	}
	public void setLeg(int legposition,Leg leg) {
		this.legs[legposition - 1] = leg;
	}
	
	/**
	 * The first instance is stored; later equal ones only raise its counter, so adding (31,32)
	 * twice leaves one entry at 2.
	 */
	public void addControlLeg(ControlLeg searchCL){
		ControlLeg cl = usedControlLegs.get(searchCL);
		if(cl == null){
			usedControlLegs.put(searchCL,searchCL);
			cl = searchCL;
		}
		cl.increment();
	}
	
	public HashMap<ControlLeg,ControlLeg> getControlLegMap(){
		return usedControlLegs;
	}
	
	
}
