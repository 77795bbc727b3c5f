package com.f1j.data.query;

import com.obvivio.util.Reader;

/**
 * Cache of a DOM result: it holds the document of its source. Nothing of it is kept on disk.
 */
public class DomCache extends CachedDomSource implements ResultCache
{
    private SortingModel m_sortingModel;
    private DomSource m_source;

    public DomCache(DomHandlerImpl source)
    {
        super(null);
        setDomSource(source);
    }

    public void setDomSource(DomSource source)
    {
        m_source = source;
        setDom(null);
    }

    public void setSortingModel(SortingModel sortingModel)
    {
        m_sortingModel = sortingModel;
    }

    public SortingModel getSortingModel()
    {
        return m_sortingModel;
    }

    public ResultTypeInfo getResultTypeInfo()
    {
        return ResultTypeInfo.getDomSourceTypeInfo();
    }

    // Takes the document of the source.
    public void fill()
    {
        if (m_source != null)
            setDom(m_source.getDom());
    }

    public boolean isCacheFilled()
    {
        return getDom() != null;
    }

    public void setIsCaching(boolean isCaching)
    {
        // the document is always kept
    }

    public void releaseContents(boolean removeCache)
    {
        setDom(null);
    }

    public void read(Reader reader, boolean sharedHandleSet)
    {
        throw new UnsupportedOperationException();
    }

    public void read(boolean fileCreated)
    {
        // nothing is kept on disk
    }

    public void commit()
    {
        // nothing is kept on disk
    }
}
