/*
 * Caches rows pulled from an input row source and serves them back from a subclass-supplied
 * Storage object. While caching, the cache listens on the row source, and each row and the end
 * signal reach Storage first and then the inherited listener chain, where attached index caches
 * are registered. setIsCaching switches where the next row and the field data are read from: the
 * live source or Storage. The EType constants pick which concrete subclass a factory call builds.
 * Storage holds the current row, the metadata and a filled flag, and rewinding it replays the
 * cached rows.
 */
package com.f1j.data.query.cache;

import com.f1j.data.GrantExpressionImpl;
import com.f1j.data.query.FieldValue;
import com.f1j.data.query.NilRowSource;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.Row;
import com.f1j.data.query.RowHandler;
import com.f1j.data.query.RowHandlerImpl;
import com.f1j.data.query.RowListener;
import com.f1j.data.query.RowSource;
import com.f1j.data.query.SortingModel;
import com.f1j.util.F1Exception;
import com.f1j.util.QualifiedName;
import com.f1j.util.SharedObj;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An extension of RowCache that mixes in handling of row caching aspects
 * that are not applicable to RowCacheIndex caches.
 *
 */
public abstract class PrimaryRowCache extends RowCache {

    /** RowCacheIndex count */
    private int m_indexCount;

    /**
     * True while this cache is registered as a listener on m_rowSource and data reads go through
     * storage; only setIsCaching changes it.
     */
    private boolean m_isCaching;

    /**
     * Created once in the constructor through createStorage and never replaced.
     */
    private final Storage m_storage;

    /**
     * Input row source of this cache.
     */
    protected final RowHandler m_rowSource;

    /**
     * Types of row caches. The pageable row cache is backed by PageableRowCache,
     * the JDBC one by JdbcRowCache.
     */
    public static abstract class EType {
        //**********************************************************************
        //* Members
        //**********************************************************************
        public static final EType eJdbc = new EType() {
            // Only the JDBC type reports true; the pageable type keeps the default false.
            public boolean isAlwaysFill() {
                return true;
            }

            // The JdbcRowCache constructor takes the row source before the sorting model, the
            // reverse of this method's parameter order.
            public PrimaryRowCache createPrimaryRowCache(DataCache cache, QualifiedName name,
                                                  SortingModel s, RowSource ds) throws F1Exception, SQLException {
                return new JdbcRowCache(cache, name, ds, s);
            }

            public PrimaryRowCache createPrimaryRowCache(DataCache cache, QualifiedName name,
                                                  QueryMetaData md, SortingModel s, RowSource ds,
                                                  boolean caching) throws F1Exception, SQLException {
                return new JdbcRowCache(cache, name, md, s, ds, caching);
            }

            public String toString() {
                return "eJdbc";
            }
        };

        /**
         * Builds PageableRowCache instances with the same argument mapping as eJdbc.
         */
        public static final EType ePageable = new EType() {
            public PrimaryRowCache createPrimaryRowCache(DataCache cache, QualifiedName name,
                                                  SortingModel s, RowSource ds) throws F1Exception, SQLException {
                return new PageableRowCache(cache, name, ds, s);
            }

            public PrimaryRowCache createPrimaryRowCache(DataCache cache, QualifiedName name,
                                                  QueryMetaData md, SortingModel s, RowSource ds,
                                                  boolean caching) throws F1Exception, SQLException {
                return new PageableRowCache(cache, name, md, s, ds, caching);
            }

            public String toString() {
                return "ePageable";
            }
        };

        //**********************************************************************
        //* Class Members
        //**********************************************************************
        /** Default cache type. */
        public static final EType eDefault = eJdbc;

        //**********************************************************************
        //* Public Methods
        //**********************************************************************
        /**
         * Retrieve Cache Type from cache.
         */
        public static EType getType(RowCache cache) {
            // An index is unwrapped first, so an index over a JDBC cache reports eJdbc; any
            // primary cache that is not a JdbcRowCache is reported as ePageable.
            PrimaryRowCache c = PrimaryRowCache.getPrimaryRowCache(cache);
            EType myType = c instanceof JdbcRowCache ? eJdbc : ePageable;
            return myType;
        }

        /**
         * Retrieve Cache Type from its name.
         */
        public static EType getType(String typeName) throws F1Exception {
            try {
                // Looks up a static field of EType by its exact name, so "eJdbc", "ePageable" and
                // "eDefault" resolve, the last to the same object as eJdbc; an unknown name or
                // null ends in F1Exception code 2 wrapping the cause.
                final java.lang.reflect.Field f = EType.class.getDeclaredField(typeName);
                return (EType)f.get(null);
            } catch (final Exception e) {
                throw new F1Exception((short) 2, e);
            }
        }

