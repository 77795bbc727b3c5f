/*
 * Caches query rows in a JDBC cache database and serves them back, sorted, through a security
 * layer. Rows reach Storage.onRow, which lazily builds a row listener, possibly wrapped by a
 * SecurityModel; that listener passes each row to the base storage, creates the user table on the
 * first row and inserts the row, and on onEnd validates the index and closes the user client.
 * Reads go from iterator() through RowIterator to SecurityClient.select, which takes the security
 * model's select when it returns an iterator, the user table once the cache is filled, and
 * otherwise the original row source. UserClient and SecurityClient each hold their own builder, a
 * lazily created CacheDatabase and cached table, insertion-row and index handles, which close()
 * discards. m_jdbcStorage is set only by createStorage, so every outer method that uses it needs
 * that call first.
 */
package com.f1j.data.query.cache;

import com.obvivio.data.sql.SqlName;
import com.obvivio.util.Collections;
import com.obvivio.util.OneShotIterator;
import com.f1j.data.GrantExpressionImpl;
import com.f1j.data.GrantExpressionsImpl;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.Row;
import com.f1j.data.query.RowListener;
import com.f1j.data.query.RowSource;
import com.f1j.data.query.SortingModel;
import com.f1j.data.query.SortingModelInfo;
import com.f1j.data.query.cache.security.SecurityModel;
import com.f1j.util.F1Exception;
import com.f1j.util.QualifiedName;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;

public class JdbcRowCache extends PrimaryRowCache
{
    /**
     * Creates the logger on the first call and returns that same instance afterwards; since
     * s_logger is public, an instance assigned directly is returned as is.
     */
    public static Logger getLogger()
    {
        return s_logger == null
            ? (s_logger = new Logger())
            : s_logger;
    }
    public static Logger s_logger;

    /**
     * Single constructor that reaches the base class; the other two differ only in the hasMetaData
     * flag and, for the form without meta data, a null metaData and a backgroundFill of false.
     */
    private JdbcRowCache(
        DataCache dataCache,
        QualifiedName fileName,
        QueryMetaData metaData,
        SortingModel sort,
        RowSource rowSource,
        boolean hasMetaData,
        boolean backgroundFill) throws F1Exception, SQLException
    {
        super(dataCache, fileName, metaData, sort, rowSource, hasMetaData, backgroundFill);
    }
    
    protected JdbcRowCache(
        DataCache dataCache,
        QualifiedName fileName,
        QueryMetaData metaData,
        SortingModel sort,
        RowSource rowSource,
        boolean backgroundFill) throws F1Exception, SQLException
    {
        this(dataCache, fileName, metaData, sort, rowSource, true, backgroundFill);
    }

    /**
     * Creates a cache without meta data.
     */
    protected JdbcRowCache(DataCache dataCache, QualifiedName fileName, RowSource rowSource, SortingModel sort) throws F1Exception, SQLException
    {
        // The arguments are reordered here: this constructor takes rowSource before sort, while
        // the full constructor takes sort before rowSource.
        this(dataCache, fileName, null, sort, rowSource, false, false);
    }
    
    /**
     * Keeps a typed reference in m_jdbcStorage so the outer class can reach Storage-only members,
     * such as the security client, without casting.
     */
    protected PrimaryRowCache.Storage createStorage()
    {
        return m_jdbcStorage = new Storage();
    }

    public Iterator getReferencedQueryNames(String query)
    {
        // Delegates to the user client, which reflects its schema, asks the cache database and
        // restores the previous schema; any SQLException there yields an empty iterator, not an
        // exception.
        return m_jdbcStorage.getReferencedQueryNames(query);
    }

    public void init(RowCache rowCache, boolean clean) throws IOException, SQLException
    {
        // rowCache must be a PrimaryRowCache or the cast below throws ClassCastException. If it
        // carries a grant expression, the one with the same name is looked up in this cache's own
        // data cache and used instead of the other cache's object.
        super.init(rowCache, clean);
        GrantExpressionImpl grantExpression = ((PrimaryRowCache) rowCache).getGrantExpression();
        if (grantExpression != null)
        {
            setGrantExpression(getDataCache().getGrantExpressions().find(grantExpression.getName()));
        }
    }

    public void init() throws F1Exception
    {
        super.init();
        try
        {
            // The returned iterator is not used; a SQLException from the security model's select
            // is wrapped because this method declares only F1Exception.
            m_jdbcStorage.m_securityClient.getSelect();
        }
        catch (SQLException e)
        {
            throw new F1Exception(e);
        }
    }

