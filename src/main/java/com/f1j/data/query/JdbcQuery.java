/*
 * Runs SQL queries and stored-procedure calls against a JDBC data source for a workbook, derives
 * field and group metadata per result set, and hands live results to a row source. A refresh
 * registers a QueryExecution, stores parameter values and parsed SQL in it, and submits a
 * QueryCallback to the query pool. That callback reaches executeQuery and doExecuteQuery, and its
 * finish step builds metadata and a JdbcRowSource. Metadata requests try the per-result-set cache
 * in m_metaDatas first, then prepare-only metadata from getResultSetsWithPrepare, and only then
 * run the query. While m_queryExecution is non-null it marks a run in progress: executeQuery works
 * directly on it, and data source evaluation stays switched off until releaseQueryExecution.
 * Parameter positions come from parseParameters, which must fill m_paramMap before
 * getParameterValues numbers the values.
 */
package com.f1j.data.query;

import com.obvivio.data.jdbc.AcCallableStatement;
import com.obvivio.util.Collections;
import com.obvivio.util.IndirectValue;
import com.f1j.data.BifReader;
import com.f1j.data.BifWriter;
import com.f1j.data.adapter.Adapter;
import com.f1j.data.jdbc.ConnectionInfo;
import com.f1j.data.jdbc.querydef.ColumnReference;
import com.f1j.data.jdbc.querydef.ExternalParameter;
import com.f1j.data.jdbc.querydef.ParameterReference;
import com.f1j.data.jdbc.querydef.ProcedureReference;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.WrappedConnection;
import com.f1j.impl.data.jdbc.querydef.ExternalParameterImpl;
import com.f1j.impl.data.jdbc.querydef.JDBCQueryDef;
import com.f1j.impl.data.jdbc.querydef.LegacyQueryDefReader;
import com.f1j.impl.data.jdbc.querydef.QueryDefFactory;
import com.f1j.impl.data.jdbc.querydef.RWJDBCQueryDef;
import com.f1j.ss.Bif;
import com.f1j.ss.BifBookReader;
import com.f1j.ss.BookImpl;
import com.f1j.ss.report.ReportParameter;
import com.f1j.util.CanceledException;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;
import com.f1j.util.Helpers;
import com.f1j.util.Mutable;
import com.f1j.util.NameSpace;
import com.f1j.util.ShareableArrayList;
import com.f1j.util.StringArray;
import com.f1j.util.StringHelpers;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A data query whose rows come from a JDBC data source.
 **/
public class JdbcQuery extends DataQueryImpl implements DatabaseQuery {

    /**
     * Created on first use by getLogger and shared by every instance of the class.
     */
    private static Logger s_logger;

    // Result set type code used for Oracle ref cursors.
    public static final int ORACLE_CURSOR_TYPE = -10;

    private static final int kPreviewLimit = 100;

    // Parameters
    private ParameterWrapper m_paramMap[] = new ParameterWrapper[0];

    /**
     * Set only by read for files older than Bif.kF1ReadVersion12_3. finishRead uses it to fix up
     * stored-procedure parameters and then drops it.
     */
    private LegacyQueryDefReader m_legacyQueryDefReader = null;

    /**
     * When true, isParameterUsed and isParameterRequired report false whatever the parameter
     * collection says.
     */
    private boolean m_bExcludeFromParameterTests;

    /**
     * Non-null only between registerQueryExecution and releaseQueryExecution. Its presence makes
     * executeQuery and getDatabaseMetaData work on the current thread instead of going through the
     * query pool.
     */
    private QueryExecution m_queryExecution;
    /**
     * True when m_metaDatas holds entries for every result set. getAllResultSetFields returns the
     * cached array only while this is true and the metadata is not out of date. reset, which the
     * main constructor calls, and setModifiedAndClearCache set it to false.
     */
    private boolean m_bQueryHasGottenAll = true;

    /**
     * Zero leaves the driver's fetch size alone, because the static setFetchSize skips 0. The
     * public setter clamps negative values to 0. It is stored in the book file as a short.
     */
    private short m_fetchSize;

    /**
     * True if this query reads from data set caches.
     */
    private boolean m_queryQuery = false;

    /**
     * The query definition.
     */
    private JDBCQueryDef m_queryDef;

    /**
     * The cached metadata, one entry per result set.
     */
    private DatabaseQueryMetaData[] m_metaDatas;

    /**
     * Registers OUT parameters before execution and reads their values afterwards. It is given to
     * a ResultSet only for stored procedures that have output parameters.
     */
    private final OutputParameters m_outputParameters = new OutputParameters();

    /**
     * Replaced by reset and deep-cloned by sharedCopy. Parameter indexes in it are zero-based, and
     * JDBC positions are index + 1 everywhere in this class.
     */
    private DatabaseQueryParamCollection m_parameters;

    /**
     * Lazily creates the shared logger; later calls return the same instance.
     */
    private static Logger getLogger() {
        return s_logger == null ? (s_logger = new Logger()) : s_logger;
    }
    
    /**
     * Initializes a new {@link JdbcQuery} whose state is copied from a given {@link JdbcQuery}.
     * @param query The query to copy
     * @param info  Information about the copy process
     */
    public JdbcQuery(JdbcQuery query, CopyInfo info) {
        super(query, info);
    }
    
    /**
     * Initializes a new instance of the JdbcQuery class
     * @param name       The name of the query
     * @param dataSource The data source
     * @param book       The book
     * @throws F1Exception Any formulaic exception
     */
    public JdbcQuery(NameSpace.Name name, JDBC dataSource, BookImpl book) throws F1Exception {
        super(name, dataSource, book);
        // reset reads getName and getDataSource, so it has to follow the base constructor.
        reset();
        // A JDBC query reads its rows itself, through the handler of type 0.
        setDataHandlerTypeImpl(0);
    }

    /**
     * Deep-clones the query definition, the parameter collection and the metadata array, so the
     * copy shares no mutable state with the example. The base class copies its own state last.
     */
    @Override
    public void sharedCopy(Const example, CopyInfo info) {

        JdbcQuery p = (JdbcQuery)example;
        m_queryDef = Helpers.clone(p.m_queryDef, info);
        m_parameters = Helpers.clone((DatabaseQueryParamCollectionImpl)p.m_parameters, info);
        m_fetchSize = p.m_fetchSize;
        m_bQueryHasGottenAll = p.m_bQueryHasGottenAll;

        m_metaDatas = Helpers.clone(p.m_metaDatas, info);
        m_queryQuery = p.m_queryQuery;

        super.sharedCopy(example, info);
    }

    @Override
    public Mutable sharedNewInstance(CopyInfo info) {
        return new JdbcQuery(this, info);
    }

    /**
     * Gives 0 only when the base comparison is 0 and the other object is a JdbcQuery with an equal
     * query definition. Every other difference gives 1, so the result tells equality, not order.
     */
    @Override
    public int compare(Const obj, CopyInfo info) {
        int nRc = super.compare(obj, info);
        if (nRc == 0) {
            if (obj instanceof JdbcQuery) {
                JdbcQuery q = (JdbcQuery)obj;
                nRc = m_queryDef.equals(q.m_queryDef, info) ? 0 : 1;
            } else {
                nRc = 1;
            }
        }

        return nRc;
    }
    
    @Override
    public ResultTypeInfo getResultType() {
        return ResultTypeInfo.getRowSourceTypeInfo();
    }    

    /**
     * Ignores mode. The single-query path reads from the cache when it can and otherwise prepares
     * or runs the query for the result set in use.
     */
    @Override
    public QueryMetaData getRawMetaDataDirect(MetaDataMode mode) throws Exception {
        return getResultSetFields(null);
    }

    /**
     * A null query stands for this query's own SQL and lets the results go into the cache. A given
     * query text is examined without touching the cache.
     */
    public QueryMetaData[] getAllRawMetaData(String query, DataQueryImpl.MetaDataMode mode) throws Exception {
        return getAllResultSetFields(query, mode);
    }

    /**
     * Only data set cache queries name other data sets inside their definition, so only those need
     * the rename passed on.
     */
    public void sourceDataSetRenamed(String oldName, String newName) {
        if (m_queryQuery) {
            m_queryDef.sourceDatasetRenamed(oldName, newName);
        }
    }

    @Override
    public QueryMetaData[] getAllRawMetaDataDirect(MetaDataMode mode) throws Exception {
        return getAllRawMetaData(null, mode);
    }

    /**
     * Rewrites ad hoc parameter syntax in whichever SQL text is active, custom or generated,
     * against the current parameter collection. Null or empty text is left as it is.
     */
    @Override
    public void update() {

        super.update();

        RWJDBCQueryDef rw = m_queryDef.getRW();

        ParamParser parser = new ParamParserImpl(isStoredProcedure());

        if (rw.isCustomSQL() && rw.getCustomSQL() != null && rw.getCustomSQL().length() > 0) {

            rw.setCustomSQL(parser.convertAdhocParameters(rw.getCustomSQL(), m_parameters));

        } else if (!rw.isCustomSQL() && rw.getGeneratedSQL() != null && rw.getGeneratedSQL().length() > 0) {

            rw.setGeneratedSQL(parser.convertAdhocParameters(rw.getGeneratedSQL(), m_parameters));

        }

    }

    /**
     * Grows the cache array to at least resultset + 1 entries, keeping the existing ones, and
     * creates the requested entry on demand, so the result is never null. Example: with length 1
     * and resultset 2, the array becomes length 3 and entry 2 is created, while entry 1 stays null
     * until asked for.
     */
    private DatabaseQueryMetaData getCachedMetaData(int resultset) {

        if (m_metaDatas == null) {
            m_metaDatas = new DatabaseQueryMetaData[resultset + 1];
        } else if (m_metaDatas.length <= resultset) {
            DatabaseQueryMetaData[] ar = new DatabaseQueryMetaData[resultset + 1];
            System.arraycopy(m_metaDatas, 0, ar, 0, m_metaDatas.length);
            m_metaDatas = ar;
        }

        if (m_metaDatas[resultset] == null) {
            m_metaDatas[resultset] = new DatabaseQueryMetaData();
        }

        return m_metaDatas[resultset];

    }

    /**
     * The query's own state is checked first. For a data set cache query, each query it reads from
     * must also exist in the book's master collection and be free of problems; a missing one
     * counts as a problem.
     */
    @Override
    public boolean hasProblem() {

        boolean hasProblem = m_metadataOutOfDate || !m_areFieldsValid || !hasCachedMetaData();
        
        if (!hasProblem && isDataSetCacheQuery()) {
            Iterator<String> iterator = getReferencedQueryNames();
            while (iterator.hasNext() && !hasProblem) {
                String queryName = iterator.next();
                DataQuery query = m_book.getDataQueryMasterCollection().find(queryName);
                hasProblem = query == null || ((DataQueryImpl)query).hasProblem();
            }
        }

        return hasProblem;

    }

    /**
     * Calling this creates an empty cache entry if none exists. The entry counts as cached only
     * when both its fields and its groups are set.
     */
    private boolean hasMetaDataCache(int resultset) {

        DatabaseQueryMetaData cmd = getCachedMetaData(resultset);

        return (cmd.getDBFields() != null) && (cmd.getGroups() != null);

    }

    /**
     * For generated SQL, a query text equal to the normal SQL for the current group is swapped for
     * the text produced with the second argument true. Custom SQL and any other text pass through
     * trimmed or unchanged.
     */
    private String getMetaDataQuery(String query) {

        if (!m_queryDef.isCustomSQL() && query != null) {
            query = query.trim();
            if (query.equals(m_queryDef.getSQLText(getGroup(), false))) {
                query = m_queryDef.getSQLText(getGroup(), true);
            }
        }

        return query;
    }

    /**
     * Does nothing if an execution is already registered. Otherwise it switches data source
     * evaluation off for the run; releaseQueryExecution switches it back on.
     */
    private void registerQueryExecution() {

        if (!hasQueryExecution()) {
            JDBC dataSource = (JDBC)getDataSource();
            dataSource.setEvaluate(false);
            m_queryExecution = new QueryExecution();
        }

    }

    /**
     * Does nothing when nothing is registered, so a second release after a callback's cleanup is
     * harmless.
     */
    private void releaseQueryExecution() {

        if (hasQueryExecution()) {
            m_queryExecution = null;
            JDBC dataSource = (JDBC)getDataSource();
            dataSource.setEvaluate(true);
        }

    }

    private boolean hasQueryExecution() {
        return m_queryExecution != null;
    }

