/*
 * Provides a cursor over the rows a subclass returns from iterator(), with rewind restarting from
 * the first row.
 */
package com.f1j.data.query.cache;

import com.f1j.data.query.FieldValue;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.Row;
import com.f1j.util.F1Exception;
import com.f1j.util.SharedObj;

import java.sql.SQLException;
import java.util.Iterator;

/**
 * Simple RewindableRowSource implementation. It steps through the rows
 * returned by iterator() and starts over on each rewind.
 *
 */
public abstract class RewindableRowSourceImpl extends SharedObj implements RewindableRowSource {

    /** Current row data cursor */
    private Iterator m_iterator;
    /**
     * Null before the first next, after rewind and after the last row.
     */
    private Row      m_currentRow;


    protected RewindableRowSourceImpl() {
        super();
    }

    public abstract Iterator iterator() throws SQLException;
    public abstract QueryMetaData getMetaData();

    public void rewind() throws SQLException {
        m_iterator = iterator();
        m_currentRow = null;
    }

    /**
     * Return the field value at the given index.
     */
    public FieldValue getFieldValue(int index) throws F1Exception {
        checkRow();

        return m_currentRow.getFieldValue(index);
    }

    public Row getRow() {
        return m_currentRow;
    }

    /**
     * Throws F1Exception code 39 when no row is current.
     */
    private void checkRow() throws F1Exception {
        if (m_currentRow == null)
            throw new F1Exception((short) 39);
    }


    public boolean next() throws F1Exception, SQLException{
       // Starts lazily, and because the iterator is cleared at the end, the call after a false
       // result restarts: with two rows next returns true, true, false, then true again.
       if (m_iterator == null) {
           rewind();
       }
       boolean hasNext = m_iterator.hasNext();
       m_currentRow =  (Row) (hasNext? m_iterator.next() : null);
       if (!hasNext) {
           m_iterator = null;
       }
       return hasNext;
    }
}
