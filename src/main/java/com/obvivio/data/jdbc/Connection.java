package com.obvivio.data.jdbc;

import com.obvivio.data.sql.SqlName;
import com.obvivio.util.Collections;
import com.obvivio.util.Extent;

import java.lang.reflect.UndeclaredThrowableException;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 *
 * Connection mediates access to a database connection.
 *
 */
public class Connection {
    
    
    
    /** getLogger returns the default logger to be used for instances of this type.
     */
    public static Logger getLogger () {return new Logger ();}
    
    
    
    /** SqlCommand produces the sql for an operation on a named object of a schema.
     */
    public interface SqlCommand {
        String getSql (final SqlName schema, final SqlName name);
        
        
        
        class Factory {

            public Factory (final Connection connection) {
                m_connection = connection;
            }

            /** drop returns the command dropping the existing synonym, view or table,
             *  or null if none of them exists.
             */
            public SqlCommand drop (final SqlName schema, final SqlName name) throws SQLException {
                // Synonyms are checked first, then views, then tables, and the first match decides
                // the command. Each check queries the database.
                return
                    m_connection.synonymExists (schema, name)
                        ?
                        m_connection.new DropSynonym ()
                        :
                            m_connection.viewExists (schema, name)
                            ?
                            m_connection.new DropView ()
                            :
                                m_connection.tableExists (schema, name)
                                ?
                                m_connection.new DropTable ()
                                :
                                null;
            }



            final Connection m_connection;
        }
    }
    
    
    
    public static class CommandString {

        public static CommandString createCommandString (
            final SqlName schema, final SqlName name, SqlCommand command
            ) throws SQLException {
            return new CommandString (schema, name, command);
        }



        public static CommandString createCommandString (final Object sql) throws SQLException {
            return
                new CommandString
                    (null, null, new SqlCommand () {
                        // sql.toString is taken on each call. A mutable builder therefore yields
                        // its contents at the time of execution, not at the time of creation.
                        public String getSql (final SqlName schema, final SqlName name) {
                            return sql.toString ();
                        }
                    });
        }



        public static CommandString createDropCommandString (
            final Connection target, final SqlName schema, final SqlName name
            ) throws SQLException {
            // When no synonym, view or table exists, drop returns null, and the resulting
            // CommandString has no command to produce SQL from.
            return
                new CommandString (
                    schema, name, new SqlCommand.Factory (target).drop (schema, name)
                    );
        }



        /** Create a new CommandString for a named object and the command producing its sql.
         */
        public CommandString (final SqlName schema, final SqlName name, SqlCommand command) {
            m_schema = schema;
            m_name = name;
            m_command = command;
        }



        // java.lang.Object interface
        /** Return a string representation of the receiver.
         *  @return     A string representation of the receiver.
         */
        public String toString () {return m_command.getSql (m_schema, m_name);}



        // Implementation
        final SqlName m_schema;



        final SqlName m_name;



        final SqlCommand m_command;
    }
    
    
    
    public class DropTable implements SqlCommand {
        public String getSql (final SqlName schema, final SqlName name) {
            return getDropTable (schema, name);
        }
    }

    
    
    public class DropView implements SqlCommand {
        public String getSql (final SqlName schema, final SqlName name) {
            return getDropView (schema, name);
        }
    }
    
    
    
    public class DropSynonym implements SqlCommand {
        public String getSql (final SqlName schema, final SqlName name) {
            return getDropSynonym (schema, name);
        }
    }
    
    
    
    public static java.util.Iterator collectSqlNames (final java.util.Iterator names) {
        return SqlName.collectSqlNames (names);
    }



    public static boolean nameExists (
        final java.util.Iterator names, final SqlName name
        ) {
        // The check exists only with assertions enabled; otherwise a null name reaches equals in
        // the selector.
        assert name != null : "Name cannot be null";
        
        // The search stops at the first equal name and consumes the iterator up to it. Equality is
        // SqlName.equals.
        return
            Collections.detect (names, new Collections.Selector () {
                public boolean select (final Object current) {
                    return ((SqlName) current).equals (name);
                }
            });
    }
    
    
    
