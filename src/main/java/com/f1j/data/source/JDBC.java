package com.f1j.data.source;

import com.f1j.data.InvalidStateException;
import com.f1j.data.jdbc.ConnectionInfo;
import com.f1j.data.jdbc.ConnectionManager;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DatabaseQuery;
import com.f1j.data.query.DatabaseQueryParameter;
import com.f1j.impl.data.jdbc.ConnectionUtils;
import com.f1j.impl.data.jdbc.sourcedef.JDBCSourceDef;
import com.f1j.impl.data.jdbc.sourcedef.JDBCSourceDefImpl;
import com.f1j.impl.data.source.Evaluator;
import com.f1j.ss.BookImpl;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;
import com.f1j.util.Helpers;
import com.f1j.util.Mutable;
import com.f1j.util.StringHelpers;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.StringTokenizer;

/**
* Defines a JDBC (Java Database Connectivity) or JNDI (Java Naming and Directory Interface) connection
* for retrieving data from external databases. The JDBC or JNDI connection contains information that the
* application uses to open a database connection. For example, JDBC connection information includes the
* database "URL", (sometimes referred to as a "connect string"), a user ID, and password.
* Use the JDBC object to specify a JDBC or JNDI connection and then to run queries on the connection.
* If the application can connect to the specified database using the connection information contained
* in the JDBC object, <i>isValid</i> returns true.
*/
public class JDBC extends SourceImpl implements Source, Query, ParameterizedQuery, ConnectionManager {
    // Current connection information/configuration
    protected String m_currentDriverName = null;
    /**
     * These hold the evaluated settings of the last connection that was opened and kept.
     * establishConnection compares the next request against them and reconnects when any of them
     * differs.
     */
    protected String m_currentDatabaseURL = null;
    protected String m_currentUserName = null;
    protected String m_currentPassword = null;
    protected Properties m_currentProperties = null; // advance properties

    // Connection fields
    private Driver m_driver = null;
    /**
     * When true, driver name, database, user name and password are passed through Evaluator with
     * the book before use. When false, they are used as stored.
     */
    private boolean m_bCanEvaluate = true;
    protected Connection m_connection = null;
    protected int m_connectionFlags = 0;
    protected JDBCSourceDef m_def;

    /**
     * A user supplied connection is never closed or released by this object. Its owner remains
     * responsible for it.
     */
    private boolean m_userSuppliedConnection = false;
    
    // Optimization flag selecting one of a set of predefined options used to optimize connection usage.
    private int m_connectionUseOptimizationFlag = 0; //default to use single connection for all queries
    /**
     * This is a bit tested within m_connectionFlags, not a value of
     * m_connectionUseOptimizationFlag.
     */
    public static final int kConnectionIsOracle = 1;
    public static final int CF_USE_SINGLE_CONNECTION_FOR_ALL_QUERIES = 0;
    public static final int CF_OPTIMIZE_FOR_CONNECTION_POOL_USE = 1; // Use a new connection instance for each query

    /**
    *
    * Copy constructor
    *
    * @param src source from which to make copy
    * @param copyInfo context for copy
    */
    protected JDBC(JDBC src, CopyInfo copyInfo) {
        // m_def is not assigned here; sharedCopy clones it from the source.
        super(src,copyInfo);
    }

    /**
    *
    * Constructor
    *
    * @param name name of this source
    * @param book book in which this source is located
    */
    public JDBC(String name, BookImpl book) {
        super(name, book);
        m_def = new JDBCSourceDefImpl(name);
    }
    
    public short getType(){
        return 0;
    }
    
    public void setName(String aName) throws F1Exception {
        super.setName(aName);
        m_def.setName(aName);
    }

    /**
     * Tests whether this JDBC instance is the dataSetCache of the Source Collection.
     * @return true if this is the DataSetCache or false if it is not.
     */
    public boolean isDataSetCache(){
        return this == getBook().getDataSourceCollection().getDataSetCacheDataSource();
    }

    public WrappedConnection getConnection() throws SQLException {
        // The wrapped connection is null when establishConnection fails.
        return new WrappedConnection(establishConnection(), m_connectionUseOptimizationFlag);
    }
    
