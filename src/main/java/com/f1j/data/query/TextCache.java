package com.f1j.data.query;

import com.obvivio.util.Reader;

/**
 * Cache of a text result. The text is read from its handler once and then kept, so it can be
 * read many times; releasing the contents makes the next read take the handler's text again.
 * Nothing of it is kept on disk.
 */
public class TextCache extends CachedTextSource implements ResultCache
{
    private TextHandlerImpl m_handler;
    private SortingModel m_sortingModel;

    public TextCache()
    {
        this(null);
    }

    public TextCache(TextHandlerImpl handler)
    {
        super(handler);
        m_handler = handler;
    }

    public void setTextSource(TextHandlerImpl handler)
    {
        m_handler = handler;
        setSource(handler);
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
        return ResultTypeInfo.getTextSourceTypeInfo();
    }

    // Reads the text from the handler.
    public void fill()
    {
        getChars();
    }

    /**
     * Filled once the handler holds the text of a run, and still so once the text was read from
     * there.
     */
    public boolean isCacheFilled()
    {
        return hasTextSource() || isBuffered();
    }

    public void setIsCaching(boolean isCaching)
    {
        // the text is always kept
    }

    public void releaseContents(boolean removeCache)
    {
        setSource(m_handler);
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
