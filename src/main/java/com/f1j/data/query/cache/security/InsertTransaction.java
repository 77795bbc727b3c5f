/*
 * Loads a table in two SQL steps: an INSERT that copies distinct field values from a stored table,
 * then an UPDATE that fills every row whose assignee column is still NULL by calling a bound
 * database function. Subclasses supply the schema, the table names, the assignee column, the field
 * names and the connection. create() must run before begin(), execute() or commit(), because it
 * builds m_function and then the two SQL strings that read from it. The database calls the inner
 * BoundFunction once per row; it loads the parameters into a GrantIdRow, passes the row to a
 * RowListener and returns the row's grant id as the function result. execute() stores a failure in
 * m_exception instead of throwing it, and commit() rethrows that failure after rolling back.
 */
package com.f1j.data.query.cache.security;

import com.obvivio.data.jdbc.Connection;
import com.obvivio.data.jdbc.JdbcDatabase;
import com.obvivio.data.jdbc.QueryLog;
import com.obvivio.data.sql.SqlName;
import com.obvivio.util.Collections;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.RowListener;
import com.f1j.util.F1Exception;
import com.f1j.util.StringHelpers;

import java.lang.reflect.UndeclaredThrowableException;
import java.sql.SQLException;
import java.util.Iterator;

abstract class InsertTransaction
{
    public static Logger getLogger()
    {
        return new Logger();
    }

    /**
     * Function that the database calls back into Java, registered under the schema-qualified name;
     * its argument count comes from the row's field-set metadata, not from the field names.
     */
    class  BoundFunction
    extends com.obvivio.data.jdbc.BoundFunction
    {
        /**
         * @param connection
         * @param name
         * @param row
         * @throws SQLException
         */
        BoundFunction( JdbcDatabase.Connection connection, SqlName name, GrantIdRow row )
        throws SQLException
        {
            // The open connection is wrapped in the library Connection type that the base class
            // expects, and the assignee is passed to the base class with the qualified name.
            super( new com.obvivio.data.jdbc.Connection(
            connection.getOpenConnection() ),
            InsertTransaction.this.getSchemaName().qualify( name ),
            InsertTransaction.this.getAssignee() );
            m_row = row;
            // Binding happens last in the constructor because it needs m_row, which is set just
            // above.
            getFunctionCall().bind( this, m_row.getUpdateableFieldCount() );
        }

        /**
         * @see com.obvivio.data.jdbc.BoundFunction#getArgumentCount()
         */
        public int getArgumentCount()
        {
            return m_row.getFieldSetQueryMetaData().getFieldCount();
        }

        public Iterator getFieldNames()
        {
            return InsertTransaction.this.getFieldNames();
        }

        /**
         * @param m_rowListener
         */
        void setRowListener( RowListener m_rowListener )
        {
            this.m_rowListener = m_rowListener;
        }

        /**
         * Collects the call arguments with one type handler per argument, chosen from the SQL type
         * of the field at the same position in the field-set metadata.
         */
        private class ArgumentsCollector
        extends com.obvivio.data.jdbc.ArgumentsCollector
        {
            public ArgumentsCollector()
            {
                super( BoundFunction.this.getArgumentCount() );
                QueryMetaData md = m_row.getFieldSetQueryMetaData();
                // The array length comes from getArgumentCount() through super(), so index i
                // always matches field i of the same metadata.
                for ( int i = 0; i < m_typeHandlers.length; i++ )
                {
                    m_typeHandlers[ i ] =
                    getTypeHandler( md.getFields()[ i ].getSQLType() );
                }
            }
        }

        /**
         * @see com.obvivio.data.jdbc.BoundFunction
         *      #createArgumentsCollector()
         */
        public Collections.Collector createArgumentsCollector()
        {
            return new ArgumentsCollector();
        }

        /**
         * Each call overwrites the values of the single GrantIdRow, so the listener sees the same
         * row object every time, filled with new values; setRowListener must run before the first
         * call.
         */
        public String invoke( String[] parameters )
        {
            try
            {
                m_row.setFieldValues( parameters );
                m_rowListener.onRow( m_row );
                return m_row.getGrantId();
            }
            catch ( F1Exception e )
            {
                // F1Exception is checked and this method cannot declare it, so it is wrapped to
                // pass through the caller.
                throw new UndeclaredThrowableException( e );
            }
        }

        /**
         * The listener's onEnd runs first; drop() sits in finally so the database function is
         * removed even when onEnd throws.
         */
        void cleanup()
        throws F1Exception, SQLException
        {
            try
            {
                m_rowListener.onEnd();
            }
            finally
            {
                drop();
            }
        }

        RowListener m_rowListener;

        final GrantIdRow m_row;
    }

    public InsertTransaction()
        throws SQLException
    {
    }

    protected void create()
    throws SQLException
    {
        // Order matters: getInsert and getUpdate both read m_function, so it must exist before
        // they run.
        m_function = createBoundFunction();
        m_insert = getInsert();
        m_update = getUpdate( m_function );
    }

    /**
     * @throws SQLException
     */
    protected abstract BoundFunction createBoundFunction()
        throws SQLException;

    public abstract SqlName getAssignee();

    public abstract SqlName getSchemaName()
        throws SQLException;

    public abstract SqlName getStoredTableName()
        throws SQLException;

    public abstract SqlName getTableName()
        throws SQLException;

    public SqlName getQualifiedTableName()
        throws SQLException
    {
        return getSchemaName().qualify( getTableName() );
    }

    public abstract Iterator getFieldNames();

    public abstract JdbcDatabase.Connection getConnection()
        throws SQLException;

