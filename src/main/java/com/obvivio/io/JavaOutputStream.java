/*
 * Exposes a package OutputStream as a java.io.OutputStream, forwarding writes and flushes; it
 * takes a reference when constructed and drops it on the first close.
 */
package com.obvivio.io;

import java.io.IOException;

public class JavaOutputStream
    extends java.io.OutputStream
{
    private final OutputStream m_stream;
    private final byte[] m_buf = new byte[1];
    private boolean m_bClosed;

    public JavaOutputStream( OutputStream stream )
    {
        m_stream = stream;
        m_stream.addRef();
    }
    public void write( int b )
        throws IOException
    {
        // Keeps the low 8 bits of the int, as java.io.OutputStream.write(int) requires, and sends
        // them through a one-byte scratch array.
        m_buf[0] = (byte)b;
        m_stream.write( m_buf, 0, 1 );
    }

    public void write( byte[] b )
        throws IOException
    {
        m_stream.write( b, 0, b.length );
    }

    public void write( byte[] b, int nOffset, int nLength )
        throws IOException
    {
        m_stream.write( b, nOffset, nLength );
    }

    public void flush()
        throws IOException
    {
        m_stream.flush();
    }

    /**
     * The first call releases the reference taken here; later calls do nothing.
     */
    public void close()
        throws IOException
    {
        if( m_bClosed )
            return;
        m_bClosed = true;
        m_stream.release();
    }
}
