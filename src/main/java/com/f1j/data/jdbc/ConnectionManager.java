package com.f1j.data.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Gives the JDBC connection of a data source, and the class of the driver it goes through.
 */
public interface ConnectionManager
{
    public Connection getJDBCConnection() throws SQLException;

    public String getCurrentDriverClassName();
}
