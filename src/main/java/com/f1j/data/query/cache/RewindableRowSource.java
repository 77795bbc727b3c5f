package com.f1j.data.query.cache;

import com.f1j.data.query.RowSource;
import com.f1j.util.F1Exception;

import java.sql.SQLException;
import java.util.Iterator;

/**
 * Internal interface for row caches.
 *
 * A row source which supports multiple iterations.
 *
 */
interface RewindableRowSource extends RowSource {
    void close(boolean shared) throws F1Exception, SQLException;

    /**
     * Restarts at the first row of iterator(), which is what lets the source be read more than
     * once.
     */
    void rewind() throws F1Exception, SQLException;

    Iterator iterator() throws SQLException;
}
