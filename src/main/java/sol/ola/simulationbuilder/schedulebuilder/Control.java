/*
 * Holds one punch: a control code, a distance used to share out a runner's time, and a punch time
 * in seconds after the schedule's reference time.
 */
package sol.ola.simulationbuilder.schedulebuilder;

public class Control {
	
	private int controlCode;
	private int distance;
	private int punchTime;

	public Control(int controlCode, int distance) {
		this.controlCode = controlCode;
		this.distance = distance;
	}

	public int getPunchTime() {
		return punchTime;
	}

	public void setPunchTime(int punchTime) {
		this.punchTime = punchTime;
	}

	public int getControlCode() {
		return controlCode;
	}

	public int getDistance() {
		return distance;
	}

	@Override
	public String toString() {
		return " " + controlCode;
	}

}
