package com.f1j.data.query;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.SharedObj;
import com.obvivio.util.Reader;

import org.w3c.dom.Document;

/**
 * Cache of a DOM result: the document that its handler holds. Nothing of it is kept on disk.
 */
public class DomCache extends SharedObj implements DomSource, ResultCache
{
    private DomSource m_source;
    private SortingModel m_sortingModel;

    public DomCache(DomHandlerImpl source)
    {
        m_source = source;
    }

    public void setDomSource(DomSource source)
    {
        m_source = source;
    }

    public Document getDom()
    {
        return m_source == null ? null : m_source.getDom();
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

    public void fill()
    {
        // the handler holds the document
    }

    public boolean isCacheFilled()
    {
        return getDom() != null;
    }

    public void setIsCaching(boolean isCaching)
    {
        // the handler holds the document
    }

    public void releaseContents(boolean removeCache)
    {
        // the handler holds the document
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

    public Mutable sharedNewInstance(CopyInfo copyInfo)
    {
        throw new UnsupportedOperationException();
    }

    public void sharedCopy(Const src, CopyInfo copyInfo)
    {
        throw new UnsupportedOperationException();
    }
}
