/*
 * Wraps a JDBC Connection so that every call goes to one underlying connection, held for the
 * wrapper's lifetime, and any failure reaches the caller as an SQLException. Each delegating
 * method makes the call inside try and hands any caught Throwable to the inherited
 * throwSQLException. That method rethrows an SQLException unchanged or wraps anything else as its
 * cause, and each method ends with a default return the compiler needs. Statements, prepared
 * statements, callable statements and database metadata from the driver pass through four
 * protected wrapper hooks before being returned; other objects come back as the driver made them.
 * Many methods also bracket the call with assert enter and exit, so tracing happens only when
 * assertions are enabled.
 */
package com.obvivio.data.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * <code>Connection</code> wrapper implementation.
 */
public class AcConnection extends AcJDBCWrapper implements Connection
{

    /**
     * Get an <code>AcConnection</code> wrapper for a provided
     * <code>Connection</code>.
     * 
     * @param connection
     * @return an <code>AcConnection</code> wrapper
     */
    public static Connection getWrapper(
        Connection connection )
    {
        // A null connection stays null, so callers can pass a driver result straight through. An
        // object that is already an AcConnection, including a subclass, is returned as is, so
        // wrapping twice never stacks two layers. Anything else gets a fresh wrapper. Because the
        // constructor is protected, this is the route in for code outside the package and its
        // subclasses.
        return ( connection == null ) ? null
            : ( connection instanceof AcConnection ) ? connection : new AcConnection(
                connection );
    }

    /**
     * The single delegate for every call; being final, a wrapper never switches to another
     * connection, and when built through getWrapper it is never null.
     */
    private final Connection m_connection;

    /**
     * @param statement
     * @return <code>AcStatement</code> wrapper
     */
    protected Statement getStatementWrapper(
        Statement statement )
    {
        // Hook used by all three createStatement overloads, so a subclass can override it to
        // supply its own statement wrapper without changing those methods. The result is whatever
        // AcStatement.getWrapper returns for the driver's statement.
        return AcStatement.getWrapper( statement );
    }

    /**
     * @param preparedStatement
     * @return <code>AcPreparedStatement</code> wrapper
     */
    protected PreparedStatement getPreparedStatementWrapper(
        PreparedStatement preparedStatement )
    {
        // Hook used by every prepareStatement overload; overriding it changes the returned wrapper
        // for all of them at once.
        return AcPreparedStatement.getWrapper( preparedStatement );
    }

    /**
     * @param callableStatement
     * @return <code>AcCallableStatement</code> wrapper
     */
    protected CallableStatement getCallableStatementWrapper(
        CallableStatement callableStatement )
    {
        // Hook used by the three prepareCall overloads, each of which passes the driver's callable
        // statement through here.
        return AcCallableStatement.getWrapper( callableStatement );
    }

    /**
     * @param databaseMetaData
     * @return <code>AcDatabaseMetaData</code> wrapper
     */
    protected DatabaseMetaData getDatabaseMetaDataWrapper(
        DatabaseMetaData databaseMetaData )
    {
        // Hook used only by getMetaData, so overriding it controls the metadata object that
        // callers of this connection receive.
        return AcDatabaseMetaData.getWrapper( databaseMetaData );
    }

    /**
     * Wraps a <code>Connection</code>.
     * 
     * @param connection
     */
    protected AcConnection(
        Connection connection )
    {
        // Stores the delegate without checks; a subclass that calls this directly skips the null
        // and already-wrapped tests that getWrapper performs.
        m_connection = connection;
    }

    /**
     * @see java.sql.Connection#getTransactionIsolation()
     */
    @Override
    public int getTransactionIsolation( )
        throws SQLException
    {
        // Every delegating method in this class has this shape. The delegate is called inside try,
        // and any Throwable goes through throwSQLException, including runtime exceptions and
        // errors. Callers therefore see only an SQLException when the driver call fails.
        try
        {
            return m_connection.getTransactionIsolation( );
        }
        catch ( Throwable t )
        {
            // The caught t is never null, so throwSQLException always throws here. An SQLException
            // from the driver is rethrown unchanged. A NullPointerException, for example, comes
            // back as a new SQLException that carries its localized message and has the original
            // as its cause.
            throwSQLException( t );
        }

        // Never reached at run time, because the catch above always throws. The compiler cannot
        // see that throwSQLException never returns for a non-null argument, so a value is needed
        // for the method to compile. The same holds for the trailing 0, false or null in the other
        // methods.
        return 0;
    }

