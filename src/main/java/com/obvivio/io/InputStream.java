package com.obvivio.io;

import com.obvivio.util.RefCounter;

import java.io.IOException;

/**
 * Reference-counted stream. Implementations here start at count 1, and each holder calls release
 * once for its reference.
 */
public interface InputStream
    extends RefCounter, BaseStream
{
    /**
     * Reads a single byte from the stream 
     * @return
     * The read byte.
     * @throws java.io.IOException
     */
    public int read()
        throws IOException;

    /**
     * Fill a byte array with bytes from the stream.
     * @param by
     * Destination array for data
     * @param nOffset
     * Offset in the array to write the first byte.
     * @param nLength
     * Number of bytes to write.
     * @return
     * Number of bytes actually read.
     * @throws java.io.IOException
     */
    public int read( byte by[], int nOffset, int nLength )
        throws IOException;
}
