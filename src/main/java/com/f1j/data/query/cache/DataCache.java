/*
 * Holds the cache databases for one book and hands out pooled JDBC connections to them. A two-slot
 * holder array, indexed by JDBC and PAGEABLE, pairs a lazily created embedded Derby database with
 * a pageable database. Connections come from a ConnectionPool under one of two handles: the
 * default handle keyed by the document instance GUID, or the session handle keyed by the session
 * id. getJdbcConnection first syncs the session factory with the report model, then reuses or
 * replaces the caller's connection. init releases and recreates the holders, and release tears
 * down the session, the default connection and, when owned, the databases.
 */
package com.f1j.data.query.cache;

import com.obvivio.data.jdbc.ConnectionInfo;
import com.obvivio.data.jdbc.ConnectionPool;
import com.obvivio.data.jdbc.DerbyConnectionInfo;
import com.f1j.data.GrantExpressionsImpl;
import com.f1j.data.InvalidStateException;
import com.f1j.data.query.RWDataCache;
import com.f1j.ss.ApplicationContext;
import com.f1j.ss.BookImpl;
import com.f1j.ss.Document;
import com.f1j.ss.DocumentHelper;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Group;
import com.f1j.util.Helpers;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;
import com.f1j.util.SharedObj;
import com.f1j.util.StringHelpers;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Class to represent the artifacts of the DataCache.
 */
public class DataCache extends SharedObj {
    private static Logger getLogger() {
        return s_logger;
    }

    /** Index of the JDBC database holder */
    private static final int JDBC = 0;
    /** Index of the pageable database holder */
    private static final int PAGEABLE = 1;

    private static Logger s_logger = new Logger();

    /**
     * Folder name appended to the document's cache root to form the embedded database path in
     * init().
     */
    public static final String kCacheName = "AC_CACHE";

    private final BookImpl m_book;

    private final GrantExpressionsImpl m_grantExpressions;
    private final IndexCollection m_indexes;

    /**
     * Null after release() until init() runs again; close() checks for this, while lock, unlock
     * and checkIsInitialized expect the array to be set.
     */
    private DataCache.DatabaseHolder[] m_databaseHolders;
    private final ConnectionPool m_connectionPool = new ConnectionPool();
    /**
     * Forced to true whenever createDatabaseHolders runs; when false, release() drops the holders
     * without shutting their databases down.
     */
    private boolean m_ownsDatabase;

    private RWDataCache m_rwCache;

    /**
     * Non-null only while a session is active; it decides which pool handle getJdbcConnection uses
     * and where handlers are stored.
     */
    private Session.Factory m_sessionFactory;

    private final ConnectionPool.ConnectionHandle m_defaultConnection;
    private final ConnectionPool.ConnectionHandle m_sessionConnection;

    /**
     * Handlers kept while no session exists; a newly created factory receives this list in
     * setSessionId.
     */
    private final Collection m_handlers = new ArrayList();

    public DataCache(BookImpl book) {
        m_book = book;

        m_grantExpressions = new GrantExpressionsImpl(book);
        m_indexes = new IndexCollection(m_book.getGroup());

        // init runs before the two handle fields are assigned; its release() step reaches
        // m_defaultConnection only when holders already exist, and at construction they are still
        // null.
        init();

        m_defaultConnection = createDefaultConnectionHandle();
        m_sessionConnection = createSessionConnectionHandle();
    }

    protected DataCache(DataCache from, CopyInfo copyInfo) {
        super(from, copyInfo);
        m_book = Helpers.getDstCopy(from.m_book, copyInfo);

        m_grantExpressions = Helpers.getDstCopy(from.m_grantExpressions, copyInfo);
        // Starts empty; sharedCopy fills it from the source cache's indexes.
        m_indexes = new IndexCollection(m_book.getGroup());

        init();

        m_defaultConnection = createDefaultConnectionHandle();
        m_sessionConnection = createSessionConnectionHandle();
    }

    @Override
    protected Mutable sharedNewInstance(CopyInfo copyInfo) {
        return new DataCache(this, copyInfo);
    }

    @Override
    protected void sharedCopy(Const copyFrom, CopyInfo copyInfo) {
        DataCache from = (DataCache)copyFrom;

        // Copies contents into the members the copy constructor already created, then lets the
        // superclass copy its own state.
        m_grantExpressions.copy(from.m_grantExpressions, copyInfo);
        m_indexes.copy(from.m_indexes, copyInfo);

        super.sharedCopy(copyFrom, copyInfo);
    }

    private ConnectionPool.ConnectionHandle createDefaultConnectionHandle() {
        return new ConnectionPool.ConnectionHandle() {
            @Override
            public String getIdentifier() {
                return m_book.getDocument().getInstanceGUID();
            }
            @Override
            public com.obvivio.data.jdbc.JdbcDatabase.Connection createConnection() throws SQLException {
                return getJdbcDatabase().getConnection();
            }
        };
    }

