/*
 * Exposes a package InputStream as a java.io.InputStream. It holds its own reference, taken in the
 * constructor and dropped once by close. mark and reset work through position and seek, and only
 * when the wrapped stream is seekable.
 */
package com.obvivio.io;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

public class JavaInputStream
    extends java.io.InputStream
{
    private final com.obvivio.io.InputStream m_stream;
    private long m_nMark;
    private boolean m_released = false;

    public JavaInputStream( com.obvivio.io.InputStream stream )
        throws IOException
    {
        m_stream = stream;
        m_stream.addRef();
        // The initial mark is the current position when seekable, otherwise 0.
        m_nMark = m_stream.isSeekable() ? m_stream.getPosition() : 0;
    }

    public int read()
        throws IOException
    {
        return m_stream.read();
    }

    public int read( byte[] by )
        throws IOException
    {
        return m_stream.read( by, 0, by.length );
    }

    public int read( byte[] by, int nOffset, int nLength )
        throws IOException
    {
        return m_stream.read( by, nOffset, nLength );
    }

    public int available()
        throws IOException
    {
        // Computed from length minus position; for streams whose length throws, such as
        // ISInputStream, the IOException propagates.
        return (int)( m_stream.length() - m_stream.getPosition() );
    }

    public void close()
        throws IOException
    {
        // The flag makes sure the reference is released only once.
        if ( !m_released )
        {
          m_stream.release();
          m_released = true;
        }
    }

    public synchronized void mark( int nLength )
    {
        try
        {
            // The read limit is ignored, because a mark is just a position to seek back to; an
            // IOException is wrapped since mark can't throw checked exceptions.
            m_nMark = m_stream.getPosition();
        }
        catch ( IOException e )
        {
            throw new UndeclaredThrowableException( e );
        }
    }

    public synchronized void reset()
        throws IOException
    {
        if ( !markSupported() )
        {
            throw new IOException();
        }
        m_stream.seek( m_nMark );
    }

    public boolean markSupported()
    {
        return m_stream.isSeekable();
    }
}