    /** getStrings reads result row by row, collecting the string identified by name.
     *  The result set is closed before returning.
     */
    public static java.util.Iterator getStrings (ResultSet result, final SqlName name) throws SQLException {
        // These defaults keep every row untrimmed, nulls and empty strings included, in row order
        // and with duplicates.
        return getStrings (result, name, false, true, true, false);
    }
    
    
    
    /** getStrings reads result row by row, collecting the string identified by name.
     *  The result set is closed before returning.
     */
    public static java.util.Iterator getStrings (
        ResultSet result, final SqlName name, final boolean use_set, final boolean allow_nulls, 
        final boolean allow_empty, final boolean trim
        ) throws SQLException {
        // A set drops duplicate values and does not keep row order; a list keeps both.
        final Collection names = use_set ? (Collection) new HashSet () : (Collection) new ArrayList ();
        
        try {
            
            while (result.next ()) {
                String value = result.getString (name.getName ());
                // A row is kept when its value is non-null or nulls are allowed, and when it is
                // null, non-empty after the optional trim, or empties are allowed. Trimming
                // assigns back to value, so the stored string is the trimmed one. With trim on and
                // empties off, "  " becomes "" and is dropped; with trim off, it is kept as a
                // string of length 2.
                if (
                    (value != null || allow_nulls)
                    &&
                    (value == null || (value = trim ? value.trim () : value).length () > 0 || allow_empty)
                    ) {
                    names.add (value);
                    // The trace output shows the column name and the value as stored, after any
                    // trim.
                    assert getLogger ().trace (name.toString () + " = " + value);
                }
            }
        } finally {
            result.close ();
        }
        
        return names.iterator ();
    }
    
    
    
    public interface RowCollector {
        Object collect (final ResultSet row) throws SQLException;
    }

    
    
    /** collect reads result row by row, collecting the object returned while processing
     *  it. The result set is closed before returning.
     */
    public static java.util.Iterator collect (ResultSet result, final RowCollector collector) throws SQLException {
        final List rows = new ArrayList ();
        
        try {
            
            // The collector is handed the result positioned on the current row and must not
            // advance it; the next row is taken by the loop.
            while (result.next ())
                rows.add (collector.collect (result));
        } finally {
            result.close ();
        }
        
        return rows.iterator ();
    }



    /** getSource returns the underlying JDBC implementation of this connection.
    */
    public java.sql.Connection getSource () {return m_source;}
    
    
    
    public Connection (final java.sql.Connection source) throws SQLException {
        assert source != null : "Attempted to create Database with a null source";
        
        // m_source is assigned before the bridge is created, since createBridge receives this
        // connection while it is still being constructed.
        m_source = source;
        m_bridge = ConnectionBridge.createBridge (this);
    }



    public SqlName getEffectiveSchemaName (final SqlName name) throws SQLException {
        return name;
    }

    
    
    
    /** createStatement delegates to the underlying source.
     */
    public Statement createStatement () throws SQLException {return m_source.createStatement ();}
    
    
    
    /** prepareStatement delegates to the underlying source.
     */
    public PreparedStatement prepareStatement (final String sql) throws SQLException {return m_source.prepareStatement (sql);}
    
    
    
    /** prepareCall delegates to the underlying source.
     */
    public CallableStatement prepareCall (final String sql) throws SQLException {return m_source.prepareCall (sql);}
    
     
    
    /** Return the SQL to create schema.
     *
     *  @param      name            The name of the schema to create.
     *
     *  @return     The SQL to create schema.
     */
    public String getCreateSchema (final SqlName name) {return m_bridge.getCreateSchema (name);}
    
    

    public String getSetSchema (final SqlName name) {return m_bridge.getSetSchema (name);}
    
    
    
    /** Return the SQL to drop schema.
     *
     *  @param      name            The name of the schema to drop.
     *
     *  @return     The SQL to drop schema.
     */
    public String getDropSchema (final SqlName name) {return m_bridge.getDropSchema (name);}

    
    
