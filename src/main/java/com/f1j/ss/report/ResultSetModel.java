package com.f1j.ss.report;

import com.f1j.data.DataRange;
import com.f1j.calc.TokenValue;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.FieldValue;
import com.f1j.data.query.GroupingModelInfo;
import com.f1j.data.query.QueryField;
import com.f1j.data.query.QueryFieldImpl;
import com.f1j.data.query.QueryGroup;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.QueryMetaDataImpl;
import com.f1j.data.query.Row;
import com.f1j.ss.BifBookReader;
import com.f1j.ss.BifBookWriter;
import com.f1j.ss.BifWriter;
import com.f1j.ss.CalcFieldValue;
import com.f1j.ss.CalcIdentifier;
import com.f1j.ss.CalcIdentifierSource;
import com.f1j.ss.CalcIdentifierSourceImpl;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.Helpers;
import com.f1j.util.IndexArray;
import com.f1j.util.IndexObj;
import com.f1j.util.Mutable;
import com.f1j.util.SharedObj;
import com.f1j.util.StringToken;
import com.f1j.util.Value;

import java.io.IOException;
import java.util.Enumeration;

/**
 * The fields of the result that fills a report range: their names, types, and the group that
 * each is the key of (-1 for a detail field), as the template was made for.
 */
public class ResultSetModel extends SharedObj
{
    private Group m_group;
    /** The range whose grouping the fields follow; not copied. */
    private DataRange m_range;
    private QueryMetaData m_metaData;
    private IndexArray m_fields;

    protected ResultSetModel(ResultSetModel other, CopyInfo copyInfo)
    {
        super(other, copyInfo);
    }

    /**
     * The fields of the range's query; none while the range has no query or its metadata cannot be
     * had.
     */
    public ResultSetModel(Group group, DataRange dataRange)
    {
        m_group = group;
        m_range = dataRange;
        QueryMetaData metaData = null;
        DataQuery query = dataRange.getQuery();
        if (query != null)
        {
            try
            {
                metaData = query.getMetaData(true);
            }
            catch (Exception e)
            {
                assert com.f1j.util.Debug.logException(e);
            }
        }
        setMetaData(metaData);
    }

    /**
     * Reads the fields as write put them.
     */
    public ResultSetModel(Group group, DataRange dataRange, BifBookReader in) throws IOException, F1Exception
    {
        m_group = group;
        m_range = dataRange;
        int count = in.getInt();
        if (count < 0)
            throw new IOException("Invalid field record");
        QueryField[] fields = new QueryField[count];
        try
        {
            for (int i = 0; i < count; i++)
            {
                String name = in.readString();
                String qualifiedName = in.readString();
                int sqlType = in.getInt();
                long sqlSize = in.getLong();
                int sqlPrecision = in.getInt();
                int sqlScale = in.getInt();
                int fieldGroup = in.getInt();
                fields[i] = new QueryFieldImpl(name, qualifiedName, sqlType, sqlSize, sqlPrecision, sqlScale, fieldGroup);
            }
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IOException(e.getMessage());
        }
        setMetaData(new QueryMetaDataImpl(fields, new QueryGroup[0]));
    }

    public Mutable sharedNewInstance(CopyInfo copyInfo)
    {
        return new ResultSetModel(this, copyInfo);
    }

    public void sharedCopy(Const other, CopyInfo copyInfo)
    {
        ResultSetModel otherModel = (ResultSetModel)other;
        super.sharedCopy(other, copyInfo);
        m_group = otherModel.m_group;
        m_range = Helpers.getDstCopy(otherModel.m_range, copyInfo);
        setMetaData(otherModel.m_metaData);
    }

    void write(BifBookWriter out) throws Exception
    {
        int count = getFieldCount();
        out.putInt(count);
        for (int i = 0; i < count; i++)
        {
            out.writeString(m_metaData.getFieldName(i));
            String qualifiedName = m_metaData.getQualifiedFieldName(i);
            out.writeString(qualifiedName == null ? "" : qualifiedName);
            out.putInt(m_metaData.getSQLFieldType(i));
            out.putLong(m_metaData.getSQLFieldSize(i));
            out.putInt(m_metaData.getSQLFieldPrecision(i));
            out.putInt(m_metaData.getSQLFieldScale(i));
            out.putInt(m_metaData.getFieldGroup(i));
        }
    }

    /**
     * Writes the group of each field: their count, then one index a field.
     */
    void writeGroupIndices(BifWriter out) throws Exception
    {
        int count = getFieldCount();
        out.putInt(count);
        for (int i = 0; i < count; i++)
            out.putInt(m_metaData.getFieldGroup(i));
    }

    /**
     * Reads the group indices that writeGroupIndices wrote. The template holds the fields with their
     * groups, so the range takes them from there.
     */
    public static int[] readGroupIndices(BifBookReader in) throws IOException, F1Exception
    {
        int count = in.getInt();
        if (count < 0)
            throw new IOException("Invalid group index record");
        int[] groups = new int[count];
        for (int i = 0; i < count; i++)
            groups[i] = in.getInt();
        return groups;
    }

