package com.f1j.impl.data.jdbc;

import com.f1j.data.jdbc.ConnectionInfo;
import com.f1j.data.jdbc.DriverInfoFactory;
import com.f1j.data.source.Logger;
import com.f1j.impl.data.source.Evaluator;
import com.f1j.ss.BookImpl;
import com.f1j.util.Debug;
import com.f1j.util.Group;
import com.f1j.util.RscBase;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * A singleton utility class used to register JDBC drivers and to
 * establish JDBC and JNDI connections.
 */
public class ConnectionUtils
{
    //** Class-Instance Constructor / Destructor ********/

    /**
     * Static Singleton Fields.
     */
    private static final ConnectionUtils s_instance = new ConnectionUtils();
    /**
     * Returns the singleton instance of the JDBC Utility class.
     *
     * @return the JDBC Utility instance
     */
    public static ConnectionUtils getInstance ()  { return s_instance; }


    //** CONSTRUCTORS / DESTRUCTORS ********************/

    private ConnectionUtils ()  { }


    /**
     * Attempt to establish a connection to a given JDBC Data Source
     *
     * @param book used to evaluate the source definition
     * @param sourceDef to be tested
     * @return true if the appropriate information was present and the
     *          connection succeeded, otherwise false
     */
    public boolean testJDBCConnection (BookImpl book, com.f1j.data.jdbc.sourcedef.JDBCSourceDef sourceDef)
        throws SQLException
    {
        // Evaluate driver string (or get null)
        String driver = Evaluator.evaluate(sourceDef.getDriverName(), book);
        // Only a null or empty converted name skips driver loading.
        String newActuateDriver = ConnectionInfo.convertOldActuateDriverToNewActuateDriver(driver);

        Connection conn = null;
        Driver drv = null;

        // The finally block runs on success and on failure, so a test never leaves its connection
        // open or its driver instance behind.
        try {

            // if a driver is required -- try to load it
            if (newActuateDriver != null && newActuateDriver.length() > 0) {
                Group grp = book.getGroup();
                drv = registerDriver(grp, newActuateDriver);
            }

            // Get a connection
            conn = getConnection(book, sourceDef);

            return (conn != null);
        }
        finally {

            // Close the connection
            if (conn != null) {
                // Close failures are swallowed so they cannot replace the test result or the
                // exception that ended the try block.
                try {
                    conn.close();
                }
                catch (SQLException sqle) {
                    // Ignored
                }
            }

            // Deregister the driver, if one was loaded
            try {
                // drv stays null when no driver was needed or registerDriver threw, so only an
                // instance created here is deregistered.
                if (drv != null) {
                    DriverManager.deregisterDriver(drv);
                }
            }
            catch (SQLException sqle2) {
                // Ignored
            }
        }
    }