        //**********************************************************************
        //* To Override Methods
        //**********************************************************************
        /**
         * True if the cache is always filled.
         */
        public boolean isAlwaysFill() {
            // Default for types that do not override it.
            return false;
        }

        public abstract PrimaryRowCache createPrimaryRowCache(DataCache cache, QualifiedName name,
                                                       QueryMetaData md, SortingModel s, RowSource ds,
                                                       boolean caching) throws F1Exception, SQLException;

        public abstract PrimaryRowCache createPrimaryRowCache(DataCache cache, QualifiedName name,
                                                       SortingModel s, RowSource ds) throws F1Exception, SQLException;

    }

    /**
     * Given any RowCache, return its associated primary RowCache.
     * @param cache
     * @return A primary row cache.
     */
    public static PrimaryRowCache getPrimaryRowCache(RowCache cache) {
        // Anything that is not an index is cast directly, so a RowCache that is neither an index
        // nor a primary cache throws ClassCastException, while null passes through as null.
        if (cache instanceof RowCacheIndex) {
            cache = ((RowCacheIndex) cache).getCache();
        }
        return (PrimaryRowCache) cache;
    }

    /**
     * Storage collects the references it loaded into a fresh list, which is then handed to the
     * data cache; the base Storage adds nothing, so the list stays empty unless a subclass fills
     * it.
     */
    public void validate() throws SQLException, F1Exception {
        ArrayList handlers = new ArrayList(0);
        getStorage().validate(handlers);
        getDataCache().setHandlers(handlers);
    }

    /**
     * Metadata falls back to the row source's own when none is given; storage is built and
     * initialised before a missing source is replaced by NilRowSource, so with both null the
     * storage starts without metadata and takes it from the first row it receives.
     */
    protected PrimaryRowCache(DataCache theCache, QualifiedName name, QueryMetaData md,
                            SortingModel s, RowSource ds, boolean isCaching, boolean readingLegacy)
                                throws F1Exception, SQLException {
        super(theCache, name, s);

        if(md == null && ds != null) {
            md = ds.getMetaData();
        }
        m_storage = createStorage();
        m_storage.init(md, readingLegacy);

        if(ds == null) {
            ds = new NilRowSource(md);
        }

        // A source that already is a RowHandler is used as is; any other is wrapped in a
        // RowHandlerImpl, because listener registration, iterate and close need a RowHandler.
        if (ds instanceof RowHandler) {
            m_rowSource = (RowHandler) ds;
        } else {
            m_rowSource = new RowHandlerImpl(ds);
        }

        // Must run last, since it reads both m_rowSource and the storage.
        setIsCaching(isCaching);
    }

    /**
     * Sets the query meta data of the storage and rewinds it.
     *
     * @param metaData
     */
    public void setQueryMetaData(QueryMetaData metaData) throws F1Exception, SQLException {
        // Non-legacy init: storage is reset only when the metadata object differs, then rewound.
        getStorage().init(metaData, false);
    }

    public void setPersistentIndexes (PersistentIndexCollection pic) throws F1Exception {
        getStorage().setPersistentIndexes (pic);
    }

    /**
     * Each index is registered as a row listener, so it receives every row passed on by onRow;
     * m_indexCount counts these registrations.
     */
    protected void addIndex(RowCacheIndex rci) {
        addRowListener(rci);
        ++m_indexCount;
    }

    protected void removeIndex(RowCacheIndex rci) {
        removeRowListener(rci);
        --m_indexCount;
    }

    protected int getIndexCount() {
        return m_indexCount;
    }

    /**
     * Do everything to be ready to go.
     */
    public void prepareStorage(QueryMetaData md) throws F1Exception, SQLException {
        // Existing metadata is kept even if md differs; the rewind happens in both cases.
        if(getMetaData() == null) {
            setQueryMetaData(md);
        }
        getStorage().rewind();
    }

    /**
     * Called from the constructor before subclass constructor bodies run, so implementations
     * cannot rely on fields those bodies set.
     */
    protected abstract Storage createStorage();

    /* package */ Storage getStorage() {
        return m_storage;
    }

    public GrantExpressionImpl getGrantExpression() {
        return getStorage().getGrantExpression();
    }

    public void setGrantExpression(GrantExpressionImpl val) {
        getStorage().setGrantExpression(val);
    }


    /**
     * Storage decides how the index is built; registering it here lets it receive rows arriving
     * later through onRow.
     */
    public RowCacheIndex createIndexRowCache(SortingModel sort, QualifiedName name) throws SQLException {
        RowCacheIndex index = getStorage().createIndexRowCache(sort, name);
        addIndex(index);
        return index;
    }

    @Override
    public void readPreVersion10(com.obvivio.util.Reader is, boolean isCaching) throws Exception {
        // Same as read but with the legacy flag set, which makes storage take metadata without
        // reset or rewind.
        read(is, isCaching, true);
    }

