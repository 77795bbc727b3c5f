/*
 * Writes primitive values little-endian through a shared 8-byte scratch buffer, mirroring
 * DataInputStream, and forwards flush, position and reference-count calls to the wrapped stream.
 * Floats are widened and written as 8-byte doubles. A string is written as an int char count
 * followed by two bytes per char.
 */
package com.obvivio.io;

import com.obvivio.util.Writer;
import com.f1j.util.CharBuffer;

import java.io.IOException;

public class DataOutputStream
    implements OutputStream, Writer
{
    private final OutputStream m_os;
    private final byte[] m_buf = new byte[8];
    private CharBuffer m_charBuffer;

    public DataOutputStream( OutputStream os )
    {
        m_os = os;
    }

    public void flush()
        throws IOException
    {
        m_os.flush();
    }

    public void write( byte[] b, int nOffset, int nLength )
        throws IOException
    {
        m_os.write( b, nOffset, nLength );
    }

    public int addRef()
    {
        return m_os.addRef();
    }

    public int release()
        throws IOException
    {
        return m_os.release();
    }

    public long getPosition()
        throws IOException
    {
        return m_os.getPosition();
    }

    public boolean isSeekable()
    {
        return m_os.isSeekable();
    }

    public long length()
        throws IOException
    {
        return m_os.length();
    }

    public void seek( long nPosition )
        throws IOException
    {
        m_os.seek( nPosition );
    }

    public void putByte( byte b )
        throws IOException
    {
        m_buf[ 0 ] = b;
        m_os.write( m_buf, 0, 1 );
    }

    public void putShort( short n )
        throws IOException
    {
        // The byte cast keeps the low 8 bits, so 0x1234 is written as 0x34 and then 0x12.
        m_buf[ 0 ] = (byte)n;
        m_buf[ 1 ] = (byte)( n >> 8 );
        m_os.write( m_buf, 0, 2 );
    }

    public void putInt( int n )
        throws IOException
    {
        m_buf[ 0 ] = (byte)n;
        m_buf[ 1 ] = (byte)( n >> 8 );
        m_buf[ 2 ] = (byte)( n >> 16 );
        m_buf[ 3 ] = (byte)( n >> 24 );
        m_os.write( m_buf, 0, 4 );
    }

    public void putLong( long n )
        throws IOException
    {
        m_buf[ 0 ] = (byte)n;
        m_buf[ 1 ] = (byte)( n >> 8 );
        m_buf[ 2 ] = (byte)( n >> 16 );
        m_buf[ 3 ] = (byte)( n >> 24 );
        // Shifting the long, not an int, gives all eight bytes distinct values.
        m_buf[ 4 ] = (byte)( n >> 32 );
        m_buf[ 5 ] = (byte)( n >> 40 );
        m_buf[ 6 ] = (byte)( n >> 48 );
        m_buf[ 7 ] = (byte)( n >> 56 );
        m_os.write( m_buf, 0, 8 );
    }

    public void putFloat( float n )
        throws IOException
    {
        // Widened to 8 bytes, so that DataInputStream.getFloat can read it back.
        putDouble( n );
    }

    public void putDouble( double d )
        throws IOException
    {
        com.obvivio.util.Math.doubleToBytes( d, m_buf, 0 );
        m_os.write( m_buf, 0, 8 );
    }

    public void putString( String s )
        throws IOException
    {
        // A count of chars, written ahead of the data so the reader knows how many 2-byte pairs
        // follow.
        final int nLength = s.length();

        CharBuffer charBuffer = getCharBuffer();

        // The reused char buffer is loaded from s and then read by index.
        charBuffer.init( s );
        putInt( nLength );
        for ( int ii = 0; ii < nLength; ii++ )
        {
            // Each char's 16 bits are written as a short, low byte first.
            putShort( (short)charBuffer.getChar( ii ) );
        }
    }

    /**
     * Created on the first putString and then kept for later calls.
     */
    private CharBuffer getCharBuffer()
    {
        if ( m_charBuffer == null )
        {
            m_charBuffer = new CharBuffer();
        }
        return m_charBuffer;
    }
}
