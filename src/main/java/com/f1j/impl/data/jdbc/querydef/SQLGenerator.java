package com.f1j.impl.data.jdbc.querydef;

import com.f1j.util.Group;

/**
 * SQLGenerator interface. A SQLGenerator implemenation generates a SQL statement from a
 * JDBCQueryDef object model. This interface isolates the implementation of a SQLGenerator
 * so that different database targets can be accomodated.
 */
public
interface SQLGenerator
{
	/**
	 * Generate the SQL statement represented by the JDBCQueryDef object model.
	 * @param group the group object to use for localization purposes
	 * @return the SQL statement represented by the JDBC query definition
	 */
	public String generateSQL(Group group);
}
