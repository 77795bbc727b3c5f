package com.f1j.data.source;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A JDBC connection handed out by a JDBC data source, with the source's connection use. A
 * connection the source shares among all its queries (JDBC.CF_USE_SINGLE_CONNECTION_FOR_ALL_QUERIES)
 * stays open when the wrapper is closed; one made for a single query
 * (JDBC.CF_OPTIMIZE_FOR_CONNECTION_POOL_USE) belongs to the wrapper and is closed with it.
 */
public class WrappedConnection
{
    private final Connection m_connection;
    private final int m_connectionUseOptimizationFlag;

    public WrappedConnection(Connection connection, int connectionUseOptimizationFlag)
    {
        m_connection = connection;
        m_connectionUseOptimizationFlag = connectionUseOptimizationFlag;
    }

    /**
     * Returns the connection, or null when none could be made.
     */
    public Connection getConnection()
    {
        return m_connection;
    }

    public DatabaseMetaData getMetaData() throws SQLException
    {
        return m_connection.getMetaData();
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
        return m_connection.prepareStatement(sql);
    }

    public CallableStatement prepareCall(String sql) throws SQLException
    {
        return m_connection.prepareCall(sql);
    }

    /**
     * Closes the connection when it belongs to this wrapper; a shared one stays open.
     */
    public void close() throws SQLException
    {
        if (m_connection != null && m_connectionUseOptimizationFlag == JDBC.CF_OPTIMIZE_FOR_CONNECTION_POOL_USE)
            m_connection.close();
    }
}
