/*
 * Models a stored procedure tied to a table. It keeps the table name and builds CREATE and DROP
 * text from the name held by the DatabaseObject base, while subclasses supply the Java method name
 * and the invocation.
 */
package com.obvivio.data.jdbc;

import com.obvivio.data.sql.SqlName;

import java.sql.SQLException;

/** Stored procedure on a table.
 */
public abstract class Procedure extends DatabaseObject {
    /** @return [[m_table]]. */
    public SqlName getTable() { return m_table; }

    /** @see getTable */
    protected final SqlName m_table;

    public abstract String getMethodName();
    public abstract Object invoke(Object [] parameters);

    public Procedure(Connection connection, SqlName name, SqlName table) {
        super(connection, name);
        m_table = table;
    }

    /**
     * The parameter list is fixed for every subclass: two INTEGER inputs and one INTEGER output.
     */
    public String getCreate() throws SQLException {
        return "CREATE PROCEDURE " + getName().getIdentifier() + " ("
            + "IN param1 INTEGER,"
            + "  IN param2 INTEGER,"
            + "  OUT outParam1 INTEGER)\n"
            + "\tPARAMETER STYLE JAVA\n"
            + "\tREADS SQL DATA\n"
            + "\tLANGUAGE JAVA\n"
            + "\tEXTERNAL NAME ";
    }

    public String getDrop() throws SQLException {
        return "DROP PROCEDURE " + getName().getIdentifier();
    }
}