    /**
     * Attempts to establish a connection.
     *
     * @param driver the JDBC driver name
     * @param database the URL for the database
     * @param username the username to use for the connection
     * @param password the password to use for the connection
     * @return the connection
     */
    public Connection establishConnection (String driver, String database, String username, String password)
            throws SQLException
    {
        // Blank usernames and passwords are first sent as null.

        if ((username != null) && (username.length() < 1)) {
            // Empty credentials become null first; the retries below then try empty strings and,
            // for drivers matched by isOracle, a single space.
            username = null;
        }

        if ((password != null) && (password.length() < 1)) {
            password = null;
        }

        Connection conn;
        try {

            // Handle Sybase / Oracle / Informix-2x / Others using Driver Properties
            //
            if (ConnectionInfo.isSybase(driver) || ConnectionInfo.isOracle(driver) || ConnectionInfo.isInformix2x(driver)) {

                // For the driver families checked above, connection details go through Properties
                // so per-driver overrides can be merged in.
                Properties props = new Properties();

                // Allow for overriding any properties needed to support a given driver
                addOverrideDriverSpecificProps(driver, props);

                // Handle fixed driver specific options.  These override anything specified on the UI
                addFixedDriverSpecificProps(driver, username, password, props);

                // When no overrides were merged in, props stays empty and the plain user and
                // password call is used.
                if (props.size() > 0) {
                    conn = DriverManager.getConnection(database, props);
                } else {
                    conn = DriverManager.getConnection(database, username, password);
                }

            }
            /* For all other drivers - use username and password */
            else {

                try {
                    conn = DriverManager.getConnection(database, username, password);
                }
                catch (SQLException sqle) {

                    // Retry with empty strings instead of nulls
                    if (username == null || password == null) {
                        // Reached only when the first attempt failed and at least one credential
                        // was blank; a failure with both supplied is rethrown unchanged.
                        try {
                            conn = DriverManager.getConnection(database, (username == null) ? "" : username,
                                    (password == null) ? "" : password);
                        }
                        catch (SQLException sqle2) {
                            // Oracle gets a final retry with spaces
                            if (ConnectionInfo.isOracle(driver))
                                conn = DriverManager.getConnection(database, (username == null) ? " " : username,
                                        (password == null) ? " " : password);
                            else
                                throw sqle2;
                        }
                    } else {
                        throw sqle;
                    }
                }
            }


            // Do anything driver specific related to the connection before using it
            setDriverSpecificConnectionOptions(driver, conn);

            // Unlock Actuate drivers
            if (driver.indexOf("actuate.jdbc") != -1) {
                // An unlock failure is logged and ignored, so the connection is still returned.
                try {
                    unlockActuateDriver(conn);
                } catch (Exception e) {
                    Logger.getPackageLogger(ConnectionUtils.class).logException(e);
                    // ignore errors: driver version is not locked
                }
            }
        }
        catch (SQLException sqle) {

            // Now throw an SQLException with the stack of the exception
            // and the driver, database and username
            SQLException wrapperException = new SQLException("Unable to establish connection.\n\tDriver: [" + driver
                    + ']' + "\n\tURL: [" + database + ']' + "\n\tUSER: [" + username + ']');

            // The message names driver, URL and user but never the password; the original
            // exception stays reachable as the cause.
            wrapperException.initCause(sqle);

            throw wrapperException;
        }

        // Wrapping comes last, after driver options and unlock have been applied to the connection
        // the driver returned.
        return getConnectionWrapper(conn);
    }

    /**
     * Attempts to establish a connection using a Properties object.
     *
     * @param driver the JDBC driver name
     * @param url the URL for the database
     * @param props Database Properties, such as user, password, and advanced connection properties.
     * @return the connection
     */
    public Connection establishConnection (String driver, String url, Properties props) throws SQLException
    {
        Connection conn;
        // Passing null user and password means only fixed overrides are written, directly into the
        // caller's props, replacing any matching advanced property.
        try {

            // Handle fixed driver specific options.  These override anything specified on the advanced connection properties.
            addFixedDriverSpecificProps(driver, null, null, props);

            try {
                conn = DriverManager.getConnection(url, props);

                // Unlock Actuate drivers
                if (driver.indexOf("actuate.jdbc") != -1) {
                    try {
                        unlockActuateDriver(conn);
                    } catch (Exception e) {
                        Logger.getPackageLogger(ConnectionInfo.class).logException(e);
                        // ignore errors: driver version is not locked
                    }
                }
            }
            catch (SQLException sqle) {

                // Missing keys default to an empty string, so an absent credential counts as blank
                // for the retry rule below.
                String username = props.getProperty("user", "");
                String password = props.getProperty("password", "");

                // Cannot repeat attempt if blank username and password were not originally submitted.
                // Protects against multiple connection attempts that eventually lock out user account.
                if (!"".equals(username) && !"".equals(password))
                    throw sqle;

                // Work on a copy; don't alter props in-place!
                Properties retryProps = new Properties();
                retryProps.putAll(props);

                // Attempt connection with blanks instead of nulls
                try {
                    // First retry: keys that were absent now exist as empty strings.
                    retryProps.setProperty("user", username);
                    retryProps.setProperty("password", password);
                    conn = DriverManager.getConnection(url, retryProps);
                }
                catch (SQLException sqle2) {
                    // Second attempt
                    retryProps.setProperty("user", "".equals(username) ? " " : username);
                    retryProps.setProperty("password", "".equals(password) ? " " : password);
                    // Blanks are now a single space; a failure here reaches the outer catch, where
                    // it is masked and wrapped.
                    conn = DriverManager.getConnection(url, retryProps);
                }
            }
        }
        catch (SQLException sqle) {

            // Masks the first property named password, ignoring case, on a copy, so the message
            // shows no password and props stays as passed.
            String password = "password";
            Properties safeProps = props;
            Enumeration<?> propNames = props.propertyNames();
            // The loop stops once a copy exists, because safeProps then no longer equals props.
            while (propNames.hasMoreElements() && (safeProps == props)) {
                String propName = (String) propNames.nextElement();
                if ((null != propName) && propName.toLowerCase().equals(password)) {
                    safeProps = new Properties();
                    safeProps.putAll(props);
                    safeProps.setProperty(propName, "*****");
                }
            }

            // Now throw an exception with a masked copy of the properties
            SQLException wrapperException = new SQLException("Unable to establish connection.\n\tDriver: [" + driver
                    + ']' + "\n\tURL: [" + url + ']' + "\n\tPROPS: [" + safeProps.toString() + ']');
            wrapperException.initCause(sqle);

            throw wrapperException;
        }

        // Do anything driver specific related to the connection before using it
        setDriverSpecificConnectionOptions(driver, conn);

        return getConnectionWrapper(conn);
    }
 