    public Connection getJDBCConnection() throws SQLException{
    	return getConnection().getConnection();
    }
    public java.lang.String getCurrentDriverClassName()
    {
    	return getDriverName();
    }
    public int getConnectionUseOptimizationFlag() {
    	return m_connectionUseOptimizationFlag;
    }
    public void setConnectionUseOptimizationFlag(int optimizationFlag) {
    	// Any other value is ignored without marking the source modified.
    	if(optimizationFlag == CF_USE_SINGLE_CONNECTION_FOR_ALL_QUERIES || optimizationFlag == CF_OPTIMIZE_FOR_CONNECTION_POOL_USE) {
    		m_connectionUseOptimizationFlag = optimizationFlag;
    		setModified();
    	}
    }
    public Properties getAdvancedConnectionProperties() {
    	return m_def.getAdvancedConnectionProperties();
    }
    public void setAdvancedConnectionProperties(Properties props) {
    	m_def.setAdvancedConnectionProperties(props);
    }
    public boolean isUserSuppliedConnection() {
    	return m_userSuppliedConnection;
    }
    /**
     * Returns the driver template information of this source.
     * @return the driver template information
     */
    public DriverTemplateInfo getDriverTemplateInfo() {
    	return m_def.getDriverTemplateInfo();
    }
    /*
     * Set the driver template information of this source
     */
    public void setDriverTemplateInfo(DriverTemplateInfo info) {
    	m_def.setDriverTemplateInfo(info);
    }
    /**
     * Synchronized. Attempts to connect to the database identified by JDBC connection information.
     *
     * @return null if the connection fails, otherwise the connection.
     * @exception SQLException if problem with connection information
     */
    public synchronized Connection establishConnection() throws java.sql.SQLException {
        // These evaluated values, not the raw ones, are compared with the current values, so a
        // change in an evaluated expression also forces a reconnect.
        String driverName    = getEvaluatedDriverName();
        String databaseURL  = getEvaluatedDatabase(); // "database connect string"
        String userName     = getEvaluatedUserName();
        String password     = getEvaluatedPassword();
        
        // For a user supplied connection, releaseConnection does nothing, so that connection is
        // kept.
        if(isDifferentFromExistingConnection(driverName, databaseURL, userName, password, getAdvancedConnectionProperties())) {
        	releaseConnection();
        }
       
        boolean bRet = false;
        // If the user created the connection we are set
        if (m_userSuppliedConnection) {
            bRet = true;
        }
        else {
        	// A non-empty JNDI name takes precedence over the driver name and database URL.
        	if(m_def.getJndiName() != null && m_def.getJndiName().length() > 0) {
        		bRet = connectViaJNDI(userName,password);
        	} else {
        		bRet = connectViaJDBC(userName, password, driverName, databaseURL);
        	}
        }

        Connection returnConn = m_connection;
        // In pool mode the connection is handed to the caller, who then owns it, and the field is
        // cleared so the next call opens a new one.
        if(!m_userSuppliedConnection && m_connectionUseOptimizationFlag == CF_OPTIMIZE_FOR_CONNECTION_POOL_USE) {
        	m_connection = null;
        }
        // Current values are recorded only while a connection is still held. In pool mode
        // m_connection was just cleared, so they stay unchanged.
        if(bRet && m_connection != null) {
        	setCurrentValues(driverName, databaseURL, userName, password, getAdvancedConnectionProperties());
        }
        // Null on failure. A user supplied connection is returned as it is, even when null.
        return bRet ? returnConn : null;
    }
    
