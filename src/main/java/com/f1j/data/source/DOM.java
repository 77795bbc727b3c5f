package com.f1j.data.source;

import com.f1j.ss.BookImpl;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

import org.w3c.dom.Document;

/**
 * A data source whose data an application hands in as an XML document object model. It is not saved with the book.
 */
public class DOM extends SourceImpl
{
    private Document m_document;

    public DOM(String name, BookImpl book)
    {
        super(name, book);
    }

    /**
     * Used for deep copy.
     */
    protected DOM(DOM other, CopyInfo copyInfo)
    {
        super(other, copyInfo);
    }

    @Override
    protected Mutable sharedNewInstance(CopyInfo copyInfo)
    {
        return new DOM(this, copyInfo);
    }

    @Override
    public void sharedCopy(Const aConst, CopyInfo copyInfo)
    {
        m_document = ((DOM) aConst).m_document;
        super.sharedCopy(aConst, copyInfo);
    }

    @Override
    public short getType()
    {
        return 6;
    }

    /**
     * Hands the source its document; the data sets that read from it read the new document at
     * their next refresh.
     */
    public void setDocument(Document document)
    {
        m_document = document;
        sourceModified();
    }

    /**
     * Returns the document handed in, or null.
     */
    public Document getDocument()
    {
        return m_document;
    }
}
