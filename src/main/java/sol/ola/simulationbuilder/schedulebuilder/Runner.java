/*
 * Collects what a schedule needs about one competitor: SI card, start time, the clear, check,
 * start, finish and readout punches set through their setters, and the ordered list of course
 * punches. Builders create a Runner on the first row seen for a result, then append course
 * controls and assign punch times to them.
 */
package sol.ola.simulationbuilder.schedulebuilder;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class Runner {

	private String name;
	private Date startTime = null;
	private int siCardNumber;
	private int runnerPosition; //Start-position
	private int bibNumber;

	public void setSiCardNumber(int siCardNumber) {
		this.siCardNumber = siCardNumber;
	}

	private int courseDistance;
	/**
	 * Each of these five punches stays null until its setter is called, and the schedule writer
	 * skips any that are still null.
	 */
	private Control clear = null;
	private Control check = null;
	private Control start = null;
	private Control finish = null;
	private Control readout = null;

	/**
	 * Course punches in the order added; getControls hands out this live list, so callers set
	 * punch times on its elements directly.
	 */
	private List<Control> controls = null;
	private Integer resultId;

	public Runner(String name, Date startTime, int siCardNumber,
			int courseDistance, int bibNumber, int runnerPosition) {
		super();
		this.name = name;
		this.startTime = startTime;
		this.siCardNumber = siCardNumber;
		this.courseDistance = courseDistance;
		this.bibNumber = bibNumber;
		this.runnerPosition = runnerPosition;
		this.controls = new LinkedList<Control>();
	}

	/**
	 * Leaves course distance, bib number and start position at 0; a course distance of 0 makes
	 * generateSchedule fall back to the control count plus one.
	 */
	public Runner(String name, Date startTime, int siCardNumber) {
		super();
		this.name = name;
		this.startTime = startTime;
		this.siCardNumber = siCardNumber;
		this.controls = new LinkedList<Control>();
	}
	
	public List<Control> getControls() {
		return controls;
	}

	public String getName() {
		return name;
	}

	public int getSiCardNumber() {
		return siCardNumber;
	}

	public int getCourseDistance() {
		return courseDistance;
	}

	public void addControl(Control control) {
		controls.add(control);
	}

	@Override
	public String toString() {
		return name + " " + siCardNumber;
	}

	public Control getClear() {
		return clear;
	}

	public void setClear(Control clear) {
		this.clear = clear;
	}

	public Control getCheck() {
		return check;
	}

	public void setCheck(Control check) {
		this.check = check;
	}

	public Control getStart() {
		return start;
	}

	public void setStart(Control start) {
		this.start = start;
	}

	public Control getFinish() {
		return finish;
	}

	public void setFinish(Control finish) {
		this.finish = finish;
	}

	public Control getReadout() {
		return readout;
	}

	public void setReadout(Control readout) {
		this.readout = readout;
	}

	public Date getStartTime() {
		return startTime;
	}

	public int getRunnerPosition() {
		return runnerPosition;
	}

	public int getBibNumber() {
		return bibNumber;
	}

}