    public String getDropTable (final SqlName schemaName, final SqlName tableName) {
        return m_bridge.getDropTable (schemaName, tableName);
    }
    
    
    
    public String getDropView (final SqlName schemaName, final SqlName viewName) {
        return m_bridge.getDropView (schemaName, viewName);
    }
    
    
    
    public String getCreateSynonym (
        final SqlName schemaName, final SqlName tableName, final SqlName targetSchemaName,
        final SqlName targetName
        ) {
        return m_bridge.getCreateSynonym (schemaName, tableName, targetSchemaName, targetName);
    }
    
    
    
    public String getDropSynonym (
        final SqlName schemaName, final SqlName synonymName
        ) {
        return m_bridge.getDropSynonym (schemaName, synonymName);
    }
    
        
            
    public String getDropIndex (final SqlName schemaName, final SqlName indexName) {
        return m_bridge.getDropIndex (schemaName, indexName);
    }
    
    
    
    /** setAutoCommit controls whether transactions are commited automatically or not.
     */
    public void setAutoCommit (final boolean value) throws SQLException {m_bridge.setAutoCommit (value);}
    
    
    
    /** commit pushes all changes up to now to the server.
     */
    public void commit () throws SQLException {m_bridge.commit ();}
    
    
    
    /** setTransactionIsolation sets the transaction isolation level of this connection.
     */
    public void setTransactionIsolation (final int level) throws SQLException {m_bridge.setTransactionIsolation (level);}
    
    
    
    /** close commits pending changes and terminates database access.
     */
    public void close () throws SQLException {
        // Pending changes are committed before the bridge is closed. The bridge is closed even
        // when the commit fails.
        try {
            commit ();
        } finally {
            m_bridge.close ();
        }
    }
    
    
    
    /** call executes a stored procedure
     *
     */
    public void call (final String commandText, final Object[] arguments) throws SQLException {
        final CallableStatement statement = prepareCall (commandText);

        try {

            // A null arguments array runs the call with no parameters.
            if (arguments != null) {

                // JDBC parameters are numbered from 1, hence index + 1. Integers are bound as ints
                // and everything else as its toString, so a null element throws a
                // NullPointerException.
                for (int index = 0; index < arguments.length; index++) {
                    final Object object = arguments[index];

                    if (object instanceof Integer)
                        statement.setInt (index + 1, ((Integer) object).intValue ());
                    else
                        statement.setString (index + 1, arguments[index].toString ());
                }
            }

            statement.execute ();
        } finally {
            statement.close ();
        }
    }
    
    
    
    /** executeImmediate executes a command like the one executed by the java.sql.Statement.execute,
     *  but it does not return any results.
     *  @param      sql         The SQL to execute.
     *  @exception  SQLException       A problem occurred executing the SQL.
     *  @see        #execute(String)
     */
    public void executeImmediate (final String sql) throws SQLException {execute (sql).close ();}
    
        
    /** execute executes a command like the one executed by the java.sql.Statement.execute
     *   it leaves the statement open in case a result set was produced.
     */
    public Statement execute (final String sql) throws SQLException {
        final Statement statement = createStatement ();
        
        // The statement is closed only when execution fails. On success the caller owns it and
        // must close it, since it may hold a result set.
        try {
            execute (statement, sql);
        } catch (final SQLException caught) {
            statement.close ();
            throw caught;
        }
        
        return statement;
    }
    
    
    
    public boolean execute (final Statement statement, final Object sql) throws SQLException {
        assert m_source != null : "Attempting to execute a statement without opening the connection first";
        // Logging sits inside assert, so it runs only when assertions are enabled and costs
        // nothing otherwise.
        assert getLogger ().trace ("[CONN=" + statement.getConnection () + "] Executing SQL: " + sql.toString ());

        // An SQLException is rethrown unchanged. Any other exception, such as one raised by
        // sql.toString, is logged and wrapped in an UndeclaredThrowableException, so this method
        // declares only SQLException.
        try {
            return statement.execute (sql.toString ());
        } catch (final SQLException caught) {
            throw caught;
        } catch (final Exception caught) {
            assert getLogger ().logException (caught);
            throw new java.lang.reflect.UndeclaredThrowableException (caught);
        }
    }



