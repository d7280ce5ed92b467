/*
 * Holds the four settings needed to open a JDBC database connection. The constructor fills them
 * with local defaults. loadConfigurationsFromFile can then replace any of them from a text file,
 * and the getters expose whatever values are set at that point.
 */
package sol.ola.simulationbuilder.db;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class DatabaseConnectionConfiguration {
	private String  jdbcDriverName;
	private String  dbURL;
	private String  userName;
	private String  password;

	public DatabaseConnectionConfiguration(){
		loadDefaultValues();
	}
	
	public String getJdbcDriverName() {
		return jdbcDriverName;
	}
	public String getDbURL() {
		return dbURL;
	}
	public String getUserName() {
		return userName;
	}
	public String getPassword() {
		return password;
	}
	/**
	 * Reads the file one line at a time and skips lines starting with '#'. Each other line is
	 * split at its first '=' only, so a value may itself contain '='. Keys are matched
	 * case-insensitively and nothing is trimmed, so "DBURL = x" does not match. Unknown keys and
	 * lines without '=' are ignored, and a repeated key keeps its last value. A missing file or a
	 * read error prints a stack trace and leaves the unread settings as they were.
	 */
	public void loadConfigurationsFromFile(String fileName) {
		try {
			FileReader fr = new FileReader(fileName);
			BufferedReader br = new BufferedReader(fr);
			try {
				String line;
				while((line = br.readLine()) != null){
					if(!line.startsWith("#")){
						String splitArray[] = line.split("=", 2);
						if(splitArray.length == 2){
							if(splitArray[0].equalsIgnoreCase("DBURL")){
								dbURL = splitArray[1];
								continue;
							}
							if(splitArray[0].equalsIgnoreCase("USERNAME")){
								userName = splitArray[1];
								continue;
							}
							if(splitArray[0].equalsIgnoreCase("PASSWORD")){
								password = splitArray[1];
								continue;
							}
							if(splitArray[0].equalsIgnoreCase("JDBCDRIVER")){
								jdbcDriverName = splitArray[1];
								continue;
							}
						}
					}
				}
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}	
	}
	
	private void loadDefaultValues(){
		// Default all settings to Local MySQL database with root user
		jdbcDriverName = "org.gjt.mm.mysql.Driver";
		dbURL = "jdbc:mysql://localhost:3307/OLA";
		userName = "root";
		password = "";
	}
}
