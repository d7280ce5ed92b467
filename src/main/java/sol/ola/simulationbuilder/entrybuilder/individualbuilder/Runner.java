/*
 * One competitor read from the database and kept in the pool that classes draw from. siNumber is 0
 * when the runner has no SI card, and dateOfBirth is null when it is not recorded.
 */
package sol.ola.simulationbuilder.entrybuilder.individualbuilder;

import java.sql.Date;

public class Runner {
	public String familyName;
	public String firstName;
	public String sex;
	public Date dateOfBirth;
	public int personId;
	public int siNumber;
	public Club club;
	
	public Runner(String familyName, String firstName, String sex, Date dateOfBirth, int personId, int siNumber, Club club){
		this.familyName = familyName;
		this.firstName = firstName;
		this.sex = sex;
		this.dateOfBirth = dateOfBirth;
		this.personId = personId;
		this.siNumber = siNumber;
		this.club = club;
	}

}