    /** executeAll executes every command, descending into nested iterators.
     */
    public void executeAll (final Statement statement, final java.util.Iterator commands) throws SQLException {
        // Nested iterators are executed depth-first in their own order. Each command is committed
        // right after it runs, so a failure leaves the earlier commands committed.
        while (commands.hasNext ()) {
            final Object sql = commands.next ();

            if (sql instanceof java.util.Iterator)
                executeAll (statement, (java.util.Iterator) sql);
            else {
                execute (statement, sql);
                commit ();
            }
        }
    }
    
    
    
    public void executeAll (final java.util.Iterator commands) throws SQLException {
        final Statement statement = createStatement ();

        try {
            executeAll (statement, commands);
        } finally {
            statement.close ();
        }
    }



    public void executeAll (
        final java.util.Iterator objects, final Collections.Collector collector
        ) throws SQLException {
        executeAll (Collections.collect (objects, collector));
    }
    
    
    
    public java.util.Iterator collect (
        final String sql, final RowCollector collector
        ) throws SQLException {
        final Statement statement = execute (sql);

        try {
            // sql must produce a result set. For an update count, getResultSet returns null. The
            // static collect closes the result set, and the statement is closed afterwards.
            return collect (statement.getResultSet (), collector);
        } finally {
            statement.close ();
        }
    }
    
    

    
    public SqlName getCurrentSchema () throws SQLException {return m_bridge.getCurrentSchema ();}

    
    
    public java.util.Iterator getSchemaNames () throws SQLException {return m_bridge.getSchemaNames ();}
    
    
    
    public java.util.Iterator getTableNames (final SqlName schemaName) throws SQLException {return m_bridge.getTableNames (schemaName);}
    
    
    
    public java.util.Iterator getViewNames (final SqlName schemaName) throws SQLException {return m_bridge.getViewNames (schemaName);}
    
    
    
    public java.util.Iterator getSynonymNames (final SqlName schemaName) throws SQLException {return m_bridge.getSynonymNames (schemaName);}
    
    
    
    public java.util.Iterator getNames (final SqlName schemaName, final String[] types) throws SQLException {return m_bridge.getNames (schemaName, types);}
    
    
    
    public java.util.Iterator getNames (final SqlName schemaName, final String type) throws SQLException {return m_bridge.getNames (schemaName, type);}
    
    
    
    public java.util.Iterator getNames (final SqlName schemaName) throws SQLException {return m_bridge.getNames (schemaName);}
    
    
    
    public java.util.Iterator getIndexNames (final SqlName schema, final SqlName tableName, final String indexName) throws SQLException {
        return m_bridge.getIndexNames (schema, tableName, indexName);
    }
    
    
    
    public boolean schemaExists (final SqlName schemaName) throws SQLException {return nameExists (getSchemaNames (), schemaName);}
    
    
    
    public boolean tableExists (final SqlName schemaName, final SqlName tableName) throws SQLException {return nameExists (getTableNames (schemaName), tableName);}
    
    
    
    public boolean viewExists (final SqlName schemaName, final SqlName viewName) throws SQLException {return nameExists (getViewNames (schemaName), viewName);}
    
    
    
    public boolean synonymExists (final SqlName schemaName, final SqlName synonymName) throws SQLException {return nameExists (getSynonymNames (schemaName), synonymName);}
    
    
    
    public boolean indexExists (final SqlName schema, final SqlName tableName, final SqlName indexName) throws SQLException {
        // Any returned name counts, so the index exists if the lookup yields at least one entry.
        return getIndexNames (schema, tableName, indexName.getName ()).hasNext ();
    }
    
    
    
