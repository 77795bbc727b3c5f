/*
 * Chooses a database-specific JDBCInfo implementation for whatever connection the
 * ConnectionManager currently holds, and forwards calls to it through the JDBCInfoDelegate base.
 * Each getDelegate call fetches the current connection. When that connection is a different object
 * from the one the stored delegate was built for, it reads the product and driver names from the
 * metadata, picks a delegate in createDelegate and stores it. Whenever the delegate is replaced,
 * including the first time, the registered refresh listener is told to refresh, so caching
 * wrappers around the dispatcher drop stale data.
 */
package com.f1j.data.jdbc.info;

import com.f1j.data.jdbc.ConnectionManager;
import com.f1j.util.Debug;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

class JDBCInfoDispatcher extends JDBCInfoDelegate
{
    /**
     * Connection URLs that mark a Derby database as a bundled example. isExampleDatabase compares
     * them with equals, so any added URL attribute makes the database count as plain Derby.
     */
    private static String[] EXAMPLE_DB_URLS =
        {
        "jdbc:derby:classpath:ClassicModels",
        "jdbc:derby:classpath:FinancialStatement",
        "jdbc:derby:classpath:Grocery",
        "jdbc:derby:classpath:Securities",
        "jdbc:derby:classpath:sfdata" };
    private static final String ACCESS_PATTERN = "ACCESS"; //$NON-NLS-1$
    private static final String ORACLE_PATTERN = "Oracle"; //$NON-NLS-1$
    private static final String SQLSERVER_PATTERN = "Microsoft SQL Server"; //$NON-NLS-1$
    private static final String SQLSERVER_2005_DRIVERNAME_PATTERN =
        "Microsoft SQL Server 2005"; //$NON-NLS-1$
    private static final String DB2_PATTERN = "DB2"; //$NON-NLS-1$
    private static final String INFORMIX_PATTERN = "Informix"; //$NON-NLS-1$
    private static final String SYBASE_PATTERN = "Adaptive Server Enterprise"; //$NON-NLS-1$
    private static final String SYBASE_DRIVER_PATTERN = "Sybase"; //$NON-NLS-1$
    private static final String DERBY_PATTERN = "Derby"; //$NON-NLS-1$
    private static final String MYSQL_PATTERN = "MySQL"; //$NON-NLS-1$
    private static final String ODBC_BRIDGE_PATTERN = "JDBC-ODBC BRIDGE"; //$NON-NLS-1$
    private static final String ACTUATE_DD_PATTERN = "actuate"; //$NON-NLS-1$

    private final ConnectionManager m_connectionManager;
    /**
     * Set by the factory to the outermost caching wrapper; while it is null, nobody is notified of
     * a delegate change.
     */
    private JDBCInfo m_refreshListener;

    JDBCInfoDispatcher(ConnectionManager connectionManager)
    {
        // Starts with no delegate, so the first getDelegate call always builds one.
        super(null);
        assert connectionManager != null;
        m_connectionManager = connectionManager;
    }

    @Override
    protected JDBCInfo getDelegate() throws SQLException
    {
        Connection conn = m_connectionManager.getJDBCConnection();
        JDBCInfo oldDelegate = super.getDelegate();
        JDBCInfo delegate = oldDelegate;
        // Compares by identity, so a reconnect that returns a new Connection object rebuilds the
        // delegate even for the same database.
        if (delegate == null || conn != delegate.getConnection())
        {
            DatabaseMetaData dbMetaData = conn.getMetaData();
            delegate =
                createDelegate(
                    dbMetaData.getDatabaseProductName(),
                    dbMetaData.getDriverName(),
                    m_connectionManager.getCurrentDriverClassName(),
                    conn);
            setDelegate(delegate);
        }
        // Also fires on the first call, because oldDelegate is null then.
        if (oldDelegate != delegate && m_refreshListener != null)
            m_refreshListener.refresh();
        return delegate;
    }

