package com.obvivio.data.jdbc;

import com.obvivio.data.sql.SqlName;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Iterator;

/** A java.sql.Connection factory. */
public class JdbcDatabase {
    /** A java.sql.Connection wrapper that manages transactions explicitely. */
    public class Connection {
        /** @see getSource */
        private Database m_database;

        /** @see getSchemaNaming */
        private final Database.SchemaNaming m_schemaNaming;

        /** @see getConnection */
        protected Connection() { this(JdbcDatabase.this.m_connectionInfo); }
        /**
         * The no-argument constructor passes the factory's m_connectionInfo here, so connections
         * from getConnection use the connection info as their schema naming.
         */
        protected Connection(Database.SchemaNaming schemaNaming) {
            m_schemaNaming = schemaNaming;
        }

        /** @return [[m_connectionInfo]]. */
        public ConnectionInfo getConnectionInfo() { return m_connectionInfo; }
        /** @return [[m_schemaNaming]]. */
        public Database.SchemaNaming getSchemaNaming() { return m_schemaNaming; }
        /** @return [[$m_schemaNaming.getDefaultSchemaName]]. */
        public SqlName getDefaultSchemaName() throws SQLException { 
            return m_schemaNaming.getDefaultSchemaName(); 
        }

        /**
         * Gets the low level database connection.
         * @return $m_database.getSource if $m_database is not null or null.
         */
        public java.sql.Connection getSource() {
            return m_database == null ? null : m_database.getSource();
        }

        /**
         * Gets the low level database connection.
         * @post $isOpen.
         * @return $m_database.getSource.
         */
        public java.sql.Connection getOpenConnection() throws SQLException {
            // Opens on first use; later calls return the same source until close.
            if (!isOpen())
                open();
            return getSource();
        }

        /**
         * Open or create $m_database.
         * Set the transaction isolation level to read committed.
         * Set auto commit mode to false unless -Dcom.actuate.derby.client
         * is set.
         * 
         * @pre !$isOpen.
         * @post $isOpen.
         */
        public void open() throws SQLException { 
            // The precondition is checked only with assertions enabled; a second open without
            // close would replace m_database and count the connection twice.
            assert !isOpen();
            m_database = openOrCreate(m_schemaNaming);
            // The count rises before isolation and auto commit are set, so if either throws, the
            // connection stays open and counted until close is called.
            m_openConnectionCount++;
            m_database.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_COMMITTED);
            // Boolean.getBoolean is true only when the system property equals "true", ignoring
            // case; then the driver's auto commit default is kept.
            if (! Boolean.getBoolean("com.obvivio.derby.client"))
                setAutoCommit(false);
        }

        /** Set the auto commit mode. This calls $m_database.setAutoCommit. */
        public void setAutoCommit(boolean autoCommit)
        throws SQLException
        {
            assert isOpen() : "Open the jdbc connection first";
            m_database.setAutoCommit(autoCommit);
        }

        /** @return $m_database != null. */
        public boolean isOpen() { return m_database != null; }

        /** Execute immediately, e.g. used for create and drop statements. */
        public void executeImmediate(String command) throws SQLException {
            executeImmediate(command, true);
        }

        /** Execute immediately, e.g. used for create and drop statements.
         * flushCommit on success.
         */
        public void executeImmediate(String command, boolean autoCommit) 
        throws SQLException {
            assert isOpen();
            // A failed execute throws before flushCommit, so nothing is committed for it.
            m_database.executeImmediate(command);
            if (autoCommit)
                flushCommit();
        }

        /**
         * @pre isOpen.
         * @return $m_database.getSchemaNames.
         */
        public Iterator getSchemaNames() throws SQLException {
            assert isOpen();
            return m_database.getSchemaNames();
        }

        /** @see commit */
        private final int m_numStatementsPerTransaction = 1000;
        private int m_numStatements;

        /** Intialize: $m_numStatements = 0. */
       { m_numStatements = 0; }

        /** Commit every m_numStatementsPerTransaction statements. 
          * Increment m_numStatements. 
          * If $m_numStatements is divisible by $m_numStatementsPerTransaction,
          * then flushCommit.
          */
        public void commit() throws SQLException {
            // Only every 1000th call commits. After 999 calls the statements are still pending
            // until flushCommit or close. The count restarts whenever flushCommit runs on an open
            // connection.
            if (++m_numStatements % m_numStatementsPerTransaction == 0)
                flushCommit();
        }

        /**
         * Commit the current transaction if the jdbc connection is open.
         * Set statement count to 0.
         * @post $m_numStatements = 0 if the connection was open.
         */
        public void flushCommit() throws SQLException {
            // On a closed connection this does nothing and leaves the statement count as it was.
            if (isOpen()) {
                m_database.commit();
                m_numStatements = 0;
            }
        }