    /**
     * Returns the connection's DatabaseMetaData, read through the query pool when no query execution is active.
     * @param connection the connection to use
     * @throws F1Exception integration exception
     * @throws SQLException the driver can't return the metadata
     * @return A DatabaseMetaData
     */
    private DatabaseMetaData getDatabaseMetaData(final WrappedConnection connection) throws F1Exception, SQLException {

        // With no run in progress, the metadata call is wrapped in a short-lived execution and
        // sent through the query pool, and the finally block re-enables evaluation even if the
        // pool throws. Inside a run the connection is asked directly.
        if (!hasQueryExecution()) {

            registerQueryExecution();

            m_queryExecution.setConnection(connection);

            try {

                // Runs on the pool's terms. cancel cancels the execution only when it is given an
                // exception from the main thread.
                class MetaDataCallback extends QueryPool.QueryAdapter {

                    private DatabaseMetaData m_dbmd;

                    @Override
                    public void runQuery() throws Exception {
                        m_dbmd = m_queryExecution.getConnection().getMetaData();
                    }

                    @Override
                    public void cancel(Throwable mainThreadException) {
                        if (mainThreadException != null) {
                            m_queryExecution.cancel();
                        }
                    }

                }

                MetaDataCallback callback = new MetaDataCallback();

                // The callback stores the metadata in its field, which is read once run returns.
                getQueryPool().run(this, callback, false);

                return callback.m_dbmd;

            } finally {
                releaseQueryExecution();
            }

        } else {
            return connection.getMetaData();
        }

    }

    /**
     * Maps keys case-insensitively: user to User, password to Password, and database or server to
     * SID, where the last of these seen wins. Other keys are dropped except the two catalog flags.
     * Example: remarksReporting=TRUE alone gives CatalogOptions "1".
     */
    private static Properties translatePropertiesFromOracleToActuate(Properties properties) {

        Properties actuate = new Properties();
        
        // Only the value "true", in any case, turns a flag on, so an absent or other value leaves
        // CatalogOptions at "0".
        boolean remarksReporting = false;
        boolean includeSynonyms = false;
        for (Iterator<?> i = properties.keySet().iterator(); i.hasNext();) {
            String key = (String)i.next();
            String value = properties.getProperty(key);
            if (key.equalsIgnoreCase("user")) {
                actuate.setProperty("User", value);
            } else if (key.equalsIgnoreCase("password")) {
                actuate.setProperty("Password", value);
            } else if (key.equalsIgnoreCase("database") || key.equalsIgnoreCase("server")) {
                actuate.setProperty("SID", value);
            } else if (key.equalsIgnoreCase("remarksReporting")) {
                remarksReporting = value.equalsIgnoreCase("true");
            } else if (key.equalsIgnoreCase("includeSynonyms")) {
                includeSynonyms = value.equalsIgnoreCase("true");
            }

        }
        
        // CatalogOptions: 1 for remarksReporting, 2 for includeSynonyms, 3 for both.
        String catalogOptions = "0";
        if (remarksReporting && includeSynonyms) {
            catalogOptions = "3";
        } else if (remarksReporting) {
            catalogOptions = "1";
        } else if (includeSynonyms) {
            catalogOptions = "2";
        }
        actuate.setProperty("CatalogOptions", catalogOptions);
        
        // Passwords are masked in the log.
        StringBuffer logMsg = new StringBuffer("Translated Oracle connection properties:\n");
        // The log lists every original key, including the ones that were not translated.
        for (Iterator<?> i = properties.keySet().iterator(); i.hasNext();) {
            String key = (String)i.next();
            logMsg.append("\t").append(key).append("='")
                    .append(key.equalsIgnoreCase("password") ? "****" : properties.getProperty(key)).append("'\n");
        }
        logMsg.append("to Actuate Oracle properties:");
        for (Iterator<?> i = actuate.keySet().iterator(); i.hasNext();) {
            String key = (String)i.next();
            logMsg.append("\t").append(key).append("='")
                    .append(key.equalsIgnoreCase("password") ? "****" : actuate.getProperty(key)).append("'\n");
        }
        java.util.logging.Logger.getLogger(JdbcQuery.class.getName()).fine(logMsg.toString());

        return actuate;

    }

    /**
     * Accepts "jdbc:oracle:<sub>:" with optional user/password before "@", followed by either
     * "//host[:port]/service" or "host:port:sid", and returns null for anything else. Example:
     * "jdbc:oracle:thin:@//db:1521/svc" becomes the fixed prefix plus "db:1521;ServiceName=svc".
     * Example: "jdbc:oracle:thin:u/p@db:1521:sid1" becomes the prefix plus
     * "db:1521;SID=sid1;User=u;Password=p".
     */
    private static String translateDatabaseUrlFromOracleToActuate(String oracleURL) {
        String actuate = "jdbc:actuate:oracle://";
        Pattern p = Pattern.compile("jdbc:oracle:.+?:(?:(.*)/(.*))?@(?:(?://(.+?)(?::(\\d+))?/(.+))|(?:(.+?):(\\d+):(.+)))");
        Matcher m = p.matcher(oracleURL);
        if (!m.matches()) {
            return null;
        }
        if (m.group(3) != null) {
            String a = actuate + m.group(3);
            if (m.group(4) != null) {
                a += ":" + m.group(4);
            }
            a += ";ServiceName=" + m.group(5);
            actuate = a;
        } else if (m.group(6) != null) {
            actuate += (m.group(6) + ":" + m.group(7) + ";SID=" + m.group(8));
        } else {
            throw new RuntimeException("Unexpected URL syntax!: " + oracleURL);
        }
        String loggedURL = actuate;
        // Credentials go after the host part only when the user/password group matched. The
        // password part may be an empty string.
        if (m.group(1) != null) {
            actuate += (";User=" + m.group(1) + ";Password=" + m.group(2));
            loggedURL += ";User=" + m.group(1) + ";Password=****";
        }

        // Passwords are masked in the log.
        String loggedOracleURL = m.group(2) == null ? oracleURL
                : oracleURL.substring(0, m.start(2)) + "****" + oracleURL.substring(m.end(2));
        java.util.logging.Logger.getLogger(JdbcQuery.class.getName()).fine(
                "Translated Oracle URL (" + loggedOracleURL + ") to Actuate Oracle URL (" + loggedURL + ").");

        return actuate;

    }

    /**
     * Tries the thread's context class loader first and falls back to Class.forName. When both
     * fail, the first ClassNotFoundException is the one thrown.
     */
    private static Class loadClass(String driverName) throws ClassNotFoundException {

        Class<?> driverClass;
        try {
            driverClass = Thread.currentThread().getContextClassLoader().loadClass(driverName);
        } catch (ClassNotFoundException e) {
            try {
                driverClass = Class.forName(driverName);
            } catch (ClassNotFoundException e2) {
                // throw the initial exception
                throw e;
            }
        }
        return driverClass;

    }

    /**
     * Calls the unlock(String) method of the extension class loaded by name on the given
     * connection, through reflection, and returns its Boolean result. The caller ignores that
     * result; only a thrown exception changes the flow.
     */
    private static boolean unlockActuateDriver(Connection oracleConnection) throws ClassNotFoundException,
            NoSuchMethodException, IllegalAccessException, InvocationTargetException {

        String unlockCode = "DRIVER_UNLOCK_CODE";
        Class<?> cls = loadClass("com.ddtek.jdbc.extensions.ExtEmbeddedConnection");
        Method unlock = cls.getMethod("unlock", String.class);
        return (Boolean)unlock.invoke(oracleConnection, unlockCode);

    }

    /**
     * For data set cache queries, generated SQL reports the table names of the definition, which
     * are query names here, while custom SQL lets the cache parse the text. Other queries use the
     * base rule.
     */
    @Override
    public Iterator<String> getReferencedQueryNames() {
        if (isDataSetCacheQuery()) {
            return !m_queryDef.isCustomSQL() ? m_queryDef.getReferencedTableNames() : getCache().getReferencedQueryNames(
                    getQuery());
        } else {
            return super.getReferencedQueryNames();
        }
    }

    /**
     * Starts the transitive search from this query alone and lets the data source follow the
     * references.
     */
    @Override
    public Iterator<String> getDeepReferencedQueryNames() {
        Collections.ArrayIterator<DataQueryImpl> i = new Collections.ArrayIterator<DataQueryImpl>(new DataQueryImpl[] {
            this
        });
        return getDataSourceImpl().getAllDeepReferencedQueryNames(i);
    }