    @Override
    public void fill() throws F1Exception, SQLException {
        // When not caching, isCacheFilled is always false, so every call re-iterates the source;
        // when caching, iterate feeds rows to this cache and so to storage and indexes.
        if (!isCacheFilled()) {
            m_rowSource.iterate();
        }
    }

    protected RowHandler getRowSource() {
        return m_rowSource;
    }

    public void init() throws F1Exception {
    }

    @Override
    public void read(com.obvivio.util.Reader is, boolean isCaching) throws Exception {
        read(is, isCaching, false);
    }

    public java.util.Iterator getReferencedQueryNames(String query) {
        // caches do not reference other queries.
        return com.obvivio.util.Collections.EmptyIterator.getInstance();
    }

    /**
     * A filled cache replays its stored rows straight to the superclass listeners, skipping
     * storage since the rows are already there; an unfilled one falls back to fill, which also
     * stores them.
     */
    protected void fillListeners() throws F1Exception, SQLException {
        if (isCacheFilled()) {
            for (java.util.Iterator it = iterator(); it.hasNext();) {
                Row row = (Row) it.next();
                super.onRow (row);
            }
            super.onEnd();
        } else {
            fill();
        }
    }


    private void read(com.obvivio.util.Reader is, boolean isCaching, boolean readingLegacy) throws Exception {
        // Caching must be on while reading; afterwards onEnd marks storage filled and notifies
        // listeners, or, if the caller does not want caching, setIsCaching(false) closes storage
        // and detaches from the source.
        assert isCaching();
        new LegacyReader(this, is, isCaching, readingLegacy).read();
        if (isCaching) {
            onEnd();
        } else {
            setIsCaching(false);
        }
    }

    @Override
    protected RewindableRowSource getRewindableRowSource() {
        return getStorage().getRewindableRowSource();
    }

    @Override
    protected void reset(boolean popShared) throws F1Exception, SQLException{
        // Only a pop of shared state detaches this cache from the source.
        if(popShared)
            m_rowSource.removeListener(this);
        // An F1Exception from closing the source is swallowed so storage still closes; other
        // exceptions still propagate after the finally block runs.
        try {
            m_rowSource.close();
        } catch(final F1Exception ignored) {
        } finally {
            // Might throw f1 exception.
            getStorage().close(popShared);
        }
    }

    public void onRow(Row r) throws F1Exception {
        // This must be intercepted here and not in Storage so that index caches will be notified
        getStorage().onRow(r);
        // Storage runs first so the stored row is in place before listeners see it.
        super.onRow(r);
    }

    public void onEnd() throws F1Exception {
        // This must be intercepted here and not in Storage so that index caches will be notified
        getStorage().onEnd();
        // Storage is marked filled before listeners get the end signal.
        super.onEnd();
    }

    /**
     * Enabling is a no-op when already caching; otherwise it registers with the source and reads
     * the next row from the source but field data from storage. Disabling closes storage, reports
     * a close failure only under assertions, unregisters, and routes both reads to the source;
     * that routing is reapplied even when caching was already off.
     */
    public void setIsCaching(boolean cache) {
        if (cache) {
            if (isCaching()) {
                return;
            }
            if (m_rowSource != null) {
                m_rowSource.addListener(this);
            }
            m_isCaching = true;
            setRowSourceForNext(m_rowSource);
            setRowSourceForData(getStorage());
        } else {
            if (isCaching()) {
                try {
                    getStorage().close();
                } catch (F1Exception ex) {
                    assert dumpDebugInfo(ex, "setIsCaching(" + cache + ')');
                }
                m_isCaching = false;
                if (m_rowSource != null) {
                    m_rowSource.removeListener(this);
                }
            }
            setRowSourceForNext(m_rowSource);
            setRowSourceForData(m_rowSource);
        }
    }

    /** Returns true if rows are being cached.
     */
    public boolean isCaching() {
        return m_isCaching;
    }

    public boolean isCacheFilled() throws SQLException {
        // Always false while not caching, whatever the storage flag holds.
        return isCaching() && getStorage().isCacheFilled();
    }

    /**
     * Make all changes to cache permanent.
     */
    public void commit() throws IOException, F1Exception {
        // Requires caching; the superclass commit runs before the storage commit.
        assert isCaching();
        super.commit();
        getStorage().commit();
    }

    /**
     * Copies the filled state of another cache; a filled cache reads its next rows from storage,
     * an unfilled one from the live source. The clean flag is not read here.
     */
    public void init(RowCache cache, boolean clean) throws IOException, SQLException {
        boolean isCacheFilled = cache.isCacheFilled();
        getStorage().setIsCacheFilled(isCacheFilled);
        setRowSourceForNext(isCacheFilled? getRewindableRowSource() : m_rowSource);
    }