    /**
     * Storage that hands rows to the base storage and also writes them into the cache database,
     * then reads them back. It owns two clients built at construction: the user client for the row
     * table and the security client layered over it, which also holds the grant expression.
     * m_rowListener lives from the first onRow until onEnd.
     */
    public class Storage extends PrimaryRowCache.Storage implements BuilderFactory
    {
        private final UserClient m_userClient;
        
        private final SecurityClient m_securityClient;
                
        /**
         * Built lazily by getRowListener and cleared in onEnd, so each fill gets a fresh listener.
         */
        private RowListener m_rowListener;
        
        public Storage()
        {
            m_userClient = new UserClient();
            // Must follow the line above: the SecurityClient constructor reads m_userClient as its
            // parent and builder factory.
            m_securityClient = new SecurityClient();
        }

        protected void init(QueryMetaData metaData, boolean checkQuery) throws F1Exception, SQLException
        {
            super.init(metaData, checkQuery);
        }

        /**
         * Creates the user table if needed and validates the security model.
         * @throws SQLException
         * @throws F1Exception
         */
        void validate(Collection assignedSecurityIDs) throws SQLException, F1Exception
        {
            // User table first, then the security model. A SQLException from createTable is
            // swallowed inside the user client, so the checked exceptions here come from the
            // security model's validate.
            m_userClient.validate();
            m_securityClient.validate(assignedSecurityIDs);
        }

        /**
         * sub-classes are able to create specific Builders
         */        
        public Builder createBuilder()
        {
            // Each call returns a new Builder whose meta data is read from this Storage at call
            // time, so later setMetaData calls are seen. Every client asks for its own builder, so
            // two clients built from this factory never share a builder object.
            return new Builder(JdbcRowCache.this.getDataCache())
            {
                public SqlName getTableName()
                {
                    // Only the simple name of the file's qualified name becomes the table name.
                    return new SqlName(JdbcRowCache.this.getFileName().getName());
                }
                public QueryMetaData getQueryMetaData()
                {
                    return Storage.this.getMetaData();
                }
            };
        }
        
        /**
         * overridden so that the metaData is initialized before the
         * table is created
         */
        protected void setMetaData(QueryMetaData metaData) throws F1Exception
        {
            super.setMetaData(metaData);
            
            // The user table is created only once meta data with at least one field exists.
            // throwF1Exception always throws, so on a SQLException the close below is skipped.
            if(getMetaData() != null && getMetaData().getFieldCount() > 0)
            {
                try
                {
                    m_userClient.createTable();
                }
                catch (SQLException e)
                {
                    m_userClient.throwF1Exception(e);
                }

                // The user client is closed right after the table is created; a close failure is
                // logged only with assertions enabled, because the logging call sits inside
                // assert, and is then rethrown.
                try
                {
                    m_userClient.close();
                }
                catch (F1Exception e)
                {
                    assert getLogger().throwing(e);
                    throw e;
                }                
            }
        }

        /**
         * returns whether the cache has been filled for this query
         */
        protected boolean isCacheFilled() throws SQLException
        {
            // The cache counts as filled only if the base storage is filled and any security model
            // is filled as well; see SecurityClient.isCacheFilled.
            return m_securityClient.isCacheFilled();
        }
        
        /**
         * Calls the base isCacheFilled directly, bypassing the override above; SecurityClient uses
         * this so it does not call back into itself.
         */
        private boolean isAllDataInCache() throws SQLException
        {
            return super.isCacheFilled();
        }
        
        private Iterator getReferencedQueryNames(String query)
        {
            return m_userClient.getReferencedQueryNames(query);
        }
        
        /**
         * Holds one builder, taken from the factory at construction, and a CacheDatabase created
         * on first use from that builder. close() drops the database so the next getCacheDatabase
         * creates a new one.
         */
        public abstract class DatabaseClient
        {
            private final Builder m_builder;
            protected DatabaseClient(BuilderFactory builderFactory)
            {
                m_builder = builderFactory.createBuilder();
            }

            public void reset() throws SQLException
            {
                m_builder.reset();
            }

            private CacheDatabase m_database;

            /**
             * Logs, then always throws, so statements after a call to it never run on that path.
             */
            public void throwF1Exception(SQLException sqle, String message) throws F1Exception
            {
                getLogger().logException(sqle);
                throw new F1Exception((short) 76, message, sqle);
            }

            public void throwF1Exception(SQLException sqle) throws F1Exception
            {
                getLogger().logException(sqle);
                throw new F1Exception((short) 76, sqle);
            }
            
            /**
             * Opens the cache database, creating the object first if needed, and reports a failure
             * as an F1Exception with a fixed message.
             */
            public void checkOpen() throws F1Exception 
            {
            	try {
            		getCacheDatabase().open();
            	} catch (SQLException sqle) {
            		throwF1Exception(sqle, "Unable to open cache database");
            	}
            }
            