    protected boolean connectViaJDBC(String userName, String password, String driverName, String databaseURL) throws SQLException {
        String jdbcDriverClassName = com.f1j.data.jdbc.ConnectionInfo.convertOldActuateDriverToNewActuateDriver(driverName);
        // Only try to get driver once
        if (m_driver == null) {
            m_driver = ConnectionUtils.getInstance().registerDriver(getGroup(),jdbcDriverClassName);
        }

        if (m_driver != null) {
            // An open connection is reused. Only a missing or closed one is replaced.
            if (m_connection == null || m_connection.isClosed()) {
            	Properties advancedProperties = getAdvancedConnectionProperties();
            	// Set user name and password as those, if available, are what is used to connect.
				if (advancedProperties != null && !advancedProperties.isEmpty()) {
					if (userName != null) {
						advancedProperties.put("user", userName);
					}
					if (password != null) {
						advancedProperties.put("password", password);
					}
					m_connection = establishConnection(jdbcDriverClassName,
							databaseURL, advancedProperties);
				} else {
					m_connection = establishConnection(jdbcDriverClassName,
							databaseURL, userName, password);
				}
            }
        }

        // False when the driver could not be registered, even if a connection were held.
        return m_driver != null && m_connection != null;
    }
    protected java.sql.Connection establishConnection(String driverName, String databaseURL
    		, String userName, String password)
    throws java.sql.SQLException {
    	return getBook().getDataSourceCollectionImpl().getJDBCConnection(driverName, databaseURL, userName, password, null);
    }
    
    protected java.sql.Connection establishConnection(String driverName, String databaseURL
    		, Properties props)
    throws java.sql.SQLException {
    	// User name and password are passed as null because they travel inside props.
    	return getBook().getDataSourceCollectionImpl().getJDBCConnection(driverName, databaseURL, null, null, props);
    }
    protected boolean connectViaJNDI(String userName, String password) throws SQLException {
    	try {
    		// Any failure, checked or unchecked, is rethrown as an SQLException carrying only the
    		// original message.
    		m_connection = ConnectionUtils.getInstance().getJNDIConnection(getJndiName(),userName,password);
    		return m_connection != null;
    	}
    	catch (Exception e) {
    		assert Debug.dumpDebugInfo(e,"Failed establish connection from JNDI name");
    		throw new SQLException(e.getLocalizedMessage());
    	}
    }
    /**
     * JNDI Name for this datasource. If the name is not null or empty the engine will use the registered
     * data source for the name
     *
     * @return JNDI Name or empty string
     */
    public java.lang.String getJndiName() {
        return m_def.getJndiName();
    }

    /**
     * JNDI Name for this datasource. If the name is not null or empty the engine will use the registered
     * data source for the name
     *
     * @param newValue JNDI Name or empty string
     */
    public void setJndiName(java.lang.String newValue) {
        m_def.setJndiName(newValue);
        sourceModified();
    }

    /**
     * Returns the Database Connection value.
     * Use this property to set the database to query, for example, "jdbc:msql://MyHost:1112/db3"
     *
     * @return database connection string.
     */
    public String getDatabase() {
        return m_def.getDatabase();
    }

    /**
     * Same as <I>getDatabase</I>, but evaluates it prior to returning it when evaluation is enabled.
     *
     * @return evaluated database connection string.
     */
    public String getEvaluatedDatabase() {
        return m_bCanEvaluate ? Evaluator.evaluate(m_def.getDatabase(), m_book) : m_def.getDatabase();
    }

    /**
     * Returns the driver name,
     * for example, "com.imaginary.sql.msqlDriver".
     *
     * @return driver name string.
     */
    public String getDriverName() {
        return m_def.getDriverName();
    }

    /**
     * Same as <I>getDriverName</I>, but evaluates it prior to returning it when evaluation is enabled.
     *
     * @return evaluated driver name string.
     */
    public String getEvaluatedDriverName() {
        return m_bCanEvaluate ? Evaluator.evaluate(m_def.getDriverName(), m_book) : m_def.getDriverName();
    }

    /**
     * Returns the user id to issue with login requests.
     *
     * @return user name string.
     */
    public String getUserName() {
        return m_def.getUserName();
    }

    /**
     * Same as <I>getUserName</I>, but evaluates it prior to returning it when evaluation is enabled.
     *
     * @return evaluated user name string.
     */
    public String getEvaluatedUserName() {
        return m_bCanEvaluate ? Evaluator.evaluate(m_def.getUserName(), m_book) : m_def.getUserName();
    }

    /**
     * Returns the password to issue with login requests.
     *
     * @return password string.
     */
    public String getPassword() {
        return m_def.getPassword();
    }

