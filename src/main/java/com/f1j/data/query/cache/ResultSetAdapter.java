package com.f1j.data.query.cache;

import com.f1j.data.query.CacheValue;
import com.f1j.data.query.FieldValue;
import com.f1j.data.query.QueryMetaData;
import com.f1j.util.F1Exception;
import com.f1j.util.SharedObj;

import java.lang.reflect.UndeclaredThrowableException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Adapter for JDBC ResultSets.
 *
 *
 */
public class ResultSetAdapter extends SharedObj implements com.f1j.data.query.Row {
    private final ResultSet           m_resultSet;

    /**
     * Holds one Field per column. Its values are refreshed from m_resultSet in place.
     */
    private final Row                 m_row;

    public ResultSetAdapter(QueryMetaData queryMetaData, ResultSet rs) {
        m_row = new Row(queryMetaData);
        m_resultSet = rs;
    }

    /**
     * Get the field value at the given index
     *
     * @param index
     *            is zero-based index of the field
     * @return field object
     * @throws F1Exception
     */
    public FieldValue getFieldValue(int index) throws F1Exception {
        try {
            m_row.m_fields[index].resetCacheValue();
        } catch (SQLException e) {
            throw new F1Exception(e);
        }
        return m_row.getFieldValue(index);
    }

    /**
     * Get metadata describing fields of this row.
     *
     * @return non-null meta data
     */
    public QueryMetaData getMetaData() {
        return m_row.getMetaData();
    }

    public com.f1j.data.query.Row getRow() {
        return m_row.getRow();
    }

    private class Row extends SharedObj implements com.f1j.data.query.Row {
        private final Field[] m_fields;

        private final QueryMetaData m_metaData;

        Row(QueryMetaData md) {
            m_metaData = md;
            // Fields follow metadata column order. The SQL type of each column fixes which getter
            // reads it.
            m_fields = new Field[md.getFieldCount()];
            for (int i = 0; i < m_fields.length; i++) {
                Field f;
                switch (md.getSQLFieldType(i)) {
                // TINYINT and SMALLINT are read with getInt, FLOAT and REAL with getDouble, and
                // DATE and TIME with getTimestamp.
                case Types.BIT:
               case Types.BOOLEAN:
                    f = new BooleanField(i);
                    break;
                case Types.TINYINT:
                case Types.INTEGER:
                case Types.SMALLINT:
                    f = new IntegerField(i);
                    break;
                case Types.BIGINT:
                    f = new LongField(i);
                    break;
                case Types.CHAR:
               case Types.VARCHAR:
               case Types.LONGVARCHAR:
                    f = new StringField(i);
                    break;
                case Types.NUMERIC:
               case Types.DECIMAL:
                   f = new DecimalField(i);
                   break;
                case Types.FLOAT:
               case Types.REAL:
               case Types.DOUBLE:
                    f = new DoubleField(i);
                    break;
                case Types.DATE:
               case Types.TIME:
                case Types.TIMESTAMP:
                    f = new DateField(i);
                    break;
                default:
                    // With assertions disabled, this slot stays null and getFieldValue(i) on it
                    // throws NullPointerException.
                    assert false : "Unexpected field type";
                    f = null;
                    break;
                }
                m_fields[i] = f;
            }
        }

        /**
         * Get the field value at the given index
         *
         * @param index
         *            is zero-based index of the field
         * @return field object
         * @throws F1Exception
         */
        public FieldValue getFieldValue(int index) throws F1Exception {
            // index is zero-based. Each Field converts it to the 1-based JDBC column number
            // itself.
            return m_fields[index].getFieldValue();
        }

        /**
         * Get metadata describing fields of this row.
         *
         * @return non-null meta data
         */
        public QueryMetaData getMetaData() {
            return m_metaData;
        }

        public com.f1j.data.query.Row getRow() {
            // Each call builds a new Row with its own Field objects and reads the result set's
            // current row into them.
            Row r = new Row(m_metaData);
            try {
                r.updateFieldValues();
            } catch (SQLException e) {
                // On failure this is logged under assertions, and the partially read row is not
                // returned.
                assert logExceptionAndAssert(e);
                throw new UndeclaredThrowableException(e);
            } catch (F1Exception e) {
                assert logExceptionAndAssert(e);
                throw new UndeclaredThrowableException(e);
            }
            return r;
        }