            public Builder getBuilder()
            {
                return m_builder;
            }

            public CacheDatabase getCacheDatabase()
            {
                if (m_database == null)
                {
                    m_database = new CacheDatabase(getBuilder());
                }
                return m_database;
            }

            public void close() throws F1Exception
            {
                // A SQLException from closing is logged, not thrown, and m_database is cleared
                // either way, so close can be called repeatedly.
                if (m_database != null)
                {
                    try
                    {
                        m_database.close();
                    }
                    catch (SQLException e)
                    {
                        getLogger().logException(e);
                    }
                    m_database = null;
                }
            }

            public void flushCommit() throws F1Exception
            {
                try
                {
                    // Commits through the builder's connection rather than through m_database.
                    m_builder.getConnection().flushCommit();
                }
                catch (SQLException e)
                {
                    throw new F1Exception(e);
                }
            }

            public DataCache getDataCache()
            {
                return JdbcRowCache.this.getDataCache();
            }

            public QueryMetaData getQueryMetaData()
            {
                return Storage.this.getMetaData();
            }
            
            public GrantExpressionsImpl getGrantExpressions()
            {
                return getDataCache().getGrantExpressions();
            }
        }
        
        /**
         * Adds lazily created handles on one table: the table or view, an insertion row and an
         * index, each made on first request and kept until close(). m_table is shared by
         * getTableInstance and getViewInstance, so whichever runs first decides the object both
         * return. The create and drop operations reflect the schema context before acting.
         */
        public abstract class TableClient extends DatabaseClient
        {
            protected SchemaContext m_schemaContext;

            protected CacheDatabase.Table m_table;

            protected CacheDatabase.Table.InsertionRow m_insertionRow;

            protected CacheDatabase.Table.Index m_index;

            protected TableClient(BuilderFactory builderFactory)
            {
                super(builderFactory);
                // Each client starts with its own SchemaContext bound to itself; setSchemaContext
                // can replace it.
                m_schemaContext = new SchemaContext(this);
            }

            public CacheDatabase.Table getTableInstance(boolean open) throws SQLException
            {
                // When open is true, a failure to open the database is only logged; the table
                // instance is still created and returned.
                if (open)
                {
                    try
                    {
                        checkOpen();
                    }
                    catch (F1Exception f1e)
                    {
                        getLogger().logException(f1e);
                    }
                }
                
                if (m_table == null)
                {
                    m_table = createTableInstance();
                }
                return m_table;
            }
            
            public CacheDatabase.Table getViewInstance(boolean open, String viewName) {
            	if (open)
                {
                    try
                    {
                        checkOpen();
                    }
                    catch (F1Exception f1e)
                    {
                        getLogger().logException(f1e);
                    }
                }
                
                // viewName is used only if no table instance is cached yet; otherwise the cached
                // m_table is returned and viewName is ignored.
                if (m_table == null)
                {
                    m_table = getCacheDatabase().createViewInstance(viewName);
                }
                return m_table;
			}

            public CacheDatabase.Table.InsertionRow getInsertionRowInstance() throws SQLException
            {
                // Created from the opened table on first use and reused for every later insert
                // until closeInsertionRow clears it.
                if (m_insertionRow == null)
                {
                    try
                    {
                        // On failure, the error is rethrown and the field stays null, so the next
                        // call retries. The assert fires only with assertions enabled.
                        m_insertionRow = getTableInstance(true).createInsertionRowInstance();
                    }
                    catch (SQLException e)
                    {
                        getLogger().logException(e);
                        assert false:"Error while inserting row into cache";
                        m_insertionRow = null;
                        throw e;
                    }
                }
                return m_insertionRow;
            }

            public CacheDatabase.Table.Index getIndexInstance() throws SQLException
            {
                // Created on first use from the opened table and reused by createIndex,
                // dropIndexes and select; validateIndex reads the field directly. close() clears
                // it.
                if (m_index == null)
                {
                    try
                    {
                        // On failure, the error is logged and rethrown; the next call
                        // retries.
                        m_index = getTableInstance(true).createIndexInstance();
                    }
                    catch (SQLException e)
                    {
                        getLogger().logException(e);
                        m_index = null;
                        throw e;
                    }
                }
                return m_index;
            }

            public SchemaContext getSchemaContext()
            {
                return m_schemaContext;
            }

            public void setSchemaContext(SchemaContext schemaContext)
            {
                m_schemaContext = schemaContext;
            }

            public SqlName getTableName()
            {
                return getBuilder().getTableName();
            }

            protected CacheDatabase.Table createTableInstance() throws SQLException
            {
                return getCacheDatabase().createTableInstance();
            }
            
