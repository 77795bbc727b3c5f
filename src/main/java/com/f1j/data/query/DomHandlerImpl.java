package com.f1j.data.query;

import com.f1j.util.F1Exception;

import org.w3c.dom.Document;

/**
 * DOM source over a source that can be swapped. When a source is set, the listeners are handed
 * it.
 */
public class DomHandlerImpl extends CachedDomSource
{
    private final DomListenerList m_listeners = new DomListenerList(this);

    public DomHandlerImpl(DomSource source)
    {
        super(source == null ? null : source.getDom());
    }

    public void setSource(DomSource source)
    {
        setDom(source == null ? null : source.getDom());
        if (source != null)
        {
            try
            {
                m_listeners.fireDomEvent();
            }
            catch (F1Exception e)
            {
                assert com.obvivio.util.Debug.logException(e);
            }
        }
    }

    public void addListener(DomListener listener)
    {
        m_listeners.addListener(listener);
    }

    public void removeListener(DomListener listener)
    {
        m_listeners.removeListener(listener);
    }
}
