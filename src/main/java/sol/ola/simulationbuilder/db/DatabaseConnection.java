/*
 * Holds one JDBC connection built from the driver, URL and credentials in a
 * DatabaseConnectionConfiguration, optionally loaded from a file. Set the file before connect(),
 * then use getConnection() and finally disconnect().
 */
package sol.ola.simulationbuilder.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DatabaseConnection {
	private DatabaseConnectionConfiguration configuration;
	private Connection connection;

	public DatabaseConnection() {
		configuration = new DatabaseConnectionConfiguration();
	}

	public void setDbConfigFile(String fileName) {
		configuration = new DatabaseConnectionConfiguration();
		configuration.loadConfigurationsFromFile(fileName);
	}

	public void connect() {
		try {
			// On a driver or SQL failure the trace is printed and connection keeps its prior
			// value, possibly null.
			Class.forName(configuration.getJdbcDriverName());
			connection = DriverManager.getConnection(configuration.getDbURL(), configuration.getUserName(), configuration.getPassword());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void disconnect() {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// Cleared even if close fails, so a later connect() opens anew.
			connection = null;
		}
	}

	public Connection getConnection() {
		return connection;
	}
}