            public CacheDatabase.Table createTable() throws SQLException
            {
                // The meta data check runs only with assertions enabled. The schema is reflected,
                // then the cached instance creates the table and is returned.
                assert getMetaData() != null && getMetaData().getFieldCount() > 0:"It is too early to createTable()";
                getSchemaContext().reflect();
                getTableInstance(true).create();
                
                return m_table;
            }
            
            public CacheDatabase.Table createView(String viewQuery) throws SQLException
            {
                // viewQuery reaches getViewInstance as the view name; if a table instance is
                // already cached, that instance is created instead and viewQuery has no effect.
                assert getMetaData() != null && getMetaData().getFieldCount() > 0:"It is too early to createView()";
                getSchemaContext().reflect();                
                getViewInstance(true, viewQuery).create();
                
                return m_table;
            }

            public void dropTable() throws SQLException, F1Exception
            {
                // UserClient overrides dropTable to remove security data and indexes before this
                // runs.
                getSchemaContext().reflect();
                getTableInstance(true).drop();
            }

            public CacheDatabase.Table.Index createIndex(SortingModelInfo info) throws SQLException
            {
                getSchemaContext().reflect();
                getIndexInstance().create(info);
                return m_index;
            }
            
            public void validateIndex() throws SQLException
            {
                // Validates only an index this client has already obtained; with none yet, nothing
                // is checked.
                if (m_index != null)
                    m_index.validate();
            }

            public void reset() throws SQLException
            {
                // Resets the builder, then recreates the persistent indexes registered for this
                // table name. reset may throw only SQLException, so an F1Exception from index
                // creation is wrapped in RuntimeException.
                super.reset();
                try
                {
                    createPersistentIndexes();
                }
                catch (F1Exception e)
                {
                    throw new RuntimeException(e);
                }    

            }

            /**
             * Does nothing here; UserClient overrides it to create each index. SecurityClient
             * keeps this version, so resetting it recreates no indexes.
             */
            protected void createPersistentIndexes(Iterator indexes) throws F1Exception
            {
            }
            
            private void createPersistentIndexes() throws F1Exception
            {
                // Indexes are looked up by the builder's table name; a null collection becomes an
                // empty iterator, so the hook always gets a non-null iterator.
                PersistentIndexCollection persistentIndexes = getDataCache().getPersistentIndexes(getTableName().getName());
                Iterator indexes = (persistentIndexes == null) ? Collections.EmptyIterator.getInstance() : persistentIndexes.iterator();
                createPersistentIndexes(indexes);
            }

            public void dropIndexes() throws SQLException, F1Exception
            {
                getSchemaContext().reflect();
                getIndexInstance().drop();
            }

            public void insert(Row row) throws SQLException, F1Exception
            {
                // The null check is active only with assertions enabled; the insertion row is
                // created on the first insert.
                assert row != null:"insert(null) : row cannot be null";
                getInsertionRowInstance().insert(row);
            }
            
            
            /**
             * Returns an empty iterator if the cache database cannot be opened.
             */
            public Iterator select(SortingModelInfo info) throws SQLException, F1Exception
            {
                // Only a failure to open is turned into an empty iterator; a failure of the index
                // select itself still propagates.
                try
                {
                    checkOpen();
                }
                catch (F1Exception sqle)
                {
                    getLogger().logException(sqle);
                    return new Collections.EmptyIterator<Object>();
                }
                
                return getIndexInstance().select(info);
            }

            private void closeInsertionRow()
            {
                // A close error is logged, and the field is cleared either way, so the next insert
                // creates a fresh insertion row.
                if (m_insertionRow != null)
                {
                    try
                    {
                        m_insertionRow.close();
                    }
                    catch (SQLException e)
                    {
                        getLogger().logException(e);
                    }
                    m_insertionRow = null;
                }
            }
            
            public void close() throws F1Exception
            {
                // The insertion row is closed before the database; the index and table handles are
                // dropped so later calls rebuild them, and the database is closed last through
                // closeCacheDatabase, which SecurityClient overrides.
                closeInsertionRow();
                m_index = null;
                m_table = null;
                
                closeCacheDatabase();
            }

            protected void closeCacheDatabase() throws F1Exception
            {
                super.close();
            }
        }

        /**
         * Client for the table that holds the cached rows. Its table instance is a view table from
         * the cache database, and it is the parent of the default SecurityClient, which also uses
         * this Storage as its builder factory.
         */
        public class UserClient extends TableClient
        {
            protected UserClient()
            {
                super(Storage.this);
            }
                        
            private BuilderFactory getBuilderFactory()
            {            
                return Storage.this;
            }
            