    /**
     * Reads column metadata from a prepared statement without executing it, and closes any result
     * set the driver opened. Null metadata or zero columns come back as null, which callers take
     * to mean the query has to be run instead.
     */
    private ResultSetMetaData getResultSetMetadataFromStatement(PreparedStatement stmt) throws SQLException {

        if (stmt == null) {
            return null;
        }

        java.sql.ResultSet rs = stmt.getResultSet();
        ResultSetMetaData metaData = stmt.getMetaData();

        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException ex) {
                getLogger().logException(ex);
            }
        }

        return (metaData == null ? null : metaData.getColumnCount() < 1 ? null : metaData);

    }

    /**
     * Attempts to retrieve the result sets for the given query by analyzing its query metadata.
     *
     * @param query       the query to analyze
     * @param insertCache true to update the meta data cache; false to just return result
     * @param index       the result set to return, or -1 for all of them
     *
     * @return the array of result sets; null if the driver does not support this functionality or it is in error
     * @throws SQLException see {@link Connection#prepareStatement}, {@link PreparedStatement#getMoreResults}
     */

    private DatabaseQueryMetaData[] getResultSetsWithPrepare(String query, boolean insertCache, int index) throws SQLException {

        // Both the statement and the connection belong to this method and are closed in the
        // finally block, whichever driver produced the connection.
        PreparedStatement preparedStatement = null;
        WrappedConnection conn = null;
        try {

            // See if we can use the Actuate Oracle driver to prepare queries
            JDBC ds = (JDBC)m_source;
            // Matches both oracle.jdbc.OracleDriver and oracle.jdbc.driver.OracleDriver exactly;
            // no other driver takes this path.
            boolean isOracleDriver = ds.getEvaluatedDriverName().matches("oracle\\.jdbc(?:\\.driver)?\\.OracleDriver");
            if (isOracleDriver) {
                java.util.logging.Logger l = java.util.logging.Logger.getLogger(JdbcQuery.class.getName());
                l.fine("Oracle driver class (" + ds.getEvaluatedDriverName()
                        + ") identified; attempt to retrieve metadata using prepare and Actuate Oracle driver.");
                Connection c = null;
                try {
                    // Load and register the Actuate Oracle driver
                    Driver d = (Driver)loadClass("com.obvivio.jdbc.oracle.OracleDriver").newInstance();
                    l.fine("Loaded Actuate Oracle driver (" + d.getClass().getName() + ").");
                    DriverManager.registerDriver(d);
                    String url = translateDatabaseUrlFromOracleToActuate(ds.getEvaluatedDatabase());
                    assert d.acceptsURL(url);
                    Properties advancedProperties = ds.getAdvancedConnectionProperties();
                    // Advanced properties take priority and are translated. Without them, a null
                    // user name means connecting by URL alone; otherwise the user name and
                    // password are passed.
                    if (advancedProperties != null) {
                        c = DriverManager.getConnection(url, translatePropertiesFromOracleToActuate(advancedProperties));
                        l.fine("Created connection to Oracle database using Actuate Oracle driver and connection properties.");
                    } else {
                        String user = ds.getEvaluatedUserName();
                        String pwd = ds.getEvaluatedPassword();
                        if (user == null) {
                            c = DriverManager.getConnection(url);
                            l.fine("Created connection to Oracle database using Actuate Oracle driver and URL.");
                        } else {
                            c = DriverManager.getConnection(url, user, pwd);
                            l.fine("Created connection to Oracle database using Actuate Oracle driver and username/password.");
                        }
                    }
                    // Runs before the connection is wrapped, so if unlock fails the catch below
                    // closes the raw connection.
                    unlockActuateDriver(c);
                    conn = new WrappedConnection(c, 0);
                } catch (Throwable t) {
                    if (c != null) {
                        c.close();
                        c = null;
                    }
                    l.log(Level.FINE, t.getMessage(), t);
                }
            }

            // If conn not set, attempt to get the connection from the stock-supported drivers
            if (conn == null) {
                conn = getConnection();
            }

            // Null results from here on tell callers that preparing gave no answer and the query
            // must be run.
            if (conn == null) {
                return null;
            }

            // parseParameters runs inside prepareQuery and rebuilds m_paramMap as a side effect.
            // The first attempt does not rewrite the call syntax.
            preparedStatement = prepareQuery(conn, query, false, false);

            if (preparedStatement == null) {
                return null;
            }

            ResultSetMetaData metaData = null;
            try {
                metaData = getResultSetMetadataFromStatement(preparedStatement);
            } catch (SQLException e) {
                // If we were testing a stored procedure and we failed, attempt one more time after changing some
                // query settings
                if (isQueryStoredProcedure()) {
                    if (preparedStatement != null) {
                        try {
                            preparedStatement.close();
                        } catch (SQLException ex) {
                            getLogger().logException(ex);
                        }
                    }
                    preparedStatement = prepareQuery(conn, query, false, true);
                    metaData = getResultSetMetadataFromStatement(preparedStatement);
                }
            }

            if (metaData == null) {
                return null;
            }

            // Used later for unique-index lookups when fields are grouped.
            DatabaseMetaData databaseMetaData = getDatabaseMetaData(conn);
            int resultSet = 0;

            // v exists only when index is -1, meaning collect every result set. Otherwise the
            // method returns as soon as the requested index is reached. Example: index 1 skips
            // result set 0, moves on with getMoreResults, and returns a one-element array for
            // result set 1.
            Vector<DatabaseQueryMetaData> v = null;
            if (index == -1) {
                v = new Vector<DatabaseQueryMetaData>();
            }

            if (v == null) {
                if (resultSet == index) {
                    return new DatabaseQueryMetaData[] {
                        getResultSetFields(metaData, databaseMetaData, insertCache, resultSet)
                    };
                }
            } else {
                v.addElement(getResultSetFields(metaData, databaseMetaData, insertCache, resultSet));
            }

            while (true) {
                // getMoreResults also returns false when the next result is an update count, so an
                // update count ends the walk.
                if (preparedStatement.getMoreResults() == false) {
                    break;
                }

                metaData = getResultSetMetadataFromStatement(preparedStatement);

                // A later result set without usable metadata throws away the whole answer, not
                // just that entry.
                if (metaData == null) {
                    return null;
                }

                resultSet++;
                if (v == null) {
                    if (resultSet == index) {
                        return new DatabaseQueryMetaData[] {
                            getResultSetFields(metaData, databaseMetaData, insertCache, resultSet)
                        };
                    }
                } else {
                    v.addElement(getResultSetFields(metaData, databaseMetaData, insertCache, resultSet));
                }
            }

            // With a specific index that was never reached, v is null and control falls through to
            // the final null.
            if (v != null) {
                // Only a complete collection that was written into the cache marks every result
                // set as gathered.
                if (insertCache) {
                    m_bQueryHasGottenAll = true;
                }
                DatabaseQueryMetaData[] cmds = new DatabaseQueryMetaData[v.size()];
                for (int i = 0; i < cmds.length; ++i) {
                    cmds[i] = v.elementAt(i);
                }
                return cmds;
            }

        } catch (Throwable e) {

            // The error is trapped and logged; returning null forces the query to be run.
            assert dumpDebugInfo(e, "getResultSetsWithPrepare() threw an exception "
                    + "so we'll have to run the query.");

        } finally {

            // Close failures are logged rather than thrown, so they cannot replace the returned
            // value.
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (SQLException ignore) {
                    getLogger().logException(ignore);
                }
            }

            if (conn != null) {
                try {
                    closeConnection(conn);
                } catch (SQLException e) {
                    getLogger().logException(e);
                }
            }

        }

        return null;

    }

    /**
     * A null query with a cached entry is answered without opening a connection. A null query also
     * means this query's own SQL is used and the result is cached; a given query is examined
     * without being cached.
     */
    private DatabaseQueryMetaData getResultSetFields(String query, int index) throws Exception {

        if ((query == null) && hasMetaDataCache(index)) {
            return getCachedMetaData(index);
        }

        DatabaseQueryMetaData cmd = null;

        java.sql.ResultSet resultSet = null;
        Statement stmt = null;

        WrappedConnection conn = null;

        // the query should be inserted into the cache
        boolean insertCache = false;

        if (query == null) {
            query = getQuery();
            insertCache = true;
        }

        // Swaps in the metadata form of generated SQL when the text matches the normal form.
        query = getMetaDataQuery(query);

        try {

            conn = getConnection();

            if (conn != null) {

                DatabaseMetaData databaseMetaData = getDatabaseMetaData(conn);

                // Reached only for an explicit query text, because the null-query cached case
                // returned early. The fields are rebuilt from the cached entry, and insertCache is
                // false here, so a new metadata object is returned.
                if (hasMetaDataCache(index)) {
                    cmd = getResultSetFields(null, databaseMetaData, insertCache, index);
                }

                else {

                    boolean loadQueryMetaData = true;

                    DatabaseQueryMetaData[] ar = getResultSetsWithPrepare(query, insertCache, index);

                    if (ar != null) {
                        loadQueryMetaData = false;
                        cmd = ar[0];
                    }

                    if (loadQueryMetaData) {
                        // A limit of 1 sets max rows to 1, so only metadata, not data, is really
                        // needed from the run.
                        QueryResults results = executeQuery(conn, 1, query, index, insertCache, true);

                        stmt = results.m_stmt;
                        resultSet = results.m_result;

                        if (resultSet != null) {
                            ResultSetMetaData metaData = resultSet.getMetaData();
                            if (metaData != null) {
                                // An index of -1 is stored under the result set currently in use.
                                cmd = getResultSetFields(metaData, databaseMetaData, insertCache, (index == -1 ? getResultSetToUse()
                                        : index));
                            }
                        }
                    }

                }
            }

        } finally {
            // Closes the result set, the statement and then the connection. Unlike
            // getResultSetsWithPrepare, failures while closing propagate.
            if (resultSet != null) {
                resultSet.close();
            }

            if (stmt != null) {
                stmt.close();
            }

            if (conn != null) {
                closeConnection(conn);
            }
        }

        return cmd;

    }

    private DatabaseQueryMetaData getResultSetFields(String query) throws Exception {
        return getResultSetFields(query, getResultSetToUse());
    }

    /**
     * Asks for every result set and discards the answer when the result set in use lies beyond
     * what was found. Example: with getResultSetToUse 2 and two result sets found, null is
     * returned, so the caller runs the query.
     */
    private DatabaseQueryMetaData[] getResultSetsWithPrepare(String query, boolean insertCache) throws SQLException, CanceledException {

        DatabaseQueryMetaData[] ar = getResultSetsWithPrepare(getMetaDataQuery(query), insertCache, -1);
        if (ar != null && getResultSetToUse() >= ar.length) {
            ar = null;
        }

        return ar;

    }

    /**
     * getAllResultSetFields returns the metadata of all result sets of the query, from the cache when it is complete
     * and up to date, otherwise by preparing or running the query.
     *
     * @param  query    The query provided by calling method, or null for this query
     * @param  mode     The desired Metadata mode for this retrieval
     * @throws Exception if the metadata cannot be retrieved
     * @return An array of DatabaseQueryMetaData
     */
    private DatabaseQueryMetaData[] getAllResultSetFields(String query, MetaDataMode mode) throws Exception {

        // With a null query, the cached array is returned only when complete and current.
        // Otherwise the completeness flag is cleared before the attempt, so a failure leaves it
        // false.
        boolean insertCache = false;

        if (query == null) {

            if (!m_bQueryHasGottenAll || m_metaDatas == null || m_metadataOutOfDate) {

                m_bQueryHasGottenAll = false;

                insertCache = true;

                query = getQuery();

            } else {
                return m_metaDatas;
            }

        }

        // getQuery can return null when no SQL is set; there is then nothing to examine.
        if (query == null) {
            return null;
        }

        DatabaseQueryMetaData[] ar = null;

        WrappedConnection conn = null;

        try {

            // This connection serves only the executeQuery call below; getResultSetsWithPrepare
            // opens its own.
            conn = getConnection();

            if (mode.allowPrepare()) {
                ar = getResultSetsWithPrepare(query, insertCache);
            }

            // In this mode a failed prepare is an error and no query is ever run.
            if (ar == null && mode == MetaDataMode.ERROR_IF_QUERY_NEEDED) {
                throw new QueryRequiredException();
            }

            // When running is not allowed, the prepared answer is returned, possibly null.
            if (!mode.allowRunQuery() || ar != null) {
                return ar;
            }

            if (conn != null) {

                // -1 is the flag to return ALL result sets
                QueryResults results = executeQuery(conn, 1, query, -1, insertCache, true);

                if (insertCache && results != null) {
                    m_bQueryHasGottenAll = true;
                }

                if (results == null) {
                    return null;
                }

                return results.m_ResultSets;

            }

        }

        finally {

            if (conn != null) {
                closeConnection(conn);
            }

        }

        // Reached only when no connection could be opened.
        m_bQueryHasGottenAll = false;

        return null;

    }

    /**
     * Builds fields from live JDBC metadata, or, when metaData is null, reuses the fields of cache
     * entry index, which must already exist. It then tags fields with groups and either stores the
     * result in the cache or returns a separate object.
     */
    @SuppressWarnings("unchecked")
    private DatabaseQueryMetaData getResultSetFields(ResultSetMetaData metaData, DatabaseMetaData databaseMetaData, boolean forCache, int index) throws SQLException {
        DatabaseQueryField[] fields = null;

        StringArray uniqueIndexedColumns = new StringArray();
        StringArray tableNameArray = new StringArray();

        // Each table name is listed once, so index information is queried once per table.
        tableNameArray.setAllowDuplicates(false);

        int nFieldCount = 0;

        if (metaData != null) {
            nFieldCount = metaData.getColumnCount();
        } else {
            assert index >= 0;
            assert hasMetaDataCache(index);
            // The assert documents the precondition; with assertions off, a missing cache gives
            // zero fields and fields stays null.
            nFieldCount = (hasMetaDataCache(index) ? getCachedMetaData(index).getDBFields().length : 0);
        }

        if (nFieldCount > 0) {

            // Raw column names, duplicates kept, used to detect names that occur more than once in
            // the result.
            StringArray names = new StringArray();
            names.setAllowDuplicates(true);

            StringArray orignames = new StringArray();
            orignames.setAllowDuplicates(true);

            if (metaData != null) {
                fields = new DatabaseQueryField[nFieldCount];

                for (int i = 0; i < nFieldCount; i++) {
                    names.add(metaData.getColumnName(i + 1));
                }

                // Naming rule: a blank name becomes its zero-based position; a name that occurs
                // more than once and has a table name is prefixed "table."; a name already
                // produced gets the count of earlier copies appended. Example: ID from A, ID from
                // B, ID from A give A.ID, B.ID, A.ID1. Example: two X columns with no table give X
                // and X1.
                for (int i = 0; i < nFieldCount; i++) {
                    String name = metaData.getColumnName(i + 1);
                    if (name == null || name.length() == 0) {
                        name = String.valueOf(i);
                    }
                    String temp = metaData.getTableName(i + 1);
                    if (temp != null && temp.length() > 0) {
                        tableNameArray.add(temp);
                    }

                    StringBuffer sb = new StringBuffer(name);
                    String sName = name;
                    if ((names.count(sName) > 1) && temp != null && temp.length() > 0) {
                        sb.insert(0, '.');
                        sb.insert(0, temp);
                        sName = sb.toString();
                    }
                    int nDups = orignames.count(sName);
                    orignames.add(sName);
                    if (nDups > 0) {
                        sb.append(String.valueOf(nDups));
                        sName = sb.toString();
                    }

                    int dataType = metaData.getColumnType(i + 1);
                    int precision = metaData.getPrecision(i + 1);
                    int scale = metaData.getScale(i + 1);

                    // Oracle NUMERIC or DECIMAL with precision 0 or scale -127 becomes DOUBLE, and
                    // any other negative scale becomes 0. A scale above precision then raises
                    // precision, so precision 5 with scale 7 ends as precision 7.
                    if (isOracle() && (dataType == java.sql.Types.NUMERIC || dataType == java.sql.Types.DECIMAL)) {
                        if (precision == 0 || scale == -127) {
                            dataType = java.sql.Types.DOUBLE;
                        } else if (scale < 0) {
                            scale = 0;
                        }

                        if (scale > precision) {
                            precision = scale;
                        }
                    }

                    // Oracle DATE and TIME columns are treated as TIMESTAMP, the same rule that
                    // createMetadataField applies.
                    if (isOracle() && (dataType == java.sql.Types.DATE || dataType == java.sql.Types.TIME)) {
                        dataType = java.sql.Types.TIMESTAMP;
                    }

                    fields[i] = new DatabaseQueryField(sName, // QueryField.FieldName
                            temp,                               // QueryField.TableName
                            metaData.getColumnName(i + 1),      // QueryField.ColumnName
                            metaData.getColumnLabel(i + 1),     // QueryField.ColumnLabel
                            metaData.getSchemaName(i + 1),      // String schemaName
                            metaData.getCatalogName(i + 1),     // String catalogName
                            dataType,
                            metaData.getColumnDisplaySize(i + 1), // QueryField.ColumnSize
                            precision,
                            scale,
                            -1 // No group
                    );

                }
            } else {
                // Reuses the cached field objects themselves and resets their groups in place
                // before grouping is worked out again.
                fields = getCachedMetaData(index).getDBFields();
                for (int i = 0; i < nFieldCount; i++) {
                    String temp = fields[i].getTableName();
                    if (temp != null && temp.length() > 0) {
                        tableNameArray.add(temp);
                    }
                    fields[i].setGroup(-1); // no groups yet
                }
            }

            // A column counts as a unique key only when a unique index covers it alone. The first
            // column of an index is added and removed again when the same index shows a second
            // column. Example: index PK on (ID) keeps T.ID; index U on (A, B) adds T.A, then
            // removes it when B appears.
            if (databaseMetaData != null) {
                try {
                    String[] tableNames = tableNameArray.getArray();
                    Hashtable<String, String> hashIndex = new Hashtable<String, String>();
                    for (int i = 0; i < tableNames.length; i++) {
                        // The fourth argument true restricts the listing to unique indexes; the
                        // fifth, false, asks for exact rather than approximate data.
                        java.sql.ResultSet resultSet = databaseMetaData.getIndexInfo(null, null, tableNames[i], true, false);
                        // Index names are tracked per table, so equal index names in different
                        // tables do not interfere.
                        hashIndex.clear();

                        if (resultSet != null) {
                            try {

                            StringBuffer buffer;
                            while (resultSet.next()) {
                                boolean isNonUnique = resultSet.getBoolean("NON_UNIQUE");
                                String column = resultSet.getString("COLUMN_NAME");
                                String index_ = resultSet.getString("INDEX_NAME");

                                // Rows without an index name, such as statistics rows, rows
                                // without a column, and non-unique rows are skipped.
                                if (index_ == null || column == null || isNonUnique) {
                                    continue;
                                }
                                buffer = new StringBuffer(tableNames[i]);
                                buffer.append('.');
                                buffer.append(column);

                                if (hashIndex.get(index_) == null) {
                                    uniqueIndexedColumns.add(buffer.toString());
                                    hashIndex.put(index_, buffer.toString());
                                } else {
                                    uniqueIndexedColumns.remove(hashIndex.get(index_));
                                }
                            }

                            } finally {
                                resultSet.close();
                            }
                        }

                    } // end - For each table name
                } catch (SQLException se) {
                    // The index information is optional, so the exception is only logged
                    assert dumpDebugInfo(se, "Trap exception. We can't all the info we need. Dang.");
                }
            } // end - if databaseMetaData != null

            // Grouping columns are one-based positions into the field array. Example: {3} refers
            // to fields[2].
            int[] groupingColumns = getGroupingColumns();

            if (null != groupingColumns && groupingColumns.length > 0) {
                DatabaseQueryGroup[] groups = new DatabaseQueryGroup[groupingColumns.length];
                for (int x = 0; x < groupingColumns.length; x++) {
                    int ix = groupingColumns[x] - 1;
                    // They are a 1 based array. Ugh.
                    boolean isUniqueKey = (uniqueIndexedColumns.find(fields[ix].getTableName() + "." + fields[ix].getColumnName()) > -1);
                    groups[x] = new DatabaseQueryGroup(fields[ix].getName(),     // QueryGroup.FieldName
                            fields[ix].getTableName(),  // QueryGroup.TableName
                            fields[ix].getColumnName(), // QueryGroup.ColumnName
                            fields[ix].getColumnLabel(),// QueryGroup.ColumnLabel
                            isUniqueKey,                // QueryGroup.isUnique()
                            ix                          // QueryGroup.ColumnIndex
                    );
                }

                // Now loop through the columns and tag the ones that have a matching table name
                for (int col = 0; col < nFieldCount; ++col) {
                    String tablename = fields[col].getTableName();
                    if (tablename == null) {
                        continue;
                    }
                    for (int g = 0; g < groups.length; g++) {
                        if (!tablename.equals(groups[g].getTableName())) {
                            continue;
                        }
                        if (groups[g].getColumnIndex() == col || groups[g].isUnique()) {
                            fields[col].setGroup(g);
                            break;                    // get out as soon as we find one
                        }
                    } // end - for each group
                } // end - for each column

                // The groups go into the cache entry even when forCache is false, and the
                // non-cache result below reads them from there. With no grouping columns, whatever
                // groups the entry already had are left untouched.
                getCachedMetaData(index).m_groups = groups;
            }

        }

        // For the cache, the entry gets the new fields, any mapper reconciles them, and the base
        // class is told about the update. Otherwise a separate object is returned and the cached
        // fields stay as they were.
        if (forCache) {
            getCachedMetaData(index).m_fields = fields;

            if (getMapper(index) != null) {
                // Let the mapper reconcile the new fields with the model.
                getMapper(index).syncMap(getCachedMetaData(index));
            }

            updateMetaData(index, getCachedMetaData(index));

            return getCachedMetaData(index);
        } else {
            return new DatabaseQueryMetaData(fields, (DatabaseQueryGroup[])getCachedMetaData(index).m_groups);
        }

    }

    private boolean isAlwaysCache() {
        return getCache().isAlwaysCache();
    }


    /**
     * Clears all the parameters associated with this query.
     */
    @Override
    public void clearParameters() {

        // Clears this class's collection before the base class clears its own parameter state.
        if (m_parameters != null) {
            m_parameters.clear();
        }

        super.clearParameters();

    }

    /**
     * Sets the name of the query.
     * @param value the new name
     * @throws F1Exception Invalid name exception
     */
    @Override
    public void setName(String value) throws F1Exception {

        // Keeps the definition's name in step with the query and clears its modified flag, so a
        // rename alone does not leave the definition marked modified.
        super.setName(value);
        m_queryDef.setName(value);
        m_queryDef.setModified(false);

    }

    @Override
    protected boolean isDataHandlerTypeValid(int type) {
        // Handler types 0 and 1 are accepted; every other value is rejected.
        if (type == 0 || type == 1) {
            return true;
        }
        return false;
    }

    /**
     * Runs the query and loads its results.
     */
    @Override
    protected void refresh(Adapter adapter) throws Exception {

        // The log call sits in an assert, so it runs only with assertions enabled.
        assert getLogger().entering("Query name: " + getName());

        // The execution registered here stays until QueryCallback.cleanup releases it. While it
        // exists, the executeQuery call made inside runQuery works directly on it.
        registerQueryExecution();
        // getParameterValues parses the SQL itself, so the positions of the values match the
        // parsed text stored on the next line.
        m_queryExecution.setParameterValues(getParameterValues(getQuery()));
        m_queryExecution.setParsedQuery(parseParameters(getQuery()));

        try {

            refresh(true, new QueryCallback());

        } catch (SQLException e) {
            getLogger().throwing(e, "JdbcQuery.refresh failed");
            // SQL failures reach callers wrapped as F1Exception code 76.
            throw new F1Exception((short) 76, e);
        }

        assert getLogger().exiting("Query name: " + getName());

    }

    /**
     * Bundles connection, statement and result set so that ResultSet.finish closes them together.
     * The row source then owns them, which is why QueryCallback.cleanup leaves them open.
     */
    private RowSource createRowSource(QueryResults results, WrappedConnection conn) throws SQLException {

        java.sql.ResultSet rs = results.m_result;

        ResultSet copy = new ResultSet(conn,                 // connection
                results.m_stmt,                               // statement
                rs,                                           // resultset
                getMappedMetaData(rs, conn.getMetaData()),    // metadata
                (isQueryStoredProcedure() && m_parameters.getOutputParameterCount() > 0
                        ? m_outputParameters : null));   // output parameters

        return new JdbcRowSource(copy);

    }

    private QueryMetaData getMappedMetaData(java.sql.ResultSet rs, DatabaseMetaData databaseMetaData) throws SQLException {
        // Refreshes the cache entry of the result set in use from the live metadata. If a mapper
        // exists, it is synced and returned in place of the raw metadata.
        QueryMetaData md = getResultSetFields(rs.getMetaData(), databaseMetaData, true, getResultSetToUse());
        MetaDataMapper mdm = getMapper();
        if (mdm != null) {
            mdm.syncMap(md);
            md = mdm;
        }
        return md;
    }

    /**
     * Returns the parameter collection.
     * @return the parameter collection
     */
    @Override
    public DatabaseQueryParamCollection getParameterCollection() {
        return m_parameters;
    }

    /**
     * Returns the fetch size to use with this query.
     * @return the fetch size
     */
    @Override
    public short getFetchSize() {
        return m_fetchSize;
    }

    /**
     * setFetchSize sets the number of possible records to pull from the db at once
     * @param value the size to setFetchSize to
     */
    @Override
    public void setFetchSize(short value) {
        // Example: -5 is stored as 0, which leaves the driver's default fetch size in place.
        if (value < 0) {
            value = 0;
        }

        m_fetchSize = value;
        setModified();
    }

    /**
     * There is no way to clear this flag; it is set both here and in the definition.
     */
    public void setIsDataSetCacheQuery() {
        m_queryQuery = true;
        m_queryDef.setIsDataSetCacheQuery();
    }

    /**
     * Works on a clone, so the query's own definition is not changed. checkSchema refreshes tables
     * or the stored procedure from the schema, for generated SQL only. Failures in that refresh
     * are outside the try and propagate even in preview mode.
     */
    public JDBCQueryDef getQueryDef(boolean checkSchema, boolean bInPreviewMode, ShareableArrayList<ExternalParameterImpl> externalParameters,  List<String> definedNames) throws Exception {
        JDBCQueryDef qd = Helpers.clone(m_queryDef, CopyInfo.getCopyInfo());
        qd.setExternalParameters(externalParameters);
        qd.setDefinedNames(definedNames);

        qd.setModified(false);

        if (checkSchema) {

            if (qd.isSelectQuery() && !qd.isCustomSQL()) {
                qd.updateTables();
            } else if (qd.isStoredProcQuery() && !qd.isCustomSQL()) {
                qd.updateStoredProcedure(getDataSource().getName());
            }

        }

        try {

            // For stored procedures, the clone records which result set is in use. Generated calls
            // also take their parameter values from this query.
            if (qd.isStoredProcQuery()) {
                qd.getAPI().setResultSet(getResultSetToUse());
                if (!qd.isCustomSQL()) {
                    qd.setStoredProcedureParameters(this);
                }
            }

            if (qd.isSelectQuery() && !qd.isCustomSQL()) {
                qd.checkTables();
            }

        } catch (Exception e) {
            // In preview mode a failed check turns the clone into custom SQL holding the current
            // query text, so a definition is still returned.
            if (bInPreviewMode) {
                // We don't want to throw an exception here.
                qd.setCustomSQL(getQuery());
            } else {
                throw e;
            }
        }

        return qd;
    }

    /**
     * Copies the given definition into the existing one instead of replacing the object. Under the
     * book lock it renames the query if needed and rebuilds the parameter collection. It then
     * clears the modified flag, clears the cache and refreshes metadata in the given mode.
     */
    public void setQueryDef(JDBCQueryDef queryDef, MetaDataMode mode) throws Exception {

        m_queryDef.copy(queryDef, CopyInfo.getCopyInfo());

        m_book.getLock();
        try {

            if (!m_queryDef.getName().equals(getName())) {
                setName(m_queryDef.getName());
            }

            if (m_queryDef.isStoredProcQuery()) {
                try {
                    // Failures building stored-procedure parameters are printed and ignored, so
                    // the result set index and the cache refresh still happen.
                    setStoredProcedureParameters();
                } catch (Exception e) {
                    Debug.printStackTrace(e);
                }
                setResultSetToUse(queryDef.getAPI().getResultSet());
            } else {
                setSelectParameters();
            }
        } finally {
            m_book.releaseLock();
        }

        m_queryDef.setModified(false);

        onQueryChanged(true, true, mode);

    }

    /**
     * Rebuilds the parameter collection from the procedure reference, parsed from custom SQL or
     * taken from the generated definition. Indexes count only the entries actually added. A
     * parameter that is input without an external parameter and not output, or is neither input
     * nor output, is skipped without leaving a gap.
     */
    private void setStoredProcedureParameters() throws Exception {

        ProcedureReference ref;
        if (m_queryDef.isCustomSQL()) {
            ref = m_queryDef.parseSQL(this);
        } else {
            ref = m_queryDef.getAPI().getStoredProcedure();
        }

        DatabaseQueryParamCollectionImpl parameters = (DatabaseQueryParamCollectionImpl)getParameterCollection();
        parameters.clear();
        if (ref != null) {

            int count = ref.getParameterCount();
            int index = 0;

            for (int i = 0; i < count; i++) {
                ParameterReference pRef = ref.getParameter(i);
                ExternalParameter extParm = pRef.getExternalParameter();
                if (pRef.isInput() && extParm != null) {
                    boolean isInputOutput = false;
                    // An in/out parameter's name is the external name, "|", and its defined name.
                    // Example: external "region" with defined name "total" gives "region|total".
                    StringBuilder sb = new StringBuilder();
                    sb.append(extParm.getName());
                    if (pRef.isOutput()) {
                        sb.append('|');
                        sb.append(StringHelpers.toEmptyIfPossible(pRef.getDefinedName(), true));
                        isInputOutput = true;
                    }
                    // The flag word starts at 0x25, adds 2 when ParamHelper recognises the built
                    // name as in/out, and adds 64 when the external parameter allows null.
                    parameters.addInputParameterInternal(index++,
                            0x25 |
                                    (ParamHelper.isInputOutputParameterName(sb.toString()) ? 2
                                            : 0) | (extParm.getAllowNullValue() ? 64
                                            : 0),
                           ReportParameter.EType.getETypeFromDataType(extParm.getType()).getQueryShortType(),
                           pRef.getLiteralValue(),
                           null,
                           sb.toString(),
                           sb.toString(),
                           isInputOutput,
                           false);
                } else if (pRef.isOutput()) {
                    if (pRef.getDefinedName() != null && pRef.getDefinedName().length() > 0) {
                        // Output-only parameters get flag word 6 when they carry a defined name
                        // and 2 otherwise; the unnamed form passes a null name.
                        parameters.addParameterInternal(index++, 6, pRef.getSQLType(), pRef.getDefinedName());
                    } else {
                        parameters.addParameterInternal(index++, 2, pRef.getSQLType(), null);
                    }
                }
            }
        }
    }

    /**
     * Parses the current SQL and adds each parameter found as an input at the next index, with its
     * SQL type taken from the definition. Every entry, including the ones just added, is then
     * checked: positional ones are removed by index, and named ones are removed unless they are
     * inputs found in this parse.
     */
    private void setSelectParameters() throws Exception {

        DatabaseQueryParamCollectionImpl parmLists = (DatabaseQueryParamCollectionImpl)getParameterCollection();
        int index = 0;

        // Now go through and re-parse and find our parameters.
        ParameterInfo[] parmInfoList = new ParamParserImpl(isStoredProcedure()).getParameterInfo(getQuery());

        List<String> parmNameList = new ArrayList<String>();

        // Add all the parameters found in the query.
        for (ParameterInfo element : parmInfoList) {
            // Right now we only have input parameters in a select query.
            parmLists.addInputParameterInternal(index++, element.getFlags(), m_queryDef.getSQLTypeForParameter(element.getName()), null, element.getColumn(), element.getName(), null, false, false);
            parmNameList.add(element.getName());
        }

        // Get our parameter names
        DatabaseQueryParameter[] parmList = parmLists.get();
        if (parmList != null) {
            // See if any of the old parameters weren't used.
            for (DatabaseQueryParameter element : parmList) {
                if (!element.isNamedParameter()) {
                    parmLists.removeParameter(element.getIndex());
                } else if (!(element.isInputParameter() && parmNameList.contains(element.getName()))) {
                    parmLists.removeParameter(element.getName());
                }
            }
        }
    } // end - setSelectParameters

    /**
     * Returns the query associated with this command.
     * @return the query
     */
    @Override
    public String getQuery() {
        // The false argument selects the normal text, as opposed to the metadata form that
        // getMetaDataQuery can swap in.
        return m_queryDef.getSQLText(getGroup(), false);
    }

    /**
     * Changes only the definition's flag; cached metadata is not cleared.
     */
    public void setStoredProcQuery(boolean value) {
        m_queryDef.setStoredProcQuery(value);
    }

    /**
     * Blank text is turned into null. Nothing happens when both the text and the stored-procedure
     * flag are unchanged. New text is always stored as custom SQL, and failures while refreshing
     * are logged, not thrown.
     */
    public void setQuery(String query, boolean storedProc, boolean bFireUpdate, boolean bForceMetadataFire) {

        query = StringHelpers.toNullIfPossible(query, true);

        if (!equals(getQuery(), query) || m_queryDef.isStoredProcQuery() != storedProc) {

            m_queryDef.setCustomSQL(query);

            m_queryDef.setStoredProcQuery(storedProc);

            m_queryDef.setModified(false);

            try {
                onQueryChanged(bFireUpdate, bForceMetadataFire, MetaDataMode.RUN_QUERY_IF_NECESSARY);
            } catch (Exception e) {
                Debug.logException(e);
            }

        }
    }

    @Override
    public void setQuery(String query, boolean storedProc) {
        setQuery(query, storedProc, true, true);

    }

    /**
     * Runs under the book lock. Clearing the cache comes before rebuilding metadata. A failed data
     * set cache preparation is logged and the metadata event still fires, and a failure to fire is
     * logged only when assertions are enabled.
     */
    private void onQueryChanged(boolean updateCache, boolean updateMetadata, MetaDataMode mode) throws Exception {

        m_book.getLock();
        try {

            if (updateCache) {
                setModifiedAndClearCache(true);
            }

            if (updateMetadata) {

                try {
                    prepareDataSetCache(mode);
                } catch (Exception e) {
                    Debug.logException(e);
                }

                try {
                    fireMetaData();
                } catch (F1Exception e) {
                    assert com.obvivio.util.Debug.logException(e,
                            "Failure to fire Metadata Event when preparing cache after setting a new query.");
                }

            }

        } finally {
            m_book.releaseLock();
        }

    }

    /**
     * Marks the query modified and optionally drops the cached metadata.
     * @param clearCache true to clear the cache
     */
    @Override
    public void setModifiedAndClearCache(boolean clearCache) {

        // Cleared even when the cache is kept, so the next request for all result sets rebuilds
        // them.
        m_bQueryHasGottenAll = false;

        super.setModifiedAndClearCache(clearCache);

        if (clearCache) {
            // Drops every per-result-set entry; the next request creates them again.
            m_metaDatas = null;
        }

    }

    @Override
    public int[] getGroupingColumns() {

        int[] groups = null;

        try {
            // A malformed stored grouping specification gives null, meaning no grouping, instead
            // of an exception.
            groups = retrieveAndParseGroupingColumns();
        } catch (NumberFormatException nfe) {
            assert dumpDebugInfo(nfe, "getGroupingColumns()");
        }

        return groups;

    }

    @Override
    public int[] getSortingColumns() {
        // Returns null, so no sorting columns are reported.
        return null;
    }

    /**
     * getSortingTypes returns the types for grouping columns
     * @return grouping column types
     */
    @Override
    public int[] getSortingTypes() {
        // Returns null, so no sorting types are reported.
        return null;
    }

    /**
     * setGroupingColumns sets the columns implementing groups, in priority order.
     * @param columns columns
     */
    @Override
    public void setGroupingColumns(int[] columns) throws F1Exception {
        // After clearMetaDataCache, the entry for the result set in use is created again if needed
        // and its grouping reset before the new columns are stored.
        clearMetaDataCache();
        int resultsetNum = getResultSetToUse();
        DatabaseQueryMetaData cmd = getCachedMetaData(resultsetNum);
        cmd.resetGrouping(columns);
        pullApartAndSetGroupingColumns(columns);
    }

    /**
     * @return true if the Query is storedProcedure
     */
    @Override
    public boolean isQueryStoredProcedure() {
        return m_queryDef.isStoredProcQuery();
    }

    /**
     * @return true if the Query contains StateInfo
     */
    public boolean hasStateInfo() {
        // Generated SQL carries structured definition state; custom SQL does not.
        return !m_queryDef.isCustomSQL();
    }

    /**
     * Write the query out to bif
     */
    @Override
    public void write(BifWriter writer) throws Exception {
        super.write(writer);
        // The fetch size is written right after the base record; read takes it back at the same
        // position, so the order on both sides must agree.
        writer.getBookWriter().putShort(getFetchSize());
    }

    @Override
    public void writeExtended(BifWriter writer) throws Exception {
        super.writeExtended(writer);
        // The definition is written after the base class's extended data, through its own writer.
        new com.f1j.impl.data.jdbc.querydef.BifWriter(writer.getBookWriter(), m_queryDef.getRW()).write();
    }

    public void readStateInfo(BifBookReader reader) throws Exception {
    }

    @Override
    protected void checkFieldValidity(DataQueryImpl query) {

        // Only data set cache queries read columns of other queries, so only they are checked.
        if (isDataSetCacheQuery()) {

            if (m_queryDef != null) {

                try {

                    boolean bIsValid = true;

                    QueryField[] modelFields;

                    // DO_NOT_RUN_QUERY keeps the check from executing the other query.
                    QueryMetaData md = query.getModelMetaData(true, MetaDataMode.DO_NOT_RUN_QUERY);
                    modelFields = md.getFields();

                    // Each column field taken from the given query must exist among that query's
                    // model fields by name. An empty or missing model field list makes the whole
                    // query invalid.
                    for (com.f1j.data.jdbc.querydef.QueryField field : m_queryDef.getAPI().getFields()) {

                        if (field.isColumn()) {

                            ColumnReference ref = field.getColumn();
                            if (query.getName().equals(ref.getTable().getName())) {

                                if (modelFields == null || modelFields.length <= 0) {
                                    bIsValid = false;
                                    break;
                                }

                                boolean bFoundColumn = false;
                                for (QueryField modelField : modelFields) {
                                    if (modelField.getName().equals(ref.getName())) {
                                        bFoundColumn = true;
                                        break;
                                    }
                                }

                                if (!bFoundColumn) {
                                    bIsValid = false;
                                    break;
                                }

                            }

                        }
                    }

                    m_areFieldsValid = bIsValid;

                } catch (Throwable e) {
                    // Any failure is logged and leaves m_areFieldsValid as it was.
                    logException(e);
                }

            }

        }

    }

    @Override
    protected MetadataField createMetadataField(String colName, String colLabel, int iType, int iGroup, int sqlType,
            long sqlSize, int prec, int scale) {

        // Matches the DATE and TIME to TIMESTAMP rule in getResultSetFields, so both paths agree
        // on Oracle types.
        if (isOracle()) {
            if (sqlType == java.sql.Types.DATE || sqlType == java.sql.Types.TIME) {
                sqlType = java.sql.Types.TIMESTAMP;
            }
        }

        return super.createMetadataField(colName, colLabel, iType, iGroup, sqlType, sqlSize, prec, scale);

    }

    @Override
    protected void read(QueryMetaData[] metaDataAttr, BifReader reader) throws Exception {

        BifBookReader bifReader = reader.getBifBookReader();
        int version = bifReader.getF1Version();

        // The fetch size is read first, mirroring write.
        m_fetchSize = bifReader.getShort();

        // Newer files hand this definition's RW to the query-definition reader to fill later.
        // Older files build a fresh definition and parse it now with the legacy reader, which is
        // kept for finishRead.
        if (version >= Bif.kF1ReadVersion12_3) {
            reader.getQueryDefReader().setQueryDefRW(m_queryDef.getRW());
        } else {

            m_queryDef = QueryDefFactory.getInstance().createQueryDef(getName(), (JDBC)getDataSource(), false, null, null);

            // Legacy reading gets the metadata of the result set in use, or null when none was
            // read.
            QueryMetaData metaData = (metaDataAttr == null ? null : metaDataAttr[getResultSetToUse()]);

            m_legacyQueryDefReader = new LegacyQueryDefReader(m_queryDef.getRW());
            m_legacyQueryDefReader.read(reader.getReader(),
                                   new CacheReader(getCache(), bifReader.isReadQueryCache(), metaData, getName(),
                                           getCacheInfoRoot()));

        }

    }

    // /////////////////////////////////////////////////////////////////////////
    // Helpers.

    private static void setFetchSize(Statement statement, int value) {
        // Zero means no change. The method is looked up on the statement's runtime class and
        // skipped if abstract, and any failure is only logged.
        if (value != 0) {
            try {
                Class<?>[] parms = new Class<?>[1];
                parms[0] = Integer.TYPE;
                Method mm = statement.getClass().getMethod("setFetchSize", parms);
                if ((mm != null) && (!Modifier.isAbstract(mm.getModifiers()))) {
                    Object[] args = new Object[1];
                    args[0] = value;
                    mm.invoke(statement, args);
                }
            } catch (Exception e) {
                getLogger().throwing(e);
            }
        }
    }

    // Parameter parsing.

    private Map getParameterValues(String query) throws F1Exception {

        // Keys are JDBC positions: the m_paramMap entry at position i is stored under i + 1. Only
        // input parameters get values, and the map is null when the collection has no inputs.
        assert getLogger().entering(query);

        // Called for its side effect of rebuilding m_paramMap; the parsed text is not needed here.
        parseParameters(query);

        Map parameterValues = (m_parameters.isContainsInputParameters() ? new HashMap() : null);

        if (parameterValues != null) {
            for (int i = 0; i < m_paramMap.length; i++) {
                ParameterWrapper wrapper = m_paramMap[i];
                DatabaseQueryParameter parameter = wrapper.getParameter();
                if (parameter.isInputParameter()) {
                    // The wrapper's prepend and append flags shape the bound value for this
                    // position.
                    parameterValues.put(i + 1, ((DatabaseQueryParameterImpl)parameter).getQueryValue(wrapper.isPrepend(), wrapper.isAppend()));
                }
            }
        }

        assert getLogger().exiting(query);

        return parameterValues;

    }

    /**
     * The statement must be the driver's AcCallableStatement; index is the one-based parameter
     * position.
     */
    private java.sql.ResultSet getOracleRefCursor(CallableStatement callable, int index) {
        return ((AcCallableStatement)callable).getOracleRefCursor(index);
    }

    /**
     * Removes named parameters that no longer appear in the SQL text. Positional parameters are
     * left alone and nothing is added.
     */
    @Override
    public void refreshParameters() {

        DatabaseQueryParameter[] qParms = m_parameters.get();

        if (qParms != null) {

            ParameterInfo[] parmInfo = new ParamParserImpl(isStoredProcedure()).getParameterInfo(getQuery());

            StringArray sArray = new StringArray();
            sArray.setAllowDuplicates(false);

            for (ParameterInfo element : parmInfo) {
                sArray.add(element.getName());
            }

            // Go through and remove unused parameters.
            for (DatabaseQueryParameter element : qParms) {
                if (element.isNamedParameter() && sArray.find(element.getName()) == -1) {
                    m_parameters.removeParameter(element.getName());
                }
            }
        }
    }

    /**
     * A null query means this query's SQL. When the collection has parameters, the map and the SQL
     * are rebuilt; otherwise the text returns unchanged and m_paramMap keeps its previous content.
     */
    private String parseParameters(String query) {

        if (query == null) {
            query = getQuery();
        }

        if (m_parameters.getInputParameterCount() > 0 || m_parameters.getOutputParameterCount() > 0) {

            m_paramMap = new ParameterWrapper[0];

            boolean bProc = false;
            // Outer braces of a stored-procedure escape are removed so the parser sees only the
            // call body, and they are put back afterwards. Example: "{call p(?)}" is parsed as
            // "call p(?)" and then wrapped again.
            if (isQueryStoredProcedure() && query.startsWith("{") && query.endsWith("}")) {
                bProc = true;
                query = query.substring(1, query.length() - 1);
            }

            ParamParser paramParser = new ParamParserImpl(isStoredProcedure());

            m_paramMap = paramParser.getParameterMap(query, m_parameters);

            query = paramParser.convertSQLForJDBC(query, m_parameters);

            if (bProc) {
                query = "{" + query + "}"; // restore them
            }
        }

        return query;

    }

    private boolean isUnknownParameterTypes() {

        // Integer.MIN_VALUE is the marker for an SQL type not yet known.
        if (m_parameters.getInputParameterCount() > 0) {

            DatabaseQueryParameter[] input = m_parameters.get();

            for (DatabaseQueryParameter element : input) {
                if (element.isInputParameter()) {
                    if (element.getSQLType() == Integer.MIN_VALUE) {
                        return true;
                    }
                }
            }
        }

        return false;

    }

    private void updateParameterTypes(PreparedStatement stmt) {

        // Unknown types are filled in from the driver's parameter metadata at position x + 1. Any
        // failure leaves them unknown.
        if (m_paramMap != null && isUnknownParameterTypes()) {
            try {
                ParameterMetaData metaData = stmt.getParameterMetaData();
                if (metaData != null) {
                    for (int x = 0; x < m_paramMap.length; x++) {
                        if (m_paramMap[x].getParameter().getSQLType() == Integer.MIN_VALUE) {
                            // This should be called to handle JDBC 3 compliant drivers.
                            int type = metaData.getParameterType(x + 1);
                            ((DatabaseQueryParameterImpl)m_paramMap[x].getParameter()).setSQLType(type);
                        }
                    }
                }
            } catch (Throwable th) {
                // Nothing we can do really. This isn't required and we can't assume any of the parameters here
                // are valid anyway.
            }
        }

    }

    /**
     * Parses parameters unless the caller passes already-parsed SQL.
     */
    private PreparedStatement prepareQuery(WrappedConnection conn, String sql, boolean sqlIsParsed, boolean isStoredProcedure) throws SQLException {

        if (sql != null) {
            if (!sqlIsParsed) {
                sql = parseParameters(sql);
            }
            // Example: "{?=call p(?)}" becomes "{ call p(?)}". The match ignores case and spacing
            // and replaces only the start.
            if (isStoredProcedure) {
                sql = sql.replaceFirst("(?i)^\\s*\\{\\s*\\?\\s*\\=\\s*CALL", "{ call");
            }
        }

        assert getLogger().trace("JdbcQuery.prepareQuery: " + sql);

        if (isDataSetCacheQuery()) {
            assert getLogger().trace("current schema=" + (new com.obvivio.data.jdbc.Connection(conn.getConnection())).getCurrentSchema());
        }

        // Whether prepareCall is used depends on the definition's flag, not on the
        // isStoredProcedure argument.
        PreparedStatement statement = (isQueryStoredProcedure() ? conn.prepareCall(sql) : conn.prepareStatement(sql));

        // Only custom SQL learns parameter types from the driver.
        if (m_queryDef.isCustomSQL()) {
            updateParameterTypes(statement);
        }

        return statement;

    }

    private QueryResults executeQuery(WrappedConnection conn) throws Exception {
        // Full run for a refresh: no row limit, this query's SQL, the result set in use, cached
        // metadata, and evaluation on.
        return executeQuery(conn, -1, null, getResultSetToUse(), true, true);
    }

    private QueryResults executeQuery(WrappedConnection conn, int limit, String query, int index, boolean bCacheIt, boolean bEvaluate)
                throws SQLException, F1Exception {

        // Inside a registered execution, such as QueryCallback.runQuery, the query runs directly
        // on the current thread.
        if (hasQueryExecution()) {
            return doExecuteQuery(limit, query, index, bCacheIt);
        }

        QueryResults results = null;

        // The lock is taken before registering so the parameters and parsed SQL are set up while
        // the book is locked.
        m_book.getLock();
        registerQueryExecution();
        boolean bLocked = true;
        try {

            m_queryExecution.setConnection(conn);
            m_queryExecution.setParameterValues(getParameterValues(query));
            m_queryExecution.setParsedQuery(parseParameters(query != null ? query : getQuery()));

            // The callback gets a null query, so doExecuteQuery prepares from the parsed text
            // stored just above.
            ExecuteQueryCallback callback = new ExecuteQueryCallback(limit, null, index, bCacheIt);

            try {
                getQueryPool().run(this, callback, bEvaluate);
            } finally {
                // The lock is released as soon as the pool returns. bLocked keeps the outer
                // finally from releasing it a second time.
                bLocked = false;
                m_book.releaseLock();
            }

            results = callback.getResults();

        } finally {
            if (bLocked) {
                m_book.releaseLock();
            }
            // The callback's cleanup also releases the execution; a second call does nothing.
            releaseQueryExecution();
        }

        return results;

    }

    private QueryResults doExecuteQuery(int limit, String query, int index, boolean bCacheIt) throws SQLException,
            F1Exception {

        // prepare also binds the stored parameter values.
        m_queryExecution.prepare(query);

        // OUT parameters must be registered before execute runs.
        if (isQueryStoredProcedure()) {
            m_outputParameters.registerOutParametersForStoredProcedure((CallableStatement)m_queryExecution.getStatement());
        }

        setFetchSize(m_queryExecution.getStatement(), m_fetchSize);

        // Limit the number of rows returned when a limit is given.
        if (limit > 0) {
            // A driver that rejects setMaxRows just returns every row.
            try {
                m_queryExecution.getStatement().setMaxRows(limit);
            } catch (Exception ignore) {
            }
        }

        // Runs only with assertions enabled; it can throw if the query was cancelled during a
        // forced delay.
        assert m_queryExecution.delayExecution();

        m_queryExecution.execute();

        DatabaseMetaData metaData =  null;
        // The database metadata is only needed when all result sets are collected
        if (index == -1) {
            metaData = m_queryExecution.getMetaData();
        }

        return new QueryResults(m_queryExecution, metaData, bCacheIt, index);

    }

    /**
     * Reset fields to their default values.
     */
    @Override
    public void reset() {

        // Runs after the base reset, so the new definition uses the current name and data source.
        super.reset();

        m_queryDef = QueryDefFactory.getInstance().createQueryDef(getName(), (JDBC)getDataSource(), false, null, null);
        m_parameters = new DatabaseQueryParamCollectionImpl(this);
        m_fetchSize = 0;
        m_metaDatas = null;
        m_bQueryHasGottenAll = false;

    }

    @Override
    public boolean isValid() throws Exception {
        // Valid means the metadata exists and has at least one field. It is read under the book
        // lock.
        m_book.getLock();
        try {
            QueryMetaData qmd = getMetaData(true);
            return qmd != null && qmd.getFieldCount() > 0;
        } finally {
            m_book.releaseLock();
        }

    }

    @Override
    public MetaDataMapper getMapper() {
        return getMapper(getResultSetToUse());
    }

    private JDBC getJDBCConnection() {
        return (JDBC)getDataSource();
    }

    /**
     * @return the name of the driver being used
     */
    public String getDriverName() {
        // Driver checks below go through this evaluated driver name, except isOracle, which asks
        // the data source.
        return getJDBCConnection().getEvaluatedDriverName();
    }

    public boolean isODBCBridge() {
        return ConnectionInfo.isODBCBridge(getDriverName());
    }

    public boolean isOracle() {
        return getJDBCConnection().isOracle();
    }

    public boolean isSybase() {
        return ConnectionInfo.isSybase(getDriverName());
    }

    public boolean isStoredProcedure() {
        return m_queryDef.isStoredProcQuery();
    }

    public boolean isInformix() {
        return ConnectionInfo.isInformix2x(getDriverName());
    }

    public boolean isSQLServer() {
        return ConnectionInfo.isSQLServer(getDriverName());
    }

    public boolean isLegacy() {
        return m_queryDef.isLegacy();
    }
    
    public boolean isMicrosoftSQLServer() {
        return ConnectionInfo.isMicrosoftSQLServer(getDriverName());
    }

    @Override
    public boolean isParameterUsed(String name) {
        // Both answers come from the collection unless m_bExcludeFromParameterTests is set.
        return (!m_bExcludeFromParameterTests && m_parameters.isParameterUsed(name));
    }

    @Override
    public boolean isParameterRequired(String name) {
        return (!m_bExcludeFromParameterTests && m_parameters.isParameterRequired(name));
    }

    public WrappedConnection getConnection() throws SQLException {
        // Each call gets a connection from the data source; callers close it through
        // closeConnection.
        return getJDBCConnection().getConnection();
    }

    public void closeConnection(WrappedConnection connection) throws SQLException {
        // A null connection is ignored.
        if (connection != null) {
            connection.close();
        }
    }

    @Override
    public String getDetailString() {
        return getQuery();
    }
    
    public void initGroupingModelInfoModifier() {
    }
    
    @Override
    public String toString() {
    	return super.toString() + ": " + getName();
    }
    
    public TestAPI getTestAPI() {
        return new TestAPI();
    }
    
    @Override
    public void finishRead() throws F1Exception {
        if (m_legacyQueryDefReader != null) {
            if (isStoredProcedure()) {
                m_legacyQueryDefReader.fixupLegacyStoredProcedureParameters(m_parameters, m_queryDef.isCustomSQL());
            }
            m_legacyQueryDefReader = null;
        }
        super.finishRead();
    }

    /**
     * Gets the JDBC result set associated with this query.  Leaves the connection open on return.
     * The caller is responsible for closing the SQL statement and the connection.
     * 
     * @return  The result set associated with this query or null if the query does not return a result
     * @throws SQLException Problem running the query or getting the result set  
     * @throws F1Exception Problem getting a connection, etc
     */
    public java.sql.ResultSet getJDBCResultSet() throws SQLException, F1Exception 
    {
        java.sql.ResultSet result = null;
        WrappedConnection conn = getConnection();
        if (conn != null)
        {
            boolean bKeepOpen = false;
            try {
                // Evaluation is off for this run. When a result set comes back, the connection and
                // statement stay open for the caller; otherwise the statement is closed, and the
                // finally closes the connection, also when executeQuery throws.
                QueryResults qResults = executeQuery(conn, -1, null, getResultSetToUse(), true, false);
                if (qResults.m_result instanceof java.sql.ResultSet)
                {
                    result = qResults.m_result;
                    bKeepOpen = true;
                } else if (qResults.m_stmt != null) {
                    qResults.m_stmt.close();
                }
            } finally {
                if (!bKeepOpen) {
                    closeConnection(conn);
                }
            }
        }
        return result;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Inlined classes.

    /**
     * Gives tests access to cancelling the running query.
     */
    public class TestAPI {
        /**
         * Does nothing when no run is registered.
         */
        public void cancelQuery() {
            
            if (hasQueryExecution()) {
                m_queryExecution.cancel();
            }
               
        }
    }
    
    /**
     * Holds the live JDBC objects of one run together with its metadata and, for stored procedures
     * with outputs, the OUT-parameter handler.
     */
    public static class ResultSet {

        private WrappedConnection m_conn;
        private Statement m_stmt;
        private java.sql.ResultSet m_resultset;
        private final QueryMetaData m_metadata;
        private final OutputParameters m_outputParameters;
 
        public ResultSet(WrappedConnection conn, Statement stmt, java.sql.ResultSet resultset, QueryMetaData metadata, OutputParameters outputParameters) {
            m_conn = conn;
            m_stmt = stmt;
            m_resultset = resultset;
            m_metadata = metadata;
            m_outputParameters = outputParameters;
        }

        public QueryMetaData getMetaData() {
           return m_metadata;
        }

        public java.sql.ResultSet getResultSet() {
            return m_resultset;
        }

        public Statement getStatement() {
            return m_stmt;
        }

        /**
         * OUT values are read while the statement is still open. The result set, statement and
         * connection are then closed in nested finally blocks, so a failure in one still closes
         * the rest. The fields are nulled, so a second call does nothing.
         */
        public void finish() throws SQLException, F1Exception {

            try {

                try {
                    if (m_stmt instanceof CallableStatement && m_outputParameters != null) {
                        m_outputParameters.initialize((CallableStatement)m_stmt);
                        m_outputParameters.updateDefinedNames();
                    }
                } finally {
                    try {
                        if (m_resultset != null) {
                            m_resultset.close();
                        }
                    } finally {
                        try {
                            if (m_stmt != null) {
                                m_stmt.close();
                            }
                        } finally {
                            if (m_conn != null) {
                                m_conn.close();
                            }
                        }
                    }
                }

            } finally {
                m_conn = null;
                m_stmt = null;
                m_resultset = null;
            }

        }
    }

    private class OutputParameters {

        /**
         * Applies output to every parameter in the collection, not only the output ones.
         */
        public void updateDefinedNames() throws F1Exception {

            DatabaseQueryParameter[] inputOutputParameters = m_parameters.get();

            if (inputOutputParameters != null) {
                for (DatabaseQueryParameter element : inputOutputParameters) {
                    ((DatabaseQueryParameterImpl)element).applyOutput();
                }
            }

        }

        public void initialize(CallableStatement callableStatement) throws SQLException, F1Exception {

            // Reads values only for stored procedures with output parameters, after execution.
            if (isQueryStoredProcedure() && m_parameters.getOutputParameterCount() > 0) {

                DatabaseQueryParameter[] inputOutputParameters = m_parameters.get();

                for (DatabaseQueryParameter element : inputOutputParameters) {
                    if (element.isOutputParameter()) {
                        setParameterValue(callableStatement, (DatabaseQueryParameterImpl)element);
                    }
                }

            }

        }

        /**
         * Reads each output by SQL type family at position index + 1: integers through getInt,
         * which gives 0 for SQL NULL; character types through getString with null turned into "";
         * floating and decimal types through getDouble; date and time types through getTimestamp.
         * Other types, such as ORACLE_CURSOR_TYPE, are left untouched.
         */
        public void setParameterValue(CallableStatement callableStatement, DatabaseQueryParameterImpl parameter) throws SQLException, F1Exception {

            switch (parameter.getSQLType()) {

                case java.sql.Types.BIT:
                case java.sql.Types.TINYINT:
                case java.sql.Types.SMALLINT:
                case java.sql.Types.INTEGER: {
                    parameter.setOutputValue(callableStatement.getInt(parameter.getIndex() + 1));
                    break;
                }

                case java.sql.Types.CHAR:
                case java.sql.Types.VARCHAR:
                case java.sql.Types.LONGVARCHAR: {
                    String value = callableStatement.getString(parameter.getIndex() + 1);
                    if (value == null) {
                        value = "";
                    }
                    parameter.setOutputValue(value);
                    break;
                }

                case java.sql.Types.FLOAT:
                case java.sql.Types.DOUBLE:
                case java.sql.Types.REAL:
                case java.sql.Types.DECIMAL:
                case java.sql.Types.NUMERIC: {
                    parameter.setOutputValue(callableStatement.getDouble(parameter.getIndex() + 1));
                    break;
                }

                case java.sql.Types.TIMESTAMP:
                case java.sql.Types.DATE:
                case java.sql.Types.TIME: {
                    parameter.setOutputValue(callableStatement.getTimestamp(parameter.getIndex() + 1));
                    break;
                }

            }
        }

        /**
         * Types.OTHER is registered together with its type name; every other output type is
         * registered by its code alone.
         */
        private void registerOutParametersForStoredProcedure(CallableStatement statement) throws SQLException {
            if (m_parameters.getOutputParameterCount() > 0) {
                DatabaseQueryParameter[] parameterList = m_parameters.get();
                for (DatabaseQueryParameter element : parameterList) {
                    if (element.isOutputParameter()) {
                        if (element.getSQLType() == java.sql.Types.OTHER) {
                            statement.registerOutParameter(element.getIndex() + 1, java.sql.Types.OTHER, element.getDataTypeName());
                        } else {
                            statement.registerOutParameter(element.getIndex() + 1, element.getSQLType());
                        }
                    }
                }
            }
        }

    }

    /**
     * Walks the statement's results as soon as it is built. m_result ends on the requested result
     * set, left open, or on the last one seen.
     */
    private class QueryResults {

        public final Statement m_stmt;
        private java.sql.ResultSet m_result;
        public DatabaseQueryMetaData m_ResultSets[];

        public QueryResults(QueryExecution queryExecution, DatabaseMetaData dbMetaData, boolean cacheIt, int index) throws SQLException, F1Exception {
            m_stmt = queryExecution.getStatement();
            initialize(queryExecution, dbMetaData, cacheIt, index);
        }

        private void initialize(QueryExecution queryExecution, DatabaseMetaData dbMetaData, boolean cacheIt, int index) throws SQLException, F1Exception {

            // Counts result sets only; update counts are skipped without using up an index.
            int rsIndex = 0;

            Vector<DatabaseQueryMetaData> v = null;
            if (index == -1) {
                v = new Vector<DatabaseQueryMetaData>();
            }

            // The walk ends only when there is no result set and the update count is -1, the JDBC
            // signal that no results remain.
            while (queryExecution.hasResultSet() || m_stmt.getUpdateCount() != -1) {

                if (queryExecution.hasResultSet()) {

                    m_result = queryExecution.getResultSet();
                    // When every result set is collected, each one's metadata goes into its own
                    // cache slot, numbered by the order in which they were collected.
                    if (index == -1 && m_result != null) {
                        DatabaseQueryMetaData cmd = getResultSetFields(m_result.getMetaData(), dbMetaData, cacheIt, v.size());
                        v.addElement(cmd);
                    }

                    // Returning here leaves the statement on the requested result set. Example:
                    // for index 1, set 0 is passed over, rsIndex becomes 1, and the next set found
                    // returns.
                    if (rsIndex == index) {
                        return;
                    }

                    ++rsIndex;

                }

                queryExecution.getMoreResults();

            }

            if (index == -1 && m_result != null) {
                m_result.close();
            }

            // Oracle ref-cursor OUT parameters count as further result sets after the regular
            // ones, in parameter order. Example: with no regular result set and two cursor
            // outputs, index 1 selects the second cursor.
            if (isQueryStoredProcedure() && m_parameters.getOutputParameterCount() > 0) {

                CallableStatement stmt = (CallableStatement)m_stmt;
                DatabaseQueryParameter[] params = m_parameters.get();

                for (int x = 0; x < params.length; x++) {
                    DatabaseQueryParameter param = params[x];
                    if (param.isOutputParameter()) {
                        switch (param.getSQLType()) {
                            case ORACLE_CURSOR_TYPE: {
                                if (index == -1 || rsIndex == index) {
                                    m_result = getOracleRefCursor(stmt, param.getIndex() + 1);
                                    if (index == -1 && m_result != null) {
                                        DatabaseQueryMetaData cmd = getResultSetFields(m_result.getMetaData(), dbMetaData, cacheIt,
                                                v.size());
                                        v.addElement(cmd);
                                        // When collecting all result sets, each cursor is closed
                                        // once its metadata is taken.
                                        m_result.close();
                                    }

                                    if (rsIndex == index) {
                                        return;
                                    }
                                }
                                ++rsIndex;
                                break;
                            }
                        }
                    }
                }

            }

            if (index == -1) {
                int size = v.size();
                // Finding no result set at all is an error, code 104, when every result set was
                // requested.
                if (size == 0) {
                    m_ResultSets = null;
                    throw new F1Exception((short) 104);
                } else {
                    m_ResultSets = new DatabaseQueryMetaData[size];
                    for (int i = 0; i < size; ++i) {
                        m_ResultSets[i] = v.elementAt(i);
                    }
                }
            }

        }
    }

    /**
     * Pool callback for refresh. runQuery executes the query, finish builds metadata and the row
     * source under the book lock, cancel drops the results, and cleanup closes what no row source
     * took over before releasing the execution.
     */
    private class QueryCallback implements QueryPool.QueryCallback {

        private QueryResults m_qryResults;

        @Override
        public void runQuery() throws Exception {

            Throwable mainThreadException = null;

            try {

                assert getLogger().entering("Query name: " + getName());

                // When isCacheFilled reports true, no connection is opened and finish has nothing
                // to do.
                if (!isCacheFilled()) {

                    m_queryExecution.setConnection(getConnection());

                    if (m_queryExecution.hasConnection()) {
                        QueryResults results = executeQuery(m_queryExecution.getConnection());
                        // Only results holding a result set are kept; otherwise cleanup closes the
                        // statement and connection.
                        if (results.m_result instanceof java.sql.ResultSet) {
                            m_qryResults = results;
                        }
                    }
                }

            } catch (Exception e) {
                mainThreadException = e;
                // throwException rethrows, so the pool sees the failure after the finally block
                // logs it. Non-Exception throwables are wrapped as F1Exception code 76 first.
                m_queryExecution.throwException(e);

            } catch (Throwable th) {
                mainThreadException = th;
                m_queryExecution.throwException(new F1Exception((short) 76, th));
            }

            finally {

                if (mainThreadException != null) {
                    getLogger().warning("Query threw an exception. name=" + JdbcQuery.this.getName());
                    getLogger().threadSafeLogException(mainThreadException);
                }

            }

            assert getLogger().exiting("Query name: " + getName());
            
        }

        @Override
        public void finish(Throwable mainThreadException) throws Exception {

            assert getLogger().entering("Query name=" + getName() + " has results=" + (m_qryResults != null));

            if (m_qryResults != null) {

                JdbcQuery.this.getBook().getLock();
                try {
                    DatabaseMetaData dbMetaData = getDatabaseMetaData(m_queryExecution.getConnection());

                    java.sql.ResultSet results = m_qryResults.m_result;
                    // Metadata goes into the cache when the cache is set to always cache or is
                    // already filled.
                    boolean bCacheIt = (isAlwaysCache() || isCacheFilled());
                    getResultSetFields(results.getMetaData(), dbMetaData, bCacheIt, getResultSetToUse());

                    // From here the row source's ResultSet owns the connection, statement and
                    // result set.
                    RowSource rowSource = createRowSource(m_qryResults, m_queryExecution.getConnection());
                    if (rowSource != null) {
                        setResultRowSource(rowSource);
                    }
                } finally {
                    JdbcQuery.this.getBook().releaseLock();
                }
            }
            
            assert getLogger().exiting("Query name: " + getName());
            
        }

        @Override
        public void cancel(Throwable mainThreadException) {

            assert getLogger().entering("Query cancelled. name=" + JdbcQuery.this.getName());

            // Results are dropped so cleanup closes the execution's statement and connection.
            m_queryExecution.cancel();
            m_qryResults = null;

            assert getLogger().exiting("Query name: " + getName());
            
        }

        @Override
        public void cleanup(Throwable mainThreadException) throws F1Exception, IOException, SQLException {

            assert getLogger().entering("QueryCallback.cleanup() query name=" + getName());
                        
            // Resources are closed only when no row source took them over.
            if (m_qryResults == null) {
                m_queryExecution.close();
            }

            releaseQueryExecution();

            assert getLogger().exiting("Query name: " + getName());
            
        }

    }
    
    /**
     * Pool callback used by executeQuery. runQuery executes with the values captured at
     * construction, the caller reads the results through getResults, and cleanup releases the
     * execution.
     */
    private class ExecuteQueryCallback implements QueryPool.QueryCallback {

        private QueryResults m_results;
        private final int m_limit;
        private final String m_query;
        private final int m_resultSetToUse;
        private final boolean m_bCacheIt;
        
        public ExecuteQueryCallback(int limit, String query, int resultSetToUse, boolean bCacheIt) {
            m_limit = limit;
            m_query = query;
            m_resultSetToUse = resultSetToUse;
            m_bCacheIt = bCacheIt;
        }

        public QueryResults getResults() {
            return m_results;
        }

        @Override
        public void runQuery() throws Exception {
            
            assert getLogger().fine("ExecuteQueryCallback.runQuery(): calling doExecuteQuery. query=" + JdbcQuery.this.getName());

            try {
                
                m_results = doExecuteQuery(m_limit, m_query, m_resultSetToUse, m_bCacheIt);
                
            } catch (Exception e) {
                assert com.obvivio.util.Debug.dumpDebugInfo(e, "doExecuteQuery() threw an exception. query=" + JdbcQuery.this.getName());
                // Rethrown so the pool and then executeQuery's caller see the failure.
                m_queryExecution.throwException(e);
                
            } finally {
                
                assert getLogger().fine("ExecuteQueryCallback.runQuery(): exiting. query=" + JdbcQuery.this.getName());

            }

        }

        @Override
        public void finish(Throwable mainThreadException) throws Exception {
            try {
                assert getLogger().fine("ExecuteQueryCallback.finish() called. Query=" + JdbcQuery.this.getName());        
            } catch (Exception e) {
                assert com.obvivio.util.Debug.dumpDebugInfo(e, "Query threw an exception. name=" + JdbcQuery.this.getName());        
                m_queryExecution.throwException(e);
            }

        }

        @Override
        public void cancel(Throwable mainThreadException) throws Exception {
           
            assert getLogger().fine("ExecuteQueryCallback.cancel() starting. name=" + JdbcQuery.this.getName());
            m_queryExecution.cancel();
            assert getLogger().fine("ExecuteQueryCallback.cancel() completed. name=" + JdbcQuery.this.getName());

        }

        @Override
        public void cleanup(Throwable mainThreadException) throws Exception {
            assert getLogger().fine("ExecuteQueryCallback.cleanup starting. name=" + JdbcQuery.this.getName());
            releaseQueryExecution();
            assert getLogger().fine("ExecuteQueryCallback.cleanup completed. name=" + JdbcQuery.this.getName());
        }

    }
    
    /**
     * Per-run state: the connection, prepared statement, parameter values keyed by one-based
     * position, pre-parsed SQL, a cancel flag, and whether the current result is a result set. The
     * order is setConnection, setParameterValues and setParsedQuery, then prepare and execute,
     * then the result accessors, and finally close or cancel.
     */
    private final class QueryExecution {

        private boolean m_bCancelled;
        private WrappedConnection m_conn;
        private PreparedStatement m_stmt;
        private boolean m_bResultSet;
        private Map m_parameterValues;
        private String m_parsedQuery;

        public WrappedConnection getConnection() {
            return m_conn;
        }

        public boolean hasConnection() {
            return m_conn != null;
        }

        public void setConnection(WrappedConnection conn) {
            m_conn = conn;
        }

        /**
         * Simply rethrows the exception, so callback catch blocks can pass failures on.
         */
        public void throwException(Exception e) throws Exception {
            throw e;
        }

        public PreparedStatement getStatement() {
            return m_stmt;
        }

        public boolean hasStatement() {
            return m_stmt != null;
        }

        public void setStatement(PreparedStatement stmt) {
            m_stmt = stmt;
        }

        /**
         * Closes the statement and then the connection. Parameter values and the cancel flag are
         * kept.
         */
        public void close() throws SQLException {
            
            if (hasStatement()) {
                getStatement().close();
                m_stmt = null;
            }

            if (hasConnection()) {
                getConnection().close();
                m_conn = null;
            }

            m_parsedQuery = null;
            m_bResultSet = false;

        }

        public void prepare(String query) throws SQLException, F1Exception {
            
            // A null query with stored parsed text reuses that text without parsing again. Either
            // way the call-syntax rewrite is not applied here.
            if (query == null && m_parsedQuery != null) {
                setStatement(prepareQuery(getConnection(), m_parsedQuery, true, false));
            } else {
                setStatement(prepareQuery(getConnection(), query, false, false));
            }
            
            setStatementParameterValues();
            
        }

        public boolean isCancelled() {
            return m_bCancelled;
        }
        
        private void setStatementParameterValues() throws SQLException, F1Exception {

            // Null values are skipped and their positions left unbound. The Informix flag is
            // passed to the value binding.
            if (hasParameterValues()) {

                boolean isInformix = isInformix();

                for (Iterator i = m_parameterValues.keySet().iterator(); i.hasNext();) {

                    Integer key = (Integer)i.next();

                    JDBCValue parameterValue = (JDBCValue)m_parameterValues.get(key);

                    if (parameterValue != null) {
                        parameterValue.setJDBCStatement(getStatement(), key, isInformix);
                    }

                }

            }

        }

        private boolean hasParameterValues() {
            return m_parameterValues != null;
        }

        /**
         * This helper and the ones after it log failures only under assertions and never throw, so
         * the cancel sequence carries on.
         */
        private void cancelStatement() {
            if (hasStatement()) {
                try {
                    getStatement().cancel();
                } catch (SQLException cancelStatementException) {
                    assert com.obvivio.util.Debug.dumpDebugInfo(cancelStatementException,
                            "Tried to cancel a query, but it threw an exception");
                }
            }
        }


        private void clearStatementWarnings() {
            if (hasStatement()) {
                try {
                    getStatement().clearWarnings();
                } catch (SQLException clearStatementWarningsException) {
                    assert com.obvivio.util.Debug.dumpDebugInfo(clearStatementWarningsException,
                            "Tried to clear statement warnings, but it threw an exception");
                }
            }
        }

        private void clearConnectionWarnings() {
            if (hasConnection()) {
                try {
                    getConnection().getConnection().clearWarnings();
                } catch (SQLException clearConnectionWarningsException) {
                    assert com.obvivio.util.Debug.dumpDebugInfo(clearConnectionWarningsException,
                            "Tried to clear connection warnings, but it threw an exception");
                }
            }
        }

        private void closeStatement(PreparedStatement preparedStatement) {
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (SQLException closeStatementException) {
                    assert com.obvivio.util.Debug.dumpDebugInfo(closeStatementException,
                            "Tried to close a query, but it threw an exception");
                }
            }
        }

        private void closeStatement() {
            if (hasStatement()) {
                // Oracle statements are closed on a background thread; others are closed right
                // away.
                if (isOracle()) {
                    closeOracleStatement();
                } else {
                    closeStatement(getStatement());
                }
            }
        }

        private void closeOracleStatement() {
            // The statement and connection are detached first, so a later close does not touch
            // them. A new thread then closes the detached statement and the connection returned by
            // reinitConnection, without making the cancelling thread wait.
            if (hasConnection() && hasStatement()) {
                try {
                    PreparedStatement oracleTempStatement = getStatement();
                    setStatement(null);
                    setConnection(null);
                    CloseOracleQuery cancelOracleQuery = new CloseOracleQuery(getJDBCConnection().reinitConnection(), oracleTempStatement);
                    new Thread(cancelOracleQuery).start();
                } catch (SQLException connectionException2) {
                    assert com.obvivio.util.Debug.dumpDebugInfo(connectionException2,
                            "Tried to cancel an Oracle Query, but it threw an exception");
                }
            }
        }

        private class CloseOracleQuery implements Runnable {

            private final Connection m_connection;
            private final PreparedStatement m_statement;

            private CloseOracleQuery(Connection connection, PreparedStatement statement) {
                m_connection = connection;
                m_statement = statement;
            }

            @Override
            public void run() {
                QueryExecution.this.closeStatement(m_statement);
                if (m_connection != null) {
                    try {
                        m_connection.close();
                    } catch (SQLException closeConnectionException) {
                        assert com.obvivio.util.Debug.dumpDebugInfo(closeConnectionException,
                                "Tried to close a connection, but it threw an exception");
                    }
                }
            }

        }
        
        /**
         * Acts only before a result set is available. The flag is set first so execute can notice
         * the cancel. Each later step runs in a finally block so all of them are attempted, and
         * the statement reference is cleared at the end.
         */
        public void cancel() {
            
            assert getLogger().fine("Query cancelled. name=" + JdbcQuery.this.getName() + " thread=" + Thread.currentThread().getName());

            if (!hasResultSet()) {

                m_bCancelled = true;

                try {
                    cancelStatement();
                } finally {
                    try {
                        clearStatementWarnings();
                    } finally {
                        try {
                            clearConnectionWarnings();
                        } finally {
                            try {
                                closeStatement();
                            } finally {
                                setStatement(null);
                            }
                        }
                    }
                }

            }
        }

        /**
         * Testing hook that runs only with assertions enabled. A query name containing ":delay="
         * after its first character sleeps for the number of seconds that follows. Example:
         * "Orders:delay=5" sleeps 5000 ms and then throws SQLException if cancel ran meanwhile.
         * Text that is not a number only logs. It returns true so it can sit inside an assert.
         */
        public boolean delayExecution() throws SQLException {

            final IndirectValue<SQLException> result = new IndirectValue<SQLException>(null);

            // A query name containing ":delay=<seconds>" delays its execution when assertions are enabled
            assert new com.obvivio.util.Debug.AssertBlock()
            {

                @Override
                protected void run()
                {
                    assert getLogger().fine("delayExecution() started... query name=" + JdbcQuery.this.getName() + " thread=" + Thread.currentThread().getName());
                    int index = JdbcQuery.this.getName().indexOf(":delay=");
                    if (index > 0) {

                        int delayTime;
                        boolean badNumberFormat = true;

                        int nextIndex = JdbcQuery.this.getName().indexOf('=', index);
                        if (JdbcQuery.this.getName().length() > nextIndex + 1) {
                            try {
                                delayTime = Integer.valueOf(JdbcQuery.this.getName().substring(nextIndex + 1)).intValue();
                                assert getLogger().fine("\t*** forcing " + delayTime + "-second delay for this query ***");
                                Thread.sleep(delayTime * 1000);
                                if (m_queryExecution.isCancelled()) {
                                    assert getLogger().fine("\t*** query execution was cancelled during forced delay***");
                                    result.set(new SQLException("Query was cancelled"));
                                    return;
                                }
                                assert getLogger().fine("\t*** resuming query execution ***");
                                badNumberFormat = false;
                            } catch (NumberFormatException e) {
                                assert com.obvivio.util.Debug.dumpDebugInfo(e, "Why we get this?");
                            } catch (InterruptedException e) {
                                assert com.obvivio.util.Debug.dumpDebugInfo(e, "during sleep");
                            }
                        }
                        if (badNumberFormat) {
                            assert getLogger().fine("Number format is bad. Unable to delay query.");
                        }

                    }
                }

            }.result();

            if (result.get() != null) {
                throw result.get();
            } else {
                return true;
            }

        }

        public void execute() throws SQLException, F1Exception {

            try {
              
                long start = System.currentTimeMillis();
                // The result of execute tells whether the first result is a result set.
                m_bResultSet = getStatement().execute();
                long end = System.currentTimeMillis();
                assert getLogger().fine("Query[" + getName() + "] took " + (end - start ) + "ms to run.");

                // A cancel that arrived while execute was running turns the outcome into
                // F1Exception code 92, after warnings are cleared.
                if (m_bCancelled) {
                    if (hasConnection()) {
                        getConnection().getConnection().clearWarnings();
                    }
                    if (hasStatement()) {
                        getStatement().clearWarnings();
                    }
                    if (hasResultSet()) {
                        getResultSet().clearWarnings();
                    }
                    throw new F1Exception((short) 92);
                }

            } catch (SQLException e) {
                assert com.obvivio.util.Debug.dumpDebugInfo(e, "Execute statement threw an exception");
                throw e;
            }

        }

        public boolean hasResultSet() {
           // Follows the last execute or getMoreResults; it is false for an update count or the
           // end of the results.
           return m_bResultSet;
        }

        public java.sql.ResultSet getResultSet() throws SQLException {
            return getStatement().getResultSet();
        }

        public void getMoreResults() throws SQLException {
            // By JDBC default this closes the current result set before moving on.
            m_bResultSet = getStatement().getMoreResults();
        }

        public DatabaseMetaData getMetaData() throws SQLException {
            return getConnection().getMetaData();
        }

        public void setParameterValues(Map parameterValues) {
            m_parameterValues = parameterValues;
        }

        public void setParsedQuery(String parsedQuery) {
            m_parsedQuery = parsedQuery;
        }

    }

    public static boolean isValidResultSetType(int type) {

        // Only ORACLE_CURSOR_TYPE is accepted; every other code gives false.
        switch (type) {
            case ORACLE_CURSOR_TYPE:
                return true;
            default:
                return false;
        }

    }

}
