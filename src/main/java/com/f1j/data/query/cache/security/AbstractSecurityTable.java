/*
 * Wraps a JDBC table used by the security cache, delegating each public operation to an inner
 * Table that is created on first use. A subclass-supplied TableBuilder serves as both the
 * namespace (schema and table names) and the source of SQL text and the DDL handler. The Table is
 * built from the security model's schema naming, its open connection and that builder. Reset and
 * drop check whether the table exists first: reset deletes matching rows when it does and creates
 * the table when it does not, and drop does nothing when it is absent.
 */
package com.f1j.data.query.cache.security;

import com.obvivio.data.jdbc.DDLHandler;
import com.obvivio.data.jdbc.DDLHandlerCloneDecorator;
import com.obvivio.data.jdbc.Handler;
import com.obvivio.data.sql.SqlName;
import com.obvivio.util.Collections;

import java.sql.SQLException;
import java.util.Iterator;

public abstract class AbstractSecurityTable {

    /**
     * The same object serves as namespace and SQL source, so getTableNamespace and getTableBuilder
     * return one instance.
     */
    protected static abstract class TableBuilder extends TableNamespace implements com.obvivio.data.jdbc.TableBuilder {
        protected TableBuilder(SqlNamespace naming, SqlName tableName) throws SQLException {
            super(naming, tableName);
        }
        abstract Handler getHandler();
    }

    /**
     * Stores references only; no connection is requested until an operation first calls getTable.
     */
    protected AbstractSecurityTable(SecurityModel securityModel, TableBuilder tableBuilder) throws SQLException {
        m_tableBuilder = tableBuilder;
        m_securityModel = securityModel;
    }

//  Accessors

    private Table getTable() throws SQLException {
        // Lazily built on the first operation, which is when the security model's open connection
        // is first requested.
        if (m_table == null) {
            m_table = new Table();
        }
        return m_table;
    }

    public com.obvivio.data.jdbc.TableBuilder getTableBuilder() {
        return m_tableBuilder;
    }

    TableNamespace getTableNamespace() {
        return m_tableBuilder;
    }

    SqlName getSchemaName() throws SQLException {
        return getTableNamespace().getDataSchemaName();
    }

    SqlName getTableName() {
        return getTableNamespace().getTableName();
    }

// Table operations

    Handler createCommandHandler() throws SQLException {
        // Requires the builder's handler to be a DDLHandler, else this cast throws
        // ClassCastException; it is decorated with the current schema and table names.
        final DDLHandler decorated = (DDLHandler) ((TableBuilder) getTableBuilder()).getHandler();
        final SqlName schemaName = getTableNamespace().getDataSchemaName();
        final SqlName tableName = getTableName();
        final Handler result = new DDLHandlerCloneDecorator(decorated, schemaName, tableName);
        return result;
    }

    public void commit() throws SQLException {
        getTable().commit();
    }
    public boolean exists(SqlName schemaName, SqlName tableName) throws SQLException {
        return getTable().exists(schemaName, tableName);
    }
    boolean exists() throws SQLException {
        return getTable().exists();
    }
    public void insert(Object tuple) throws SQLException {
        getTable().insert(tuple);
    }
    public Integer getInteger(String commandKey) throws SQLException {
        return getTable().getInteger(commandKey);
    }
    public Integer getInteger(String commandKey, int column) throws SQLException {
        return getTable().getInteger(commandKey, column);
    }
    public String getString(String commandKey) throws SQLException {
        return getTable().getString(commandKey);
    }
    public void resetTableContents(Object keyCondition) throws SQLException {
        getTable().resetTableContents(keyCondition);
    }
    public void resetTableContents() throws SQLException {
        getTable().resetTableContents();
    }

    public void dropTable() throws SQLException {
        getTable().dropTable();
    }

    public void insertAll(Iterator tuples) throws SQLException {
        getTable().insertAll(tuples);
    }

    // Logging

    public static Logger getLogger() {
        // Each call returns a new Logger instance.
        final Logger result = new Logger();
        return result;
    }
    
    /**
     * An inner class so its constructor and methods can reach the enclosing model, builder and
     * names.
     */
    class Table extends com.obvivio.data.jdbc.Table {

        public Table() throws SQLException {
            super(m_securityModel.getSchemaContext().getSchemaNaming(),
                  m_securityModel.getOpenConnection(),
		          m_tableBuilder);
        }

        boolean exists() throws SQLException {
            return exists(AbstractSecurityTable.this.getSchemaName(), AbstractSecurityTable.this.getTableName());
        }

        void dropTable() throws SQLException {
            if (exists()) {
                final SqlName qualifiedTableName = AbstractSecurityTable.this.getSchemaName().qualify(AbstractSecurityTable.this.getTableName());
                dropTable(qualifiedTableName);
            }
        }

        public void insert(Object tuple) throws SQLException {
            // Wraps one tuple in a one-element iterator so single and bulk inserts share the
            // insertAll path.
            insertAll(new Collections.ArrayIterator(new Object[] {tuple}));
        }

        public void commit() throws SQLException {
            // Commits through the table's database object, so the commit applies to that
            // connection as a whole.
            getDatabase().commit();
        }

        /**
         * Either way the table exists afterwards, emptied of rows matching the argument or freshly
         * created; the no-argument overload passes null.
         */
        public void resetTableContents(Object argument) throws SQLException {
            if (exists(AbstractSecurityTable.this.getSchemaName(), AbstractSecurityTable.this.getTableName())) {
                final SqlName qualifiedTableName = AbstractSecurityTable.this.getSchemaName().qualify(AbstractSecurityTable.this.getTableName());
                deleteRows(qualifiedTableName, argument);
            } else {
                createTable();
            }
        }

        public void resetTableContents() throws SQLException {
            resetTableContents(null);
        }

        public void insertAll(Iterator tuples) throws SQLException {
            // Always uses the builder's insert statement, so tuples must fit its parameter list.
            super.insertAll(getTableBuilder().getInsert(), tuples, true);
        }

    }

    private final SecurityModel m_securityModel;
    private Table m_table;
    private final TableBuilder m_tableBuilder;

}