    public void read(boolean isCacheFilled) throws IOException {
        getStorage().read(isCacheFilled);
        // Same routing rule as init: replay from storage when filled, otherwise the live source.
        setRowSourceForNext(isCacheFilled? getRewindableRowSource() : m_rowSource);
    }

    /**
     * This class is used by internal classes of this class
     * to handle the specifics of JDBC and Pageable implementations of cache storage.
     */
    protected abstract class Storage extends SharedObj implements RewindableRowSource, RowListener {
        /**
         * Row last received or stepped to; null after rewind or once next runs out, and field
         * reads then fail in checkRow.
         */
        private Row m_currentRow;

        /**
         * Set by rewind; next has no null check, so rewind must run before the first next.
         */
        protected java.util.Iterator m_rowIter;
        private QueryMetaData m_metaData;
        private boolean m_isCacheFilled;

        void validate(Collection loadedReferences) throws SQLException, F1Exception {
            // default is no-op
        }

        void reset() throws F1Exception {
            // default is no-op
        }

        void finishLegacyRead() {
            // default is no-op
        }

        protected abstract RowCacheIndex createIndexRowCache(SortingModel s, QualifiedName name) throws SQLException;
        /** Called by commit */
        protected abstract void commit() throws IOException, F1Exception;

        public void setPersistentIndexes (PersistentIndexCollection pic) throws F1Exception {
            throw new UnsupportedOperationException();
        }

        /**
         * Legacy reads only store the metadata; otherwise storage is reset when metadata changes
         * and is rewound.
         */
        protected void init(QueryMetaData metaData, boolean readingLegacy) throws F1Exception, SQLException {
            if (readingLegacy) {
                setMetaDataDirect(metaData);
            } else {
                setMetaData(metaData);
                rewind();
            }
        }

        protected void setMetaDataDirect(QueryMetaData metaData) {
            m_metaData = metaData;
        }

        protected void setMetaData(QueryMetaData metaData) throws F1Exception {
            // Compares by identity, so passing the same object skips the reset.
            if(metaData != m_metaData) {
                reset();
                setMetaDataDirect(metaData);
            }
        }

        protected void setIsCacheFilled(boolean value) {
            m_isCacheFilled = value;
        }

        protected boolean isCacheFilled() throws SQLException {
            return m_isCacheFilled;
        }

        protected void checkRow() throws F1Exception {
            // F1Exception code 39 signals a read with no current row.
            if (m_currentRow == null)
                throw new F1Exception((short) 39);
        }

        protected void read(boolean isCacheFilled) throws IOException {
            setIsCacheFilled(isCacheFilled);
        }

        public RewindableRowSource getRewindableRowSource() {
            return this;
        }

        // RowListener

        /**
         * Remembers the given row as current row and takes its meta data
         * if none is set yet.
         *
         * @param row
         */
        public void onRow(Row row) throws F1Exception {
            m_currentRow = row;

            // The first row's metadata is adopted when none is set, which also calls reset since
            // the stored value was null.
            if(m_metaData == null) {
                setMetaData(row.getMetaData());
            }
        }

        /**
         * Marks the cache as filled.
         */
        public void onEnd() throws F1Exception {
            // Any end signal marks storage filled, including one after zero rows.
            setIsCacheFilled(true);
        }

        // RowSource

        /**
         * Return the field value at the given index.
         */
        public FieldValue getFieldValue(int index) throws F1Exception {
            checkRow();
            return m_currentRow.getFieldValue(index);
        }

        /**
         * Return the query meta data for this field.
         */
        public QueryMetaData getMetaData() {
            return m_metaData;
        }

        public Row getRow() {
            return m_currentRow;
        }

        public void rewind() throws F1Exception, SQLException {
            // Restarts from iterator(), which each Storage subclass supplies for its stored rows,
            // and clears the current row until next is called.
            m_rowIter = iterator();
            m_currentRow = null;
        }

        // SharedObj

        public void close(boolean popSharedObj) throws F1Exception {
            // The popSharedObj flag is ignored; closing only resets.
            reset();
        }

        // RowHandler

        public boolean next() throws F1Exception {
            boolean nextResult;
            // At the end the current row becomes null, so later field reads fail in checkRow.
            if(m_rowIter.hasNext()) {
                m_currentRow = (Row) m_rowIter.next();
                nextResult = true;
            } else {
                m_currentRow = null;
                nextResult = false;
            }
            return nextResult;
        }

        /**
         * Storages without grant support throw UnsupportedOperationException, which reaches
         * callers of PrimaryRowCache.getGrantExpression.
         */
        GrantExpressionImpl getGrantExpression() {
            throw new UnsupportedOperationException();
        }

        void setGrantExpression(GrantExpressionImpl val) {
            throw new UnsupportedOperationException();
        }

        public void close() throws F1Exception {
            // Equivalent to close(false).
            close(false);
        }
    }
}
