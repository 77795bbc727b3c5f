package com.f1j.impl.data.jdbc;

import java.sql.Connection;

/**
 * Wrapper around a JDBC connection.
 */
public class AcConnection extends com.obvivio.data.jdbc.AcConnection
{
    /**
     * Protected, so within this package getConnectionWrapper is where connections get wrapped.
     */
    protected AcConnection(Connection conn)
    {
        super(conn);
    }
}
