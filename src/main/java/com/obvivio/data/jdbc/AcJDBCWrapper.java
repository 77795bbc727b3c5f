package com.obvivio.data.jdbc;

import com.obvivio.util.Debug;

import java.sql.SQLException;

/**
 * Base class for JDBC wrapper objects.
 */
public class AcJDBCWrapper
{
    /**
     * Throw a <code>java.sql.SQLException</code>. If provided throwable is a
     * <code>java.sql.SQLException</code> it is thrown as is; otherwise a new
     * <code>java.sql.SQLException</code> is created with the provided throwable
     * as the cause and thrown.
     * 
     * @param t a <code>Throwable</code>
     * @throws SQLException a <code>java.sql.SQLException</code>.
     * Does nothing if <code>t</code> is null.
     */
    public static void throwSQLException(
        Throwable t )
        throws SQLException
    {
        // A null throwable returns without throwing. The catch blocks in the wrappers never pass
        // null, so for them this call always throws.
        if ( t != null )
        {
            SQLException e;

            if ( t instanceof SQLException )
            {
                e = (SQLException) t;
            }
            else
            {
                // Only the message is copied; SQL state and vendor code are left unset. initCause
                // keeps the original throwable and its stack trace.
                e = new SQLException( t.getLocalizedMessage( ) );
                e.initCause( t );
            }

            throw e;
        }
    }

    /**
     * Log an entry to a JDBC wrapper method.
     * 
     * @param method method name
     * @return true
     */
    protected boolean enter(
        String method )
    {
        // Logs only when assertions are enabled. It returns true so the caller's assert never
        // fails.
        assert Debug.logEnterMethod( getClass( ), method );
        return true;
    }

    /**
     * Log an exit from a JDBC wrapper method.
     * 
     * @param method method name
     * @return true
     */
    protected boolean exit(
        String method )
    {
        assert Debug.logExitMethod( getClass( ), method );
        return true;
    }

}
