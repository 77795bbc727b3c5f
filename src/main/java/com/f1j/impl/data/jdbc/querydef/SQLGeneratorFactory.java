package com.f1j.impl.data.jdbc.querydef;

import com.f1j.util.Group;

import java.sql.SQLException;

/**
 * Factory class for creating SQLGenerator objects which are appropriate to a given
 * JDBCQueryDef and target data source type.
 */
class SQLGeneratorFactory
{

	private static final String INFORMIX_PATTERN = "Informix";

	/**
	 * 
	 * @param model JDBCQueryDef object containing the model for which the SQL generator is to be used
	 * @param group Group object involved in the SQL generation process
	 * @return SQLGenerator object configured to generate SQL for the JDBC query definition using the appropriate target database type
	 */
	static SQLGenerator getSQLGenerator(JDBCQueryDefImpl model, Group group, boolean generateMetaDataSQL)
	{
		if(model.isSelectQuery())
		{
			// if there are no tables and no fields in the SELECT definition
			// return a null generator which generates no SQL
			if(model.getTables().size() == 0 && model.getFields().size() == 0)
			{
				return new NullSQLGenerator();
			}
			String url;
			try
			{
				url = model.getJDBCInfo().getDatabaseProductName();
			}
			catch (SQLException e)
			{
				Logger.getPackageLogger(SQLGeneratorFactory.class);
				url = "";
			}
			if (INFORMIX_PATTERN.regionMatches(true, 0, url, 0, INFORMIX_PATTERN.length()))
			{
				return new SelectSQLGeneratorInformix(model, group, generateMetaDataSQL);
			}
			return new SelectSQLGenerator(model, group, generateMetaDataSQL);
		}
		else if (model.getStoredProcedure() != null)
		{
			return new StoredProcSQLGenerator(model);
		}
		else
		{
			return new NullSQLGenerator();
		}
	}

}
