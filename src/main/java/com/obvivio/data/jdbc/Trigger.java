/*
 * Models a trigger on a table and builds its CREATE and DROP text from the trigger name held by
 * DatabaseObject and the stored table name.
 */
package com.obvivio.data.jdbc;

import com.obvivio.data.sql.SqlName;

import java.sql.SQLException;

/** Trigger on a table.
*/
public class Trigger extends DatabaseObject {
    /** @return [[m_table]]. */
    public SqlName getTable() { return m_table; }

    /** @see getTable */
    protected final SqlName m_table;

    public Trigger(Connection connection, SqlName name, SqlName table) {
        super(connection, name);
        m_table = table;
    }

    /**
     * The generated trigger fires after each row is inserted into the table, and its action is an
     * UPDATE of that same table.
     */
    public String getCreate() throws SQLException {
        return "CREATE TRIGGER " + getName().getIdentifier() + " AFTER INSERT"
            + " ON " + getTable().getIdentifier()
            + "\tFOR EACH ROW MODE DB2SQL\n"
            + "\tUPDATE " + getTable().getIdentifier();
    }

    public String getDrop() throws SQLException {
        return "DROP TRIGGER " + getName().getIdentifier();
    }
}
