package com.obvivio.data.oda;

import java.util.Properties;

/**
 * One connection to a data source: open it, create statements from it, then close it. Open and
 * createStatement report failure as OdaException; close declares no exception.
 */
public interface OdaConnection
{
	/**
	 * Open the connection
	 *
	 * @param p_connectionProperties connection properties if connection was created based
	 * on value specified in report design, otherwise null
	 * @throws OdaException open failed
	 */
	void open(Properties p_connectionProperties) throws OdaException;

	/**
	 * Create a SQL statement. A statement can only be created once, just like JDBC functionality.
	 * For this reason, each query will have one or more Statement objects. Subclasses should override
	 * this method to provide custom setting for statement
	 *
	 * @param p_queryText query text
	 * @return an implementation of the OdaStatement interface
	 * @throws OdaException statement creation failed
	 */
	OdaStatement createStatement(String p_queryText) throws OdaException;
	
	/**
	 * Close the connection
	 */
	void close();
}