    /**
     * Wrap the connection using the AcConnection class to can intercept some commands to the database.
     *
     * @param conn The instance of the connection to wrap.
     * @return The wrapped connection.
     */
    public Connection getConnectionWrapper (Connection conn)
    {
        // An already-wrapped connection is returned as is, so it is never wrapped twice.
        if (conn instanceof AcConnection)
            return conn;
        else
            return new AcConnection(conn);
    }
 
    /**
     * Attempts to establish a connection through a JNDI Name.
     *
     * @param jndiName the JNDI Name.
     * @param userName the username to use for the connection
     * @param password the password to use for the connection
     * @return the connection
     */
    public Connection getJNDIConnection (String jndiName, String userName, String password) throws SQLException
    {
        Connection connection;

        try {

            Object initialContext;
            Object objRef;

            Class<?> classInitialContext;
            Method methodLookup;

            Class<?> dataSourceClass;

            Class<?> portableRemoteObjectClass;
            Method methodNarrow;

            Object dataSourceRef;
            Method methodGetConnection;

            // Reflection keeps the JNDI, RMI and DataSource classes out of compile-time
            // dependencies; a missing class surfaces as an exception caught below.
            classInitialContext = Class.forName("javax.naming.InitialContext");
            if (classInitialContext != null) {
                // Reflective form of new InitialContext()
                initialContext = classInitialContext.newInstance();

                if (initialContext != null) {
                        // Reflective form of initialContext.lookup(jndiName)
                        methodLookup = classInitialContext.getMethod("lookup", new Class[] { String.class });
                        objRef = methodLookup.invoke(initialContext, new Object[] { jndiName });

                    if (objRef != null) {
                        dataSourceClass = Class.forName("javax.sql.DataSource");
                        portableRemoteObjectClass = Class.forName("javax.rmi.PortableRemoteObject");

                        // Reflective form of PortableRemoteObject.narrow(objRef, DataSource.class)
                        methodNarrow = portableRemoteObjectClass.getMethod("narrow", new Class[] { Object.class, Class.class });
                        // narrow is static, hence the null target.
                        dataSourceRef = methodNarrow.invoke(null, new Object[] { objRef, dataSourceClass });

                        // A looked-up object that is not a DataSource yields a null connection
                        // rather than a ClassCastException.
                        if ((dataSourceRef != null) && dataSourceClass.isInstance(dataSourceRef)) {
                            // Reflective form of dataSourceRef.getConnection(userName, password)
                            methodGetConnection = dataSourceClass.getMethod("getConnection", new Class[] { String.class, String.class });
                            connection = (Connection) methodGetConnection.invoke(dataSourceRef, new Object[] { userName, password });
                        } else {
                            connection = null;
                        }
                    } else {
                        connection = null;
                    }
                } else {
                    connection = null;
                }
            } else {
                connection = null;
            }

            // null means nothing usable was found; testJDBCConnection counts that as a failed
            // test.
            return connection;
        }
        catch (Exception e) {
            // The debug dump runs only with assertions enabled; the thrown SQLException carries
            // just the localized message, not the cause.
            assert Debug.dumpDebugInfo(e, "Failed establish connection from JNDI name");
            throw new SQLException(e.getLocalizedMessage());
        }
    }

