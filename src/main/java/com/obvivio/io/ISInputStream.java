/*
 * Adapts a java.io.InputStream to this package's stream interface. It can't seek and can't report
 * a length, so it keeps its own position by counting the bytes it delivers. Reference counting
 * starts at 1, and the Java stream is closed when the count reaches zero, but only if the
 * constructor flag asks for it.
 */
package com.obvivio.io;

import java.io.IOException;

public class ISInputStream
    implements InputStream
{
    private java.io.InputStream m_jis;
    private long m_nPosition;
    protected int m_nRefs;
    private boolean m_bCloseJavaStreamOnZeroRefCount;

    public ISInputStream( java.io.InputStream jis )
    {
        this( jis, true );
    }

    public ISInputStream( java.io.InputStream jis, boolean bCloseJavaStreamOnZeroRefCount )
    {
        m_nPosition = 0;
        m_nRefs = 1;

        m_jis = jis;
        m_bCloseJavaStreamOnZeroRefCount = bCloseJavaStreamOnZeroRefCount;
    }

    public boolean isSeekable()
    {
        return false;
    }

    public long length()
        throws IOException
    {
        // A plain Java stream has no known length, so this always throws.
        throw new IOException();
    }

    public int read()
        throws IOException
    {
        int nByte = m_jis.read();
        if ( nByte >= 0 )
        {
            m_nPosition++;
        }
        return nByte;
    }

    public int read( byte[] bytes, int nOffset, int nLength )
        throws IOException
    {
        int nTotalBytesRead = 0;

        try
        {
            // Loops until nLength bytes arrive, because one Java read may return fewer. A request
            // for 10 that gets 6 and then 4 returns 10; end of stream after 6 returns 6, and end
            // of stream at once returns −1.
            while ( nTotalBytesRead < nLength )
            {
                int nBytesRead = m_jis.read( bytes, nOffset + nTotalBytesRead, nLength - nTotalBytesRead );

                if ( nBytesRead < 0 )
                {
                    return nTotalBytesRead > 0 ? nTotalBytesRead : -1;
                }
                else
                {
                    nTotalBytesRead += nBytesRead;
                }
            }
        }
        finally
        {
            // Runs in finally, so the position still counts a partial transfer when a later read
            // throws.
            m_nPosition += nTotalBytesRead;
        }
        return nTotalBytesRead;
    }

    public void seek( long nPosition )
        throws IOException
    {
        throw new IOException();
    }

    public long getPosition()
        throws IOException
    {
        return m_nPosition;
    }

    public int addRef()
    {
        ++m_nRefs;
        return m_nRefs;
    }

    public int release()
        throws IOException
    {
        assert( m_nRefs > 0 );
        --m_nRefs;
        // With the flag false, the caller keeps ownership of the Java stream and must close it.
        if ( m_nRefs == 0 && m_bCloseJavaStreamOnZeroRefCount )
        {
            m_jis.close();
        }
        return m_nRefs;
    }
}
