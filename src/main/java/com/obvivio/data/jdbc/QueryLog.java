/*
 * Renders a query's result as text for logging. The constructor only stores the JDBC connection,
 * field, label and query; toString runs the query and formats its result set through CursorLog
 * each time it is called.
 */
package com.obvivio.data.jdbc;

import com.obvivio.data.sql.SqlName;

import java.sql.SQLException;
import java.sql.Statement;

/** Logs queries. */
public class QueryLog {
    final java.sql.Connection m_conn;
    final SqlName m_field;
    final String m_query;
    final Object m_label;

    /** @return a new Logger. */
    public static Logger getLogger() { return new Logger(); }

    public QueryLog(java.sql.Connection conn, SqlName field, Object label, String query) {
        m_conn = conn;
        m_field = field;
        m_label = label;
        m_query = query;
    }

    public String toString() {
        Statement statement = null;
        String ret = null;
        try {
            // If the query fails, toString returns the exception's localized message instead of
            // throwing. The statement is closed in finally, and any error from closing is only
            // logged.
            statement = new Connection(m_conn).execute(m_query);
            ret = new CursorLog(statement.getResultSet(), m_field, m_label).toString();
        } catch (SQLException e) {
            getLogger().throwing(e);
            ret = e.getLocalizedMessage();
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    getLogger().throwing(e);
                }
            }
        }

        return ret;
    }
}
