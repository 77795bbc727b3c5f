/*
 * Presents a row as its field-set columns followed by one extra grant id column. Both public
 * constructors take the subset and grant id metadata from the factory: one builds an empty
 * UpdateableRow to fill through setFieldValues, the other maps an existing row onto the subset.
 * The private constructor joins that row and a one-field UpdateableRow holding the grant id into a
 * DecoratedRow, and every Row method reads through it.
 */
package com.f1j.data.query.cache.security;

import com.f1j.data.query.DataQueryImpl;
import com.f1j.data.query.DecoratedQueryMetaData;
import com.f1j.data.query.DecoratedRow;
import com.f1j.data.query.FieldValue;
import com.f1j.data.query.MappedRow;
import com.f1j.data.query.QueryField;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.Row;
import com.f1j.data.query.UpdateableRow;
import com.f1j.util.F1Exception;
import com.f1j.util.SharedObj;

/**
 * The GrantIdRow combines a Row (which provides the field values) with an
 * additional grant id column.
 */
class GrantIdRow extends SharedObj implements Row {

    GrantIdRow(GrantTable.GrantIdQueryMetaDataFactory factory) {
        this(new UpdateableRow(factory.createQueryMetaDataSubset()),
             factory.createGrantIdQueryMetaData(),
             factory);
    }

    /**
     * Wraps an existing row, mapped onto the factory's metadata subset.
     * @param row
     * @param factory
     */
    GrantIdRow(Row row, GrantTable.GrantIdQueryMetaDataFactory factory) {
        this(new MappedRow(row, factory.createQueryMetaDataSubset()),
             factory.createGrantIdQueryMetaData(),
             factory);
    }

    /**
     * The grant id lives in its own one-field row; the combined m_row only reads through it.
     */
    private GrantIdRow(Row row, QueryMetaData idMetaData, GrantTable.GrantIdQueryMetaDataFactory factory) {
        m_factory = factory;
        final UpdateableRow updateableRow = new UpdateableRow(idMetaData);
        m_grantIdRow = updateableRow;
        m_row = new DecoratedRow(row, updateableRow);

        // Kept only when the row is an UpdateableRow, as with the first constructor; otherwise the
        // updateable accessors report no fields and setFieldValues throws NullPointerException.
        m_updateableRow = row instanceof UpdateableRow ? (UpdateableRow) row : null;
    }

    QueryMetaData getFieldSetQueryMetaData() {
        return m_factory.getFieldsetQueryMetaData();
    }

    void setGrantId(String value) throws F1Exception {
        // Field 0 of the separate grant id row, not field 0 of the combined row.
        m_grantIdRow.getUpdateableFieldValue(0).setValue(value);
    }

    String getGrantId() throws F1Exception {
        return m_grantIdRow.getFieldValue(0).getString();
    }

    public QueryField getUpdateableQueryField(int field) {
        return m_updateableRow == null ? null : m_updateableRow.getMetaData().getFields()[field];
    }


    public int getUpdateableFieldCount() {
        return m_updateableRow == null ? 0 : m_updateableRow.getMetaData().getFieldCount();
    }

    /**
     * Copies values[i] into field i for each subset field, so the array needs at least that many
     * entries.
     */
    void setFieldValues(String [] values) throws F1Exception {
        // note this does NOT set RowState
        final int count = m_updateableRow.getMetaData().getFieldCount();
        for (int i = 0; i < count; ++i) {
            m_updateableRow.getUpdateableFieldValue(i).setValue(values[i]);
        }
    }

    public int getFieldCount() {
        return m_row.getMetaData().getFieldCount();
    }

    public QueryField getQueryField(int fieldId) {
        return m_row.getMetaData().getFields()[fieldId];
    }


    public FieldValue getFieldValue(int fieldId) throws F1Exception {
        return m_row.getFieldValue(fieldId);
    }

//    Row wrapper methods

    public Row getRow() {
        return m_row;
    }

    public QueryMetaData getMetaData() {
        return m_row.getMetaData();
    }

    // Statics

    static QueryMetaData createQueryMetaData(QueryMetaData metaData, DataQueryImpl.MetadataField grantIdQueryMetaData) {
        // Appends the grant id metadata after the given metadata, matching the column order of the
        // combined row.
        return new DecoratedQueryMetaData(metaData, GrantIdRow.createQueryMetaData(grantIdQueryMetaData));
    }

    static QueryMetaData createQueryMetaData(DataQueryImpl.MetadataField grantIdQueryMetaData) {
        return DecoratedQueryMetaData.createQueryMetaData(grantIdQueryMetaData);
    }

    final Row m_row;
    final UpdateableRow m_grantIdRow;
    final UpdateableRow m_updateableRow;
    final GrantTable.GrantIdQueryMetaDataFactory m_factory;
}
