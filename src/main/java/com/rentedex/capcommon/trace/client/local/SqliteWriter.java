/*
 * Opens JDBC connections to a SQLite database for the Writer interface. The driver class is loaded
 * once when the class initializes, and the database path comes from initDBPath or else defaults to
 * trace.db.
 */
package com.rentedex.capcommon.trace.client.local;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class SqliteWriter implements Writer {

	static{
		try {
			Class.forName("org.sqlite.JDBC");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	private static String dbPath;

	public static void initDBPath(String dbPath) {
		// Stored in a static field, so it affects every instance and should be set before
		// connections are requested.
		SqliteWriter.dbPath = dbPath;
	}

	@Override
	public Connection getManualConnection() throws SQLException {
			Connection connection = DriverManager
					.getConnection(dbPath == null ? "jdbc:sqlite:trace.db" : "jdbc:sqlite:" + dbPath);
			// Auto-commit is off, so the caller must commit, and also close the returned
			// connection.
			connection.setAutoCommit(false);
			return connection;
	}

}
