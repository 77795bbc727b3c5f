package com.f1j.data.query;

import com.f1j.ss.matrix.Token;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Helpers;
import com.f1j.util.Mutable;
import com.f1j.util.SharedObj;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The calculated fields of a query, seen as a row source. It has no rows of its own: its values
 * are those of its fields evaluated on the current row of the source row set by setSourceRow.
 * Each field is evaluated once per source row.
 */
public class CalculatedRowSource extends SharedObj implements RowSource
{
    private final DataQueryImpl m_query;
    private final ArrayList<CalculatedFieldImpl> m_fields = new ArrayList<CalculatedFieldImpl>();
    /** Built on first use; invalidate drops it. */
    private QueryMetaData m_metaData;
    private RowSource m_sourceRow;
    /** The values of the current source row, evaluated on first use. */
    private FieldValue[] m_values;

    CalculatedRowSource(DataQueryImpl query)
    {
        m_query = query;
    }

    /**
     * Makes the fields copies of those of src, for the copy that copyInfo describes.
     */
    void copy(CalculatedRowSource src, CopyInfo copyInfo)
    {
        m_fields.clear();
        for (int i = 0; i < src.m_fields.size(); i++)
            m_fields.add(Helpers.clone(src.m_fields.get(i), copyInfo));
        invalidate();
    }

    // ----------------------------- Fields -----------------------------

    public CalculatedFieldImpl addField(String name, String expn, BasicLocaleInfo bli)
        throws F1Exception
    {
        final CalculatedFieldImpl field = new CalculatedFieldImpl(m_query, name, expn, bli);
        m_fields.add(field);
        invalidate();
        return field;
    }

    /**
     * Puts a field called newName, with the expression of field, in the place of field.
     */
    CalculatedFieldImpl replaceField(String newName, CalculatedFieldImpl field)
        throws F1Exception
    {
        final BasicLocaleInfo bli = m_query.getGroup().getBasicLocaleInfo();
        final CalculatedFieldImpl renamed
            = new CalculatedFieldImpl(m_query, newName, field.getExpression(bli), bli);
        m_fields.set(m_fields.indexOf(field), renamed);
        invalidate();
        return renamed;
    }

    void remove(CalculatedFieldImpl field)
    {
        m_fields.remove(field);
        invalidate();
    }

    // The field of the given name, matched exactly, or null.
    CalculatedFieldImpl findField(String name)
    {
        for (int i = 0; i < m_fields.size(); i++)
        {
            if (m_fields.get(i).getName().equals(name))
                return m_fields.get(i);
        }
        return null;
    }

    Iterator fields()
    {
        return m_fields.iterator();
    }

    int getFieldCount()
    {
        return m_fields.size();
    }

    CalculatedFieldImpl getField(int index)
    {
        return m_fields.get(index);
    }

    // ----------------------------- State -----------------------------

    // Drops the metadata, for the fields have changed.
    void invalidate()
    {
        m_metaData = null;
    }

    // Starts the fields' row numbers over, before the query is run again.
    void reset()
    {
        for (int i = 0; i < m_fields.size(); i++)
            m_fields.get(i).resetRowCounter();
        m_values = null;
    }

    // The calculated values are from now on those of the current row of source.
    void setSourceRow(RowSource source)
    {
        m_sourceRow = source;
        m_values = null;
    }

    /**
     * The value types of the fields are known only once they are evaluated, so each field is of
     * unknown type.
     */
    QueryMetaData getMetaData(DataQueryImpl.MetaDataMode mode)
    {
        if (m_metaData == null)
        {
            final QueryField[] fields = new QueryField[m_fields.size()];
            for (int i = 0; i < fields.length; i++)
            {
                final String name = m_fields.get(i).getName();
                fields[i] = new DataQueryImpl.MetadataField(name, name, QueryMetaData.kTypeUnknown,
                                                            QueryMetaData.kNoGroup, Types.OTHER, 0, 0, 0);
            }
            m_metaData = new QueryMetaDataImpl(fields, new QueryGroup[0]);
        }
        return m_metaData;
    }

    // ----------------------------- RowSource -----------------------------

    public QueryMetaData getMetaData()
    {
        return getMetaData(DataQueryImpl.MetaDataMode.DO_NOT_RUN_QUERY);
    }

    // The rows are those of the source row; there are none of its own to move to.
    public boolean next()
    {
        return false;
    }

    public void close()
    {
        setSourceRow(null);
    }

    public FieldValue getFieldValue(int col) throws F1Exception
    {
        if (m_values == null)
            m_values = new FieldValue[m_fields.size()];
        if (m_values[col] == null)
            m_values[col] = toFieldValue(m_fields.get(col).evaluate(m_sourceRow.getRow()));
        return m_values[col];
    }

    public Row getRow()
    {
        return new CalculatedRow();
    }

    private static FieldValue toFieldValue(Object value)
    {
        if (!(value instanceof Token.Value) || ((Token.Value)value).isNull())
            return CacheValue.createCacheValue();
        if (value instanceof Token.Number)
            return CacheValue.createCacheValue(((Token.Number)value).getValue());
        if (value instanceof Token.Boolean)
            return CacheValue.createCacheValue(((Token.Boolean)value).getValue());
        if (value instanceof Token.Text)
            return CacheValue.createCacheValue(((Token.Text)value).getValue());
        return CacheValue.createCacheValue();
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
     * The calculated values of the current source row.
     */
    private class CalculatedRow extends SharedObj implements Row
    {
        public FieldValue getFieldValue(int index) throws F1Exception
        {
            return CalculatedRowSource.this.getFieldValue(index);
        }

        public QueryMetaData getMetaData()
        {
            return CalculatedRowSource.this.getMetaData();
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