    /**
     * Same as <I>getPassword</I>, but evaluates it prior to returning it when evaluation is enabled.
     *
     * @return evaluated password string.
     */
    public String getEvaluatedPassword() {
        return m_bCanEvaluate ? Evaluator.evaluate(m_def.getPassword(), m_book) : m_def.getPassword();
    }

    /**
     * Contains Parameters
     *
     * Returns true - if the query contains parameters
     * Returns false - if the query doesn't contain parameters
     *
     * @return whether or not there are query parameters
     */
    public boolean isContainsParameters() {
        DataQuery query = getFirstDataQuery(false);

        // Only the first query is consulted. False when there is none.
        return query != null ? ((DatabaseQuery)query).getParameterCollection().isContainsInputParameters() : false;
    }

    public void setDatabase(String database) {
        m_def.setDatabase(database);

        // A changed database invalidates the driver template information.
        m_def.setDriverTemplateInfo(null);
        
        releaseConnection();
    	sourceModified();
    }

    /**
     * Set the driver name
     *
     * @param driverName - driver class name
     */
    public void setDriverName(String driverName) {
        // Releasing also deregisters the old driver, so the next connect registers the new one.
        // Advanced properties are cleared along with the driver name.
        m_def.setDriverName(driverName);
        releaseConnection();
    	m_def.setAdvancedConnectionProperties(null);
    	sourceModified();
    }

    /**
     * Set the user id to be used for login requests
     *
     * @param userName - user id (string)
     */
    public void setUserName(String userName) {
        // The connection is not released here. establishConnection sees the changed user name on
        // its next call and reconnects.
        m_def.setUserName(userName);
    	sourceModified();
    }

    /**
     * Set the password to be used for login requests
     *
     * @param password - password (string)
     */
    public void setPassword(String password) {
        m_def.setPassword(password);
    	sourceModified();
    }

    /**
    *
    * Attempt to release database connection
    *
    */
    protected void finalize() throws Throwable {
        // Only a managed connection is closed here. A user supplied one is left to its owner.
        releaseConnection();
        super.finalize();
    }

    /**
     * Specifies a JDBC connection that the application should use
     */
    public void setConnection(Connection connection) {
        setConnection(connection, 0);
    }

    /**
     * Specifies a JDBC connection that the application should use
     */
    public void setConnection(Connection connection, int connectionFlags) {
        // Passing the connection already held does nothing and fires no event.
        if (connection != m_connection) {
            // release old connection if it wasn't user supplied
            if (!m_userSuppliedConnection) {
                try {
                    closeConnection();
                }
                catch(Exception e) {
                    assert logException(e);
                }
            }
            // Passing null returns this source to managing its own connections.
            m_userSuppliedConnection = connection != null;
            m_connection = ConnectionUtils.getInstance().getConnectionWrapper(connection);
            m_connectionFlags = connectionFlags;

            // Make sure that the driver name is set properly
            try {
                if (m_userSuppliedConnection) {
                    // This is written to m_def directly rather than through setDriverName, so
                    // advanced properties are kept and sourceModified is not raised. The change
                    // event fires below instead.
                    m_def.setDriverName(connection.getMetaData().getDriverName());
                }
            }
            catch(SQLException e) {
                assert logException(e);
            }
            fireSourceChangedEvent();
        }
    }

    /**
    * Gets the four connection parameters (driver name, database, user name, password)
    * as a ';' separated string.
    *
    * @return the connection parameters
    */
    public String getConnectionParameters() {
        // A null evaluated driver name makes this constructor throw NullPointerException. The
        // other null fields are appended as "null".
        StringBuffer sb = new StringBuffer(getEvaluatedDriverName());
        sb.append(';');
        sb.append(getEvaluatedDatabase());
        sb.append(';');
        sb.append(getEvaluatedUserName());
        sb.append(';');
        sb.append(getEvaluatedPassword());
        return sb.toString();
    }