    private ConnectionPool.ConnectionHandle createSessionConnectionHandle() {
        return new ConnectionPool.ConnectionHandle() {
            @Override
            public String getIdentifier() {
                // Dereferences m_sessionFactory, so getJdbcConnection picks this handle only when
                // a factory exists.
                return m_sessionFactory.getSessionId().toString();
            }
            @Override
            public com.obvivio.data.jdbc.JdbcDatabase.Connection createConnection() throws SQLException {
                return m_sessionFactory.getConnection(getJdbcDatabase());
            }
        };
    }

    Collection getHandlers() {
        // Handlers set while a session exists go only to the factory, so once the session is
        // destroyed this returns the local list again.
        return m_sessionFactory == null ? m_handlers : m_sessionFactory.getHandlers();
    }

    void setHandlers(Collection coll) {
        if (m_sessionFactory == null) {
            m_handlers.clear();
            m_handlers.addAll(coll);
        } else {
            m_sessionFactory.setHandlers(coll);
        }
    }

    private void setSessionId(SessionId sessionId) {
        // A null or empty id ends any session; a non-empty id creates a factory only if none
        // exists, and an existing factory keeps its own id.
        if (sessionId == null || StringHelpers.isNullOrEmpty(sessionId.toString())) {
            destroySession();
        } else if (m_sessionFactory == null) {
            m_sessionFactory = new Session.Factory(sessionId);
            m_sessionFactory.setHandlers(m_handlers);
        }
    }

    private SessionId getFactorySessionId() {
        return m_sessionFactory != null ? m_sessionFactory.getSessionId() : null;
    }

    private boolean hasFactorySessionId() {
        return m_sessionFactory != null && StringHelpers.isNotNullOrEmpty(m_sessionFactory.getSessionId().toString());
    }

    public File getCacheInfoFile() {
        return ApplicationContext.getCacheInfoRoot(m_book.getDocument());
    }

    /**
     * The folder that the caches of the queries keep their data in.
     */
    public File getCacheRoot() {
        return ApplicationContext.getCacheRoot(m_book.getDocument());
    }

    boolean ownsDatabase() {
        return m_ownsDatabase;
    }

    public void setOwnsDatabase(boolean ownsDatabase) {
        m_ownsDatabase = ownsDatabase;
    }

    private boolean loadingDocument() {
        return DocumentHelper.loading(m_book.getDocument());
    }

    /**
     * Only allow this function to succeed if this user owns the database or if he is part of a session.
     */
    boolean allowDropTable() {
        return ownsDatabase() || getFactorySessionId() != null;
    }

    /**
     * Check that the data cache is correctly initialized. throws InvalidStateException if the DataCache is not correctly initialized.
     */
    public void checkIsInitialized() throws InvalidStateException {
        for (DataCache.DatabaseHolder holder : m_databaseHolders) {
            holder.check();
        }
    }

    public void init() {
        // The database path is the document's cache root joined with AC_CACHE, e.g. root/AC_CACHE.
        init(new File(ApplicationContext.getCacheRoot(m_book.getDocument()), kCacheName).getPath());
    }

    private void init(String databaseName) {
        assert getLogger().entering();

        // While the document is loading, existing holders are kept as they are; otherwise the old
        // holders are released and fresh ones are built, so a later getDatabase opens the database
        // anew.
        if (m_databaseHolders == null || !loadingDocument()) {
            release();
            m_databaseHolders = createDatabaseHolders(databaseName);
        }

        assert getLogger().exiting();
    }

    public void onChange() {
        DocumentHelper.setDataCacheGUID(m_book.getDocument(), null);
    }

    public GrantExpressionsImpl getGrantExpressions() {
        return m_grantExpressions;
    }

    public IndexCollection getIndexes() {
        return m_indexes;
    }

    public PersistentIndexCollection getPersistentIndexes(String tableName) {
        return new PersistentIndexCollection(m_indexes, tableName);
    }

    private DatabaseHolder[] createDatabaseHolders(String databaseName) {
        assert getLogger().entering("Database name = " + databaseName);

        // Any earlier setOwnsDatabase(false) is undone whenever the holders are rebuilt.
        m_ownsDatabase = true;

        return new DatabaseHolder[] { new JdbcHolder(databaseName), new PageableHolder() };
    }

    public Group getGroup() {
        return m_book.getGroup();
    }

    private static interface DatabaseHolder {
        /**
         * Throws if the database could not be initialized.
         */
        void check() throws InvalidStateException;

        void release();

        void lock();

        void unlock();
    }

