package com.f1j.data.jdbc.info;

import com.f1j.util.StringHelpers;

import java.sql.Connection;

public class JDBCInfoSQLServer2005  extends JDBCInfoSQLServer
{
	/********************************************
	 *
	 * Constructor
	 *
	 * @param connection
	 *
	 *******************************************/
	public JDBCInfoSQLServer2005(Connection connection)
	{
		super( connection );
	}

	
	/********************************************
	 *
	 * Includes the schema when the two names are equal,
	 * otherwise defers to the superclass.
	 *
	 * @param catalog
	 * @param schemaName
	 * @param tableName
	 *
	 *******************************************/
	protected boolean includeSchema(CatalogInfo catalog, String schemaName, String tableName)
	{
		// JDBCInfoStaticSchemas returns true for every input, so the whole expression is true with
		// the current parent.
		return StringHelpers.equals(schemaName, tableName) ||
				super.includeSchema(catalog, schemaName, tableName);
	}
}
