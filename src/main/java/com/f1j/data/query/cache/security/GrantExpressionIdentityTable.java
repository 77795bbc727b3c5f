/*
 * Keeps one change id per client in a two-column table holding the change id (VARCHAR(40)) and
 * QueryName (VARCHAR(256)), keyed by the client table name. persistChangeId deletes that client's
 * row, or creates the table if it is missing, inserts the new id and commits. getChangeId reads
 * the id back through the builder's select, whose WHERE clause comes from the nested DDLHandler's
 * key condition. Both paths turn the double-quoted client identifier into a single-quoted SQL
 * literal, so they address the same QueryName.
 */
package com.f1j.data.query.cache.security;

import com.obvivio.data.jdbc.ColumnInfo;
import com.obvivio.data.jdbc.Handler;
import com.obvivio.data.sql.SqlName;
import com.f1j.util.Debug;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

class GrantExpressionIdentityTable extends AbstractSecurityTable {
    GrantExpressionIdentityTable(SecurityModel ctx) throws SQLException {
        super(ctx, new TableBuilder(ctx.getSqlNamespace()));
    }

    String getChangeId() {
        try {
            final String changeId = getString(getTableBuilder().getSelect());
            // Trims padding from the stored text; any SQLException is turned into null.
            return changeId == null ? null : changeId.trim();
        } catch (SQLException e) {
            return null;
        }
    }

    void persistChangeId(String changeId) throws SQLException {
        // Swaps double quotes for single ones to make a SQL literal, e.g. "ABC" becomes 'ABC' for
        // the QueryName condition.
        final String clientId = getTableNamespace().getSqlNamespace().getClientTableName().getIdentifier().replace('\"', '\'');
        try {
            final String condition = TableBuilder.QUERY_NAME_COLUMN.getIdentifier() + '=' + clientId;
            resetTableContents(condition);
            // The substring strips the surrounding quotes, so 'ABC' is stored as ABC; values are
            // in column order, change id first.
            insert(new String[] {changeId, clientId.substring(1, clientId.length() - 1)});
            commit();
        } catch (SQLException e) {
            // Failures are logged only when assertions are enabled and are otherwise swallowed, so
            // callers never see the exception.
            assert Debug.logException(e);
        }
    }

    static class TableBuilder extends AbstractSecurityTable.TableBuilder {
        public TableBuilder(SqlNamespace namespace) throws SQLException {
            super(namespace, namespace.getGrantExpressionIdentityTableName());

            // Schema and qualified name are computed once and reused by the insert, select, create
            // and drop statements.
            m_schemaName = getDataSchemaName();
            m_qualifiedTableName = m_schemaName.qualify(namespace.getGrantExpressionIdentityTableName());
            m_handler = new DDLHandler(createColumnInfos(namespace), namespace.getClientTableName());
        }

        java.util.Collection createColumnInfos(SqlNamespace namespace) {
            final java.util.Collection infos = new ArrayList();
 
            // Column order must match the two placeholders in getInsert: change id first, then
            // query name.
            infos.add(new ColumnInfo(namespace.getGrantExpressionChangeIdColumnName(), "VARCHAR(40)"));
            infos.add(new ColumnInfo(QUERY_NAME_COLUMN, "VARCHAR(256)"));
            
            return infos;
        }

        Iterator getColumnInfos() {
            final Iterator result = m_handler.getColumnInfos().iterator();
            return result;
        }

        Iterator getColumnSqlNames() {
            final Iterator result = ColumnInfo.getColumnSqlNames(getColumnInfos());
            return result;
        }


        public Handler getHandler() {
            return m_handler;
        }

        public String getCreateTable() {
            return (String) m_handler.getCreate(m_schemaName, getTableName());
        }
        public String getDropTable() {
            return (String) m_handler.getDrop(m_schemaName, getTableName());
        }
        public String getInsert() {
            final StringBuffer result = new StringBuffer();

            result.append("INSERT");
            result.append(" INTO ").append(m_qualifiedTableName.getIdentifier());
            result.append(" VALUES (?, ?)");

            return result.toString();
        }

        public String getSelect() {
            final StringBuffer result = new StringBuffer();

            // Selects every column in declaration order, restricted to this client's row by the
            // handler's key condition.
            result.append("SELECT").append(' ').append(SqlName.asCsvIdentifiers(getColumnSqlNames()));
            result.append(" FROM ").append(m_qualifiedTableName.getIdentifier());
            result.append(" WHERE ").append(m_handler.getPrimaryKeyCondition());

            return result.toString();
        }


        final SqlName m_schemaName;
        final SqlName m_qualifiedTableName;
        private final com.obvivio.data.jdbc.DDLHandler m_handler;

        final static SqlName QUERY_NAME_COLUMN = new SqlName("QueryName");
    }

    static class DDLHandler extends com.obvivio.data.jdbc.DDLHandler {
        public DDLHandler(java.util.Collection infos, SqlName baseTableName) {
            super(infos, baseTableName);
        }
        /**
         * Builds the key condition from the base table passed in, the client table name, e.g.
         * QueryName='ABC'.
         */
        public Object getPrimaryKeyCondition() {
            final StringBuffer result = new StringBuffer(); 

            result.append(TableBuilder.QUERY_NAME_COLUMN.getIdentifier());
            result.append('=');
            result.append(getTable().getIdentifier().replace('\"', '\''));

            return result.toString();
        }
    }
}