            /**
             * create table if unavailable
             * @throws SQLException
             * @throws F1Exception
             */
            private void validate() throws SQLException, F1Exception 
            {
                // A SQLException from createTable is swallowed; the logging call inside assert
                // runs only with assertions enabled.
                if (getMetaData() != null && getMetaData().getFieldCount() > 0)
                {
                    try
                    {
                        createTable();
                    }
                    catch (SQLException sqle)
                    {
                        assert getLogger().throwing(sqle);
                    }
                }
            }              

            public void dropTable() throws SQLException, F1Exception
            {
                // Order: the security model removes its user-client data, persistent indexes are
                // dropped, the table is dropped, and the cache is marked not filled. If any step
                // throws, the later steps, including resetting the filled flag, are skipped.
                m_securityClient.onDropTable();
                
                dropPersistentIndexes();
                
                super.dropTable();
                setIsCacheFilled(false);
            }
            
            /**
             * Creates an index, throwing an F1Exception if the index cannot be created.
             */
            public void createPersistentIndex(SortingModelInfo sortingModelInfo) throws F1Exception
            {
                try
                {
                    createIndex(sortingModelInfo);
                }
                catch (SQLException sqle)
                {
                    throwF1Exception(sqle);
                }
            }

            protected void createPersistentIndexes(Iterator indexes) throws F1Exception
            {
                // Creates the indexes one by one; the first failure stops the loop and leaves the
                // earlier ones in place. Each element must be a SortingModelInfo or the cast
                // throws.
                while(indexes.hasNext())
                {
                    SortingModelInfo sortingModelInfo = (SortingModelInfo)indexes.next();
                    createPersistentIndex(sortingModelInfo);
                }
            }
            
            /**
             * Validate the index on index table
             */
             private void validatePersistentIndex() throws F1Exception
             {
                 // With no index obtained yet this does nothing; a SQLException from validation
                 // becomes an F1Exception.
                 try
                 {
                     validateIndex();
                 }
                 catch (SQLException e)
                 {
                     throwF1Exception(e);
                 }
             }
            
             /**
             * Drop all the indexes created for user table.
             */
            public void dropPersistentIndexes() throws F1Exception
            {
                try
                {
                    dropIndexes();
                }
                catch (SQLException sqle)
                {
                    throwF1Exception(sqle);
                }
            }
                     
            /**
             * The user table is represented by a view table instance.
             */
            protected CacheDatabase.Table createTableInstance() throws SQLException
            {
                return getCacheDatabase().createViewTableInstance();
            }
            
            private CacheDatabase.ViewTable getViewTableInstance(boolean open) throws SQLException
            {
                return (CacheDatabase.ViewTable) getTableInstance(open);
            }
            
            public SqlName getStoredViewName() throws SQLException
            {
                // getTableInstance(false) creates the view table instance without opening the
                // database, and the second call returns the cached instance.
                return (getViewTableInstance(false)==null) ? null : getViewTableInstance(false).getStoredViewName(); 
            }
            public SqlName getStoredTableName() throws SQLException
            {
                return (getViewTableInstance(false)==null) ? null : getViewTableInstance(false).getStoredTableName(); 
            }
            
            private Iterator getReferencedQueryNames(String query)
            {
            	// Starts as an empty iterator, so a failed lookup returns one instead of null.
            	Iterator referencedQueryNames = Collections.EmptyIterator.getInstance();
            	SqlName dummy = new SqlName("dummy");
            	// The local dummy name is a sentinel compared by identity: if reflect throws,
            	// previousSchemaName still holds it and no restore is tried. Example: reflect
            	// returns schema A, the lookup throws, the exception is logged, the finally block
            	// reflects A again and the empty iterator is returned.
            	SqlName previousSchemaName = dummy;
            	SchemaContext schemaContext = getSchemaContext();
            	
            	try
                {
            		previousSchemaName = schemaContext.reflect();
                    referencedQueryNames = getCacheDatabase().getReferencedQueryNames(query);
                }
                catch (SQLException sqle)
                {
                    getLogger().logException(sqle);
                }
                finally
                {
                	// restore the previously reflected schema
                	try
                    {
                		if(previousSchemaName!=dummy)
                			schemaContext.reflect(previousSchemaName);
                    }
                    catch (SQLException sqle)
                    {
                        getLogger().logException(sqle);
                    }  
                }
                
            	return referencedQueryNames;
            }
            
        }

        /**
         * Client that puts a SecurityModel between callers and the user table. A model is built
         * from this client whenever it has a builder, and it supplies the schema context, the
         * select and a wrapping row listener. m_parent is the client whose builder decides whether
         * closing this one also closes its database.
         */
        public class SecurityClient extends TableClient
        {
            private final TableClient m_parent;

