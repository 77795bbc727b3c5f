/*
 * RowCacheIndex over a JdbcRowCache that reads its rows from the cache itself once the cache is
 * filled. At construction, its inner rewindable row source is installed as the data source. Like
 * iterator() after the cache is filled, that source asks the JdbcRowCache for an iterator over
 * this index. Closing the source and committing do nothing.
 */
package com.f1j.data.query.cache;

import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.SortingModel;
import com.f1j.util.F1Exception;
import com.f1j.util.QualifiedName;

import java.sql.SQLException;

class JdbcIndex extends RowCacheIndex {

    protected JdbcIndex(final SortingModel sorting, QualifiedName name, JdbcRowCache cache) {
        super (cache, name, sorting);
        // Field initializers run before this constructor body, so m_rewindableRowSource is already
        // non-null here.
        setRowSourceForData (m_rewindableRowSource);
    }

    private JdbcRowCache getJdbcRowCache() {
        return (JdbcRowCache)m_cache;
    }

    /**
     * iterator
     * @return Iterator
     * @throws SQLException
     */
    protected java.util.Iterator iterator () throws SQLException {
        if ( isCacheFilled() ) {
            return getJdbcRowCache().iterator ( this );
        }
        // Before the cache is filled, iteration falls back to the base RowCacheIndex behaviour.
        return super.iterator ();
    }

    private final com.f1j.data.query.cache.RewindableRowSource m_rewindableRowSource = new RewindableRowSource ();

    class RewindableRowSource extends RewindableRowSourceImpl {

        /**
         * iterator
         * @return Iterator
         * @throws SQLException
         */
        public java.util.Iterator iterator () throws SQLException {
            // Always reads through the cache, whether it is filled or not, unlike the index's own
            // iterator.
            return getJdbcRowCache().iterator ( JdbcIndex.this );
        }

        /**
         * getMetaData
         * @return QueryMetaData
         */
        public QueryMetaData getMetaData () {
            return JdbcIndex.this.getMetaData();
        }

        /**
         * close
         * @param b boolean
         * @throws F1Exception
         */
        public void close (boolean b) throws F1Exception {}

        /**
         * close
         * @throws F1Exception
         */
        public void close () throws F1Exception {
            close(false);
        }

    }

    protected com.f1j.data.query.cache.RewindableRowSource getRewindableRowSource () {
        return m_rewindableRowSource;
    }

    /**
     * commit
     */
    public void commit () {
        // Nothing to do
    }

}
