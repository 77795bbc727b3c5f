/*
 * Inserts every value of a grant expression into its GrantTable through an insertion row. setRow
 * must run before insert: it closes any previous insertion row, logging a close failure instead of
 * throwing, then opens one for the new row or clears it when given null. insert writes each value
 * in turn, so non-empty values with no row set throw NullPointerException.
 */
package com.f1j.data.query.cache.security;

import com.f1j.data.GrantExpressionImpl;
import com.f1j.data.query.Row;
import com.f1j.util.F1Exception;

import java.sql.SQLException;
import java.util.Iterator;

/**
 * The GrantId instance pairs a grant identifier expression with the GrantTable
 * its values are inserted into.
 */
class GrantId {

    GrantId(GrantTable table, GrantExpressionImpl.GrantId grantId) {
        assert table != null : "can't create a Role with a null GrantTable";
        assert grantId != null : "can't create a Role with a null GrantExpressionImpl.Role";
        m_table = table;
        m_grantId = grantId;
    }

    public GrantTable getTable() {
        return m_table;
    }

// Actions

    void setRow(Row row) {
        if (m_insertionRow != null) {
            try {
                m_insertionRow.close();
            } catch (F1Exception e) {
                getLogger().logException(e);
            }
        }
        m_insertionRow = row == null ? null : m_table.createInsertionRow(row);
    }

    void insert() throws SQLException, F1Exception {
        Iterator values = m_grantId.getValues().iterator();
        while (values.hasNext()) {
            // Each value must be a String, or the cast throws ClassCastException.
            final String nextValue = (String) values.next();
            m_insertionRow.insert(nextValue);
        }
    }

//  Implementation
    private static Logger getLogger() {
        return new Logger();
    }
    
// data

    private final GrantExpressionImpl.GrantId m_grantId;
    private final GrantTable m_table;
    private GrantTable.InsertionRow m_insertionRow;

}
