/*
 * Describes one kind of database for the JDBC layer: subclasses name the driver class and connect
 * URL, open, create, close and shut down the database, lock and unlock connections, and supply the
 * default schema through SchemaNaming.
 */
package com.obvivio.data.jdbc;

import com.obvivio.data.sql.SQL;

import java.sql.SQLException;

public abstract class ConnectionInfo
	implements
		Database.SchemaNaming
{
	public abstract String getDriverClassName();

	public abstract String getConnectUrl();

	public abstract java.sql.Connection openDatabase()
		throws
			SQLException;

	public abstract void createDatabase()
		throws
			SQLException;

	public abstract void close(java.sql.Connection connection)
		throws
			SQLException;

	public void loadDriver()
		throws
			ClassNotFoundException
	{
		// Loading the class lets a driver register itself with DriverManager; a missing driver
		// surfaces as ClassNotFoundException.
		Class.forName(getDriverClassName());
	}

	public SQL getSQL()
	{
		return new SQL();
	}

	public abstract void shutdown()
		throws
			SQLException;

	public abstract void lock(java.sql.Connection connection);

	public abstract void unlock(java.sql.Connection connection);
}
