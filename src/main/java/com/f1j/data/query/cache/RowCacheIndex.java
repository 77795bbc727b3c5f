package com.f1j.data.query.cache;

import com.f1j.data.query.NilRowSource;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.Row;
import com.f1j.data.query.RowHandler;
import com.f1j.data.query.RowsetHandler;
import com.f1j.data.query.SortingModel;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Mutable;
import com.f1j.util.QualifiedName;

import java.io.IOException;
import java.sql.SQLException;

public abstract class RowCacheIndex extends RowCache {

    private final class PreFilledRowSource extends NilRowSource {
        /**
         * Metadata comes from the primary cache, so m_cache must be assigned before this source is
         * built.
         */
        PreFilledRowSource() { super(RowCacheIndex.this.getMetaData()); }
        public boolean next() throws F1Exception, SQLException {
            RowCacheIndex.this.fill();
            // Calls back into the index rather than returning a value, because the fill has by now
            // replaced the next-row source.
            return RowCacheIndex.this.next();
        }

        public Mutable sharedNewInstance(CopyInfo copyInfo) {
            throw new UnsupportedOperationException();
        }

        public void sharedCopy(Const objIn, CopyInfo copyInfo) {
            throw new UnsupportedOperationException();
        }
    }

    private boolean m_isCacheFilled;
    protected final PrimaryRowCache m_cache;

    public RowCacheIndex(PrimaryRowCache cache, QualifiedName fileName, SortingModel sortingModel) {
        super(cache.getDataCache(), fileName, sortingModel);
        // An index is always sorted, so a sorting model is required.
        assert sortingModel != null;
        m_cache = cache;
        // This follows the assignment of m_cache, which the new source's constructor reads.
        setRowSourceForNext(new PreFilledRowSource());
        setRowSourceForData(null);
    }

    protected void setIsCacheFilled(boolean isCacheFilled) {
        m_isCacheFilled = isCacheFilled;
    }

    public RowCache getCache() {
        return m_cache;
    }

    public void fill()
            throws F1Exception, SQLException {
        // An already filled index skips the fill, so repeated calls don't push the rows again.
        if (!isCacheFilled()) {
            m_cache.fillListeners();
        }
    }

    public RowsetHandler getRowsetHandler() {
        return getCache().getRowsetHandler();
    }

    protected RowHandler getRowSource() {
        return m_cache.getRowSource();
    }

    protected void reset(boolean removeIndex)
            throws F1Exception, SQLException {
        // Detaching from the primary cache happens before the rewindable source is closed.
        if (removeIndex) {
            m_cache.removeIndex(this);
        } 
        getRewindableRowSource().close();
    }

    public QueryMetaData getMetaData() {
        return m_cache.getMetaData();
    }

    // ************************  RowListener  **********************************

    public void onRow(Row r)
            throws F1Exception {
        super.onRow(r);
    }

    public void onEnd()
            throws F1Exception {
        // Each index expects one end event; a second fill after filling is not expected.
        assert !isCacheFilled();
        super.onEnd();
        setIsCacheFilled(true);
    }

    /**
     * The setting is ignored, since isCaching reports the primary cache's state.
     */
    public void setIsCaching(boolean isCaching) {
    }

    public boolean isCaching() {
        return m_cache.isCaching();
    }

    public boolean isCacheFilled() {
        return m_isCacheFilled;
    }

    @Override
    public void init(RowCache cache, boolean isCaching) throws IOException, SQLException 
    {
        // Copies only the filled state; isCaching is not used.
        setIsCacheFilled(cache.isCacheFilled());
    }

    @Override
    public void read(boolean fileCreated) throws IOException
    {
        // An index whose file was just created is counted as filled.
        setIsCacheFilled(fileCreated);
    }
    
}

/* vim:set shiftwidth=4 tabstop=4 expandtab: */
