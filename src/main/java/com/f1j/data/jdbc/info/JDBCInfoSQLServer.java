/*
 * Keeps the static-schema behaviour for SQL Server and reports dbo as the default schema without
 * querying the connection.
 */
package com.f1j.data.jdbc.info;

import java.sql.Connection;
import java.sql.SQLException;

class JDBCInfoSQLServer extends JDBCInfoStaticSchemas
{
	/********************************************
	 *
	 * Constructor
	 *
	 * @param connection
	 *
	 *******************************************/
	public JDBCInfoSQLServer(Connection connection)
	{
		super( connection );
	}


	/********************************************
	 *
	 *
	 * @see com.f1j.data.jdbc.info.JDBCInfoImpl#getDefaultSchemaName()
	 *
	 *******************************************/
	public String getDefaultSchemaName() throws SQLException
	{
		// A constant, so this never actually throws despite the declared SQLException.
		return "dbo";
	}
}
