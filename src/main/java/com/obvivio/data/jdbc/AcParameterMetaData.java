/*
 * Wraps a JDBC ParameterMetaData so that each question about a statement's parameters is answered
 * by one underlying object, with any failure converted to an SQLException by the inherited
 * throwSQLException. Each method calls the delegate inside try, converts whatever is caught, and
 * ends with a default return that is never reached because the conversion always throws. Only
 * unwrap and isWrapperFor write enter and exit traces, and only when assertions are enabled.
 */
package com.obvivio.data.jdbc;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

/**
 * <code>java.sql.ParameterMetaData</code> wrapper implementation.
 */
public class AcParameterMetaData extends AcJDBCWrapper implements
    ParameterMetaData
{

    /**
     * Get an <code>AcParameterMetaData</code> wrapper for a provided
     * <code>ParameterMetaData</code>.
     * 
     * @param parameterMetaData
     * @return an <code>AcParameterMetaData</code> wrapper
     */
    public static ParameterMetaData getWrapper(
        ParameterMetaData parameterMetaData )
    {
        // A null stays null, and an object that is already an AcParameterMetaData is returned
        // unchanged, so wrapping twice never adds a second layer. Anything else gets a new
        // wrapper.
        return ( parameterMetaData == null ) ? null
            : ( parameterMetaData instanceof AcParameterMetaData ) ? parameterMetaData : new AcParameterMetaData(
                parameterMetaData );
    }

    /**
     * The single, final delegate that every method queries; it is non-null when the wrapper is
     * built through getWrapper.
     */
    private final ParameterMetaData m_parameterMetaData;

    /**
     * Wrap a prototype ParameterMetaData instance
     * 
     * @param parameterMetaData
     */
    protected AcParameterMetaData(
        ParameterMetaData parameterMetaData )
    {
        // Stores the delegate as given; a subclass that calls this directly skips getWrapper's
        // null and already-wrapped checks.
        m_parameterMetaData = parameterMetaData;
    }

    /** @see java.sql.ParameterMetaData#getParameterCount() */
    @Override
    public int getParameterCount( )
        throws SQLException
    {
        try
        {
            return m_parameterMetaData.getParameterCount( );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }

        return 0;
    }

    /** @see java.sql.ParameterMetaData#getParameterMode(int) */
    @Override
    public int getParameterMode(
        int param )
        throws SQLException
    {
        try
        {
            // The parameter index is passed unchanged; JDBC numbers parameters from 1. An index
            // the driver rejects surfaces as an SQLException.
            return m_parameterMetaData.getParameterMode( param );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }

        // Only there for the compiler, since the catch above always throws for the non-null t it
        // receives.
        return 0;
    }

    /** @see java.sql.ParameterMetaData#getParameterType(int) */
    @Override
    public int getParameterType(
        int param )
        throws SQLException
    {
        try
        {
            return m_parameterMetaData.getParameterType( param );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }

        return 0;
    }

    /** @see java.sql.ParameterMetaData#getPrecision(int) */
    @Override
    public int getPrecision(
        int param )
        throws SQLException
    {
        try
        {
            return m_parameterMetaData.getPrecision( param );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }

        return 0;
    }

    /** @see java.sql.ParameterMetaData#getScale(int) */
    @Override
    public int getScale(
        int param )
        throws SQLException
    {
        try
        {
            return m_parameterMetaData.getScale( param );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }

        return 0;
    }

    /** @see java.sql.ParameterMetaData#isNullable(int) */
    @Override
    public int isNullable(
        int param )
        throws SQLException
    {
        try
        {
            return m_parameterMetaData.isNullable( param );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }

        return 0;
    }

    /** @see java.sql.ParameterMetaData#isSigned(int) */
    @Override
    public boolean isSigned(
        int param )
        throws SQLException
    {
        try
        {
            return m_parameterMetaData.isSigned( param );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }

        return false;
    }

    /** @see java.sql.ParameterMetaData#getParameterClassName(int) */
    @Override
    public String getParameterClassName(
        int param )
        throws SQLException
    {
        try
        {
            return m_parameterMetaData.getParameterClassName( param );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }

        return null;
    }

    /** @see java.sql.ParameterMetaData#getParameterTypeName(int) */
    @Override
    public String getParameterTypeName(
        int param )
        throws SQLException
    {
        try
        {
            return m_parameterMetaData.getParameterTypeName( param );
        }
        catch ( Throwable t )
        {
            throwSQLException( t );
        }

        return null;
    }

    /** @see java.sql.ParameterMetaData#unwrap(java.lang.Class) */
    @Override
    public <T> T unwrap(
        Class<T> iface )
        throws SQLException
    {
        assert enter( "unwrap(" + iface + ")" );

        try
        {
            // Answered by the delegate alone; this wrapper's own type is not compared against
            // iface.
            return m_parameterMetaData.unwrap( iface );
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

    /** @see java.sql.ParameterMetaData#isWrapperFor(java.lang.Class) */
    @Override
    public boolean isWrapperFor(
        Class<?> iface )
        throws SQLException
    {
        assert enter( "isWrapperFor(" + iface + ")" );

        try
        {
            return m_parameterMetaData.isWrapperFor( iface );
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

}