    /**
    * Sets the four connection parameters (driver name, database, user name, password)
    * from a ';' separated string.
    *
    * @param value the connection parameters to set
    */
    public void setConnectionParameters(String value) {
        String[] props = null;

        // Empty fields are kept in place, so "drv;;db;pw" gives an empty database. Missing
        // fields leave null entries, which the setters receive.
        if (value != null) 
        {
            props = new String[4];
            String[] tokens = value.split(";", -1);
            int i = 0, count = tokens.length;
            for (i = 0; i < count && i < props.length; i++) 
            {
                // Only the first four tokens are read: driver name, database, user name and password.
                props[i] = tokens[i];
            }
        }

    	// A non-null value always produces props, so missing fields are passed as nulls to the
    	// setters.
    	if (props != null) 
    	{
            setDriverName(props[0]);
            setDatabase(props[1]);
            setUserName(props[2]);
            setPassword(props[3]);
    	}
    }

    /**
     * Returns the verbatim query that the application uses to request data from the external database.
     *
     * @return Returns query string.
     */
    public String getQuery() {
        DatabaseQuery q = (DatabaseQuery)getFirstDataQuery(false);

        return q != null ? q.getQuery() : null;
    }

    /**
     * Returns the SQL type of a query parameter.
     *
     * @param item  -   Use this property to specify a query parameter
     * @return the SQL type of the parameter, or -1 if there is none
     */
    public int getParameterType(int item) {
        DatabaseQuery q = (DatabaseQuery)getFirstDataQuery(false);
        DatabaseQueryParameter p = q != null ? q.getParameterCollection().getParameter(item) : null;

        // -1 means there is no query or no parameter at that index.
        return p != null ? p.getSQLType() : -1;
    }

    /**
     * Returns the value associated with a query parameter.
     *
     * @param item  -   Use this property to specify a query parameter.
     * @return  A string value containing the String value of the parameter.
     */
    public String getParameterValue(int item) {
        DatabaseQuery q = (DatabaseQuery)getFirstDataQuery(false);
        DatabaseQueryParameter p = q != null ? q.getParameterCollection().getParameter(item) : null;

        return p != null ? p.getValue() : null;
    }

    /**
     * Returns the number of parameters in the current query.
     *
     * @return Number of parameters in the query
     */
    public int getParametersCount() {
        DatabaseQuery q = (DatabaseQuery)getFirstDataQuery(false);

        // -1 means there is no query at all; a query without parameters gives 0.
        return q != null ? q.getParameterCollection().getInputParameterCount() : -1;
    }

    /**
     * Sets the verbatim query that the application uses to request data from the database, for example,
     * "SELECT * FROM Orders".
     *
     * @param query	the query string
     */
    public void setQuery(String query) {
        DatabaseQuery q = (DatabaseQuery)getFirstDataQuery(true);

        q.setQuery(query, false);
    }

    /**
     * Specifies parameter values to associate with the query parameters.
     *
     * @param item      Indicates an index into an array of values for a property.
     * @param type      The SQL type of the parameter.
     * @param newValue  Specifies a parameter string.
     */
    public void setParameter(int item, int type, String newValue) throws F1Exception {
        DatabaseQuery q = (DatabaseQuery)getFirstDataQuery(true);
        q.getParameterCollection().addInputParameter(item, type, newValue);
    }

    /**
     * Use this method to release a JDBC connection to the database.
     */
    public void releaseConnection() {
        // A user supplied connection is never closed or deregistered here.
        if (!m_userSuppliedConnection) {
            try
            {
		        // Note that we release the driver as well as close the connection.
		        closeConnection();
				deregisterDriver();
            }
            catch(SQLException e) {
            }
        }
    }
    
    protected void deregisterDriver() throws SQLException{
        try
        {
            // A SecurityException is tolerated, and m_driver is cleared either way, so the next
            // connect registers the driver again.
            if (m_driver != null)
                DriverManager.deregisterDriver(m_driver);
        }
        catch ( java.lang.SecurityException e) {
            // It is ok to continue.
        }
        finally
        {
		    m_driver = null;
        }
	}
    
	protected void closeConnection() throws SQLException {
		try {
			if (m_connection != null) {
				m_connection.close();
			}
		}
		finally {
			// This is cleared even when close throws, so the current values no longer describe a
			// held connection.
			m_connection = null;
            setCurrentValues(null, null, null, null, null);
		}
	}
    