            private GrantExpressionImpl m_grantExpression = null;
            
            private SecurityClient()
            {                        
                // The parent is the user client and the factory is this Storage, so this client
                // gets a builder of its own.
                this(m_userClient, m_userClient.getBuilderFactory());
            }
            
            private SecurityClient(TableClient parent, BuilderFactory builderFactory)
            {
                super(builderFactory);
                m_parent = parent;
            }
            
            private void validate(Collection assignedSecurityIDs) throws SQLException, F1Exception
            {
                // With no security model there is nothing to validate.
                SecurityModel model = getSecurityModel();
                if(model != null)
                    model.validate(assignedSecurityIDs);
            }
            
            public CacheDatabase getCacheDatabase()
            {
                return super.getCacheDatabase();
            }
            
            private void setGrantExpression(GrantExpressionImpl grantExpression)
            {
                m_grantExpression = grantExpression;
            }
                    
            public GrantExpressionImpl getGrantExpression()
            {
                return m_grantExpression;
            }
            
            public UserClient getUserClient()
            {
                return m_userClient;
            }
            
            private void onDropTable() throws SQLException, F1Exception
            {
                SecurityModel model = getSecurityModel();
                if(model != null)
                    model.dropUserClient();
            }
            
            public SchemaContext getSchemaContext()
            {
                // Overrides TableClient.getSchemaContext, so every reflect done by this client's
                // inherited table operations uses the security model's context when a model exists
                // and the user client's context otherwise.
                SecurityModel model = getSecurityModel();
                return (model != null)
                    ? model.getSchemaContext()
                    : m_userClient.getSchemaContext();
            }
            
            /**
             * The cache is filled when all data is cached and the security model, if any, is filled.
             */
            public boolean isCacheFilled() throws SQLException
            {
            	// isAllDataInCache reaches the base storage check, not Storage.isCacheFilled,
            	// which would call back here. Example: all data cached but the model reports not
            	// filled gives false; all data cached and no model gives true.
            	if(isAllDataInCache())
                {
               		SecurityModel securityModel = getSecurityModel();
               		return (securityModel == null) || securityModel.isCacheFilled();
                }
            	return false;
            }
            
            public boolean isAllDataInCache() throws SQLException
            {
                return Storage.this.isAllDataInCache();
            }
                        
            public boolean needToCheckChangeID()
            {
                return !getDataCache().isViewingReport();
            }
            
            /**
             * Returns the security model's wrapper for the given listener, or the
             * listener itself if there is no security model or an F1Exception occurs.
             */
            private RowListener getRowListener(RowListener rowListener) throws SQLException
            {
                // The model is created before the try, so its presence decides how a SQLException
                // is handled below; an F1Exception always falls back to the plain listener.
                SecurityModel securityModel = getSecurityModel();
                
                try
                {
                    // The user client's schema is reflected before wrapping. A SQLException is
                    // rethrown when there is a security model.
                    getUserClient().getSchemaContext().reflect();
                    if(securityModel == null)
                    {
                        return rowListener;
                    }
                    else
                    {
                        return securityModel.getRowListener(rowListener);
                    }
                }
                catch (SQLException sqle)
                {
                    getLogger().logException(sqle);
                    if (securityModel != null)
                    {
                        throw sqle;
                    }
                    return rowListener;
                }
                catch (F1Exception f1e)
                {
                    getLogger().logException(f1e);
                    return rowListener;
                }
            }
            
            public RowSource getRowSourceForUserClientSelect()
            {
               // Exposes the user table as a RowSource. iterator() selects from the user client
               // with the cache's current sorting info and wraps any failure in
               // UndeclaredThrowableException because it declares no checked exceptions. Both
               // close forms close the user client, whatever normally says.
               return new RewindableRowSourceImpl()
               {
                   public java.util.Iterator iterator()
                   {
                       try
                       {
                           return SecurityClient.this.getUserClient().select(JdbcRowCache.this.getSortingModelInfo());
                       }
                       catch (Throwable t)
                       {
                           throw new UndeclaredThrowableException(t);
                       }
                   }

                   public QueryMetaData getMetaData()
                   {
                       return SecurityClient.this.getUserClient().getBuilder().getQueryMetaData();
                   }

                   public void close(boolean normally) throws F1Exception
                   {
                       SecurityClient.this.getUserClient().close();
                   }

                   public void close() throws F1Exception
                   {
                       close(false);
                   }
               };
            }
            
            private SecurityModel getSecurityModel()
            {
                // A new SecurityModel is built on every call, so a caller that needs one model
                // across several steps must keep the reference; null only when this client has no
                // builder.
                return (getBuilder() != null) ? new SecurityModel(this) : null;
            }
            
