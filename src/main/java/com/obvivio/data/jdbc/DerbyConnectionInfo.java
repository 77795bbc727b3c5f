/*
 * Describes how to reach an Apache Derby database and creates, opens, freezes and shuts it down
 * through JDBC. The base class uses the embedded "jdbc:derby:" URL, and the nested NetworkClient
 * and EmbeddedClassPathClient only override getProtocol, which getConnectUrl puts in front of the
 * stored file name. createDatabase first tries, under s_lock, to load the bundled
 * "virginderby.jar" once into an in-memory map of files. It then copies those files into a
 * database folder that does not exist yet, and otherwise falls back to Derby's ";create=true" URL.
 * The nested ConnectionBridge answers synonym lookups with view names.
 */
package com.obvivio.data.jdbc;

import com.obvivio.data.sql.SqlName;
import com.obvivio.util.Collections;
import com.obvivio.util.Debug;
import com.f1j.util.StringHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@SuppressWarnings({"ThisEscapedInObjectConstruction"})
public class DerbyConnectionInfo
    extends ConnectionInfo
{
    // A new Logger is built on every call; logging calls wrapped in assert run only when
    // assertions are enabled, so those success and detail messages are absent in normal runs.
    private static Logger getLogger() { return new Logger(); }

    public static class ConnectionBridge
        extends com.obvivio.data.jdbc.ConnectionBridge
    {
        public ConnectionBridge(final Connection connection) { super(connection); }

        /**
         * Returns view names for synonym lookups, which lets getNames fold views into a request
         * for SYNONYM.
         */
        @Override
        public Iterator getSynonymNames(final SqlName pattern) throws SQLException
        {
            return super.getViewNames(pattern); // no synonyms in derby
        }

        @Override
        public Iterator getNames(final SqlName pattern, final String[] types) throws SQLException
        {
            // The HashSet drops duplicates, so a view reported both by the base lookup and by the
            // synonym branch appears once; the returned iteration order is unspecified.
            final Collection names = Collections.addAll(new HashSet(), super.getNames(pattern, types));
            // When types contains "SYNONYM", the view names matching pattern are added; e.g. types
            // {"TABLE", "SYNONYM"} yields tables plus views.
            if (StringHelpers.contains(types, "SYNONYM") == true) Collections.addAll(names, getSynonymNames(pattern));
            return names.iterator();
        }
    } // ConnectionBridge

    private static class NetworkClient
        extends DerbyConnectionInfo
    {
        private final static int DEFAULT_PORT = 1527;
        /**
         * Without a port the client targets Derby's usual network server port 1527.
         */
        private NetworkClient(String file) { super(file); m_port = DEFAULT_PORT; }
        private NetworkClient(String file, int port) { super(file); m_port = port; }
        public String getDriverClassName() { return s_driverClass; }
        @Override
            protected String getProtocol() { return "jdbc:derby://localhost:" + m_port + "/"; }
        private final int m_port;
        private static final String s_driverClass = "org.apache.derby.jdbc.ClientDriver";
    } // NetworkClient


    private static class EmbeddedClassPathClient
        extends DerbyConnectionInfo
    {
        private EmbeddedClassPathClient(String file) { super(file); }
        /**
         * The file name is then resolved as a database on the class path, e.g.
         * "jdbc:derby:classpath:mydb".
         */
        @Override
            protected String getProtocol() { return "jdbc:derby:classpath:"; }
    } // EmbeddedClassPathClient


    // True for any class name in the org.apache.derby packages, covering both the embedded and the
    // client driver; null gives false.
    public static boolean isDriver(final String driverClassName)
    { return driverClassName != null && driverClassName.startsWith("org.apache.derby"); }

    private DerbyConnectionInfo(String file) { m_filename = file; }
    public static DerbyConnectionInfo createEmbeddedClasspath(String file) { return new EmbeddedClassPathClient(file); }
    public static DerbyConnectionInfo createEmbedded(String file) { return new DerbyConnectionInfo(file); }
    // create(file) gives a network client on the default port, not an in-process database;
    // createEmbedded is the factory for the embedded form.
    public static DerbyConnectionInfo create(String file) { return new NetworkClient(file); }
    public static DerbyConnectionInfo create(final String file, final int port) { return new NetworkClient(file, port); }

    public SqlName getDefaultSchemaName() { return APP_SCHEMA; }
    // Embedded driver name; NetworkClient overrides this with the client driver.
    public String getDriverClassName() { return s_driverClass; }
    protected String getProtocol() { return "jdbc:derby:"; }
    // Protocol and file name are joined with nothing between them, so the file name carries any
    // path or URL attributes.
    public String getConnectUrl() { return getProtocol() + m_filename; }

    public java.sql.Connection openDatabase() throws SQLException
    { return getConnection(getConnectUrl()); }

    // Makes sure a database exists at m_filename, preferring a copy of the cached template over
    // letting Derby build one.
    public void createDatabase()
        throws SQLException
    {
        synchronized(s_lock)
        {
            // The flag is set in finally, so a failed or missing template load is tried only once
            // and later calls go straight on with whatever cache exists.
            if (s_triedToLoadVirginDerby == false)
            {
                assert s_virginDerbyCache == null;

                try
                {
                    final long begin = System.currentTimeMillis();
                    // Returns null when the jar resource is absent, leaving the cache null without
                    // an exception.
                    s_virginDerbyCache = buildVirginDerbyFileCache();
                    final long end = System.currentTimeMillis();

                    assert getLogger().info("Built cache of fresh Derby database in " + (end - begin) + " ms");
                }
                catch(Throwable t)
                {
                    getLogger().warning("Unable to use the fresh Derby database because of an exception: " + t.getMessage());
                    assert getLogger().logException(t);
                }
                finally
                { s_triedToLoadVirginDerby = true; }
            }
        }

        boolean createDb = true;

        // The template is copied only into a path that does not exist yet, so an existing database
        // is not overwritten; an existing path falls through to ";create=true", which Derby treats
        // as a plain connect when the database is already there.
        if (new File(m_filename).exists() == false && s_virginDerbyCache != null)
        {
            try
            {
                final long begin = System.currentTimeMillis();
                writeVirginDerbyToFolder(m_filename, s_virginDerbyCache);
                final long end = System.currentTimeMillis();

                assert getLogger().info("Blasted fresh Derby database to " + m_filename + " in " + (end - begin) + " ms");

                // Only a complete copy clears createDb; an exception while writing keeps the
                // ";create=true" fallback.
                createDb = false;
            }
            catch(Throwable t)
            {
                getLogger().warning("Unable to use the fresh Derby database because of an exception: " + t.getMessage());
                assert getLogger().logException(t);
            }
        }

        if (createDb == true)
        {
            // The connection is opened only to make Derby create the database and is closed at
            // once.
            java.sql.Connection conn = getConnection(getConnectUrl() + URL_PROPERTY_CREATE);
            conn.close();
        }
    }

    private java.sql.Connection getConnection(final String url) throws SQLException
    {
        final java.sql.Connection connection = DriverManager.getConnection(url);
        // Labels the trace message by whether the URL carries ";create=true".
        final String operation = (url.indexOf(URL_PROPERTY_CREATE) < 0) ? "opened" : "created";
        assert getLogger().trace(operation + " Derby database (URL=" + url + ")");

        return connection;
    }

    public void close(java.sql.Connection connection)
        throws SQLException
    {
        // Any exception from close is handed to AcJDBCWrapper.throwSQLException instead of
        // escaping as is.
        try { connection.close(); } catch(Exception e) { AcJDBCWrapper.throwSQLException(e); }
    }

    public void shutdown()
    {
        try
        {
            // Derby reports a successful shutdown by throwing SQLException, so reaching the next
            // line means no shutdown happened; the catch treats every SQLException as success.
            DriverManager.getConnection(getConnectUrl() + ";shutdown=true");
            assert false;
        }
        catch(SQLException e) { assert getLogger().trace("DerbyConnectionInfo.shutdown() successful."); }
    }

    public void lock(java.sql.Connection connection)
    {
        try
        {
            final Database db = new Database(this, connection);
            // Freezing stops Derby writing its files so they can be copied consistently; unlock
            // undoes it. Failures are not propagated and are logged only with assertions on.
            db.executeImmediate("CALL SYSCS_UTIL.SYSCS_FREEZE_DATABASE()");
        }
        catch(SQLException e) { assert Debug.logException(e); }
    }

    public void unlock(java.sql.Connection connection)
    {
        try
        {
            final Database db = new Database(this, connection);
            db.executeImmediate("CALL SYSCS_UTIL.SYSCS_UNFREEZE_DATABASE()");
        }
        catch(SQLException e) { assert Debug.logException(e); }
    }

    // Recreates each cached entry as a file under folder, creating parent directories as needed,
    // so entry names with slashes become subfolders.
    private void writeVirginDerbyToFolder(final String folder, final Map fileCache)
        throws IOException
    {
        File root = new File(folder);

        root.mkdirs();
        assert root.exists() == true && root.isDirectory() == true;

        for(Iterator i = fileCache.keySet().iterator(); i.hasNext(); )
        {
            final String virginFileName = (String)i.next();
            final File f = new File(root, virginFileName);
            f.getParentFile().mkdirs();

            FileOutputStream fos = null;
            FileChannel ch = null;

            try
            {
                fos = new FileOutputStream(f);
                ch = fos.getChannel();
                // asReadOnlyBuffer gives a view with its own position, so writing does not move
                // the shared cached buffer and the template stays reusable for the next database.
                final ByteBuffer data = ((ByteBuffer)fileCache.get(virginFileName)).asReadOnlyBuffer();
                // FileChannel.write may write fewer bytes than remain, so the loop repeats until
                // limit bytes are written.
                for(int written = 0, size = data.limit(); written < size; )
                { written += ch.write(data); }
            }
            finally
            {
                // Channel and stream are closed separately and close errors are not propagated.
                if (ch != null) { try { ch.close(); } catch(IOException e) { assert getLogger().logException(e); } }
                if (fos != null) { try { fos.close(); } catch(IOException e) { assert getLogger().logException(e); } }
            }
        }
    }

    // Reads every non-empty entry of the virginderby.jar resource into a direct ByteBuffer keyed
    // by entry name, each rewound to position 0 with its limit equal to its size.
    private static Map buildVirginDerbyFileCache()
        throws IOException
    {
        Map fileCache = new HashMap();

        final InputStream is = DerbyConnectionInfo.class.getResourceAsStream(s_virginDerbyJar);
        if (is == null) return null;

        ZipInputStream zip = new ZipInputStream(is);

        try
        {
            // Read the zip file entries into memory.
            final byte[] buf = new byte[16384];
            ZipEntry entry;
            while((entry = zip.getNextEntry()) != null)
            {
                final long size = entry.getSize();
                // Entries declared empty carry no file data and are skipped.
                if (size == 0) continue;

                ByteBuffer data;
                // Size -1 means the header did not record it, so the entry is buffered fully
                // first; the read loop below then gets -1 at once and adds nothing.
                if (size < 0)
                {
                    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    int n;
                    while((n = zip.read(buf, 0, buf.length)) != -1) { bytes.write(buf, 0, n); }
                    if (bytes.size() == 0) continue;
                    data = ByteBuffer.allocateDirect(bytes.size());
                    data.put(bytes.toByteArray());
                }
                else data = ByteBuffer.allocateDirect((int)size);

                int read;
                while((read = zip.read(buf, 0, buf.length)) != -1)
                { data.put(buf, 0, read); }

                assert data.remaining() == 0;
                // Rewinding sets the position to 0 so later readers see the whole content.
                data.rewind();
                fileCache.put(entry.getName(), data);
            }
        }
        finally
        {
            try { zip.close(); } catch(IOException e) { assert getLogger().logException(e); }
            try { is.close(); } catch(IOException e) { assert getLogger().logException(e); }
        }

        assert fileCache.size() > 0;
        return fileCache;
    }

    // Guards the one-time template load in createDatabase.
    private static final Object s_lock = new Object();
    private static boolean s_triedToLoadVirginDerby = false;
    // Maps entry names to ByteBuffers; stays null until a load succeeds, and also when the jar
    // resource is missing.
    private static Map s_virginDerbyCache = null;
    private static final String s_virginDerbyJar = "virginderby.jar";
    private static final SqlName APP_SCHEMA = new SqlName("APP", false);
    private static final String URL_PROPERTY_CREATE = ";create=true";
    private static final String s_driverClassPrefix = "org.apache.derby.jdbc.";
    private static final String s_driverClass = "org.apache.derby.jdbc.EmbeddedDriver";
    // Database name or path appended to the protocol; also used as the folder the template is
    // copied into.
    private final String m_filename;
} // DerbyConnectionInfo
