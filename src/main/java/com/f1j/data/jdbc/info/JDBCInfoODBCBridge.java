package com.f1j.data.jdbc.info;

/**
 * Database information wrapper for use with the JDBC-ODBC bridge.
 */
public class JDBCInfoODBCBridge extends JDBCInfoDelegate
{
	/******************************************************************
	 *
	 * Constructor
	 *
	 * @param dbInfo
	 *
	 *******************************************************************/
	public JDBCInfoODBCBridge( JDBCInfo dbInfo )
	{
		super(dbInfo);
	}


	/******************************************************************
	 *
	 * Empty parentheses for stored procedures are omitted when
	 * using the ODBC bridge driver.
	 *
	 * @return true
	 *
	 *******************************************************************/
	public boolean omitsEmptyParensInSQL()
	{
		// Always true here; every other answer comes from the wrapped JDBCInfo through
		// JDBCInfoDelegate.
		return true;
	}
}