    /** createSchema creates a schema with the specified name.
     *
     *  @param      name            The name of the schema to create.
     */
    public void createSchema (final SqlName name) throws SQLException {
        m_bridge.createSchema (name);
        commit ();
    }
    
    
    
    /** setCurrentSchema changes this connection to work in the context of name.
     *
     *  @param      name            The name of the schema to work in.
     */
    public void setCurrentSchema (final SqlName name) throws SQLException {
        m_bridge.setCurrentSchema (name);
        commit ();
    }
    
    
    
    public void createSynonym (
        final SqlName schemaName, final SqlName tableName, 
        final SqlName targetSchemaName, final SqlName targetName
        ) throws SQLException {
        m_bridge.createSynonym (schemaName, tableName, targetSchemaName, targetName);
        commit ();
    }

    
    
    /** SqlNameCollector transforms names of a schema into SQL, the schema being the qualifier.
     */
    abstract class SqlNameCollector extends SqlName.SqlNameCollector {

        SqlNameCollector (final SqlName schema) {
            super (schema);
        }



        /**
         * The schema is the qualifier kept by the superclass.
         */
        public SqlName getSchema () {return getQualifier ();}
    }
    
    
    
    public class CreateSynonymCollector extends SqlNameCollector {

        public CreateSynonymCollector (final SqlName schema, final SqlName synonymSchema) {
            super (schema);
            m_synonymSchema = synonymSchema;
        }



        public SqlName getSynonymSchema () {return m_synonymSchema;}



        /** Collect transforms objects into Strings
         *  @param      object          The object to transform.
         *  @return     The SQL for the object.
         */
        public Object collect (final Object object) {
            final SqlName name = (SqlName) object;
            // This calls the three-argument getCreateSynonym with the table name, the source
            // schema and the synonym schema, in that order.
            return Connection.this.getCreateSynonym (name, getSchema (), getSynonymSchema ());
        }



        final SqlName m_synonymSchema;
    }
    
    
    
    public class DropTableCollector extends SqlNameCollector {

        public DropTableCollector (final SqlName schema_name) {super (schema_name);}



        /** Collect transforms objects into Strings
         *  @param      object          The object to transform.
         *  @return     The SQL for the object.
         */
        public Object collect (final Object object) {
            final SqlName name = (SqlName) object;
            return Connection.this.getDropTable (getSchema (), name);
        }
    }



    public class DropViewCollector extends SqlNameCollector {

        public DropViewCollector (final SqlName schema_name) {super (schema_name);}



        /** Collect transforms objects into Strings
         *  @param      object          The object to transform.
         *  @return     The SQL for the object.
         */
        public Object collect (final Object object) {
            final SqlName name = (SqlName) object;
            return Connection.this.getDropView (getSchema (), name);
        }
    }



    public class DropSynonymCollector extends SqlNameCollector {

        public DropSynonymCollector (final SqlName schema_name) {super (schema_name);}



        /** Collect transforms objects into Strings
         *  @param      object          The object to transform.
         *  @return     The SQL for the object.
         */
        public Object collect (final Object object) {
            final SqlName name = (SqlName) object;
            return Connection.this.getDropSynonym (getSchema (), name);
        }
    }
    
    
    
    public class DropIndexCollector extends SqlNameCollector {

        public DropIndexCollector (final SqlName schema_name) {super (schema_name);}



        /** Collect transforms objects into Strings
         *  @param      object          The object to transform.
         *  @return     The SQL for the object.
         */
        public Object collect (final Object object) {
            final SqlName name = (SqlName) object;
            return Connection.this.getDropIndex (getSchema (), name);
        }
    }

    
    
    public void createIndex (
        final SqlName schema, final SqlName tableName, final SqlName indexSchema, final SqlName indexName, 
        final java.util.Iterator descriptions
        ) throws SQLException {
        createIndex (schema, tableName, indexSchema, indexName, descriptions, false);
    }
    
    
    
