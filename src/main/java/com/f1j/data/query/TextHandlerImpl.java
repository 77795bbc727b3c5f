/*
 * Forwards each TextSource call to whichever source is current. When a non-null source is set, the
 * listener list is fired. Listeners are handed this handler rather than the inner source, so they
 * keep reading through it after later swaps.
 */
package com.f1j.data.query;

import com.f1j.util.F1Exception;

import java.io.Reader;

/**
 * Text source over a source that can be swapped. When a source is set, the listeners are handed
 * it.
 */
public class TextHandlerImpl implements TextSource
{
    private TextSource m_source;
    private final TextListenerList m_listeners = new TextListenerList(this);

    public TextHandlerImpl(TextSource source)
    {
        m_source = source;
    }

    public void setSource(TextSource source)
    {
        m_source = source;
        // Setting null clears the source without telling listeners.
        if (source != null)
        {
            try
            {
                m_listeners.fireTextEvent();
            }
            catch (F1Exception e)
            {
                // A listener failure does not leave this setter; it is logged only when assertions
                // are on.
                assert com.obvivio.util.Debug.logException(e);
            }
        }
    }

    public boolean hasTextSource()
    {
        return m_source != null;
    }

    public void addListener(TextListener listener)
    {
        m_listeners.addListener(listener);
    }

    public void removeListener(TextListener listener)
    {
        m_listeners.removeListener(listener);
    }

    public Reader getReader()
    {
        return m_source.getReader();
    }

    public char[] getChars()
    {
        // With no source, an empty array is returned instead of delegating.
        return m_source == null ? new char[0] : m_source.getChars();
    }

    public void close()
    {
        if (m_source != null)
            m_source.close();
    }
}
