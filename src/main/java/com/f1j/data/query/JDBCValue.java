package com.f1j.data.query;

import com.f1j.util.F1Exception;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;

/**
 * The value of a query parameter, to be bound to a placeholder of a JDBC statement. It is read
 * from the parameter's input as its SQL type; an unknown SQL type is taken from the input's type.
 * Text can have the SQL wildcard put before or after it.
 */
public class JDBCValue
{
    private final QueryInput m_input;
    private final int m_sqlType;
    private final boolean m_prepend;
    private final boolean m_append;

    public JDBCValue(QueryInput input, int sqlType, boolean prepend, boolean append)
    {
        m_input = input;
        m_sqlType = sqlType;
        m_prepend = prepend;
        m_append = append;
    }

    /**
     * Binds the value to the placeholder at index (one-based). A missing value is bound as null.
     * Informix takes booleans as 't' or 'f'.
     */
    public void setJDBCStatement(PreparedStatement statement, Integer index, boolean isInformix)
        throws SQLException, F1Exception
    {
        final int i = index.intValue();
        final int sqlType = m_sqlType != DatabaseQueryParameterImpl.UNKNOWN_SQL_TYPE
            ? m_sqlType
            : (m_input == null ? Types.VARCHAR
                               : DatabaseQueryParamCollectionImpl.convertToSqlType(m_input.getType()));
        if (m_input == null || !m_input.hasValue())
        {
            statement.setNull(i, sqlType);
            return;
        }
        switch (sqlType)
        {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                statement.setInt(i, m_input.getInteger());
                break;
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.DECIMAL:
            case Types.NUMERIC:
                statement.setDouble(i, m_input.getDouble());
                break;
            case Types.BIT:
            case Types.BOOLEAN:
                if (isInformix)
                    statement.setString(i, m_input.getBoolean() ? "t" : "f");
                else
                    statement.setBoolean(i, m_input.getBoolean());
                break;
            case Types.DATE:
                statement.setDate(i, new java.sql.Date(time(m_input.getDate())));
                break;
            case Types.TIME:
                statement.setTime(i, new java.sql.Time(time(m_input.getTime())));
                break;
            case Types.TIMESTAMP:
                statement.setTimestamp(i, new java.sql.Timestamp(time(m_input.getTimeStamp())));
                break;
            default:
            {
                String value = m_input.getString();
                if (m_prepend)
                    value = ParamParserConstants.SQL_WILDCARD + value;
                if (m_append)
                    value = value + ParamParserConstants.SQL_WILDCARD;
                statement.setString(i, value);
                break;
            }
        }
    }

    private static long time(Date date)
    {
        return date.getTime();
    }
}