    /**
     * @see java.sql.Connection#clearWarnings()
     */
    @Override
    public void clearWarnings( )
        throws SQLException
    {
        try
        {
            m_connection.clearWarnings( );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }
    }

    /**
     * @see java.sql.Connection#close()
     */
    @Override
    public void close( )
        throws SQLException
    {
        // enter always returns true, so this assert never fails. With assertions disabled the JVM
        // skips the call and its argument entirely, and no trace is written.
        assert enter( "close()" );

        try
        {
            // Closes the driver's connection. The wrapper keeps no state of its own, so afterwards
            // its other methods report whatever the closed delegate reports.
            m_connection.close( );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }
        finally
        {
            // Placed in finally so the exit trace is written even when close throws, keeping enter
            // and exit lines paired in the log.
            assert exit( "close()" );
        }
    }

    /**
     * @see java.sql.Connection#commit()
     */
    @Override
    public void commit( )
        throws SQLException
    {
        // commit is traced like close, whereas rollback and the isolation, auto-commit and
        // read-only setters in this class pass through without trace lines.
        assert enter( "commit()" );

        try
        {
            m_connection.commit( );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }
        finally
        {
            assert exit( "commit()" );
        }
    }

    /**
     * @see java.sql.Connection#rollback()
     */
    @Override
    public void rollback( )
        throws SQLException
    {
        try
        {
            m_connection.rollback( );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }
    }

    /**
     * @see java.sql.Connection#getAutoCommit()
     */
    @Override
    public boolean getAutoCommit( )
        throws SQLException
    {
        try
        {
            return m_connection.getAutoCommit( );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }

        return false;
    }

    /**
     * @see java.sql.Connection#isClosed()
     */
    @Override
    public boolean isClosed( )
        throws SQLException
    {
        try
        {
            return m_connection.isClosed( );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }

        // A failure inside the delegate's isClosed is thrown as an SQLException, never reported as
        // false. The false below only satisfies the compiler.
        return false;
    }

    /**
     * @see java.sql.Connection#isReadOnly()
     */
    @Override
    public boolean isReadOnly( )
        throws SQLException
    {
        try
        {
            return m_connection.isReadOnly( );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }

        return false;
    }

    /**
     * @see java.sql.Connection#setTransactionIsolation(int)
     */
    @Override
    public void setTransactionIsolation(
        int level )
        throws SQLException
    {
        try
        {
            m_connection.setTransactionIsolation( level );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }
    }

    /**
     * @see java.sql.Connection#setAutoCommit(boolean)
     */
    @Override
    public void setAutoCommit(
        boolean autoCommit )
        throws SQLException
    {
        try
        {
            m_connection.setAutoCommit( autoCommit );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }
    }

    /**
     * @see java.sql.Connection#setReadOnly(boolean)
     */
    @Override
    public void setReadOnly(
        boolean readOnly )
        throws SQLException
    {
        try
        {
            m_connection.setReadOnly( readOnly );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }
    }

    /**
     * @see java.sql.Connection#getCatalog()
     */
    @Override
    public String getCatalog( )
        throws SQLException
    {
        try
        {
            return m_connection.getCatalog( );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }

        return null;
    }

    /**
     * @see java.sql.Connection#setCatalog(java.lang.String)
     */
    @Override
    public void setCatalog(
        String catalog )
        throws SQLException
    {
        try
        {
            m_connection.setCatalog( catalog );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }
    }

    /**
     * @return the database meta data, wrapped
     */
    @Override
    public DatabaseMetaData getMetaData( )
        throws SQLException
    {
        // Metadata is one of the objects traced and wrapped; the driver call happens first, then
        // the hook.
        assert enter( "getMetaData()" );

        try
        {
            // The driver's metadata is passed through getDatabaseMetaDataWrapper, so callers get
            // that wrapper's result rather than the raw driver object.
            return getDatabaseMetaDataWrapper( m_connection.getMetaData( ) );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }
        finally
        {
            assert exit( "getMetaData()" );
        }

        return null;
    }

    /**
     * @see java.sql.Connection#getWarnings()
     */
    @Override
    public SQLWarning getWarnings( )
        throws SQLException
    {
        assert enter( "getWarnings()" );

        try
        {
            // Warnings are returned as the driver gives them; of the objects this class hands out,
            // only statements and metadata go through wrapper hooks.
            return m_connection.getWarnings( );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }
        finally
        {
            assert exit( "getWarnings()" );
        }

        return null;
    }

