/*
 * Identifies a course leg by its start and end control codes and counts how often it is used. Only
 * the two codes decide equality, hash and order, so the counter never changes a lookup.
 */
package sol.ola.simulationbuilder.schedulebuilder.relaybuilder;

public class ControlLeg implements Comparable<ControlLeg>{
	
	private int beginControlCode;
	private int endControlCode;
	
	/**
	 * Usage count, which starts at zero and is left out of equals, hashCode and compareTo.
	 */
	private int counter;
	
	public ControlLeg(int beginControlCode, int endControlCode) {
		this.beginControlCode = beginControlCode;
		this.endControlCode = endControlCode;
		counter = 0;
	}
	
	public void increment(){
		counter++;
	}

	public int getCounter() {
		return counter;
	}

	public int getBeginControlCode() {
		return beginControlCode;
	}

	public int getEndControlCode() {
		return endControlCode;
	}

	@Override
	public boolean equals(Object o) {
		if(o == null) return false;
		
		if(o instanceof ControlLeg){
			ControlLeg cl = (ControlLeg) o;
			if(beginControlCode == cl.beginControlCode && endControlCode == cl.endControlCode){
				return true;
			}else{
				return false;
			}
		}
		return false;
	}

	
	@Override
	public int hashCode() {
		// Example: codes 31 and 32 give (7*31+31)*31+32 = 248*31+32 = 7720.
		int hash = 7;
        hash = 31 * hash + beginControlCode;
        hash = 31 * hash + endControlCode;
        return hash;
	}

	@Override
	public int compareTo(ControlLeg o) {
		if(beginControlCode != o.beginControlCode)
			return beginControlCode - o.beginControlCode;
		if(endControlCode != o.endControlCode)
			return endControlCode - o.endControlCode;
		
		return 0;
	}
	
	
	
}
