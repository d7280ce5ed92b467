/*
 * One output entry: a runner placed in a class with the chosen card number.
 */
package sol.ola.simulationbuilder.entrybuilder.individualbuilder;

public class PersonEntry {
	public String Family;
	public String Given;
	public int PersonId;
	public Club Club;
	public int SINumber;
	public int ClassId;
	public String ClassName;
}
