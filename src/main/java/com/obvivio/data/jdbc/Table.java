package com.obvivio.data.jdbc;

import com.obvivio.data.sql.SqlName;
import com.obvivio.util.Collections;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** A table in a database.
 * Default implementation of the necessary operations for table creation.
 */
public class Table {
    /** @return a new Logger. */
    public static Logger getLogger() { return new Logger(); }

    /** @see getDatabase */
    final Database m_database;

    /** @see $getTableBuilder. */
    final TableBuilder m_tableBuilder;

    /** @return [[m_database]]. */
    public Database getDatabase() { return m_database; }

    /** @return [[m_tableBuilder]]. */
    public TableBuilder getTableBuilder() { return m_tableBuilder; }

    /**
     * @pre schemaNaming != null.
     * @pre connection != null.
     * @pre tableBuilder != null.
     * @pre schemaNaming &&& connection are passed upwards to Database.
     * @post getTableBuilder().equals(tableBuilder).
     */
    public Table(Database.SchemaNaming schemaNaming, java.sql.Connection connection, TableBuilder tableBuilder) 
    throws SQLException {
        // Each Table wraps the given connection in its own Database.
        m_database = new Database(schemaNaming, connection);
        m_tableBuilder = tableBuilder;
    }

    /**
     * @return Database.nameExists(m_database.getNames(schemaName), name).
     */
    public boolean exists(SqlName schemaName, SqlName name) throws SQLException {
        return Database.nameExists(m_database.getNames(schemaName), name);
    }

    /**
     * @pre schemaName != null.
     * @pre tableName != null.
     * @return [[m_database.tableExists(schemaName, tableName)]].
     */
    public boolean tableExists(SqlName schemaName, SqlName tableName) throws SQLException {
        return m_database.tableExists(schemaName, tableName);
    }

    /**
     * @pre schemaName != null.
     * @return [[viewExists(schemaName, viewName)]].
     */
    public boolean viewExists(SqlName schemaName, SqlName viewName) throws SQLException {
        return m_database.viewExists(schemaName, viewName);
    }

    /** [[indexExists(schemaName, tableName, indexName)]]. */
    public boolean indexExists(SqlName schemaName, SqlName tableName, SqlName indexName) 
    throws SQLException {
        return m_database.indexExists(schemaName, tableName, indexName);
    }

    /** Issue the create table command.
     * Calls executeImmediate(m_tableBuilder.getCreateTable()), then commits.
     */
    public void createTable() throws SQLException {
        executeImmediate(m_tableBuilder.getCreateTable());
        // Committed right after the create, whatever commit mode the connection has.
        m_database.commit();
    }

    /**
     * [[m_database.createIndex(schemaName, tableName, schemaName, indexName, idColumnNames)]].
     */
    public void createIndex(SqlName schemaName, SqlName tableName, SqlName indexName, java.util.Iterator idColumnNames) 
    throws SQLException {
        // schemaName is passed twice, so the index goes into the same schema as its table.
        m_database.createIndex(schemaName, tableName, schemaName, indexName, idColumnNames);
    }
  
   
    /**
     * $m_database.getRowCount(tableName).
     * @pre table name != null.
     * @post result >= 0.
     */
    public int getRowCount(SqlName tableName) throws SQLException {
       return m_database.getRowCount(tableName);

    }

    /**
     * Call $m_database.deleteRows(tableName, clause).
     */
    public void deleteRows(SqlName tableName, Object clause) 
    throws SQLException {
        m_database.deleteRows(tableName, clause);
    }

    /**
     * Call $m_database.deleteRows(tableName).
     */
    public void deleteRows(SqlName tableName) 
    throws SQLException {
        m_database.deleteRows(tableName);
    }

    /**
     * Call $m_database.dropTable(tableName).
     */
    public void dropTable(SqlName tableName) 
    throws SQLException {
        m_database.dropTable(tableName);
    }

    public boolean executeImmediate(String command) throws SQLException {
        // The statement is closed even when execute throws; the result is execute's boolean.
        Statement statement = m_database.createStatement();
        try {
            return m_database.execute(statement, command);
        } finally {
            statement.close();
        }
    }

