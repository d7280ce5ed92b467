/*
 * One event class with its id, name, sex and age bounds. A highAge of zero means no upper limit,
 * and both bounds zero means any age.
 */
package sol.ola.simulationbuilder.entrybuilder.individualbuilder;

public class EntryClass {
	public int classId;
	public String className;
	public String sex;
	public int lowAge;
	public int highAge;
	
	public EntryClass(int classId, String className, String sex, int lowAge, int highAge){
		this.classId = classId;
		this.className = className;
		this.sex = sex;
		this.lowAge = lowAge;
		this.highAge = highAge;
	}
}