    /**
     * Takes a string name representing a JDBC Driver and creates an instance of it.
     *
     * @param grp
     * @param strDriver name
     * @return the driver instance
     * @throws SQLException
     */
    public Driver registerDriver (final Group grp, final String strDriver) throws SQLException
    {
        Driver drv = null;

        try {
            // The instance is returned so a caller can deregister it later, as testJDBCConnection
            // does.
            drv = (Driver) loadClass(strDriver).newInstance();
        }
        catch (InstantiationException ie) {
            // The message is built only when getLocalizedMessage is called, from the group's
            // resources; getMessage stays null.
            throw new SQLException() {
                public String getLocalizedMessage ()
                {
                    return getConnectionErrorMessage(grp, strDriver, Resources.rscInstantionError);
                }
            };
        }
        catch (IllegalAccessException iae) {
            throw new SQLException() {
                public String getLocalizedMessage ()
                {
                    return getConnectionErrorMessage(grp, strDriver, Resources.rscAccessError);
                }
            };
        }
        catch (ClassNotFoundException cnfe) {
            SQLException e = new SQLException() {
                public String getLocalizedMessage ()
                {
                    return getConnectionErrorMessage(grp, strDriver, Resources.rscFoundError);
                }
            };
            // Only this case keeps the underlying exception as the cause.
            e.initCause(cnfe);

            throw e;
        }

        return drv;
    }

    /**
     * Gets a connection based on the JDBC Data Source.
     *
     * @param book
     * @param sourceDef
     * @return the Connection or null
     * @throws SQLException
     */
    Connection getConnection (BookImpl book, com.f1j.data.jdbc.sourcedef.JDBCSourceDef sourceDef)
            throws SQLException
    {
        Connection ret;
        // A non-empty JNDI name takes precedence over the driver and URL settings.
        if (sourceDef.getJndiName() != null && sourceDef.getJndiName().length() > 0) {
            ret = getJNDIConnection(book, sourceDef);
        } else {
            ret = getJDBCConnection(book, sourceDef);
        }

        return ret;
    }


    /**
     * Helper method to establish a connection based on the JDBCSourceDef object, rather than raw Strings.
     *
     * @param book
     * @param sourceDef
     * @return the Connection or null
     * @throws SQLException
     */
    Connection getJDBCConnection (BookImpl book, com.f1j.data.jdbc.sourcedef.JDBCSourceDef sourceDef)
            throws SQLException
    {
        // pare driver string, database url, username and password
        String driver = Evaluator.evaluate(sourceDef.getDriverName(), book);
        String newActuateDriver = ConnectionInfo.convertOldActuateDriverToNewActuateDriver(driver);
        String url = Evaluator.evaluate(sourceDef.getDatabase(), book);
        String userName = Evaluator.evaluate(sourceDef.getUserName(), book);
        String password = Evaluator.evaluate(sourceDef.getPassword(), book);

        // @TODO:  Need to get option to store adv connection properties as well.

        return getJDBCConnection(newActuateDriver, url, userName, password, sourceDef.getAdvancedConnectionProperties());
    }


    /**
     * Helper method to establish a connection with raw Strings of database information.
     *
     * @param newActuateDriver
     * @param url
     * @param userName
     * @param password
     * @param advProps
     * @return the Connection or null
     * @throws SQLException
     */
    Connection getJDBCConnection (String newActuateDriver, String url, String userName, String password,
                                  Properties advProps)
            throws SQLException
    {
        Connection conn = null;

        // Without a driver name or URL no attempt is made and null is returned.
        if (newActuateDriver != null && url != null) {

            // If there are any advanced properties, use this properties object.
            if (advProps != null && !advProps.isEmpty()) {

                // These writes go into advProps itself, overwriting any user or password already
                // there.
                if (userName != null)
                    advProps.put("user", userName);

                if (password != null)
                    advProps.put("password", password);

                // Establish connection with an advanced properties object.
                conn = establishConnection(newActuateDriver, url, advProps);
            }
            else {
                // Establish connection with the discrete properties present on the user interface.
                conn = establishConnection(newActuateDriver, url, userName, password);
            }
        }

        return conn;
    }

    /**
     * Attempts to establish a connection through a JNDI Name.
     *
     * @param book
     * @param sourceDef
     * @return the connection
     * @throws SQLException
     */
    Connection getJNDIConnection (BookImpl book, com.f1j.data.jdbc.sourcedef.JDBCSourceDef sourceDef)
            throws SQLException
    {
        // pare username and password
        String userName = Evaluator.evaluate(sourceDef.getUserName(), book);
        String password = Evaluator.evaluate(sourceDef.getPassword(), book);

        return getJNDIConnection(sourceDef.getJndiName(), userName, password);
    }


