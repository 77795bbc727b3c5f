package com.f1j.data.source;

import com.f1j.ss.BookImpl;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

/**
 * A data source whose data an application hands in as an XML document object model. It is not saved with the book.
 */
public class DOM extends SourceImpl
{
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
    public short getType()
    {
        return 6;
    }
}
