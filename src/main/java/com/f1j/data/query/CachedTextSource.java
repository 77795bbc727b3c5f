/*
 * Wraps a TextSource so its text can be read many times. The first read pulls all characters into
 * a buffer, closes the wrapped source and drops it; later reads are served from the buffer.
 */
package com.f1j.data.query;

import java.io.CharArrayReader;
import java.io.Reader;

public class CachedTextSource extends com.f1j.util.SharedObj
    implements TextSource
{
    private TextSource m_textSource;
    private char[] m_charBuffer;

    public CachedTextSource(TextSource textSource)
    {
        setSource(textSource);
    }

    void setSource(TextSource textSource)
    {
        releaseContents();
        m_textSource = textSource;
    }

    /**
     * Once the source has been dropped, releasing the buffer leaves nothing to reload, so a later
     * read returns an empty array.
     */
    private char[] getBuffer()
    {
        if(m_charBuffer == null)
        {
            if(m_textSource != null)
            {
                m_charBuffer = m_textSource.getChars();
                m_textSource.close();
            }
            else
            {
                m_charBuffer = new char[0];
            }
        
            m_textSource = null;
        }
        return m_charBuffer;
    }

    public Reader getReader()
    {
        return new CharArrayReader(getBuffer());
    }

    public char[] getChars()
    {
        return getBuffer();
    }

    public void close()
    {
        //We can never "close" this text source. We want to use
        //multiple times
    }
    
    /**
     * Returns false once the text has been buffered, because the source reference is cleared at
     * that point.
     */
    public boolean hasTextSource()
    {
        if(m_textSource instanceof TextHandlerImpl)
            return ((TextHandlerImpl)m_textSource).hasTextSource();
        return m_textSource != null;
    }

    /**
     * Tells whether the text was read into the buffer.
     */
    boolean isBuffered()
    {
        return m_charBuffer != null;
    }

    void releaseContents()
    {
        m_charBuffer = null;
    }
}