    /**
     * Makes each field the key of the group of the range's grouping that is keyed on it, and the
     * other fields detail fields.
     */
    public void useRangeGrouping()
    {
        if (m_range == null || m_metaData == null)
            return;
        GroupingModelInfo grouping = m_range.getGroupingModelInfoModifier().getGroupingModelInfo();
        int count = getFieldCount();
        QueryField[] fields = new QueryField[count];
        for (int i = 0; i < count; i++)
        {
            int fieldGroup = -1;
            for (int g = 0; g < grouping.getGroupCount(); g++)
            {
                if (m_metaData.getFieldName(i).equals(grouping.getGroupInfo(g).getKeyName()))
                {
                    fieldGroup = g;
                    break;
                }
            }
            fields[i] = new QueryFieldImpl(m_metaData.getFieldName(i), m_metaData.getQualifiedFieldName(i),
                m_metaData.getSQLFieldType(i), m_metaData.getSQLFieldSize(i), m_metaData.getSQLFieldPrecision(i),
                m_metaData.getSQLFieldScale(i), fieldGroup);
        }
        setMetaData(new QueryMetaDataImpl(fields, new QueryGroup[0]));
    }

    private void setMetaData(QueryMetaData metaData)
    {
        m_metaData = metaData;
        m_fields = new IndexArray(FieldIdentifier.class);
        for (int i = 0, count = getFieldCount(); i < count; i++)
            m_fields.add(new FieldIdentifier(new StringToken(m_group, m_metaData.getFieldName(i))));
    }

    Group getGroup()
    {
        return m_group;
    }

    public QueryMetaData getMetaData()
    {
        return m_metaData;
    }

    public int getFieldCount()
    {
        return m_metaData == null ? 0 : m_metaData.getFieldCount();
    }

    /** The index of the named field, or -1. */
    public int getFieldIndex(String name)
    {
        return m_metaData == null ? -1 : m_metaData.findFieldName(name);
    }

    public int getFieldType(int index)
    {
        return m_metaData.getFieldType(index);
    }

    /** The identifiers by which formulas name the fields. */
    public IndexArray getFieldArray()
    {
        return m_fields;
    }

    /**
     * Binds each field to its value in the row, matched by name; a field the row lacks is empty.
     * With a null row the fields lose their values.
     */
    void bind(Row row) throws F1Exception
    {
        QueryMetaData rowMetaData = row == null ? null : row.getMetaData();
        for (int i = 0, count = m_fields.getSize(); i < count; i++)
        {
            FieldIdentifier field = (FieldIdentifier)m_fields.getObject(i);
            if (row == null)
            {
                field.m_value = null;
                continue;
            }
            int index = rowMetaData.findFieldName(m_metaData.getFieldName(i));
            field.m_value = new BoundValue(index < 0 ? null : row.getFieldValue(index), m_group);
        }
    }

    public CalcIdentifierSource createCalcFieldSource()
    {
        return new CalcIdentifierSourceImpl() {
            protected Enumeration getElements()
            {
                final java.util.Iterator it = m_fields.iterator();
                return new Enumeration() {
                    public boolean hasMoreElements()
                    {
                        return it.hasNext();
                    }

                    public Object nextElement()
                    {
                        return it.next();
                    }
                };
            }
        };
    }

    /**
     * The identifier of a field.
     */
    public static class FieldIdentifier extends IndexObj implements CalcIdentifier
    {
        private final StringToken m_name;
        /** The value in the row being stamped; null outside a run. */
        private CalcFieldValue m_value;

        FieldIdentifier(StringToken name)
        {
            m_name = name;
        }

        public Mutable newInstance(CopyInfo copyInfo)
        {
            return new FieldIdentifier(m_name);
        }

        public void copy(Const other, CopyInfo copyInfo)
        {
        }

        public StringToken getUnparsedToken()
        {
            return m_name;
        }

        public void unparse(CharBuffer buf)
        {
            buf.append(m_name.m_chars);
        }

        /** A field stays itself when the data extensions are fixed up. */
        public CalcIdentifier getFixup()
        {
            return this;
        }

        /** The value in the row being stamped, which formulas take in place of the field. */
        public CalcFieldValue getBoundValue()
        {
            return m_value;
        }
    }

    /**
     * A field's value in a row, as a cell value.
     */
    private static class BoundValue implements CalcFieldValue
    {
        private final Value m_value = new Value();

        BoundValue(FieldValue value, Group group)
        {
            if (value == null || value.isNull())
                m_value.setEmpty();
            else if (value.isString())
                m_value.setCharBuffer(new CharBuffer(value.getString()));
            else if (value.isBoolean())
            {
                m_value.clear(Value.eLogical);
                m_value.m_nNumber = value.getBoolean() ? 1 : 0;
            }
            else
            {
                m_value.clear(Value.eNumber);
                m_value.m_nNumber = value.isDate() ? value.getExcelDate(group) : value.getDouble();
            }
        }

        public Value getValue()
        {
            return new Value(m_value);
        }

        public TokenValue getTokenValue()
        {
            return new TokenValue(m_value, 0);
        }
    }
}