   public Statement executeQuery(String query) throws SQLException {
       assert getLogger().trace("Table.executeQuery: " + query);
       // The returned statement stays open; the caller closes it, as getString does.
       return m_database.execute(query);
    }

    /**
     * Execute query with row processing.
     * Simply calls $m_database.collect(query, rowCollector).
     */
    public java.util.Iterator collect(String query, Connection.RowCollector rowCollector) 
    throws SQLException {
       assert getLogger().trace("Table.select: " + query);
       return m_database.collect(query, rowCollector);
    }

    /**
     * Returns the integer stored value at (1,1).
     */
    public int getInt(String query)
    throws SQLException 
    {
        return getInt(query, 1);
    }

    /**
     * Returns the integer stored value at (column,1).
     */
    public int getInt(String query, int column)
    throws SQLException {
        // Unboxing throws NullPointerException when getInteger returns null, for no row or an SQL
        // NULL.
        return getInteger(query, column);
    }

    /**
     * Returns the integer stored value at (1,1).
     */
    public Integer getInteger(String query)
    throws SQLException 
    {
        return getInteger(query, 1);
    }

    /**
     * Returns the integer stored value at (column,1).
     */
    public Integer getInteger(String query, int column)
    throws SQLException
    {
        String value = getString(query,column);
        // Parsed as a decimal int: "42" gives 42, while "4.2" or " 42" throws
        // NumberFormatException.
        return value==null ? null : new Integer(value);
    }

    /**
     * Returns the String stored value at (1,1).
     */
    public String getString(String query)
    throws SQLException
    {
        return getString(query, 1);
    }

    /**
     * Returns the String stored value at (column,1).
     */
    public String getString(String query, int column)
    throws SQLException {
       // Reads only the first row; column is 1-based as in JDBC. Returns null for a null
       // statement, an empty result or an SQL NULL.
       Statement statement = null;

       try {
          statement = executeQuery(query);
          if (statement == null)
             return null;

          ResultSet resultSet = statement.getResultSet();
          if (!resultSet.next())
             return null;

          String value = resultSet.getString(column);
          return value;
       }
       catch (SQLException e) {
          throw e;
       }
       finally {
          if (statement != null)
          {
             // A failure while closing is ignored, so it does not replace the value or the query's
             // own exception.
             try {
                statement.close();        
             }
             catch (SQLException e)
             { }
          }
       }
    }
  
    /**
     * Arrays and collections become iterators and are bound from parameter 1 up with setString of
     * toString; for example {7, "a"} sets 1 to "7" and 2 to "a". Any other item binds parameter 1
     * only. A null item or element throws NullPointerException.
     */
    protected void setValues(PreparedStatement prepared, Object item) throws SQLException {
        if (item instanceof Object[]) {
            Object [] values = (Object [])item;
            setValues(prepared, new Collections.ArrayIterator<>(values));
        } else if (item instanceof java.util.Collection)
            setValues(prepared, ((java.util.Collection)item).iterator());
        else if (item instanceof java.util.Iterator) {
            int i = 1;
            java.util.Iterator values = (java.util.Iterator)item;
            // Parameters this item does not set keep the values bound for the previous item, since
            // JDBC keeps them until cleared.
            while (values.hasNext()) {
                Object value = values.next();
                prepared.setString(i++, value.toString());
            }
        } else
            prepared.setString(1, item.toString());
    }

    /** Executes a parameterized sql string for each set of parameters in the iterator. 
     */
    public void insertAll(String sql, java.util.Iterator iter, boolean commit)
        throws SQLException
    {
        assert getLogger().trace("[CONN=" + getDatabase().getSource() 
            + "] Executing SQL (prepared): " + sql.toString());
        PreparedStatement prepared = null;
        try {
            // One prepared statement is reused and executed once per item, without batching.
            // commit runs only after all items succeed; on failure, rows already executed are left
            // uncommitted here. An empty iterator still prepares and, if asked, commits.
            prepared = getDatabase().prepareStatement(sql);
            while (iter.hasNext()) {
                setValues(prepared, iter.next());
                prepared.execute();
            }
            if (commit)
                getDatabase().commit();
        }
        catch (SQLException x) {
            throw x;
        }
        finally {
            if (prepared != null)
                prepared.close();
        }
    }
}
