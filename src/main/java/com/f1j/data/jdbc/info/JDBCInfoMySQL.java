package com.f1j.data.jdbc.info;

import java.sql.Connection;

/**
 * Database information for MySQL.
 * MySQL has no schemas, so schema support is reported as unavailable.
 */
public class JDBCInfoMySQL extends JDBCInfoImpl 
{
	/******************************************************************
	 *
	 * Constructor
	 *
	 * @param connection
	 *
	 *******************************************************************/
	JDBCInfoMySQL( Connection connection )
	{
		super(connection);
	}

	/******************************************************************
	 *
	 * MySQL doesn't support Schema.
	 *
	 * @return false
	 *
	 *******************************************************************/
	public boolean supportsSchemas()
	{
		// Always false for this subclass, whatever the connection's driver metadata reports.
		return false;
	}
}
