/*
 * Derives schema-qualified names for one data cache table and for the shared security tables from
 * a SqlNamespace, for subclasses to build SQL with. The constructor computes every qualified name
 * once, reading the data schema name, which can throw SQLException; unqualified names are
 * forwarded to the namespace on each call.
 */
package com.f1j.data.query.cache.security;

import com.obvivio.data.sql.SqlName;

import java.sql.SQLException;

/**
Manages the namespace for a particular data cache table.
*/
abstract class TableNamespace {

    protected SqlNamespace getSqlNamespace() {
        return m_sqlNamespace;
    }

    /**
     * Qualified names keep the schema seen here, while getDataSchemaName reads it again on each
     * call.
     */
    public TableNamespace(final SqlNamespace sqlNamespace, final SqlName tableName) throws SQLException {
        m_sqlNamespace = sqlNamespace;
        m_tableName = tableName;

        m_tableNameQualified =
            getDataSchemaName().qualify(m_tableName);

        m_globalGrantTableNameQualified =
            getDataSchemaName().qualify(getGlobalGrantIdTableName());

        m_securityIdTableNameQualified =
            getDataSchemaName().qualify(getSecurityIdTableName());

        // Column names are qualified by the table names qualified just above, so those fields must
        // be assigned first; this gives schema, table and column.
        m_securityIdColumnNameQualified =
            getSecurityIdTableNameQualified().qualify(getSecurityIdColumnName());

        m_grantIdColumnNameQualified =
            getGlobalGrantIdTableNameQualified().qualify(getGrantIdColumnName());
    }

    public SqlName getDataSchemaName() throws SQLException {
        return m_sqlNamespace.getDataSchemaName();
    }

    public SqlName getClientTableName() {
        return m_sqlNamespace.getClientTableName();
    }

    public SqlName getTableName() {
        return m_tableName;
    }

    public SqlName getTableNameQualified() {
        return m_tableNameQualified;
    }

    public SqlName getSecurityIdTableName() {
        return m_sqlNamespace.getSecurityIdTableName();
    }

    public SqlName getSecurityIdTableNameQualified() {
        return m_securityIdTableNameQualified;
    }

    public SqlName getSecurityIdColumnName() {
        return m_sqlNamespace.getSecurityIdColumnName();
    }

    public SqlName getSecurityIdColumnNameQualified() {
        return m_securityIdColumnNameQualified;
    }


    SqlName getRowIdentityColumnName() throws SQLException {
        return m_sqlNamespace.getRowIdentityColumnName();
    }

    public SqlName getGlobalGrantIdTableName() {
        return m_sqlNamespace.getGlobalGrantIdTableName();
    }

    public SqlName getGlobalGrantIdTableNameQualified() {
        return m_globalGrantTableNameQualified;
    }

    /**
     * The grant id column uses the security id column name, qualified by the global grant table
     * rather than the security id table.
     */
    public SqlName getGrantIdColumnName() {
        return m_sqlNamespace.getSecurityIdColumnName();
    }

    public SqlName getGrantIdColumnNameQualified() {
        return m_grantIdColumnNameQualified;
    }

    public SqlName getGrantViewHelperName() {
        return m_sqlNamespace.getGrantViewHelperName();
    }


    private final SqlNamespace m_sqlNamespace;
    private final SqlName m_tableName;
    private final SqlName m_tableNameQualified;

    private final SqlName m_globalGrantTableNameQualified;
    private final SqlName m_securityIdTableNameQualified;

    private final SqlName m_securityIdColumnNameQualified;
    private final SqlName m_grantIdColumnNameQualified;

}
