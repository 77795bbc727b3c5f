/*
 * Decorates an InputStream with little-endian readers for primitive values and for length-prefixed
 * strings, and forwards stream, position and reference-count calls unchanged. Every reader fills
 * the shared 8-byte m_buf before decoding, so one instance must not be used by several threads at
 * once. Strings are read as an int char count followed by two bytes per char, the layout that
 * DataOutputStream.putString writes.
 */
package com.obvivio.io;

import com.obvivio.util.Reader;

import java.io.EOFException;
import java.io.IOException;

public class DataInputStream
    implements InputStream, Reader
{
    private final InputStream m_is;
    /**
     * Sized for the widest value, a long or a double.
     */
    private final byte[] m_buf = new byte[8];

    public DataInputStream( InputStream is )
    {
        m_is = is;
    }

    public int read()
        throws IOException
    {
        return m_is.read();
    }

    public int read( byte[] b, int nOffset, int nLength )
        throws IOException
    {
        return m_is.read( b, nOffset, nLength );
    }

    public int addRef()
    {
        return m_is.addRef();
    }

    public int release()
        throws IOException
    {
        return m_is.release();
    }

    public long getPosition()
        throws IOException
    {
        return m_is.getPosition();
    }

    public boolean isSeekable()
    {
        return m_is.isSeekable();
    }

    public long length()
        throws IOException
    {
        return m_is.length();
    }

    public void seek( long nPosition )
        throws IOException
    {
        m_is.seek( nPosition );
    }

    public byte getByte()
        throws IOException
    {
        read( m_buf, 0, 1 );
        return m_buf[ 0 ];
    }

    public short getShort()
        throws IOException
    {
        read( m_buf, 0, 2 );
        return (short)( ( m_buf[ 0 ] & 0xff ) | ( ( m_buf[ 1 ] ) << 8 ) );
    }

    public int getInt()
        throws IOException
    {
        read( m_buf, 0, 4 );
        // Least significant byte first; the lower bytes are masked with 0xff to stop sign
        // extension, while the top byte stays signed and supplies the sign. Bytes 01 00 00 00 give
        // 1, and FF FF FF FF give −1.
        return ( m_buf[ 0 ] & 0xff )
            | ( ( m_buf[ 1 ] & 0xff ) << 8 )
            | ( ( m_buf[ 2 ] & 0xff ) << 16 )
            | ( ( m_buf[ 3 ] ) << 24 );
    }

    public long getLong()
        throws IOException
    {
        read( m_buf, 0, 8 );
        // Each byte is cast to long before shifting, because an int shift counts only modulo 32
        // and would fold the high bytes onto the low ones.
        return ( m_buf[ 0 ] & 0xff )
            | ( ( (long)( m_buf[ 1 ] & 0xff ) ) << 8 )
            | ( ( (long)( m_buf[ 2 ] & 0xff ) ) << 16 )
            | ( ( (long)( m_buf[ 3 ] & 0xff ) ) << 24 )
            | ( ( (long)( m_buf[ 4 ] & 0xff ) ) << 32 )
            | ( ( (long)( m_buf[ 5 ] & 0xff ) ) << 40 )
            | ( ( (long)( m_buf[ 6 ] & 0xff ) ) << 48 )
            | ( ( (long)( m_buf[ 7 ] ) ) << 56 );
    }

    public float getFloat()
        throws IOException
    {
        // Floats are stored as 8-byte doubles and narrowed here.
        return (float)getDouble();
    }

    public double getDouble()
        throws IOException
    {
        read( m_buf, 0, 8 );
        // Decoding of the 8 bytes is left to Math.bytesToDouble.
        return com.obvivio.util.Math.bytesToDouble( m_buf, 0 );
    }

    public String getString()
        throws IOException
    {
        // The prefix counts chars, not bytes.
        int nLength = getInt();

        if ( nLength < 0 )
        {
            throw new IOException( "invalid string length: " + nLength );
        }
        // On seekable streams, a count needing more than the remaining bytes (two per char) is
        // rejected before any allocation; the long cast keeps counts near Integer.MAX_VALUE from
        // overflowing.
        if ( isSeekable() && (long)nLength * 2 > length() - getPosition() )
        {
            throw new EOFException( "string length exceeds remaining stream data: " + nLength );
        }

        // The initial capacity is capped at 4096, so a large declared length doesn't preallocate a
        // huge buffer.
        StringBuffer sb = new StringBuffer( Math.min( nLength, 4096 ) );

        for ( int ii = 0; ii < nLength; ii++ )
        {
            if ( read( m_buf, 0, 2 ) < 2 )
            {
                throw new EOFException();
            }
            // Low byte first, then high byte.
            sb.append( (char)( ( m_buf[ 0 ] & 0xff ) | ( ( m_buf[ 1 ] ) << 8 ) ) );
        }
        return sb.toString();
    }

    public int bytesLeft()
    {
        // Always throws.
        throw new UnsupportedOperationException();
    }
}