            private Iterator getSelect() throws SQLException, F1Exception
            {
                SecurityModel securityModel = getSecurityModel();
                // Returns null when there is no model, which select treats as the signal to fall
                // back.
                return securityModel != null ? securityModel.select() : null;
            }
                        
            /**
             * creates a SecurityClient with this client as its parent
             */
            public SecurityClient createSubClient(BuilderFactory builderFactory)
            {
                // The sub-client gets its own builder from builderFactory; closing it closes its
                // database only when that builder is not this client's builder.
                return new SecurityClient(this, builderFactory);
            }
            
            /**
             * Selects through the security model if there is one; otherwise selects
             * from the user client when the cache is filled, or from the row source.
             * 
             * @param info
             * @return
             * @throws SQLException
             * @throws F1Exception
             */
            public Iterator select(SortingModelInfo info) throws SQLException, F1Exception
            {
                // The database handle from getCacheDatabase, created if absent, is closed before a
                // source is chosen.
                getCacheDatabase().close();
                Iterator allRows = getSelect();
                // Fallback order: the user table when isCacheFilled is true, otherwise the outer
                // cache's row source. Example: no model and a cache not yet filled give the row
                // source's iterator.
                if(allRows == null)
                {
                    if(isCacheFilled())
                    {
                        assert getLogger().trace("cache is filled - calling user client select, sort = " + info);
                        allRows = m_userClient.select(info);
                    }
                    else
                    {
                        allRows = getRowSourceIterator(JdbcRowCache.this.m_rowSource);
                    }
                }
                
                return allRows;
            }
            
            public void fill() throws F1Exception, SQLException
            {
                JdbcRowCache.this.fill();            
            }

            // only close the database when it is not shared with the parent client
            protected void closeCacheDatabase() throws F1Exception
            {
                // The database is committed and closed only when this client's builder is not the
                // parent's. The default client always qualifies, because createBuilder returns a
                // new builder on each call.
                if (m_parent==this || getBuilder()!=m_parent.getBuilder())
                {
                    flushCommit();
                    super.closeCacheDatabase();
                }
            }
        }

        void reset() throws F1Exception
        {
            try
            {
                // Only the base reset runs unless the meta data has fields. Dropping happens only
                // when the data cache allows it; a SQLException there is not rethrown and is
                // logged only with assertions enabled, and if dropTable throws, clearSecurityIDs
                // is skipped.
                if (getMetaData() != null && getMetaData().getFieldCount() > 0)
                {
                    if (getDataCache().allowDropTable())
                    {
                        try
                        {
                            m_userClient.dropTable();
                            m_securityClient.getSecurityModel().clearSecurityIDs();
                        }
                        catch (SQLException e)
                        {
                            assert getLogger().logException(e);
                        }
                    }
                    
                    try
                    {
                        // The user client is closed even when dropping was skipped or failed; its
                        // builder is then reset and its persistent indexes are recreated.
                        m_userClient.close();
                    }
                    catch (F1Exception sqle)
                    {
                        getLogger().logException(sqle);
                    }
                    
                    try
                    {
                        m_userClient.reset();
                    }
                    catch(SQLException sqle)
                    {
                        m_userClient.throwF1Exception(sqle);
                    }
                }
            }
            finally
            {
                // The base reset runs even when the steps above throw.
                super.reset();
            }
        }

        public void rewind() throws F1Exception, SQLException
        {
            // The user client's builder and persistent indexes are reset before the base storage
            // rewinds.
            m_userClient.reset();
            super.rewind();
        }
        
        protected RowCacheIndex createIndexRowCache(SortingModel sort, QualifiedName fileName) throws SQLException
        {
            // Index row caches are JdbcIndex objects tied to the outer cache.
            return new JdbcIndex(sort, fileName, JdbcRowCache.this);
        }
        
        protected void commit() throws IOException, F1Exception
        {
            // User client first; if its commit fails, the security client's commit is skipped.
            m_userClient.flushCommit();
            m_securityClient.flushCommit();
        }

        GrantExpressionImpl getGrantExpression()
        {
            // The grant expression is held by the security client.
            return m_securityClient.getGrantExpression();
        }
        
        void setGrantExpression(GrantExpressionImpl grantExpression)
        {
            m_securityClient.setGrantExpression(grantExpression);
        }
        