    /**
     * @return a wrapped statement
     */
    @Override
    public Statement createStatement( )
        throws SQLException
    {
        assert enter( "createStatement()" );

        try
        {
            // The driver creates the statement first and the hook then wraps it. If creation
            // fails, the hook is never called and the failure is rethrown as an SQLException.
            return getStatementWrapper( m_connection.createStatement( ) );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }
        finally
        {
            assert exit( "createStatement()" );
        }

        return null;
    }

    /**
     * @see java.sql.Connection#createStatement(int, int)
     */
    @Override
    public Statement createStatement(
        int resultSetType,
        int resultSetConcurrency )
        throws SQLException
    {
        // The trace text is built inside the assert, so the string concatenation is skipped
        // entirely when assertions are off.
        assert enter( "createStatement(" + resultSetType + ", "
            + resultSetConcurrency + ")" );

        try
        {
            return getStatementWrapper( m_connection.createStatement(
                resultSetType, resultSetConcurrency ) );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }
        finally
        {
            // exit repeats the text given to enter so the two trace lines can be matched. For
            // example, createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)
            // logs createStatement(1003, 1007) on both lines.
            assert exit( "createStatement(" + resultSetType + ", "
                + resultSetConcurrency + ")" );
        }

        return null;
    }

    /**
     * @see java.sql.Connection#getTypeMap()
     */
    @Override
    public Map<String, Class<?>> getTypeMap( )
        throws SQLException
    {
        assert enter( "getTypeMap()" );

        try
        {
            // The map comes straight from the delegate; this method neither wraps nor copies it.
            return m_connection.getTypeMap( );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }
        finally
        {
            assert exit( "getTypeMap()" );
        }

        return null;
    }

    /**
     * @see java.sql.Connection#setTypeMap(java.util.Map)
     */
    @Override
    public void setTypeMap(
        Map<String, Class<?>> map )
        throws SQLException
    {
        try
        {
            // Unlike getTypeMap, the setter is not traced and hands the caller's map to the driver
            // unchanged.
            m_connection.setTypeMap( map );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }
    }

    /**
     * @see java.sql.Connection#nativeSQL(java.lang.String)
     */
    @Override
    public String nativeSQL(
        String sql )
        throws SQLException
    {
        try
        {
            return m_connection.nativeSQL( sql );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }

        return null;
    }

    /**
     * @see java.sql.Connection#prepareCall(java.lang.String)
     */
    @Override
    public CallableStatement prepareCall(
        String sql )
        throws SQLException
    {
        // The SQL text goes into the trace message verbatim, so statement text appears in the log
        // whenever assertions are enabled.
        assert enter( "prepareCall(" + sql + ")" );

        try
        {
            // The driver's callable statement goes through getCallableStatementWrapper, so a
            // subclass override applies to this overload as well as the other two.
            return getCallableStatementWrapper( m_connection.prepareCall( sql ) );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }
        finally
        {
            assert exit( "prepareCall(" + sql + ")" );
        }

        return null;
    }

    /**
     * @see java.sql.Connection#prepareCall(java.lang.String, int, int)
     */
    @Override
    public CallableStatement prepareCall(
        String sql,
        int resultSetType,
        int resultSetConcurrency )
        throws SQLException
    {
        assert enter( "prepareCall(" + sql + ", " + resultSetType + ", "
            + resultSetConcurrency + ")" );

        try
        {
            return getCallableStatementWrapper( m_connection.prepareCall( sql,
                resultSetType, resultSetConcurrency ) );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }
        finally
        {
            assert exit( "prepareCall(" + sql + ", " + resultSetType + ", "
                + resultSetConcurrency + ")" );
        }

        return null;
    }

    /**
     * @see java.sql.Connection#prepareStatement(java.lang.String)
     */
    @Override
    public PreparedStatement prepareStatement(
        String sql )
        throws SQLException
    {
        assert enter( "prepareStatement(" + sql + ")" );

        try
        {
            // Prepared statements are created by the driver and then wrapped; the SQL string
            // itself reaches the driver unchanged.
            return getPreparedStatementWrapper( m_connection.prepareStatement( sql ) );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }
        finally
        {
            assert exit( "prepareStatement(" + sql + ")" );
        }

        return null;
    }

