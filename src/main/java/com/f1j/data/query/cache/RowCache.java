/*
 * Base class for a cache of query rows that acts at once as a row source for readers, a listener
 * for rows pushed into it, and a result cache. Reading is split across two delegates that
 * subclasses set: next() advances m_rowSourceForNext, while getFieldValue, getRow and getMetaData
 * read from m_rowSourceForData. Rows pushed through onRow are forwarded to the registered
 * listeners; onEnd switches next() to the rewindable source before telling listeners the stream
 * ended. Iteration uses the rewindable source once the cache is filled, and otherwise pulls rows
 * through this object's own next() and getRow(). Nested types give a lazy row handler, comparison
 * condition constants and a cursor-style row viewer.
 */
package com.f1j.data.query.cache;

import com.obvivio.util.Debug;
import com.obvivio.util.Index;
import com.obvivio.util.Reader;
import com.f1j.data.query.FieldValue;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.ResultCache;
import com.f1j.data.query.ResultTypeInfo;
import com.f1j.data.query.Row;
import com.f1j.data.query.RowHandler;
import com.f1j.data.query.RowHandlerImpl;
import com.f1j.data.query.RowListener;
import com.f1j.data.query.RowListenerList;
import com.f1j.data.query.RowSource;
import com.f1j.data.query.RowsetHandler;
import com.f1j.data.query.SortingModel;
import com.f1j.data.query.SortingModelInfo;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Enum;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.Mutable;
import com.f1j.util.QualifiedName;
import com.f1j.util.SharedObj;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;