    private class JdbcHolder implements DatabaseHolder {
        private final String m_name;
        private JdbcDatabase m_jdbcDatabase;
        private boolean m_failedToLoad;

        JdbcHolder(String name) {
            m_name = name;
        }

        String getName() {
            return m_name;
        }

        private JdbcDatabase getDatabase() throws SQLException {
            // Creation is attempted at most once per holder; after a failure m_jdbcDatabase stays
            // null and check() turns the flag into an SQLException.
            if (m_jdbcDatabase == null && !m_failedToLoad) {
                makeDatabase();
            }

            try {
                check();
            } catch (InvalidStateException e) {
                throw new SQLException(e.getMessage());
            }

            return m_jdbcDatabase;
        }

        private void makeDatabase() {
            try {
                DerbyConnectionInfo connInfo = DerbyConnectionInfo.createEmbedded(getName());
                m_jdbcDatabase = new JdbcDatabase(connInfo);
                assert getLogger().fine("created cache database: " + getName());
            } catch (Exception e) {
                // The cause is dropped; only the flag records the failure, so every later
                // getDatabase on this holder throws.
                m_failedToLoad = true;
            }
        }

        @Override
        public void check() throws InvalidStateException {
            if (m_failedToLoad) {
                throw new InvalidStateException(InvalidStateException.eDataCacheNotInitialized);
            }
        }

        @Override
        public void release() {
            assert getLogger().entering();

            // A holder whose load failed has no database, so its flag stays set; only the new
            // holders that init builds try again.
            if (m_jdbcDatabase != null) {
                m_jdbcDatabase.shutdown();
                m_jdbcDatabase = null;
                m_failedToLoad = false;
            }

            assert getLogger().exiting();
        }

        @Override
        public void lock() {
            // Before the database has been created there is nothing to lock, so the call does
            // nothing.
            if (m_jdbcDatabase != null) {
                m_jdbcDatabase.lock();
            }
        }

        @Override
        public void unlock() {
            if (m_jdbcDatabase != null) {
                m_jdbcDatabase.unlock();
            }
        }
    }

    private class PageableHolder implements DatabaseHolder {
        private final PageableDatabase m_pageableDatabase;

        PageableHolder() {
            m_pageableDatabase = new PageableDatabase();
        }

        private PageableDatabase getDatabase() {
            return m_pageableDatabase;
        }

        @Override
        public void check() throws InvalidStateException {
            // no check to perform
        }

        @Override
        public void release() {
            assert getLogger().entering();
            assert getLogger().exiting();
        }

        @Override
        public void lock() {
            // no locking necessary
        }

        @Override
        public void unlock() {
            // no locking necessary
        }
    }

    public ConnectionInfo getJdbcConnectionInfo() throws SQLException {
        return getJdbcDatabase().getConnectionInfo();
    }

    private SessionId getSessionIdImpl() {
        SessionId sessionId;

        // An existing non-empty factory id is reused; otherwise a new SessionId is made only when
        // the report model asks for a session, else null ends any session.
        if (!hasFactorySessionId()) {
            sessionId = m_book.getReportModel().wantsSession() ? new SessionId() : null;
        } else {
            sessionId = getFactorySessionId();
        }

        return sessionId;
    }

    public boolean isViewingReport() {
        return m_book.getReportModel().getReason().isViewingReport() || m_book.getReportModel().getReason().isSubset();
    }

    public JdbcDatabase.Connection getJdbcConnection(JdbcDatabase.Connection currentConnection) throws SQLException {
        // The session state is synced first, so the validation and handle choice below see the
        // factory as it is now.
        setSessionId(getSessionIdImpl());

        JdbcDatabase.Connection connection;

        // E.g. a factory with id S1 and a connection tagged S1 keeps the connection; a connection
        // tagged S1 after the session ended fails the check, is closed, and a default-handle
        // connection is fetched instead.
        final boolean validateConnection = validateConnection(currentConnection);

        if (validateConnection) {
            connection = currentConnection;
        } else {
            close(currentConnection);
            // The session handle is used whenever a factory exists; otherwise the document-keyed
            // default handle is used.
            connection = (JdbcDatabase.Connection)m_connectionPool.getConnection(m_sessionFactory == null ? m_defaultConnection : m_sessionConnection);
        }

        return connection;
    }

    /** Determines whether the specified connection is still valid after the addition of Session handling. Verifying that the
     * SessionIds don't change will ensure that the current connection is either THE DATACACHE CONNECTION for this JdbcDatabase (with a SessionId
     * of null), or THE SESSION CONNECTION for this JdbcDatabase (with a non null SessionId).
     * @param currentConnection
     * @return true if the connection is still valid, otherwise false */
    private boolean validateConnection(JdbcDatabase.Connection currentConnection) {
        // Valid means non-null and either no session with an untagged connection, or a session
        // whose non-null id equals the connection's id.
        return currentConnection != null
                && (m_sessionFactory == null && currentConnection.getSessionId() == null || m_sessionFactory != null
                        && m_sessionFactory.getSessionId() != null && m_sessionFactory.getSessionId().equals(currentConnection.getSessionId()));
    }

