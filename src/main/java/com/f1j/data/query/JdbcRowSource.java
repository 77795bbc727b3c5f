/*
 * Reads rows from a JDBC result set that is still open, one row at a time. next moves the result
 * set forward. getFieldValue and each CurrentRow read the row that is current when they are
 * called, so a value read after next belongs to the new row. close hands off to finish on the
 * result set. Neither the source nor its rows can be copied.
 */
package com.f1j.data.query;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Mutable;
import com.f1j.util.SharedObj;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Row source over the open result set of a JDBC query. Each value is read from the result set's
 * current row by its Java type. Closing the source closes the result set, its statement and its
 * connection.
 */
class JdbcRowSource extends SharedObj implements RowSource
{
    private final JdbcQuery.ResultSet m_resultSet;

    JdbcRowSource(JdbcQuery.ResultSet resultSet)
    {
        m_resultSet = resultSet;
    }

    public boolean next() throws SQLException
    {
        return m_resultSet.getResultSet().next();
    }

    public void close() throws F1Exception, SQLException
    {
        m_resultSet.finish();
    }

    public QueryMetaData getMetaData()
    {
        return m_resultSet.getMetaData();
    }

    public FieldValue getFieldValue(int col) throws F1Exception
    {
        final Object value;
        try
        {
            // JDBC columns are numbered from 1, so column 0 here reads JDBC column 1.
            value = m_resultSet.getResultSet().getObject(col + 1);
        }
        catch (SQLException e)
        {
            // SQL failures leave as F1Exception, with the SQLException kept as the cause.
            throw new F1Exception((short) 76, e);
        }
        // SQL NULL becomes the empty cache value.
        if (value == null)
            return CacheValue.createCacheValue();
        // BigDecimal is tested before Number so exact decimals keep their value. Long stays long,
        // smaller integer types widen to int, and any other Number such as Double or Float becomes
        // a double.
        if (value instanceof BigDecimal)
            return CacheValue.createCacheValue((BigDecimal)value);
        if (value instanceof Long)
            return CacheValue.createCacheValue(((Long)value).longValue());
        if (value instanceof Integer || value instanceof Short || value instanceof Byte)
            return CacheValue.createCacheValue(((Number)value).intValue());
        if (value instanceof Number)
            return CacheValue.createCacheValue(((Number)value).doubleValue());
        if (value instanceof Boolean)
            return CacheValue.createCacheValue(((Boolean)value).booleanValue());
        // Also catches java.sql.Date, Time and Timestamp, which extend java.util.Date.
        if (value instanceof java.util.Date)
            return CacheValue.createCacheValue((java.util.Date)value);
        // Any other type is stored as its toString text.
        return CacheValue.createCacheValue(value.toString());
    }

    public Row getRow()
    {
        // A new view on each call, yet every view reads the live current row.
        return new CurrentRow();
    }

    public Mutable sharedNewInstance(CopyInfo copyInfo)
    {
        throw new UnsupportedOperationException();
    }

    public void sharedCopy(Const src, CopyInfo copyInfo)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * The current row of the result set.
     */
    private class CurrentRow extends SharedObj implements Row
    {
        public FieldValue getFieldValue(int index) throws F1Exception
        {
            // Reads when called, not when the row was made, so after next it shows the new row.
            return JdbcRowSource.this.getFieldValue(index);
        }

        public QueryMetaData getMetaData()
        {
            return JdbcRowSource.this.getMetaData();
        }

        public Row getRow()
        {
            return this;
        }

        public Mutable sharedNewInstance(CopyInfo copyInfo)
        {
            throw new UnsupportedOperationException();
        }

        public void sharedCopy(Const src, CopyInfo copyInfo)
        {
            throw new UnsupportedOperationException();
        }
    }
}