    public void begin()
    throws SQLException
    {
        m_function.create();
    }

    /**
     * If cleanup throws, the finally block first rethrows any failure recorded by execute (which
     * then replaces the cleanup error) and otherwise rolls back. For example, after an earlier
     * failed execute, cleanup succeeds, check() rolls back and rethrows, and the commit is never
     * reached.
     */
    public void commit()
    throws SQLException, F1Exception
    {
        boolean cleanedUp = false;
        try
        {
            m_function.cleanup();
            cleanedUp = true;
        }
        finally
        {
            if ( !cleanedUp )
            {
                check();
                getConnection().getSource().rollback();
            }
        }
        check();
        getConnection().getSource().commit();
    }

    /**
     * @throws F1Exception
     * @throws SQLException
     */
    private void check()
    throws SQLException, F1Exception
    {
        // Rethrows the stored failure as its own type when it is an SQLException or an
        // F1Exception, after rolling back; any other Throwable is wrapped.
        if ( ( m_exception != null ) )
        {
            getConnection().getSource().rollback();
            try
            {
                throw m_exception;
            }
            catch ( SQLException e )
            {
                throw e;
            }
            catch ( F1Exception e )
            {
                throw e;
            }
            catch ( Throwable e )
            {
                throw new UndeclaredThrowableException( e );
            }
        }
    }

    void setRowListener( RowListener rowListener )
    {
        m_function.setRowListener( rowListener );
    }

    /**
     * Once a failure is recorded, later calls do nothing, so a batch stops at its first error and
     * commit() reports it.
     */
    public void execute()
    {
        if ( m_exception != null )
        {
            return;
        }
        try
        {
            // The INSERT runs first because the UPDATE only touches rows whose assignee is NULL,
            // which are the rows just copied in.
            getConnection().executeImmediate( m_insert, false );
            getConnection().executeImmediate( m_update, false );
            // The assert form means this log message is built only when assertions are enabled; it
            // logs the assignee values now in the table.
            assert getLogger().finer( "\n" + new QueryLog(
            getConnection().getSource(), getAssignee(),
            new com.obvivio.util.Logger.Label( "\t) Row contains: " ),
            "SELECT " + getAssignee().getIdentifier() + " FROM " +
            getQualifiedTableName() ) );
        }
        catch ( Throwable t )
        {
            getLogger().throwing( t );
            // The failure is kept rather than thrown; check() rethrows it later during commit().
            m_exception = t;
        }
    }

    /**
     * @throws SQLException
     */
    String getInsert()
    throws SQLException
    {
        // For fields a and b this yields roughly "INSERT INTO T (a, b) SELECT DISTINCT a, b FROM
        // S.stored", with the same column list on both sides so the columns line up by position.
        String fieldList = StringHelpers.asCsvString(
        SqlName.convertStringNamesToIdentifiers(
        ( m_function.getFieldNames() ) ) );
        StringBuffer sql = new StringBuffer( "INSERT INTO " );
        sql.append( getQualifiedTableName().getIdentifier() );
        sql.append( "\n\t(\n\t" );
        sql.append( fieldList );
        sql.append( "\n\t)" );
        sql.append( "\n\tSELECT DISTINCT " );
        sql.append( fieldList );
        sql.append( " FROM " );
        sql.append( getSchemaName().qualify( getStoredTableName() ) );
        return sql.toString();
    }

    /**
     * @param function
     * @throws SQLException
     */
    String getUpdate( BoundFunction function )
    throws SQLException
    {
        // Produces "UPDATE T SET <assignment> WHERE <assignee> IS NULL", where the bound function
        // supplies the assignment, so it only fills rows that have no value yet.
        StringBuffer sql = new StringBuffer( "UPDATE " );
        sql.append( getQualifiedTableName().getIdentifier() );
        sql.append( "\tSET " );
        sql.append( function.getAssignment( getAssignee() ) );
        sql.append( "\n	WHERE " );
        sql.append( getAssignee().getIdentifier() );
        sql.append( "\n\tIS NULL" );
        return sql.toString();
    }

    /**
     * Trigger on the qualified table whose statement appends the same SET ... WHERE assignee IS
     * NULL clause as getUpdate, with the assignee qualified by the table name.
     */
    class Trigger extends com.obvivio.data.jdbc.Trigger
    {
        /**
         * @param connection
         * @param name
         * @throws SQLException
         */
        public Trigger( Connection connection, SqlName name )
            throws SQLException
        {
            super( connection, InsertTransaction.this.getSchemaName().qualify( name ),
                InsertTransaction.this.getQualifiedTableName() );
        }

        public void create( BoundFunction function )
            throws SQLException
        {
            // The function is stored before create() runs, because getCreate reads m_function to
            // build the assignment.
            m_function = function;
            create();
        }

        /**
         * @throws SQLException
         * @see com.obvivio.data.jdbc.Trigger#getCreate()
         */
        public String getCreate()
        throws SQLException
        {
            StringBuffer sql = new StringBuffer();
            sql.append( super.getCreate() );
            sql.append( "	SET " );
            sql.append( m_function.getAssignment( InsertTransaction.this.getAssignee() ) );
            sql.append( " WHERE " );
            sql.append( InsertTransaction.this.getQualifiedTableName()
            .qualify( InsertTransaction.this.getAssignee() )
            .getIdentifier() );
            sql.append( " IS NULL" );
            return sql.toString();
        }

        BoundFunction m_function;
    }

    private BoundFunction m_function;

    private String m_insert;

    private String m_update;

    /**
     * First failure caught by execute; it stays set for the life of the object, so every later
     * execute is skipped.
     */
    private Throwable m_exception;
}
