/*
 * Keeps one JdbcDatabase.Connection per handle identifier in a map, creating it on the first
 * getConnection and returning the same object afterwards. Both map-changing methods are
 * synchronized, so two threads asking for a new identifier share one connection. releaseConnection
 * removes the entry and closes it. close does nothing, so pooled connections stay open for reuse,
 * and open reopens one only when it has been closed.
 */
package com.obvivio.data.jdbc;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class ConnectionPool
{
	private static Logger s_logger;

	public static Logger getLogger()
	{
		return (s_logger == null)? (s_logger = new Logger()): s_logger;
	}

	public interface ConnectionHandle
	{
		/** To recognize connection uniqueness. */
		String getIdentifier();

		/** Creates the connection this handle describes. */
		JdbcDatabase.Connection createConnection()
			throws
				SQLException;
	}

	private final Map m_connections = new HashMap();

	private JdbcDatabase.Connection find(String connection_id)
	{
		return (JdbcDatabase.Connection) m_connections.get(connection_id);
	}

	private void add(ConnectionHandle connection_info, JdbcDatabase.Connection connection)
	{
		m_connections.put(connection_info.getIdentifier(), connection);
	}

	public synchronized JdbcDatabase.Connection getConnection(ConnectionHandle connection_info)
		throws
			SQLException
	{
		JdbcDatabase.Connection connection = find(connection_info.getIdentifier());
		if (connection == null)
		{
			// If createConnection throws, nothing is added, so the next request tries again.
			connection = connection_info.createConnection();
			add(connection_info, connection);
			assert getLogger().finer("Added pooled connection: " + connection_info.getIdentifier());
		}
		else
			assert getLogger().finer("Using pooled connection: " + connection_info.getIdentifier());
		return connection;
	}

	public synchronized void releaseConnection(ConnectionHandle connection_info)
		throws
			SQLException
	{
		JdbcDatabase.Connection connection = (JdbcDatabase.Connection) m_connections.remove(connection_info.getIdentifier());
		// Releasing an unknown identifier only logs.
		if (connection != null) connection.close();
		assert getLogger().finer("Released pooled connection: " + connection_info.getIdentifier());
	}


	public void open(JdbcDatabase.Connection connection)
		throws
			SQLException
	{
		// PRECONDITION
		assert connection != null;

		if (!connection.isOpen())
			connection.open();
	}

	public void close(JdbcDatabase.Connection connection)
		throws
			SQLException
	{
		// The connection is left open for re-use
	}
}