        void updateFieldValues() throws SQLException, F1Exception {
            // JDBC SQL is 1-based
            int i;
            int j;
            // Only i is used to index fields. Each Field already holds its 1-based column number.
            for (i = 0, j = 1; i < m_fields.length; ++i, ++j) {
                m_fields[i].resetCacheValue();
            }
        }
    }

    private abstract class Field {
        private final int m_index;

        private CacheValue m_cacheValue;

        /**
         * @param index 0-based index of the field; kept 1-based for the result set.
         * @param cacheValue the value where to store the actual field.
         */
        Field(int index, CacheValue cacheValue) {
            // Stored 1-based for the JDBC getters: field 0 reads column 1.
            m_index = index + 1;
            m_cacheValue = cacheValue;
        }

        protected int getIndex() {
           return m_index;
        }

        protected CacheValue getCacheValue() {
            return m_cacheValue;
        }

        /**
         * Return the field value of this field.
         */
        FieldValue getFieldValue() {
            return m_cacheValue;
        }

        /**
        * Reset the wrapped cache field value.
        * @throws SQLException
        */
        void resetCacheValue() throws SQLException {
           m_cacheValue = getResetCacheValue(true);
        }

        /**
         * Return a CacheValue with the actual state of the corresponding field in the result set.
         * @param isNullable - true if this CacheValue might be null.
         * @throws SQLException
         */
        protected CacheValue getResetCacheValue(boolean isNullable) throws SQLException {
            final CacheValue cacheValue = getResetCacheValue();
            // wasNull() refers to the getter that just ran, so the value must be read first. A SQL
            // NULL then yields createCacheValue() in place of the getter's default, such as 0 or
            // false.
            return isNullable && m_resultSet.wasNull() ? CacheValue.createCacheValue() : cacheValue;
         }

        /**
         * Return a CacheValue with the actual state of the corresponding field in the result set.
         * @throws SQLException
         */
        protected abstract CacheValue getResetCacheValue() throws SQLException;
    }

    private class StringField extends Field {
       StringField(int index) {
           super(index, CacheValue.createCacheValue("")); // create a non-null value
        }

        public CacheValue getResetCacheValue() throws SQLException {
            return CacheValue.resetCacheValue(getCacheValue(), m_resultSet.getString(getIndex()));
        }
    }

    private class BooleanField extends Field {
        BooleanField(int index) {
           super(index, CacheValue.createCacheValue(true)); // create a non-null value
         }

         public CacheValue getResetCacheValue() throws SQLException {
             return CacheValue.resetCacheValue(getCacheValue(), m_resultSet.getBoolean(getIndex()));
         }
    }

    private class IntegerField extends Field {
       IntegerField(int index) {
           super(index, CacheValue.createCacheValue(0)); // create a non-null value
        }

        public CacheValue getResetCacheValue() throws SQLException {
            return CacheValue.resetCacheValue(getCacheValue(), m_resultSet.getInt(getIndex()));
        }
    }

    private class LongField extends Field {
       LongField(int index) {
           super(index, CacheValue.createCacheValue(0L)); // create a non-null value
        }

        protected CacheValue getResetCacheValue() throws SQLException {
            return CacheValue.resetCacheValue(getCacheValue(), m_resultSet.getLong(getIndex()));
        }
    }

    private class DecimalField extends Field {
        DecimalField(int index) {
           super(index, CacheValue.createCacheValue(new BigDecimal("0"))); // create a non-null value
        }

        protected CacheValue getResetCacheValue() throws SQLException {
            return CacheValue.resetCacheValue(getCacheValue(), m_resultSet.getBigDecimal(getIndex()));
        }
    }

    private class DateField extends Field {
       DateField(int index) {
           super(index, CacheValue.createCacheDateValue(0L)); // create a non-null value
        }

        public CacheValue getResetCacheValue() throws SQLException {
           // getTimestamp serves DATE, TIME and TIMESTAMP columns alike.
           return CacheValue.resetCacheValue(getCacheValue(), m_resultSet.getTimestamp(getIndex()));
       }
    }

    private class DoubleField extends Field {
        DoubleField(int index) {
           super(index, CacheValue.createCacheValue(0.0)); // create a non-null value
        }

        public CacheValue getResetCacheValue() throws SQLException {
            return CacheValue.resetCacheValue(getCacheValue(), m_resultSet.getDouble(getIndex()));
        }
    }

}