    /**
     * @see java.sql.Connection#prepareStatement(java.lang.String, int, int)
     */
    @Override
    public PreparedStatement prepareStatement(
        String sql,
        int resultSetType,
        int resultSetConcurrency )
        throws SQLException
    {
        assert enter( "prepareStatement(" + sql + ", " + resultSetType + ", "
            + resultSetConcurrency + ")" );

        try
        {
            return getPreparedStatementWrapper( m_connection.prepareStatement(
                sql, resultSetType, resultSetConcurrency ) );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }
        finally
        {
            assert exit( "prepareStatement(" + sql + ", " + resultSetType + ", "
                + resultSetConcurrency + ")" );
        }

        return null;
    }

    /**
     * @see java.sql.Connection#getHoldability()
     */
    @Override
    public int getHoldability( )
        throws SQLException
    {
        try
        {
            return m_connection.getHoldability( );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }

        return 0;
    }

    /**
     * @see java.sql.Connection#setHoldability(int)
     */
    @Override
    public void setHoldability(
        int holdability )
        throws SQLException
    {
        try
        {
            m_connection.setHoldability( holdability );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }
    }

    /**
     * @see java.sql.Connection#setSavepoint()
     */
    @Override
    public Savepoint setSavepoint( )
        throws SQLException
    {
        try
        {
            // Savepoints are the driver's own objects, returned unwrapped. Passing one back to
            // releaseSavepoint or rollback(Savepoint) therefore hands the driver its own type.
            return m_connection.setSavepoint( );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }

        return null;
    }

    /**
     * @see java.sql.Connection#releaseSavepoint(java.sql.Savepoint)
     */
    @Override
    public void releaseSavepoint(
        Savepoint savepoint )
        throws SQLException
    {
        try
        {
            m_connection.releaseSavepoint( savepoint );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }
    }

    /**
     * @see java.sql.Connection#rollback(java.sql.Savepoint)
     */
    @Override
    public void rollback(
        Savepoint savepoint )
        throws SQLException
    {
        try
        {
            m_connection.rollback( savepoint );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }
    }

    /**
     * @see java.sql.Connection#prepareCall(java.lang.String, int, int, int)
     */
    @Override
    public CallableStatement prepareCall(
        String sql,
        int resultSetType,
        int resultSetConcurrency,
        int resultSetHoldability )
        throws SQLException
    {
        assert enter( "prepareCall(" + sql + ", " + resultSetType + ", "
            + resultSetConcurrency + ", " + resultSetHoldability + ")" );

        try
        {
            return getCallableStatementWrapper( m_connection.prepareCall( sql,
                resultSetType, resultSetConcurrency, resultSetHoldability ) );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }
        finally
        {
            assert exit( "prepareCall(" + sql + ", " + resultSetType + ", "
                + resultSetConcurrency + ", " + resultSetHoldability + ")" );
        }

        return null;
    }

    /**
     * @see java.sql.Connection#prepareStatement(java.lang.String, int)
     */
    @Override
    public PreparedStatement prepareStatement(
        String sql,
        int autoGeneratedKeys )
        throws SQLException
    {
        assert enter( "prepareStatement(" + sql + ", " + autoGeneratedKeys
            + ")" );

        try
        {
            return getPreparedStatementWrapper( m_connection.prepareStatement(
                sql, autoGeneratedKeys ) );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }
        finally
        {
            assert exit( "prepareStatement(" + sql + ", " + autoGeneratedKeys
                + ")" );
        }

        return null;
    }

    /**
     * @see java.sql.Connection#prepareStatement(java.lang.String, int, int,
     *      int)
     */
    @Override
    public PreparedStatement prepareStatement(
        String sql,
        int resultSetType,
        int resultSetConcurrency,
        int resultSetHoldability )
        throws SQLException
    {
        assert enter( "prepareStatement(" + sql + ", " + resultSetType + ", "
            + resultSetConcurrency + ", " + resultSetHoldability + ")" );

        try
        {
            return getPreparedStatementWrapper( m_connection.prepareStatement(
                sql, resultSetType, resultSetConcurrency, resultSetHoldability ) );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }
        finally
        {
            assert exit( "prepareStatement(" + sql + ", " + resultSetType + ", "
                + resultSetConcurrency + ", " + resultSetHoldability + ")" );
        }

        return null;
    }

