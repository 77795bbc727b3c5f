package com.obvivio.io;

import java.io.IOException;

/**
 * Position, length and seek contract shared by the streams in this package. Callers check
 * isSeekable before seeking; ISInputStream throws IOException from seek.
 */
public interface BaseStream
{
    /**
     * Sets the position in the stream
     * @param nPosition 
     * Position expected in the stream
     * @throws java.io.IOException
     */
    public void seek( long nPosition )
        throws IOException;

    /** 
     * Used to see if the stream can have the seek(long) function called on it.
     */
    public boolean isSeekable();

    /**
     * Returns the size of the stream in bytes
     * @return
     * Size of stream in bytes
     * @throws java.io.IOException
     */
    public long length()
        throws IOException;
    
    /**
     * Returns the position in the stream.
     * @return
     * Position in the stream
     * @throws java.io.IOException
     */
    public long getPosition()
        throws IOException;
}
