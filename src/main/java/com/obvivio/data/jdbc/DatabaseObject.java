/*
 * Base for a named database object whose subclasses supply its CREATE and DROP text. create and
 * drop run that text through executeImmediate on the shared Connection and commit at once, which
 * also commits any earlier uncommitted work on that connection.
 */
package com.obvivio.data.jdbc;

import com.obvivio.data.sql.SqlName;

import java.sql.SQLException;

public abstract class DatabaseObject
{
	protected final Connection m_connection;
	protected final SqlName m_name;

	public DatabaseObject(Connection connection, SqlName name)
	{
		m_connection = connection;
		m_name = name;
	}

	public SqlName getName()
	{
		return m_name;
	}

	public abstract String getCreate()
		throws
			SQLException;

	public abstract String getDrop()
		throws
			SQLException;

	public void create()
		throws
			SQLException
	{
		m_connection.executeImmediate(getCreate());
		m_connection.commit();
	}

	public void drop()
		throws
			SQLException
	{
		m_connection.executeImmediate(getDrop());
		m_connection.commit();
	}
}