        private RowListener getRowListener() throws SQLException, F1Exception
        {
            if (m_rowListener == null)
            {
                // The listener is built on first use, after the outer cache's validate. What is
                // kept may be the security model's wrapper around the inner listener rather than
                // the listener itself.
                JdbcRowCache.this.validate();

                m_rowListener = m_securityClient.getRowListener(new RowListener()
                {
                    
                    // Per listener, so each fill creates the table once, on its first row; if
                    // createTable throws, the flag stays false and the next row tries again.
                    private boolean m_tableCreated;
                    public void onRow(Row row) throws F1Exception
                    {
                        // Base storage handling comes first, so a database failure below still
                        // leaves the row in the base storage; such failures are logged and the
                        // next row is processed as usual.
                        Storage.super.onRow(row);
                        try
                        {
                            if (!m_tableCreated)
                            {
                                m_userClient.createTable();
                                m_tableCreated = true;
                            }
                            
                        	m_userClient.insert(row);
                        }
                        catch (F1Exception f1e)
                        {
                            getLogger().logException(f1e);                            
                        }
                        catch (SQLException sqle)
                        {
                        	getLogger().logException(sqle);                            
                        }
                    }
                    
                    public void onEnd() throws F1Exception
                    {
                        // Base end handling first, then index validation, then closing the user
                        // client; if validation throws, the close is skipped.
                        Storage.super.onEnd();

                        m_userClient.validatePersistentIndex();

                        m_userClient.close();
                    }
                }
                );
            }
            
            return m_rowListener;
        }
        
        public void onRow(Row row)
        {
            try
            {
                // Failures from building or running the listener are logged, not thrown, because
                // onRow declares no checked exceptions.
                getRowListener().onRow(row);
            }
            catch (F1Exception f1e)
            {
                getLogger().logException(f1e);
            }
            catch (SQLException sqle)
            {
                getLogger().logException(sqle);
            }
        }
        
        public void onEnd() throws F1Exception
        {
            try
            {
                // A SQLException while building the listener is only logged. m_rowListener is
                // cleared in every case, so the next fill rebuilds it and runs validate again.
                getRowListener().onEnd();
            }
            catch (SQLException sqle)
            {
                getLogger().logException(sqle);
            }
            finally
            {
                m_rowListener = null;
            }
        }
            
        /**
         * Returns an iterator of all rows in cache
         */
        public Iterator iterator() throws SQLException
        {
            return new RowIterator();
        }
        
        /**
         * Returns an iterator of all rows in cache, sorted according to given
         * sorting model.
         */
        private Iterator iterator(SortingModelInfo info) throws SQLException
        {
            return new RowIterator(info);
        }
        
        /**
         * Holds the sorting info captured when it is made; the no-argument form takes the cache's
         * sorting info at that moment. Rows come from the security client's select when
         * createIterator runs.
         */
        private class RowIterator extends OneShotIterator
        {
            private final SortingModelInfo m_sort;
            
            private RowIterator() throws SQLException
            {
                this(JdbcRowCache.this.getSortingModelInfo());
            }
            
            private RowIterator(SortingModelInfo sort) throws SQLException
            {
                m_sort = sort;
            }
            
            /**
             * Create an iterator.  If an exception occurs, it will be logged, and
             * an empty iterator will be returned.
             */
            protected Iterator createIterator()
            {
                Iterator iterator = null;
                try
                {
                    // Any failure of select is logged and becomes an empty iterator; a null result
                    // is also replaced, so callers never receive null.
                    iterator = m_securityClient.select(m_sort);
                }
                catch (SQLException sqle)
                {
                    getLogger().logException(sqle);
                }
                catch (F1Exception e)
                {
                    getLogger().logException(e);
                }
                assert getLogger().trace("RowIterator.createIterator() returning " +
                        ((iterator == null)
                            ? "EmptyIterator"
                            : iterator.getClass().getName()));
                return (iterator != null) ? iterator : new Collections.EmptyIterator();
            }
        }

        public void setPersistentIndexes(PersistentIndexCollection indexes) throws F1Exception
        {
            // A null collection means no indexes; each index is created on the user client, and
            // the first failure stops the rest.
            Iterator it = (indexes == null) ? Collections.EmptyIterator.getInstance() : indexes.iterator();
            m_userClient.createPersistentIndexes(it);
        }
    }
    
    /**
     * Lets clients obtain builders; Storage implements it and creates a new builder on each call.
     */
    public interface BuilderFactory
    {
        Builder createBuilder();
    }

    public Iterator iterator() throws SQLException
    {        
        // Rows are sorted by the cache's current sorting info and read through the security
        // client.
        return getStorage().iterator();
    }
    
    Iterator iterator(JdbcIndex index) throws SQLException
    {
        // Reads the cache sorted by the index's sorting info, through the same security-aware path
        // as iterator().
        return m_jdbcStorage.iterator(index.getSortingModelInfo());
    }
    
    /**
     * Typed reference set by createStorage; null until then.
     */
    private Storage m_jdbcStorage;
}
