/*
 * Debug helpers that log JDBC metadata and result-set contents through a shared, lazily created
 * Logger. Both dump methods wrap their work in a Debug.AssertBlock evaluated inside an assert
 * statement. With assertions disabled, the block is never built and nothing runs, and each logging
 * call is itself an assert. The dumps return true so that callers can also place them inside
 * assert. getRowCount runs regardless of assertions and reports a failed count as -1 instead of
 * throwing.
 */
package com.f1j.data.query.cache;

import com.obvivio.data.sql.SqlName;
import com.obvivio.util.Debug;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class JdbcDebug {

    /**
     * Creates the logger on first use and returns the same instance afterwards.
     */
    public static Logger getLogger () {
        return s_logger == null
                ? (s_logger = new Logger())
                : s_logger;
    }
    public static Logger s_logger;

    static boolean dumpMetaData(final DatabaseMetaData dbmd)
            throws SQLException {
        assert new Debug.AssertBlock() {
                protected void run () {
                    try {
                        assert getLogger().fine("Identifier quotes: " + dbmd.getIdentifierQuoteString ());
                        assert getLogger().fine("\nExtra Name Characters: " + dbmd.getExtraNameCharacters ());
                        assert getLogger().fine("\nsupportsMixedCaseIdentifiers: " + dbmd.supportsMixedCaseIdentifiers ());
                        assert getLogger().fine("\nsupportsMixedCaseQuotedIdentifiers: " + dbmd.supportsMixedCaseQuotedIdentifiers ());
                        assert getLogger().fine("\nstoresUpperCaseIdentifiers: " + dbmd.storesUpperCaseIdentifiers ());
                        assert getLogger().fine("\nstoresUpperCaseQuotedIdentifiers: " + dbmd.storesUpperCaseQuotedIdentifiers ());
                        assert getLogger().fine("\nstoresLowerCaseIdentifiers: " + dbmd.storesLowerCaseIdentifiers ());
                        assert getLogger().fine("\nstoresLowerCaseQuotedIdentifiers: " + dbmd.storesLowerCaseQuotedIdentifiers ());
                        assert getLogger().fine("\nstoresMixedCaseIdentifiers: " + dbmd.storesMixedCaseIdentifiers ());
                        assert getLogger().fine("\nstoresMixedCaseQuotedIdentifiers: " + dbmd.storesMixedCaseQuotedIdentifiers ());

                        // Each result set is closed in its own finally block; an SQLException from
                        // the catalog dump skips the schema dump and goes to the catch below.
                        ResultSet catalogs = null;
                        try {
                             catalogs = dbmd.getCatalogs ();
                             dumpCursor("Catalogs", catalogs);
                        } finally {
                            if (catalogs != null) catalogs.close();
                        }

                        ResultSet schemas = null;
                        try {
                            schemas = dbmd.getSchemas ();
                            dumpCursor ("Schemas", schemas);
                        } finally {
                            if (schemas != null) schemas.close();
                        }
                    } catch ( SQLException e ) {
                        assert Debug.logExceptionAndAssert (e);
                    }
                }
            }.result ();
        return true;
    }

    public static boolean dumpCursor (final String label,
                               final ResultSet cursor) {
        // The cursor is read forward to its end and left open, so closing it is the caller's job,
        // as dumpMetaData does.
        assert new Debug.AssertBlock () {
                protected void run () {
                    try {
                        assert getLogger().fine (label);
                        assert getLogger().fine ("---------------");
                        // Logs one brace-delimited block per row, with every column as name =
                        // string value; columns are numbered from 1, as JDBC requires.
                        while ( cursor.next() ) {
                            assert getLogger().fine ("{");
                            ResultSetMetaData rsmd = cursor.getMetaData();
                            for ( int columnIndex = 1;
                                   columnIndex <= rsmd.getColumnCount()
                                   ;
                                   ++columnIndex ) {
                                assert getLogger().fine ("\t>" + rsmd.getColumnName (columnIndex) + " = " + cursor.getString (columnIndex));
                            }
                            assert getLogger().fine ("}");
                        }
                        assert getLogger().fine ("done");
                    } catch (Exception e) {
                        // Any exception, not only SQLException, is reported with the label rather
                        // than propagated.
                        assert Debug.dumpDebugInfo(e, "trying to dump cursor at label: " + label);
                    }
                }
            }.result ();
        return true;
    }

    public static int getRowCount(Connection connection, SqlName schemaName,
                                   SqlName tableName) {
        // An SQLException yields -1, so callers must check for a negative count rather than catch.
        try {
            // Wraps the raw JDBC connection and counts rows in the schema-qualified table name.
            com.obvivio.data.jdbc.Connection con = new com.obvivio.data.jdbc.Connection(connection);
            return con.getRowCount(
                     SqlName.qualify (schemaName, tableName));
        }
        catch (SQLException e) {
            //return the failure indicator.
            return -1;
        }
    }

}