        /** Close the JDBC connection if it is open.
         * Flush pending commits, then call m_connectionInfo.close($m_database.getSource).
         * @post !isOpen.
         */
        public void close() throws SQLException {
            // flushCommit runs before the source is closed so that pending statements are
            // committed. The finally block marks the connection closed and uncounts it even if the
            // commit or close throws, so a second close is a no-op.
            if (isOpen()) {
                try {
                    // Logging inside assert runs only with assertions enabled, and the call must
                    // return true or the assert fails.
                    assert getLogger().trace("JdbcDatabase.Connection.close() is closing the connection");
                    flushCommit();
                    m_connectionInfo.close(m_database.getSource());
                } finally {
                    m_database = null;
                    m_openConnectionCount--;
                }
            }
        }
    }

    /** @return [[m_connectionInfo]]. */
    public ConnectionInfo getConnectionInfo() { return m_connectionInfo; }

    /**
     * Creates a new connection object but does NOT open or create the physical
     * database.
     */
    public Connection getConnection() {
        // Nothing is opened here; open or getOpenConnection does that.
        Connection conn = new Connection();
        return conn;
    }

    /**
     * @pre m_connectionInfo != null.
     */
    public JdbcDatabase(ConnectionInfo connectionInfo) 
    throws ClassNotFoundException {
        m_connectionInfo = connectionInfo;

        // The driver is loaded once per factory; a missing driver class surfaces as
        // ClassNotFoundException from this constructor.
        m_connectionInfo.loadDriver();
    }

    /**
     * Any SQLException from open triggers create, not only a missing database, and the first
     * exception is dropped. If create also fails, its exception is logged and rethrown.
     * m_needsShutdown is set only after one of them succeeds.
     */
    private Database openOrCreate(Database.SchemaNaming schemaNaming) throws SQLException
    {
        try {
            Database database;
            try {
                database = new Database(
                    schemaNaming,
                    open()
                );
                
                assert getLogger().trace("JdbcDatabase<" + this +
                    "> opened the database. URL=" + m_connectionInfo.getConnectUrl()
                );
            }
            catch (SQLException e) {
                database = new Database(
                    schemaNaming,
                    create()
                );

                assert getLogger().trace("JdbcDatabase<" + this + 
                    "> created the database. URL=" + m_connectionInfo.getConnectUrl()
                );
            }
            m_needsShutdown = true;
            return database;

        } catch (SQLException e) {
            assert getLogger().throwing(e, "JdbcDatabase<" + this + "> openOrCreate failed: " + e.getMessage());
            throw e;
        }
    }

    private java.sql.Connection create() throws SQLException {
        try {
            m_connectionInfo.createDatabase();

            java.sql.Connection connection = m_connectionInfo.openDatabase();

            return connection;

        } catch (Exception e) {
            // Every exception, runtime ones included, goes to AcJDBCWrapper.throwSQLException; the
            // null return is reached only if that call returns.
            AcJDBCWrapper.throwSQLException(e);
            return null;
        }        
    }

    private java.sql.Connection open() throws SQLException
    {
        try {
            // No user or password is passed separately; only what the URL carries reaches the
            // driver.
            java.sql.Connection connection = DriverManager.getConnection(m_connectionInfo.getConnectUrl());
            return connection;

        } catch (Exception e) {
            AcJDBCWrapper.throwSQLException(e);
            return null;
        }        
    }

    private void drop() {}

    public void shutdown()
    {
        assert getLogger().entering("OpenConnectionCount = " + m_openConnectionCount
            + " needsShutdown = " + m_needsShutdown );
        // Shuts down at most once per successful openOrCreate, whatever m_openConnectionCount is.
        // A failure is logged, not thrown, and the flag is still cleared, so it is not retried.
        if (m_needsShutdown) {
            try {
                assert getLogger().trace("JdbcDatabase: shutting down");
                getConnectionInfo().shutdown();
                assert getLogger().trace("JdbcDatabase: shut down successful");
            } catch (SQLException e) {
                getLogger().throwing(e);
            } finally {
                m_needsShutdown = false;
            }
        }
        assert getLogger().exiting("OpenConnectionCount = " + m_openConnectionCount
            + " needsShutdown = " + m_needsShutdown );
    }

    //  lock()/unlock() open a connection, let the ConnectionInfo lock or unlock
    //  the database through it, and close the connection again.

    public void lock()                          
    {
        assert getLogger().entering();
        // Failures are logged and swallowed, so callers cannot tell whether the lock was taken.
        // close always runs and does nothing if open failed before m_database was set.
        Connection conn = getConnection();
        try {
            conn.open();
            getConnectionInfo().lock(conn.getSource());

        } catch (SQLException x) {
            getLogger().throwing(x, "can't lock JdbcDatabase connection");

        } finally {
            try {
                assert getLogger().exiting();
                conn.close();

            } catch (SQLException x) {
                getLogger().throwing(x, "can't close JdbcDatabase connection while trying to lock it");
            }
        }
    }

    public void unlock()                          
    {
        assert getLogger().entering();
        // Same pattern as lock: errors are logged, not thrown, and the temporary connection is
        // always closed.
        Connection conn = getConnection();
        try {
            conn.open();
            getConnectionInfo().unlock(conn.getSource());

        } catch (SQLException x) {
            getLogger().throwing(x, "can't unlock JdbcDatabase connection");

        } finally {
            try {
                assert getLogger().exiting();
                conn.close();

            } catch (SQLException x) {
                getLogger().throwing(x, "can't close JdbcDatabase connection while trying to unlocke it");
            }
        }
    }

    /**
    * Local Reference to the external provided connection info.
    */
    protected final ConnectionInfo m_connectionInfo;

    /**
    * True once $openOrCreate has opened or created the database, otherwise false.
    * $shutdown shuts the database down if true and resets it.
    * @see shutdown.
    */
    private boolean m_needsShutdown;

    /**
    * Count of open JDBC connections.
     * Increment on $Connection.open(). Decrement on $Connection.close().
    */
    private short m_openConnectionCount;

    /**
     * Each call builds a new Logger.
     */
    public static Logger getLogger() { return new Logger(); }
}
