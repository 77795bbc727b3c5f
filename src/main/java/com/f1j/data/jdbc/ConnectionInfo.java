package com.f1j.data.jdbc;

import com.f1j.data.source.JDBC;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * Tells the kind of database or driver from a driver class or driver name, and describes the
 * database and driver of a JDBC data source for the log. The tests ignore case and look for
 * the vendor's name in the string, so both a driver class name such as
 * "oracle.jdbc.OracleDriver" and a driver name such as "Oracle JDBC driver" match.
 */
public class ConnectionInfo
{
    private final JDBC m_source;

    public ConnectionInfo(JDBC source)
    {
        m_source = source;
    }

    /**
     * Returns the database product name and version of the source's connection.
     */
    public String getDatabaseVersionString() throws SQLException
    {
        DatabaseMetaData metaData = m_source.getJDBCConnection().getMetaData();
        return metaData.getDatabaseProductName() + " " + metaData.getDatabaseProductVersion();
    }

    /**
     * Returns the driver name and version of the source's connection.
     */
    public String getDriverVersionString() throws SQLException
    {
        DatabaseMetaData metaData = m_source.getJDBCConnection().getMetaData();
        return metaData.getDriverName() + " " + metaData.getDriverVersion();
    }

    private static boolean contains(String value, String part)
    {
        return value != null && value.toLowerCase().indexOf(part) >= 0;
    }

    public static boolean isOracle(String driver)
    {
        return contains(driver, "oracle");
    }

    /**
     * Tells from the connection's metadata whether the database is Oracle; false for no
     * connection, or when the metadata can't be had.
     */
    public static boolean isOracle(Connection connection)
    {
        if (connection == null)
            return false;
        try
        {
            return isOracle(connection.getMetaData().getDatabaseProductName());
        }
        catch (SQLException e)
        {
            return false;
        }
    }

    public static boolean isSybase(String driver)
    {
        return contains(driver, "sybase");
    }

    /**
     * The Informix JDBC 2.x driver has the class com.informix.jdbc.IfxDriver; so do the
     * Informix drivers after it, which take the same properties.
     */
    public static boolean isInformix2x(String driver)
    {
        return contains(driver, "informix");
    }

    /**
     * The JDBC-ODBC bridge, sun.jdbc.odbc.JdbcOdbcDriver ("JDBC-ODBC Bridge").
     */
    public static boolean isODBCBridge(String driver)
    {
        return contains(driver, "odbc");
    }

    /**
     * Any SQL Server driver, whatever its maker.
     */
    public static boolean isSQLServer(String driver)
    {
        return contains(driver, "sqlserver") || contains(driver, "sql server");
    }

    /**
     * Microsoft's own SQL Server driver: com.microsoft.sqlserver.jdbc.SQLServerDriver, or a
     * driver name such as "Microsoft JDBC Driver 4.0 for SQL Server".
     */
    public static boolean isMicrosoftSQLServer(String driver)
    {
        return isSQLServer(driver) && contains(driver, "microsoft");
    }

    public static boolean isPointbase(String driver)
    {
        return contains(driver, "pointbase");
    }

    public static boolean isDB2(String driver)
    {
        return contains(driver, "db2");
    }

    /**
     * Returns the driver class that replaces the given one. Drivers with no newer class are
     * returned as they are, null included.
     */
    public static String convertOldActuateDriverToNewActuateDriver(String driver)
    {
        return driver;
    }
}
