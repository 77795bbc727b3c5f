package com.f1j.data.sql;

import com.obvivio.data.sql.SqlName;

import java.util.List;

/**
 * Writes the SQL statements for the cache table of a data set: creating it (or a view in its
 * place), inserting a row, selecting the rows in the order of a sorting model, counting them.
 * Values are always left to parameters.
 */
public class SQLBuilder
{
    private final QueryMetaData m_metaData;
    private final SortingModelInfo m_sortingModelInfo;
    private SqlName m_schemaName;

    public SQLBuilder(QueryMetaData metaData, SortingModelInfo sortingModelInfo)
    {
        m_metaData = metaData;
        m_sortingModelInfo = sortingModelInfo;
    }

    public SqlName getSchemaName()
    {
        return m_schemaName;
    }

    /**
     * Sets the schema that qualifies the table's name; null for none.
     */
    public void setSchemaName(SqlName schemaName)
    {
        m_schemaName = schemaName;
    }

    public SqlName getTableName()
    {
        return m_metaData.getTableName();
    }

    private String getQualifiedTableName()
    {
        return SqlName.qualify(m_schemaName, getTableName()).getIdentifier();
    }

    /**
     * Appends the identifiers of the field columns, separated by commas; with includeIdentity,
     * the row identity column first; with qualified, each qualified by the table's name.
     */
    public void appendFieldIdentifiersAsCsvString(boolean includeIdentity, boolean qualified, StringBuffer buf)
    {
        String prefix = qualified ? getQualifiedTableName() + '.' : "";
        boolean first = true;
        if (includeIdentity)
        {
            buf.append(prefix).append(m_metaData.getIdentityColumnName().getIdentifier());
            first = false;
        }
        for (int i = 0; i < m_metaData.getColumnCount(); i++)
        {
            if (!first)
                buf.append(", ");
            buf.append(prefix).append(m_metaData.getColumnName(i).getIdentifier());
            first = false;
        }
    }

    /**
     * CREATE TABLE with the row identity column, which the database numbers, and a column for
     * each field.
     */
    public String getCreateTable()
    {
        StringBuffer sql = new StringBuffer("CREATE TABLE ");
        sql.append(getQualifiedTableName()).append(" (");
        sql.append(m_metaData.getIdentityColumnName().getIdentifier());
        sql.append(" INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY");
        for (int i = 0; i < m_metaData.getColumnCount(); i++)
        {
            sql.append(", ").append(m_metaData.getColumnName(i).getIdentifier());
            sql.append(' ').append(m_metaData.getColumnType(i));
        }
        sql.append(')');
        return sql.toString();
    }

    /**
     * CREATE VIEW of the table's name over the given select.
     */
    public String getCreateView(String asSelect)
    {
        return "CREATE VIEW " + getQualifiedTableName() + " AS " + asSelect;
    }

    /**
     * INSERT of one row, a parameter for each field column.
     */
    public String getInsert()
    {
        StringBuffer sql = new StringBuffer("INSERT INTO ");
        sql.append(getQualifiedTableName()).append(" (");
        appendFieldIdentifiersAsCsvString(false, false, sql);
        sql.append(") VALUES (");
        for (int i = 0; i < m_metaData.getColumnCount(); i++)
            sql.append(i == 0 ? "?" : ", ?");
        sql.append(')');
        return sql.toString();
    }

    public String getSelect()
    {
        return getSelect(true);
    }

    /**
     * SELECT of the field columns; with orderByClause, in the order of the sorting model (no
     * ORDER BY when it has no terms).
     */
    public String getSelect(boolean orderByClause)
    {
        StringBuffer sql = new StringBuffer("SELECT ");
        appendFieldIdentifiersAsCsvString(false, false, sql);
        sql.append(" FROM ").append(getQualifiedTableName());
        List<String> terms = m_sortingModelInfo == null ? null : m_sortingModelInfo.getTerms();
        if (orderByClause && terms != null && !terms.isEmpty())
        {
            sql.append(" ORDER BY ");
            for (int i = 0; i < terms.size(); i++)
                sql.append(i == 0 ? "" : ", ").append(terms.get(i));
        }
        return sql.toString();
    }

    public String getSelectCount()
    {
        return "SELECT COUNT(*) FROM " + getQualifiedTableName();
    }
}