    /**
     * @see java.sql.Connection#prepareStatement(java.lang.String, int[])
     */
    @Override
    public PreparedStatement prepareStatement(
        String sql,
        int[] columnIndexes )
        throws SQLException
    {
        // Only the array length goes into the trace text, not the indexes themselves. For example,
        // {1, 3} is logged as prepareStatement(sql, 2).
        assert enter( "prepareStatement(" + sql + ", " + columnIndexes.length
            + ")" );

        try
        {
            return getPreparedStatementWrapper( m_connection.prepareStatement(
                sql, columnIndexes ) );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }
        finally
        {
            assert exit( "prepareStatement(" + sql + ", " + columnIndexes.length
                + ")" );
        }

        return null;
    }

    /**
     * @see java.sql.Connection#setSavepoint(java.lang.String)
     */
    @Override
    public Savepoint setSavepoint(
        String name )
        throws SQLException
    {
        try
        {
            return m_connection.setSavepoint( name );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }

        return null;
    }

    /**
     * @see java.sql.Connection#prepareStatement(java.lang.String,
     *      java.lang.String[])
     */
    @Override
    public PreparedStatement prepareStatement(
        String sql,
        String[] columnNames )
        throws SQLException
    {
        // As with the index form, only the number of column names is logged; the names are passed
        // to the driver unchanged.
        assert enter( "prepareStatement(" + sql + ", " + columnNames.length
            + ")" );

        try
        {
            return getPreparedStatementWrapper( m_connection.prepareStatement(
                sql, columnNames ) );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }
        finally
        {
            assert exit( "prepareStatement(" + sql + ", " + columnNames.length
                + ")" );
        }

        return null;
    }

    /**
     * @see java.sql.Connection#createClob()
     */
    @Override
    public Clob createClob( )
        throws SQLException
    {
        try
        {
            // The factories for Clob, Blob, NClob and SQLXML return the driver's objects directly,
            // without wrapping or tracing.
            return m_connection.createClob( );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }

        return null;
    }

    /**
     * @see java.sql.Connection#createBlob()
     */
    @Override
    public Blob createBlob( )
        throws SQLException
    {
        try
        {
            return m_connection.createBlob( );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }

        return null;
    }

    /**
     * @see java.sql.Connection#createNClob()
     */
    @Override
    public NClob createNClob( )
        throws SQLException
    {
        try
        {
            return m_connection.createNClob( );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }

        return null;
    }

    /**
     * @see java.sql.Connection#createSQLXML()
     */
    @Override
    public SQLXML createSQLXML( )
        throws SQLException
    {
        try
        {
            return m_connection.createSQLXML( );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }

        return null;
    }

    /**
     * @see java.sql.Connection#isValid(int)
     */
    @Override
    public boolean isValid(
        int value )
        throws SQLException
    {
        try
        {
            // The argument goes straight through as the timeout, which JDBC measures in seconds;
            // any driver exception arrives as an SQLException.
            return m_connection.isValid( value );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }

        return false;
    }

    /**
     * @see java.sql.Connection#setClientInfo(java.lang.String, java.lang.String)
     */
    @Override
    public void setClientInfo(
        String name,
        String value )
        throws SQLClientInfoException
    {
        // No try/catch here. The interface method declares only SQLClientInfoException, and
        // calling throwSQLException would require handling the plain SQLException it declares.
        // Runtime exceptions from the delegate therefore propagate unchanged, unlike in the other
        // methods.
        m_connection.setClientInfo( name, value );
    }

    /**
     * @see java.sql.Connection#setClientInfo(java.util.Properties)
     */
    @Override
    public void setClientInfo(
        Properties properties )
        throws SQLClientInfoException
    {
        // Same reasoning as the single-name form: only SQLClientInfoException may leave, so no
        // conversion is attempted.
        m_connection.setClientInfo( properties );
    }

    /**
     * @see java.sql.Connection#getClientInfo(java.lang.String)
     */
    @Override
    public String getClientInfo(
        String name )
        throws SQLException
    {
        try
        {
            // Unlike the setters, the getters declare SQLException, so they use the usual
            // catch-and-convert pattern.
            return m_connection.getClientInfo( name );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }

        return null;
    }

    /**
     * @see java.sql.Connection#getClientInfo()
     */
    @Override
    public Properties getClientInfo( )
        throws SQLException
    {
        try
        {
            return m_connection.getClientInfo( );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }

        return null;
    }

    /**
     * @see java.sql.Connection#createArrayOf(java.lang.String, java.lang.Object[])
     */
    @Override
    public Array createArrayOf(
        String typeName,
        Object[] elements )
        throws SQLException
    {
        try
        {
            // The type name and elements are forwarded unchanged, and the resulting Array is the
            // driver's object.
            return m_connection.createArrayOf( typeName, elements );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }

        return null;
    }

