package com.f1j.data.sql;

import com.obvivio.data.sql.SqlName;

import java.sql.Types;

/**
 * The table of the cache database that holds the rows of a data set: its name, a column for
 * each field of the data set's metadata, named as the field, and a row identity column that
 * numbers the rows in the order they were stored.
 */
public class QueryMetaData
{
    /** the name of the row identity column */
    private static final SqlName IDENTITY_COLUMN_NAME = new SqlName("$AC_row_id");

    /** the longest VARCHAR the cache database takes */
    private static final long MAX_VARCHAR = 32672;
    /** the largest precision of a DECIMAL the cache database takes */
    private static final int MAX_PRECISION = 31;

    private final SqlName m_tableName;
    private final com.f1j.data.query.QueryMetaData m_queryMetaData;
    private SqlName[] m_columnNames;
    private String[] m_columnTypes;

    /**
     * The columns are worked out from the data set's metadata now when initialize is true, else
     * when first asked for. The cache database's types don't depend on the connection's.
     */
    public QueryMetaData(SqlName tableName, com.f1j.data.query.QueryMetaData queryMetaData,
        com.obvivio.data.jdbc.JdbcDatabase.Connection connection,
        boolean initialize)
    {
        m_tableName = tableName;
        m_queryMetaData = queryMetaData;
        if (initialize)
            initColumns();
    }

    private void initColumns()
    {
        if (m_columnNames != null)
            return;
        int count = m_queryMetaData == null ? 0 : m_queryMetaData.getFieldCount();
        m_columnNames = new SqlName[count];
        m_columnTypes = new String[count];
        for (int i = 0; i < count; i++)
        {
            m_columnNames[i] = new SqlName(m_queryMetaData.getFieldName(i));
            m_columnTypes[i] = getColumnType(m_queryMetaData.getSQLFieldType(i), m_queryMetaData.getSQLFieldSize(i),
                m_queryMetaData.getSQLFieldPrecision(i), m_queryMetaData.getSQLFieldScale(i));
        }
    }

    /**
     * Returns the cache database's type for a field of the given JDBC type.
     */
    static String getColumnType(int sqlType, long size, int precision, int scale)
    {
        switch (sqlType)
        {
            case Types.BIT:
            case Types.BOOLEAN:
            case Types.TINYINT:
            case Types.SMALLINT:
                return "SMALLINT";
            case Types.INTEGER:
                return "INTEGER";
            case Types.BIGINT:
                return "BIGINT";
            case Types.DECIMAL:
            case Types.NUMERIC:
            {
                int p = precision <= 0 || precision > MAX_PRECISION ? MAX_PRECISION : precision;
                int s = scale < 0 ? 0 : Math.min(scale, p);
                return "DECIMAL(" + p + ", " + s + ")";
            }
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                return "DOUBLE";
            case Types.DATE:
                return "DATE";
            case Types.TIME:
                return "TIME";
            case Types.TIMESTAMP:
                return "TIMESTAMP";
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return "BLOB";
            case Types.CLOB:
            case Types.NCLOB:
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
                return "CLOB";
            default:
                return "VARCHAR(" + (size > 0 && size < MAX_VARCHAR ? size : MAX_VARCHAR) + ")";
        }
    }

    public SqlName getTableName()
    {
        return m_tableName;
    }

    /**
     * Returns the metadata of the data set whose rows the table holds.
     */
    public com.f1j.data.query.QueryMetaData getQueryMetaData()
    {
        return m_queryMetaData;
    }

    public SqlName getIdentityColumnName()
    {
        return IDENTITY_COLUMN_NAME;
    }

    public int getColumnCount()
    {
        initColumns();
        return m_columnNames.length;
    }

    public SqlName getColumnName(int index)
    {
        initColumns();
        return m_columnNames[index];
    }

    public String getColumnType(int index)
    {
        initColumns();
        return m_columnTypes[index];
    }
}
