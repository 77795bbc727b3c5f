/*
 * Serves a copied slice of already-buffered bytes first and then reads on from a wrapped stream,
 * so a non-seekable stream can look rewound to the start of that slice. The constructor takes a
 * reference on the wrapped stream. m_nBytesLeft counts the slice bytes not yet served; once it
 * reaches zero, or after any seek, every read goes to the wrapped stream.
 */
package com.obvivio.io;

import java.io.IOException;

public class CudInputStream
    implements InputStream
{
    private final InputStream m_stream;
    private final byte[] m_bytes;
    private final int m_nOffset;
    private final int m_nLength;
    private int m_nBytesLeft;
    private int m_nRefs;

    public CudInputStream( byte[] bytes, int nOffset, int nLength, InputStream stream )
    {
        m_nRefs = 1;

        // The whole array is cloned, so later changes by the caller don't affect the replay; the
        // offset still indexes into the copy.
        m_bytes = bytes.clone();
        m_nOffset = nOffset;
        m_nLength = nLength;
        m_nBytesLeft = m_nLength;
        m_stream = stream;
        m_stream.addRef();
    }

    public int read()
        throws IOException
    {
        // The index is offset + length − left; with offset 0 and length 4, the first call reads
        // index 0 and left drops to 3.
        return m_nBytesLeft > 0
            ? ( m_bytes[m_nOffset + m_nLength - m_nBytesLeft--] & 0xff )
            : m_stream.read();
    }

    public int read( byte[] bytes, int nOffset, int nLength )
        throws IOException
    {
        if ( m_nBytesLeft > 0 )
        {
            int nReadLength;

            if ( m_nBytesLeft >= nLength )
            {
                System.arraycopy( m_bytes, m_nOffset + m_nLength - m_nBytesLeft, bytes, nOffset, nLength );
                m_nBytesLeft -= nLength;
                nReadLength = nLength;
            }
            else
            {
                System.arraycopy( m_bytes, m_nOffset + m_nLength - m_nBytesLeft, bytes, nOffset, m_nBytesLeft );
                // When the slice runs out partway, the rest of the request comes from the wrapped
                // stream; a negative end-of-stream result counts as zero, so the buffered bytes
                // are still reported.
                int nStreamRead = m_stream.read( bytes, nOffset + m_nBytesLeft, nLength - m_nBytesLeft );
                nReadLength = m_nBytesLeft + Math.max( nStreamRead, 0 );
                m_nBytesLeft = 0;
            }
            return nReadLength;
        }
        return m_stream.read( bytes, nOffset, nLength );
    }

    public long getPosition()
        throws IOException
    {
        // During replay the position is the count of slice bytes served; after that it is the
        // wrapped stream's own position.
        return m_nBytesLeft > 0
            ? ( m_nLength - m_nBytesLeft )
            : m_stream.getPosition();
    }

    public boolean isSeekable()
    {
        return m_stream.isSeekable();
    }

    public long length()
        throws IOException
    {
        return m_stream.length();
    }

    public void seek( long nPosition )
        throws IOException
    {
        m_stream.seek( nPosition );
        // Seeking discards the remaining buffered bytes.
        m_nBytesLeft = 0;
    }

    public int addRef()
    {
        return ++m_nRefs;
    }

    public int release()
        throws IOException
    {
        // The wrapped stream's reference is dropped only when this object's count goes from 1 to
        // 0.
        if ( m_nRefs == 1 )
        {
            m_stream.release();
        }
        return --m_nRefs;
    }
}
