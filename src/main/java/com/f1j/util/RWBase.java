package com.f1j.util;

/**
 * Base of the objects through which a reader or writer of a document reaches one part of it.
 * They form a tree: the root is made for the reader or the writer, and every other one for its
 * parent, whose reader or writer it shares.
 */
public abstract class RWBase implements Disposable
{
    /** the reader of the document, or null while writing */
    protected final Reader m_reader;
    /** the writer of the document, or null while reading */
    protected final Writer m_writer;

    protected RWBase(RWBase parent)
    {
        m_reader = parent == null ? null : parent.m_reader;
        m_writer = parent == null ? null : parent.m_writer;
    }

    protected RWBase(Reader reader)
    {
        m_reader = reader;
        m_writer = null;
    }

    protected RWBase(Writer writer)
    {
        m_reader = null;
        m_writer = writer;
    }

    /**
     * Tells whether the document is being read.
     */
    public boolean isReading()
    {
        return m_reader != null;
    }

    /**
     * Lets go of what the object holds for the reader or writer. Nothing here.
     */
    public void dispose()
    {
    }
}
