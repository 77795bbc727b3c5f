/*
 * Supplies a row source that has metadata but never any rows. next always returns false, getRow
 * returns null, and each field read returns a new value from CacheValue.createCacheValue. Both
 * copy hooks throw UnsupportedOperationException.
 */
package com.f1j.data.query;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Mutable;
import com.f1j.util.SharedObj;

import java.sql.SQLException;

public class NilRowSource extends SharedObj implements RowSource {

    /**
     * Held as passed in; getMetaData returns this same reference.
     */
    private final QueryMetaData m_metadata;

    /**
     * Create a rowsource with no rows. No rows ever are returned.
     * 
     * @param metaData
     */
    public NilRowSource(QueryMetaData metaData) {
        m_metadata = metaData;
    };

    @Override
    public void close() {}

    @Override
    public boolean next() throws F1Exception, SQLException {
        return false;
    }

    @Override
    public void sharedCopy(Const src, CopyInfo info) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Mutable sharedNewInstance(CopyInfo info) {
        throw new UnsupportedOperationException();
    }

    @Override
    public QueryMetaData getMetaData() {
        return m_metadata;
    }

    @Override
    public Row getRow() {
        return null;
    }

    @Override
    public FieldValue getFieldValue(int col) throws F1Exception {
        return CacheValue.createCacheValue();
    }

}