	/**
	 * This function should be called only by vendors when the current
	 * connection parameters have been known to change without this object's
	 * knowledge.  Examples when this might occurs includes password change.
	 * 
	 * @return the previous connection object, or the user supplied connection
	 * 		if there is one.
	 * @throws SQLException
	 */
	public java.sql.Connection reinitConnection() throws java.sql.SQLException {
		
		//  USER SUPPLIED CONNECTIONS: 
		// These are long lived and the client takes responsibilities for closing them
		if( m_userSuppliedConnection ){
			// Nothing is re-established for a user supplied connection.
			return m_connection; 
		}
		
		// DYNAMIC CONNECTIONS
		try {
			// Deregistering forces the driver to be registered again by establishConnection.
			deregisterDriver();
		} 
		catch ( java.sql.SQLException ex ){
			;
		}
		
		// The previous connection is not closed here. Ownership passes to the caller through the
		// return value.
		Connection prevConnection = m_connection;
		m_connection = null;
		Connection newConnection = establishConnection();
		if (newConnection != null && m_connectionUseOptimizationFlag == CF_OPTIMIZE_FOR_CONNECTION_POOL_USE) {
			try {
				newConnection.close();
			}
			catch ( java.sql.SQLException ex ){
				;
			}
		}
		return prevConnection;
	}

	/**
     * Checks that current connection information/definition can be used to establish
     * a connection to the database.  If check is successful, then return the result and release it.
     *
     * @return true if a connection can be established.  false if not.
     */
	public boolean isValid() throws Exception
	{
        try {
            // Exceptions from establishConnection propagate to the caller. The finally still runs.
            Connection conn = establishConnection();
            if (conn == null)
                return false;
            else
            {
                try
                {
                    if (!m_userSuppliedConnection)
                        conn.close();
                }
                catch(SQLException e)
                {
                //  do nothing
                }
                return true;
            }
        }
        finally {
            // This also drops any cached connection and driver, so the next query reconnects.
            releaseConnection();
        }
	}

    public Mutable sharedNewInstance(CopyInfo copyInfo) {
        return new JDBC(this, copyInfo);
    }

    public void sharedCopy(Const aConst, CopyInfo copyInfo) {
        JDBC sourceToCopy = (JDBC)aConst;

        m_def = Helpers.clone(sourceToCopy.m_def, copyInfo);
        m_driver = null;
	    // A managed connection is never shared between copies. A user supplied one is shared by
	    // reference.
	    m_connection = sourceToCopy.m_userSuppliedConnection 
	                        ? sourceToCopy.m_connection 
	                        : null;
	    m_userSuppliedConnection = sourceToCopy.m_userSuppliedConnection;
	    m_connectionUseOptimizationFlag = sourceToCopy.m_connectionUseOptimizationFlag;
	    super.sharedCopy(aConst, copyInfo);
    }

    public int compare(Const sourceToCompare, CopyInfo copyInfo) {
        int retValue = super.compare(sourceToCompare,copyInfo);

        if (retValue == 0) {
            JDBC sourceToCompareTo = (JDBC)sourceToCompare;
            // Only 0 versus non-zero is meaningful here; there is no ordering.
            retValue = m_def.equals(sourceToCompareTo.m_def, copyInfo) ? 0 : 1;
        }
        return retValue;
    }

    public void reset() {
        super.reset();
        releaseConnection();
        m_driver = null;
        // The connection is cleared before the setters run, so their releaseConnection calls find
        // nothing to close. A managed connection has already been released above.
        m_connection = null;
        setJndiName("");
        setDatabase("");
        setDriverName("");
        setUserName("");
        setPassword("");
        m_userSuppliedConnection = false;
        m_connectionUseOptimizationFlag = 0;
        // Now the driver template information
        setDriverTemplateInfo(null);
        setAdvancedConnectionProperties(null);
        setEvaluate(true);
    }

    boolean hasConnectionEstablished() throws SQLException {
        // A JNDI connection never sets m_driver, so this returns false for it.
        return m_driver != null && m_connection != null && !m_connection.isClosed();
    }

    public void checkForUnsupportedDriver() throws F1Exception {
        if (com.f1j.data.jdbc.ConnectionInfo.isODBCBridge(getEvaluatedDriverName())){
            throw new InvalidStateException(InvalidStateException.eUsingODBCBridge);
        }
    }

