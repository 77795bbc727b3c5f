package com.f1j.data.jdbc.info;

import java.sql.Connection;

/**
 * Includes every schema whatever the catalog, schema or table name. SQL Server and Sybase inherit
 * this.
 */
class JDBCInfoStaticSchemas extends JDBCInfoImpl
{
	/********************************************
	 *
	 * Constructor
	 *
	 * @param connection
	 *
	 *******************************************/
	JDBCInfoStaticSchemas(Connection connection)
	{
		super( connection );
	}

	
	
	/******************************************************************
	 *
	 * Inclusion is performed unconditionally.
	 *
	 * @param catalog
	 * @param schemaName
	 * @param tableName
	 * @return true
	 *
	 *******************************************************************/
	protected boolean includeSchema(CatalogInfo catalog, String schemaName, String tableName)
	{
		// Arguments are ignored.
		return true;
	}
}