    public void open(JdbcDatabase.Connection connection) throws SQLException {
        m_connectionPool.open(connection);
    }

    public void close(JdbcDatabase.Connection connection) throws SQLException {
        // After release() has cleared the holders, closing is skipped entirely.
        if (m_databaseHolders != null) {
            m_connectionPool.close(connection);
        }
    }

    private PageableHolder getPageableHolder() {
        return (PageableHolder)m_databaseHolders[PAGEABLE];
    }

    private JdbcHolder getJdbcHolder() {
        return (JdbcHolder)m_databaseHolders[JDBC];
    }

    PageableDatabase getPageableDatabase() {
        return getPageableHolder().getDatabase();
    }

    JdbcDatabase getJdbcDatabase() throws SQLException {
        return getJdbcHolder().getDatabase();
    }

    public RWDataCache getRWDataCache(RWBase rwBase) {
        // Built once from the first rwBase passed in; later arguments are ignored until dispose()
        // clears the field.
        if (m_rwCache == null) {
            m_rwCache = new RWDataCacheImpl(rwBase);
        }
        return m_rwCache;
    }

    public void release() {
        assert getLogger().entering();

        // The session is torn down even while the document is loading; the remaining teardown is
        // skipped in that case.
        destroySession();

        if (!loadingDocument() && m_databaseHolders != null) {
            try {
                // A failure here is logged and does not stop the databases from being released.
                m_connectionPool.releaseConnection(m_defaultConnection);
            } catch (SQLException e) {
                getLogger().throwing(e);
                // pass through;
            }

            // When this cache does not own the databases, they are left running and only the
            // references are dropped.
            if (ownsDatabase()) {
                for (DatabaseHolder m_databaseHolder : m_databaseHolders) {
                    m_databaseHolder.release();
                }
            }

            m_databaseHolders = null;
        }

        assert getLogger().exiting();
    }

    private void destroySession() {
        if (m_sessionFactory != null) {
            assert getLogger().entering();

            // getJdbcDatabase may create the embedded database first, or throw if it failed to
            // load; either failure is only logged.
            try {
                // If destroying the session throws, handlers and the session connection are still
                // released, and the factory is cleared below in any case.
                m_sessionFactory.destroySession(getJdbcDatabase());
            } catch (SQLException e) {
                getLogger().throwing(e);
            }

            try {
                m_sessionFactory.removeHandlers();
                m_connectionPool.releaseConnection(m_sessionConnection);
            } catch (SQLException e) {
                getLogger().throwing(e);
            }

            // Cleared even if either step above failed, so the next getJdbcConnection uses the
            // default handle or starts a new factory.
            m_sessionFactory = null;

            assert getLogger().exiting();
        }
    }

    public void lock() {
        // The pageable holder ignores lock and unlock, and the JDBC holder acts only once its
        // database exists.
        for (DatabaseHolder m_databaseHolder : m_databaseHolders) {
            m_databaseHolder.lock();
        }
    }

    public void unlock() {
        for (DatabaseHolder m_databaseHolder : m_databaseHolders) {
            m_databaseHolder.unlock();
        }
    }

    /**
     * Read/write hook that exposes cache folders and cached-data state for this book; dispose()
     * lets getRWDataCache build a new one.
     */
    public class RWDataCacheImpl extends RWBase implements RWDataCache {
        private RWDataCacheImpl(RWBase otherRWBase) {
            super(otherRWBase);
        }

        private Document getDocument() {
            return m_book.getDocument();
        }

        public boolean hasCachedData() throws Exception {
            File cacheDirectory = ApplicationContext.getCacheInfoRoot(getDocument()).getParentFile();

            // True when the data sources reuse an existing cache and the parent of the cache info
            // folder exists, or when any query master reports cached data.
            return (m_book.getDataSourceCollectionImpl().useExistingCache()
                    && cacheDirectory.exists()) || m_book.getDataQueryMasterCollection().hasCachedData();
        }

        public void dispose() {
            m_rwCache = null;
        }

        public File getCacheInfoRoot() {
            return ApplicationContext.getCacheInfoRoot(getDocument());
        }

        public File getCacheRoot() {
            return ApplicationContext.getCacheRoot(getDocument());
        }

        public void prepareForWrite() throws Exception {
            // Before writing, the query masters write out their cache info.
            m_book.getDataQueryMasterCollection().writeQueryCacheInfo();
        }
    }
}