    public String getLogInfo() {
        ConnectionInfo info = new ConnectionInfo(this);
	
        try {
            return "Connection: " + getName() + "  Type: JDBC  Database: " + info.getDatabaseVersionString() + "  Driver: " + info.getDriverVersionString();
        }
        catch (SQLException se) {
            return "Exception trying to get JDBC log information: " + se.getMessage();
        }
    }

    public void setEvaluate(boolean bEvaluate) {
        m_bCanEvaluate = bEvaluate;
    }

    public boolean isOracle() {
        // The connection counts as Oracle if the flag bit is set, the stored driver name is
        // Oracle, or the connection reports Oracle.
        return ((m_connectionFlags & kConnectionIsOracle) > 0) ||
                com.f1j.data.jdbc.ConnectionInfo.isOracle(m_def.getDriverName())
                || com.f1j.data.jdbc.ConnectionInfo.isOracle(m_connection);
    }

    /**
     * A null argument leaves that field unchanged. Only a driver or database change releases the
     * connection, and unlike setDriverName, advanced properties are kept.
     */
    public void set(String driver, String database, String userName, String password, boolean bSourceModified) {
        boolean bChanged = false;
        boolean bDriverOrDatabaseChanged = false;

        if (driver != null && !driver.equals(getDriverName())) {
            bChanged = true;
            bDriverOrDatabaseChanged = true;
            m_def.setDriverName(driver);
        }

        if (database != null && !database.equals(getDatabase())) {
            bChanged = true;
            bDriverOrDatabaseChanged = true;
            m_def.setDatabase(database);

            // As is the case above in the call to setDatabase
            m_def.setDriverTemplateInfo(null);
         }

        if (userName != null && !userName.equals(getUserName())) {
            bChanged = true;
            m_def.setUserName(userName);
        }

        if (password != null && !password.equals(getPassword())) {
            bChanged = true;
            m_def.setPassword(password);
        }

        if (bDriverOrDatabaseChanged) {
            releaseConnection();
        }

        // sourceModified fires only when requested and when something actually changed.
        if (bSourceModified && bChanged)
            sourceModified();
    }
    
    public JDBCSourceDef getJDBCSourceDef() {
    	return Helpers.clone(m_def, CopyInfo.getCopyInfo());
    }
    
    public void setJDBCSourceDef(JDBCSourceDef definition) throws F1Exception {
    	m_def.copy(definition,CopyInfo.getCopyInfo());
    	// A null name is still passed to setName. setName also writes the name back into m_def.
    	if(m_def.getName() == null || !m_def.getName().equals(getName())) // only rename when the name differs
    		setName(m_def.getName());
    }
    private boolean isDifferentFromExistingConnection(String driver,
    		String databaseURL, String userName, String password,
    		Properties advancedProperties) {
    	// Empty properties count as null, so empty and missing properties compare equal.
    	if(advancedProperties != null && advancedProperties.isEmpty()) {
    		advancedProperties = null;
    	}
    	return !StringHelpers.equals(m_currentDriverName,driver)
		|| !StringHelpers.equals(m_currentDatabaseURL, databaseURL)
		|| !StringHelpers.equals(m_currentUserName, userName)
		|| !StringHelpers.equals(m_currentPassword, password)
		|| !equals(m_currentProperties, advancedProperties);
    }
	private void setCurrentValues(String driver, String databaseURL,
			String userName, String password, Properties advancedProperties) {
		// This is normalised the same way as in isDifferentFromExistingConnection, so that both
		// sides of the comparison agree.
		if(advancedProperties != null && advancedProperties.isEmpty()) {
		    	advancedProperties = null;
		}
		m_currentDatabaseURL = databaseURL;
		m_currentDriverName = driver;
		m_currentUserName = userName;
		m_currentPassword = password;
		m_currentProperties = advancedProperties;
	}
	private static boolean equals(Properties a, Properties b) {
		// Two nulls are equal. A single null never equals a non-null value.
		return a == b || ( a != null && b != null && a.equals(b));
	}

    
    
}
