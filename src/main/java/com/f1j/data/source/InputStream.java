package com.f1j.data.source;

import com.f1j.ss.BookImpl;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * A data source whose data an application hands in as a stream of bytes, read in the format of its data sets' handlers. It is not saved with the book.
 */
public class InputStream extends SourceImpl
{
    /** the bytes of the stream handed in, or null */
    private byte[] m_data;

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
    public void sharedCopy(Const aConst, CopyInfo copyInfo)
    {
        m_data = ((InputStream) aConst).m_data;
        super.sharedCopy(aConst, copyInfo);
    }

    @Override
    public short getType()
    {
        return 5;
    }

    /**
     * Hands the source its data: the stream is read whole, and closed, so that the data can be
     * read again, by each data set and at each refresh. The data sets that read from the source
     * read the new data at their next refresh.
     */
    public void setInputStream(java.io.InputStream stream) throws IOException
    {
        try
        {
            m_data = stream.readAllBytes();
        }
        finally
        {
            stream.close();
        }
        sourceModified();
    }

    /**
     * Returns a stream of the data handed in.
     * @throws IOException if no data was handed in
     */
    public java.io.InputStream getInputStream() throws IOException
    {
        if (m_data == null)
            throw new IOException("No stream was handed to the data source " + getName());
        return new ByteArrayInputStream(m_data);
    }
}