    /**
     * @see java.sql.Connection#createStruct(java.lang.String, java.lang.Object[])
     */
    @Override
    public Struct createStruct(
        String typeName,
        Object[] attributes )
        throws SQLException
    {
        try
        {
            return m_connection.createStruct( typeName, attributes );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }

        return null;
    }

    /**
     * @see java.sql.Connection#createStatement(int, int, int)
     */
    @Override
    public Statement createStatement(
        int resultSetType,
        int resultSetConcurrency,
        int resultSetHoldability )
        throws SQLException
    {
        assert enter( "createStatement(" + resultSetType + ", "
            + resultSetConcurrency + ", " + resultSetHoldability + ")" );

        try
        {
            // The holdability overload also goes through getStatementWrapper, so all three
            // createStatement forms return the same wrapper type.
            return getStatementWrapper( m_connection.createStatement(
                resultSetType, resultSetConcurrency, resultSetHoldability ) );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }
        finally
        {
            assert exit( "createStatement(" + resultSetType + ", "
                + resultSetConcurrency + ", " + resultSetHoldability + ")" );
        }

        return null;
    }

    /**
     * @see java.sql.Connection#unwrap(java.lang.Class)
     */
    @Override
    public <T> T unwrap(
        Class<T> iface )
        throws SQLException
    {
        assert enter( "unwrap(" + iface + ")" );

        try
        {
            // The request is forwarded to the wrapped connection alone. This method does not test
            // the wrapper's own type against iface, so the answer reflects only the driver's
            // object.
            return m_connection.unwrap( iface );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }
        finally
        {
            assert exit( "unwrap(" + iface + ")" );
        }

        return null;
    }

    /**
     * @see java.sql.Connection#isWrapperFor(java.lang.Class)
     */
    @Override
    public boolean isWrapperFor(
        Class<?> iface )
        throws SQLException
    {
        assert enter( "isWrapperFor(" + iface + ")" );

        try
        {
            // Like unwrap, the answer comes entirely from the delegate; the wrapper's own class is
            // not considered.
            return m_connection.isWrapperFor( iface );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }
        finally
        {
            assert exit( "isWrapperFor(" + iface + ")" );
        }

        return false;
    }


    /**
     * @see java.sql.Connection#setSchema
     */
    @Override
    public void setSchema(
        String schema )
        throws SQLException
    {
        assert enter( "setSchema(" + schema + ")" );

        try
        {
            // The schema name is included in the trace text and passed to the driver unchanged.
            m_connection.setSchema( schema );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }
        finally
        {
            assert exit( "setSchema(" + schema + ")" );
        }
    }

    /**
     * @see java.sql.Connection#getSchema
     */
    @Override
    public String getSchema()
        throws SQLException
    {
        assert enter( "getSchema()" );

        try
        {
            return m_connection.getSchema( );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }
        finally
        {
            assert exit( "getSchema()" );
        }

        return null;
    }

    /**
     * @see java.sql.Connection#abort
     */
    @Override
    public void abort(
        Executor executor )
        throws SQLException
    {
        // The trace text leaves out the executor and records only that abort was called; the
        // executor itself reaches the driver unchanged.
        assert enter( "abort()" );

        try
        {
            m_connection.abort( executor );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }
        finally
        {
            assert exit( "abort()" );
        }
    }

    /**
     * @see java.sql.Connection#setNetworkTimeout
     */
    @Override
    public void setNetworkTimeout(
        Executor executor,
        int milliseconds )
        throws SQLException
    {
        // Only the timeout value is logged. Both the executor and the milliseconds are passed to
        // the driver as given.
        assert enter( "setNetworkTimeout(" + milliseconds + ")" );

        try
        {
            m_connection.setNetworkTimeout( executor, milliseconds );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }
        finally
        {
            assert exit( "setNetworkTimeout(" + milliseconds + ")" );
        }
    }

    /**
     * @see java.sql.Connection#getNetworkTimeout
     */
    @Override
    public int getNetworkTimeout()
        throws SQLException
    {
        assert enter( "getNetworkTimeout()" );

        try
        {
            return m_connection.getNetworkTimeout( );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }
        finally
        {
            assert exit( "getNetworkTimeout()" );
        }

        // Never reached, for the same reason as the other trailing defaults: the catch above
        // always throws.
        return 0;
    }
}
