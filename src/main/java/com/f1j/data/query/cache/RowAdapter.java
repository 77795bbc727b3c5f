/*
 * Binds the field values of a Row to the parameters of one insert PreparedStatement, choosing a
 * JDBC setter per column from its SQL type. The adapter starts with a one-shot factory that, on
 * the first populatePreparedStatement call, reads the row's metadata, builds a typed Field for
 * every column and installs that array in m_fields. Every later call goes straight to that array,
 * so the column layout is fixed by the first row and later rows must share it. Each Field writes
 * into the shared m_stmtInsert at its own parameter position; executing the statement is left to
 * the caller.
 */
package com.f1j.data.query.cache;

import com.f1j.data.query.FieldValue;
import com.f1j.data.query.QueryField;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.Row;
import com.f1j.util.Array;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

public class RowAdapter
{
    /**
     * Read only by DateField, which needs the group to turn a field value into a date.
     */
    private final Group m_group;
    private final PreparedStatement m_stmtInsert;
    /**
     * Starts as the factory; after the first row it is replaced by a FieldArray, so the first row
     * of each adapter pays the setup cost.
     */
    private AbstractFieldArray m_fields = new OneShotFactory();

    RowAdapter(Group group, PreparedStatement stmtInsert)
    {
        m_group = group;
        m_stmtInsert = stmtInsert;
    }

    public void populatePreparedStatement(Row row)
            throws F1Exception, SQLException
    {
        // Dispatches to whichever array is current: on the first call this builds the fields, and
        // on later calls it only fills parameters.
        m_fields.populatePreparedStatement(row);
    }

    private abstract class AbstractFieldArray extends Array
    {
        AbstractFieldArray()
        {
            super(Field.class);
        }

        void populatePreparedStatement(Row row)
                throws F1Exception, SQLException
        {
            // The count comes from the row being written, not from the built field array, so field
            // i of the row is written through the Field built for column i of the first row.
            int count = row.getMetaData().getFieldCount();
            for (int i = 0; i < count; i++) {
                putFieldValue(i, row.getFieldValue(i));
            }
        }
        abstract void putFieldValue(int index, FieldValue fv)
                throws F1Exception, SQLException;

        protected Field getField(int index)
        {
            return (Field)getObject(index);
        }
    }

    private class FieldArray extends AbstractFieldArray
    {
        void putFieldValue(int index, FieldValue fv)
                throws F1Exception, SQLException
        {
            Field f = getField(index);
            assert f != null;
            // Passing true makes a null value go to setNull instead of a typed setter such as
            // setLong.
            f.putValue(fv, true);
        }
    }

    private class OneShotFactory extends AbstractFieldArray
    {
        AbstractFieldArray createFields(QueryMetaData qmd)
        {
            // Reassigned before the fields are built, so the outer adapter's next call skips this
            // factory even though the factory finishes the current row itself.
            m_fields = new FieldArray();
            QueryField[] fields = qmd.getFields();
            int count = qmd.getFieldCount();
            for (int i = 0; i < count; i++) {
                // The SQL type is narrowed to short before the switch; the cases group JDBC types
                // that share a setter, e.g. TINYINT, SMALLINT, INTEGER and BIGINT all become a
                // LongField.
                short type = (short)fields[i].getSQLType();
                Field f;
                switch (type) {
                    case Types.DECIMAL:
                    case Types.NUMERIC:
                        f = new DecimalField(i, type);
                        break;
                    case Types.TIMESTAMP:
                    case Types.DATE:
                    case Types.TIME:
                        f = new DateField(i, type);
                        break;
                    case Types.BIT:
                    case Types.BOOLEAN:
                        f = new BooleanField(i, type);
                        break;
                    case Types.DOUBLE:
                    case Types.FLOAT:
                    case Types.REAL:
                        f = new DoubleField(i, type);
                        break;
                    case Types.INTEGER:
                    case Types.SMALLINT:
                    case Types.BIGINT:
                    case Types.TINYINT:
                        f = new LongField(i, type);
                        break;
                    // Any type not listed above, such as VARCHAR, is bound with setString.
                    default:
                        f = new StringField(i, type);
                        break;
                    }
                // Fields are added in column order, so array position i holds the Field for column
                // i.
                m_fields.add(f);
            }
            return m_fields;
        }
        /**
         * Never reached through this class, because its populatePreparedStatement override hands
         * the row to the new FieldArray instead of the base loop.
         */
        void putFieldValue(int index, FieldValue fv)
        {
            throw new UnsupportedOperationException();
        }

        void populatePreparedStatement(Row row)
                throws F1Exception, SQLException
        {
            createFields(row.getMetaData()).populatePreparedStatement(row);
        }
    }

    private abstract class Field
    {
        private final int m_index;
        private final int m_sqlType;

        Field(int index, int sqlType)
        {
            // JDBC parameters are 1-based, so column 0 is stored as parameter 1 and column 3 as
            // parameter 4.
            m_index = index + 1;
            m_sqlType = sqlType;
        }

        protected int getIndex()
        {
            return m_index;
        }

        void putValue(FieldValue fv, boolean checkNull)
                throws SQLException
        {
            if (checkNull && fv.isNull()) {
                // The column's own SQL type is passed, so a null DECIMAL column is bound as a null
                // of type DECIMAL.
                m_stmtInsert.setNull(getIndex(), getSQLType());
            } else {
                putValue(fv);
            }
        }

        abstract void putValue(FieldValue fv)
                throws SQLException;

        final int getSQLType()
        {
            return m_sqlType;
        }
    }

    private class StringField extends Field
    {
        StringField(int index, int sqlType)
        {
            super(index, sqlType);
        }

        void putValue(FieldValue fv)
                throws SQLException
        {
            m_stmtInsert.setString(getIndex(), fv.getString());
        }
    }

    private class LongField extends Field
    {
        LongField(int index, int sqlType)
        {
            super(index, sqlType);
        }

        void putValue(FieldValue fv)
                throws SQLException
        {
            m_stmtInsert.setLong(getIndex(), fv.getLong());
        }
    }

    private class DecimalField extends Field
    {
        DecimalField(int index, int sqlType)
        {
            super(index, sqlType);
        }

        void putValue(FieldValue fv)
                throws SQLException
        {
            m_stmtInsert.setBigDecimal(getIndex(), fv.getDecimal());
        }
    }

    private class DoubleField extends Field
    {
        DoubleField(int index, int sqlType)
        {
            super(index, sqlType);
        }

        void putValue(FieldValue fv)
                throws SQLException
        {
            m_stmtInsert.setDouble(getIndex(), fv.getDouble());
        }
    }

    private class BooleanField extends Field
    {
        BooleanField(int index, int sqlType)
        {
            super(index, sqlType);
        }

        void putValue(FieldValue fv)
                throws SQLException
        {
            m_stmtInsert.setBoolean(getIndex(), fv.getBoolean());
        }
    }

    private class DateField extends Field
    {
        DateField(int index, int sqlType)
        {
            super(index, sqlType);
        }

        void putValue(FieldValue fv)
                throws SQLException
        {
            // One setter serves TIMESTAMP, DATE and TIME columns; the value from getDate is handed
            // to the Timestamp(long) constructor, which reads it as milliseconds since the epoch.
            m_stmtInsert.setTimestamp(getIndex(), new Timestamp(fv.getDate(m_group)));
        }
    }
}

/* vim:set shiftwidth=4 tabstop=4 expandtab: */