    public void createIndex (
        final SqlName schema, final SqlName tableName, final SqlName indexSchema, final SqlName indexName, 
        final java.util.Iterator descriptions, final boolean unique
        ) throws SQLException {
        // The index SQL comes from the bridge. The statement is closed before the commit.
        executeImmediate (m_bridge.getCreateIndex (schema, tableName, indexSchema, indexName, descriptions, unique));
        commit ();
    }
    
    
    
    public void createTableSynonyms (final SqlName schemaName, final SqlName targetSchemaName) throws SQLException {
        // A synonym in targetSchemaName is created for every table of schemaName, each committed
        // as it runs.
        executeAll (getTableNames (schemaName), new CreateSynonymCollector (schemaName, targetSchemaName));
        commit ();
    }
    
    
    
    public void createViewSynonyms (final SqlName schemaName, final SqlName targetSchemaName) throws SQLException {
        // A synonym in targetSchemaName is created for every view of schemaName, each committed as
        // it runs.
        executeAll (getViewNames (schemaName), new CreateSynonymCollector (schemaName, targetSchemaName));
        commit ();
    }
    
    
    
    public String getCreateSynonym (final SqlName tableName, final SqlName schemaName, final SqlName targetSchemaName) {
        return m_bridge.getCreateSynonym (tableName, schemaName, targetSchemaName);
    }
    
    
    
    public void dropTable (final SqlName schema, final SqlName name) throws SQLException {
        m_bridge.dropTable (schema, name);
        commit ();
    }
    
    
    
    public void dropView (final SqlName schema, final SqlName name) throws SQLException {
        m_bridge.dropView (schema, name);
        commit ();
    }
    
    
    
    public void dropSynonym (final SqlName schema, final SqlName name) throws SQLException {
        m_bridge.dropSynonym (schema, name);
        commit ();
    }
    
    
        
    public void dropIndex (final SqlName schema, final SqlName name) throws SQLException {
        m_bridge.dropIndex (schema, name);
        commit ();
    }
    
    
    
    public void dropTables (final SqlName schemaName) throws SQLException {
        // Each table of the schema is dropped and committed separately, so a failure leaves the
        // earlier drops in place.
        executeAll (getTableNames (schemaName), new DropTableCollector (schemaName));
        commit ();
    }
    
    
    
    public void dropViews (final SqlName schemaName) throws SQLException {
        executeAll (getViewNames (schemaName), new DropViewCollector (schemaName));
        commit ();
    }
    
    
    
    public void dropTableSynonyms (final SqlName schemaName) throws SQLException {
        executeAll (getSynonymNames (schemaName), new DropSynonymCollector (schemaName));
        commit ();
    }
    
    
    
    public void dropIndexes (final SqlName schemaName, final SqlName tableName, final String indexName) throws SQLException {
        // Every index returned for the table and indexName is dropped with the schema as
        // qualifier.
        executeAll (getIndexNames (schemaName, tableName, indexName), new DropIndexCollector (schemaName));
        commit ();
    }
    
    
    
    public void dropSchema (final SqlName name) throws SQLException {
        executeImmediate (m_bridge.getDropSchema (name));
        commit ();
    }



    public void dropAll (final SqlName schema, final java.util.Iterator names) throws SQLException {
        dropAll (schema, names, null);
    }