public abstract class
        RowCache
        extends SharedObj
        implements ResultCache, RowSource, RowListener, Cloneable
{

    /**
     * Qualifier combined with the cache file name to form the name of the properties file.
     */
    protected static final String kProperties = "PROPERTIES";

    private final SortingModel m_sortingModel;
    private final DataCache m_dataCache;
    private final QualifiedName m_fileName;
    private final QualifiedName m_propertiesFileName;

    /**
     * Target of next(); replaced by the rewindable source in onEnd.
     */
    private RowSource m_rowSourceForNext;

    /**
     * Target of the data accessors; may be null, which getMetaData tolerates.
     */
    private RowSource m_rowSourceForData;

    private final RowListenerList m_rowListeners;

    protected RowCache(DataCache cache, QualifiedName fileName, SortingModel sortingModel)
    {
        m_dataCache = cache;
        m_fileName = fileName;
        // Derived once at construction, so it follows the file name given here and never changes.
        m_propertiesFileName = QualifiedName.create(kProperties, m_fileName);
        m_sortingModel = sortingModel;

        // The list is built with this cache as its source, and onRow and onEnd fan out through it.
        m_rowListeners = new RowListenerList(this);
    }

    @Override
    public Mutable sharedNewInstance(CopyInfo copyInfo)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void sharedCopy(Const objIn, CopyInfo copyInfo)
    {
        throw new UnsupportedOperationException();
    }

    protected abstract RewindableRowSource getRewindableRowSource();

    @Override
    public abstract void fill()
            throws F1Exception, SQLException;

    protected abstract RowHandler getRowSource();

    protected abstract void reset(boolean removeCache)
            throws F1Exception, SQLException;

    DataCache getDataCache()
    {
        return m_dataCache;
    }

    Group getGroup()
    {
        return m_dataCache.getGroup();
    }

    public QualifiedName getFileName()
    {
        return m_fileName;
    }

    QualifiedName getPropertiesFileName()
    {
        return m_propertiesFileName;
    }

    protected RowSource getRowSourceForNext()
    {
        return m_rowSourceForNext;
    }

    protected void setRowSourceForNext(RowSource rowSource)
    {
        m_rowSourceForNext = rowSource;
    }

    protected RowSource getRowSourceForData()
    {
        return m_rowSourceForData;
    }

    protected void setRowSourceForData(RowSource rowSource)
    {
        m_rowSourceForData = rowSource;
    }

    public void readPreVersion10(Reader reader, boolean sharedHandleSet)
            throws Exception
    {
        throw new UnsupportedOperationException();
    }

    protected Iterator iterator()
            throws SQLException
    {
        // A filled cache is replayed from its rewindable source; an unfilled one is read live by
        // advancing this cache, which may trigger filling in a subclass.
        return isCacheFilled() ? getRewindableRowSource().iterator() : getRowSourceIterator(this);
    }

    protected Iterator getRowSourceIterator(final RowSource rowSource)
    {
        return new Iterator()
        {
            @Override
            public boolean hasNext()
            {
                try {
                    // hasNext itself advances the source, so it must be called exactly once before
                    // each next(); a second call would skip a row.
                    return rowSource.next();
                } catch (F1Exception e) {
                    assert Debug.logException(e);
                } catch (SQLException e) {
                    assert Debug.logException(e);
                }
                // Exceptions are logged only when assertions are enabled, and either way the
                // iteration simply ends.
                return false;
            }

            @Override
            public Object next()
            {
                // Returns the row the preceding hasNext moved to; no advancing happens here.
                return rowSource.getRow();
            }

            @Override
            public void remove()
            {
            }
        };
    }

    public RowHandler getRowHandler()
    {
        // Each call returns a new handler with its own iteration position.
        return new CacheRowHandler();
    }

    public RowsetHandler getRowsetHandler()
    {
        return null;
    }

    public SortingModel getSortingModel()
    {
        return m_sortingModel;
    }

    public SortingModelInfo getSortingModelInfo()
    {
        // With no sorting model, the info is reported as null and setSortingModelInfo does
        // nothing.
        return m_sortingModel == null ? null : m_sortingModel.getSortingModelInfo();
    }

    public void setSortingModelInfo(SortingModelInfo sortingModelInfo)
    {
        if (m_sortingModel != null) m_sortingModel.setSortingModelInfo(sortingModelInfo);
    }

    // ************************  RowListener  **********************************

    public void onRow(Row r)
            throws F1Exception
    {
        m_rowListeners.fireRowEvent(r);
    }

    public void onEnd()
            throws F1Exception
    {
        // Set before listeners hear of the end, so a listener that calls next() already reads from
        // the rewindable source.
        setRowSourceForNext(getRewindableRowSource());
        m_rowListeners.fireEndEvent();
    }

    // ************************  RowSource  ************************************

    public boolean next()
            throws F1Exception, SQLException
    {
        return getRowSourceForNext().next();
    }

    public void close()
            throws F1Exception, SQLException
    {
        // Closing removes the cache, unlike releaseContents, which lets the caller choose.
        reset(true);
    }

    public FieldValue getFieldValue(int idx)
            throws F1Exception
    {
        return getRowSourceForData().getFieldValue(idx);
    }

    public QueryMetaData getMetaData()
    {
        RowSource rs = getRowSourceForData();
        return rs == null ? null : rs.getMetaData();
    }

    public Row getRow()
    {
        return getRowSourceForData().getRow();
    }

    public abstract void setIsCaching(boolean isCaching);

    public abstract boolean isCaching();

    public abstract boolean isCacheFilled()
            throws SQLException;

    public void releaseContents(boolean removeCache)
            throws SQLException
    {
        try {
            reset(removeCache);
        } catch (F1Exception e) {
            // An F1Exception from reset is swallowed after an assertion-only debug dump; a
            // SQLException still reaches the caller.
            assert dumpDebugInfo(e, getClass().getName() + ".releaseContents()");
        }
    }

    public void read(Reader reader, boolean sharedHandleSet)
            throws Exception
    {
        throw new UnsupportedOperationException();
    }

    /** Creates the directories for the cache file.
     */
    @Override
    public void commit() throws IOException, F1Exception
    {
        File dirFile = getFileName().getFile();
        dirFile.mkdirs();
    }

    /** Initializes this cache from another cache.
     * @param cache
     * @param isCaching
     * @throws IOException
     * @throws SQLException 
     */
    public void init(RowCache cache, boolean isCaching)
            throws IOException, SQLException
    {
        // default is no-op
    }

    @Override
    public void read(boolean fileCreated) throws IOException
    {
        // no-op
    }

    // ************************  ResultCache  **********************************

    @Override
    public ResultTypeInfo getResultTypeInfo()
    {
        // Reports that this cache is consumed as a row source.
        return ResultTypeInfo.getRowSourceTypeInfo();
    }

    protected void addRowListener(RowListener listener)
    {
        m_rowListeners.addListener(listener);
    }

    protected void removeRowListener(RowListener listener)
    {
        m_rowListeners.removeListener(listener);
    }

    // *******************************  CacheRowHandler  ******************************

    private class CacheRowHandler extends RowHandlerImpl
    {
        /**
         * Starts as a placeholder and is replaced by the cache's real iterator on the first
         * hasNext call.
         */
        private Iterator m_iter;
        private Row m_next;

        public CacheRowHandler()
        {
            super(RowCache.this);
            // The real iterator is not chosen here, so whether the cache is filled is decided at
            // first read rather than when the handler is made.
            m_iter = createIterator();
        }

        // Placeholder iterator that replaces itself with the cache's iterator on first use.
        private Iterator createIterator()
        {
            return new Iterator()
            {
                @Override
                public boolean hasNext()
                {
                    try {
                        // After this assignment later calls go to the real iterator, so the
                        // placeholder runs at most once per handler.
                        m_iter = RowCache.this.iterator();
                    } catch (SQLException e) {
                        assert com.f1j.util.Debug.logException(e);
                        // A failure to get the iterator is reported as an empty result.
                        return false;
                    }
                    return m_iter.hasNext();
                }

                @Override
                public Object next()
                {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void remove()
                {
                    throw new UnsupportedOperationException();
                }
            };
        }

        @Override
        protected boolean _next()
        {
            boolean hasNext = m_iter.hasNext();
            // The row is cached so getRow can return it any number of times without advancing;
            // after the last row it becomes null.
            m_next = hasNext ? (Row) m_iter.next() : null;
            return hasNext;
        }

        @Override
        public Row getRow()
        {
            return m_next;
        }

        public Mutable sharedNewInstance(CopyInfo copyInfo)
        {
            throw new UnsupportedOperationException();
        }

        public void sharedCopy(Const object, CopyInfo copyInfo)
        {
            throw new UnsupportedOperationException();
        }
    }

    // *************************** interface Conditions ****************************************

    interface Conditions
    {
        /**
         * Comparison kinds numbered 0 to 5, from less-than through greater-than, with not-equal
         * last.
         */
        ECondition eLessThan = new ECondition((short) 0);
        ECondition eLessThanOrEqual = new ECondition((short) 1);
        ECondition eEqual = new ECondition((short) 2);
        ECondition eGreaterThanOrEqual = new ECondition((short) 3);
        ECondition eGreaterThan = new ECondition((short) 4);
        ECondition eNotEqual = new ECondition((short) 5);
    }

    // ****************************** Class ECondition **********************************

    static class ECondition
            extends F1Enum
    {
        private ECondition(short n)
        {
            super(n);
        }

    }

    // ********************************** Class RowViewer ********************************************

    /** Allows iteration over rows of cache or index.
     */
    abstract class RowViewer extends SharedObj implements com.f1j.data.query.RowViewer
    {
        private final Index m_index;

        RowViewer(Index index, int rowIndex)
        {
            // With no shared Index a private one is made, so viewers built from the same Index
            // move together while others move alone.
            m_index = index == null ? new Index() : index;
            m_index.set(rowIndex);
        }

        RowViewer(int rowIndex)
        {
            this(null, rowIndex);
        }

        public int getRowIndex()
        {
            return m_index.get();
        }

        public int getRowCount()
                throws SQLException, F1Exception
        {
            // No real count is known here, so the largest int is reported.
            return Integer.MAX_VALUE;
        }

        public void setRowIndex(int rowIndex)
        {
            m_index.set(rowIndex);
        }

        public void increment()
        {
            m_index.increment();
        }

        abstract public FieldValue getFieldValue(int index)
                throws F1Exception;

        public QueryMetaData getMetaData()
        {
            return RowCache.this.getMetaData();
        }

        public Row getRow()
        {
            // The viewer is itself the row: its field values are read at the current row index.
            return this;
        }
    }

}

/* vim:set shiftwidth=4 tabstop=4 expandtab: */