    ///////////////////////////////////////////////////////////////////////////
    // PRIVATE METHODS
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Perform any driver specific options in creating/setting the connection properties.
     * These happen only after a connection successfully established.
     *
     * @param driver the JDBC driver name
     * @param conn the JDBC connection
     */
    private void setDriverSpecificConnectionOptions (String driver, Connection conn) throws SQLException
    {
        // Runs only after connecting, and turns auto-commit off for drivers matched by isPointbase
        // or isDB2 only when it is currently on.
        if (conn != null && conn.getAutoCommit()) {

            // Pointbase and DB2 by default use autocommit
            if (ConnectionInfo.isPointbase(driver) || ConnectionInfo.isDB2(driver)) {
                conn.setAutoCommit(false);
            }

            // @TODO:  add others here if necessary
        }
    }

    /**
     * Handles fixed driver specific options (properties) when creating the connection.
     * These override anything specified on the UI (i.e., will replace the associated advanced connection property or add it).
     *
     * @param driver the JDBC driver name
     * @param props Properties object
     */
    private void addFixedDriverSpecificProps (String driver, String userName, String password, Properties props)
    {
        // Get the driver information on the fixed overrides.
        Properties fixed = DriverInfoFactory.getInstance().getDriverInfo(driver).getFixedOverrides();

        // Credentials and fixed values are written only when fixed overrides exist; fixed values
        // are written last, so they win even over user and password.
        if (fixed.size() > 0) {

            // Must add these after getting the user name and password.
            if (userName != null)
                props.put("user", userName);

            if (password != null)
                props.put("password", password);

            // Put all of the extra overrides set by the vendor.
            for (Object key : fixed.keySet()) {
                props.put(key, fixed.getProperty(key.toString()));
            }
        }
    }

    /**
     * Handles misc. additional editable driver specific options (properties)
     *
     * @param driver the JDBC driver name
     * @param props Properties object
     */
    private void addOverrideDriverSpecificProps (String driver, Properties props)
    {
        // Get the driver information on the overrides.
        Properties extra = DriverInfoFactory.getInstance().getDriverInfo(driver).getEditableOverrides();

        if (extra.size() > 0) {

            // Put all of the extra overrides set by the vendor.
            for (Object key : extra.keySet()) {
                // establishConnection calls this before the fixed overrides, so a fixed value
                // replaces an editable one with the same key.
                props.put(key, extra.getProperty(key.toString()));
            }
        }
    }

    /**
     * Take a string class name and safely loads the class
     *
     * @param strClassName
     * @return class loaded from string name
     * @throws ClassNotFoundException
     */
    private Class<?> loadClass (String strClassName) throws ClassNotFoundException
    {
        // Try to load the class using the thread's context class loader,
        // then fall back to Class.forName
        Class<?> clazz;
        try
        {
            // The context class loader is tried first so drivers visible only to the calling
            // thread's loader can be found.
            clazz = Thread.currentThread().getContextClassLoader().loadClass(strClassName);
        }
        catch (ClassNotFoundException e)
        {
            try
            {
                clazz = Class.forName(strClassName);
            }
            catch (ClassNotFoundException e2)
            {
                // When both loaders fail, the first exception is rethrown, not the fallback's.
                throw e;
            }
        }

        return clazz;
    }

    /**
     * Unlocks the Actuate driver through reflection.
     *
     * @param conn
     * @return the result of the unlock call
     * @throws ClassNotFoundException
     * @throws NoSuchMethodException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    private boolean unlockActuateDriver (Connection conn) throws ClassNotFoundException, NoSuchMethodException,
            IllegalAccessException, InvocationTargetException
    {
        // Called before wrapping, on the connection the driver returned; any failure is caught and
        // logged by the callers.
        Class<?> cls = loadClass("com.ddtek.jdbc.extensions.ExtEmbeddedConnection");
        Method mtd = cls.getMethod("unlock", String.class);
        return (Boolean) mtd.invoke(conn, "UNLOCK_KEY_PLACEHOLDER");
    }

    private String getConnectionErrorMessage(Group grp, String strDriver, int msg)
    {
        // Takes and releases the group's lock; formatString fills %1 in the resource text with the
        // driver name.
        Resources res = Resources.lockAndGetResources(grp);
        String pat = res.getString(msg);
        return RscBase.formatString(pat, strDriver);
    }
}