    private JDBCInfo createDelegate(String productName, String driverName, String driverClassName, Connection conn)
    {
        JDBCInfo delegate;
        // Checked before the vendor patterns because the data-set cache is itself a Derby database
        // and would otherwise get the Derby delegate.
        if (isDataSetCache(conn))
        {
            delegate = new JDBCInfoDataCache(conn);
        }
        else if (isMatch(ODBC_BRIDGE_PATTERN, driverName))
        {
            // The recursive call passes null driver names so the bridge test cannot match again.
            // The inner delegate is therefore chosen by product name alone, and checks that read
            // the driver name or class never apply inside it.
            JDBCInfo innerDelegate = createDelegate(productName, null, null, conn);
            delegate = new JDBCInfoODBCBridge(innerDelegate);
        }
        else if (isMatch(ORACLE_PATTERN, productName))
        {
            if (isMatch(ACTUATE_DD_PATTERN, driverClassName))
                delegate = new JDBCInfoActuateOracle(conn);
            else
                delegate = new JDBCInfoOracle(conn);
        }
        else if (isMatch(SQLSERVER_PATTERN, productName))
        {
            if (isMatch(SQLSERVER_2005_DRIVERNAME_PATTERN, driverName))
                delegate = new JDBCInfoSQLServer2005(conn);
            else
                delegate = new JDBCInfoSQLServer(conn);
        }
        else if (isMatch(DB2_PATTERN, productName))
        {
            delegate = new JDBCInfoDB2(conn);
        }
        else if (isMatch(INFORMIX_PATTERN, productName))
        {
            delegate = new JDBCInfoInformix(conn);
        }
        else if (isMatch(SYBASE_PATTERN, productName) || isMatch(SYBASE_DRIVER_PATTERN, driverName))
        {
            delegate = new JDBCInfoSybase(conn);
        }
        else if (isMatch(DERBY_PATTERN, productName))
        {
            if (isExampleDatabase(conn))
                delegate = new JDBCInfoExampleDB(conn);
            else
                delegate = new JDBCInfoDerby(conn);
        }
        else if (isMatch(MYSQL_PATTERN, productName))
        {
            delegate = new JDBCInfoMySQL(conn);
        }
        else if (isMatch(ACCESS_PATTERN, productName))
        {
            delegate = new JDBCInfoAccess(conn);
        }
        else
        {
            delegate = new JDBCInfoImpl(conn);
        }
        return delegate;
    }

    private boolean isMatch(String match, String value)
    {
        assert match != null;
        // Case-insensitive substring test, and a null value never matches; for example the value
        // "XYZ DERBY 10" matches the pattern "Derby".
        return (value != null) && value.toLowerCase().contains(match.toLowerCase());
    }

    private boolean isDataSetCache(Connection conn)
    {
        try
        {
            DatabaseMetaData dbMetaData = conn.getMetaData();

            String dbName = dbMetaData.getDatabaseProductName();
            String url = dbMetaData.getURL();

            // Unlike isMatch, this product-name test is case-sensitive, and the URL must end with
            // the cache path in the literal.
            return (dbName != null) && dbName.contains(DERBY_PATTERN) && (url != null)
                && url.endsWith("DATA\\AC_CACHE"); //$NON-NLS-1$
        }
        catch (SQLException ex)
        {
            // Do nothing
        }
        // A metadata failure counts as "not a cache", so selection falls through to the vendor
        // checks.
        return false;
    }

    private boolean isExampleDatabase(Connection conn)
    {
        try
        {
            String connURL = conn.getMetaData().getURL();
            for (String demoURL : EXAMPLE_DB_URLS)
            {
                if (demoURL.equals(connURL))
                    return true;
            }
            return false;
        }
        catch (SQLException ex)
        {
            // The failure is logged and treated as "not an example", which yields the plain Derby
            // delegate.
            Debug.logException(ex);
        }

        return false;
    }

    void setRefreshListener(JDBCInfo listener)
    {
        // The factory calls this only when a caching wrapper was placed around the dispatcher.
        m_refreshListener = listener;
    }
}