    /** dropAll drops the synonyms, views and tables of schema, in that order. When names is
     *  given only the listed objects are dropped; when collector is given it produces the SQL.
     */
    public void dropAll (
        final SqlName schema, final java.util.Iterator names, final Collections.Collector collector
        ) throws SQLException {

        // Commander walks the three object types, executing the SQL produced for each selected
        // name of each type.
        class Commander extends Extent.Iterator implements Collections.Collector, Collections.Selector {

            /**
             * The order matters: synonyms and views are dropped before the tables they may refer
             * to.
             */
            final String[] m_table_types = new String[] { "SYNONYM", "VIEW", "TABLE" };

            int m_table_type;

            Object m_sql;

            Collections.Selector m_selector;



            public void run () throws SQLException {
                // When names is given, only objects listed in it are selected; otherwise this
                // Commander selects every name.
                run (names != null ? new Collections.ListSelector (names) : this);
            }


            
            public boolean select (final Object object) {return true;}



            public void run (final Collections.Selector selector) throws SQLException {
                m_selector = selector;

                try {
                    while (hasNext ())
                        next ();

                    commit ();
                }
                catch (java.lang.reflect.UndeclaredThrowableException caught) {
                    // getObject cannot throw a checked exception, so it wraps its SQLException in
                    // an UndeclaredThrowableException; that wrapper is unwrapped here so callers
                    // see the SQLException.
                    throw (SQLException) caught.getCause ();
                }
            }



            protected int getCount () {return m_table_types.length;}



            protected Object getObject (final int index) {
                // m_table_type must be set before doNames runs, because collect and getDropSql
                // read it while the names of this type are executed.
                m_table_type = index;

                try {
                    doNames (getNames (schema, m_table_types[m_table_type]));
                } catch (final SQLException caught) {
                    throw new java.lang.reflect.UndeclaredThrowableException (caught);
                }
                
                return m_table_types[m_table_type];
            }



            public Object collect (final Object object) {
                // A supplied collector replaces the drop SQL entirely, so m_table_type is then
                // ignored.
                if (collector != null)
                    m_sql = collector.collect (object);
                else
                    getDropSql ((SqlName) object);

                return m_sql;
            }



            void getDropSql (final SqlName name) {
                // The cases follow the order of m_table_types: 0 is SYNONYM, 1 is VIEW and 2 is
                // TABLE. Reordering that array without changing these cases would pair names with
                // the wrong drop SQL.
                switch (m_table_type) {
                    case 0:
                        m_sql = m_bridge.getDropSynonym (schema, name);
                        break;
                    case 1:
                        m_sql = m_bridge.getDropView (schema, name);
                        break;
                    case 2:
                        m_sql = m_bridge.getDropTable (schema, name);
                        break;
                    default:
                        break;
                }
            }



            void doNames (final java.util.Iterator names) throws SQLException {
                executeAll (new Collections.SelectIterator (names, m_selector), this);
            }
        }

        new Commander ().run ();
        commit ();
    }
    
    
    
    /** deleteRows deletes the rows of a table matching where, or all rows when where is null,
     *  which should be considered unrecoverable.
     *  @param      name            The name of the table to delete from.
     */
    public void deleteRows (final SqlName name, final Object where) throws SQLException {
        String sql = "DELETE FROM " + name.getIdentifier ();
        if (where != null)
            sql = sql + " WHERE " + where.toString ();
        
        executeImmediate (sql);
        commit ();
    }
    
    
    
    /** deleteRows deletes all rows of a table, which should be considered unrecoverable.
     *  @param      name            The name of the table to delete from.
     */
    public void deleteRows (final SqlName name) throws SQLException {deleteRows (name, null);}
    
    
    
    /** dropTable deletes a table, which should be considered unrecoverable.
     *  @param      name            The name of the table to delete.
     */
    public void dropTable (final SqlName name) throws SQLException {
        // The name is used through its identifier, with no separate schema argument, unlike
        // dropTable (schema, name).
        executeImmediate ("DROP TABLE " + name.getIdentifier ());
        commit ();
    }



    /** getRowCount returns the number of rows of a table, or -1 if no count was returned.
     */
    public int getRowCount (final SqlName name) throws SQLException {
        final Statement statement = execute ("SELECT COUNT(*) FROM " + name.getIdentifier ());

        try {
            final ResultSet result = statement.getResultSet ();

            // COUNT(*) yields one row. -1 is returned only if no row comes back.
            if (result.next ())
                return result.getInt (1);
            else
                return -1;
        } finally {
            statement.close ();
        }
    }


    
    final static String[] s_table_types = { "TABLE", "VIEW", "SYNONYM" };
    
    
    
    final java.sql.Connection m_source;



    ConnectionBridge m_bridge;
}
