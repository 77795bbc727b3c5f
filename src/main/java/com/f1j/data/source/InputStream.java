package com.f1j.data.source;

import com.f1j.ss.BookImpl;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

/**
 * A data source whose data an application hands in as a stream of bytes, read in the format of its data sets' handlers. It is not saved with the book.
 */
public class InputStream extends SourceImpl
{
    public InputStream(String name, BookImpl book)
    {
        super(name, book);
    }

    /**
     * Used for deep copy.
     */
    protected InputStream(InputStream other, CopyInfo copyInfo)
    {
        super(other, copyInfo);
    }

    @Override
    protected Mutable sharedNewInstance(CopyInfo copyInfo)
    {
        return new InputStream(this, copyInfo);
    }

    @Override
    public short getType()
    {
        return 5;
    }
}
