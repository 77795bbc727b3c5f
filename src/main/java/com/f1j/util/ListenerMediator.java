package com.f1j.util;

import java.util.EventListener;

/**
 * Stands between a listener and the EventSource it listens to. The mediator, not the listener,
 * sits in the source's listener list, so the listener can change or drop its source, and be
 * copied along with the source, through the mediator alone. Mediators with a lower priority
 * number are told first.
 */
public class ListenerMediator implements ListenerMediatorConst
{
    /** the priority of a mediator made without one */
    private static final int kDefaultPriority = 1;

    private final EventListener m_listener;
    private final int m_nPriority;
    private EventSource m_source;

    public ListenerMediator(EventListener listener)
    {
        this(listener, kDefaultPriority);
    }

    public ListenerMediator(EventListener listener, int nPriority)
    {
        m_listener = listener;
        m_nPriority = nPriority;
    }

    /**
     * A mediator of listener, listening to source.
     */
    public ListenerMediator(EventListener listener, EventSource source)
    {
        this(listener);
        setSource(source);
    }

    public EventListener getListener()
    {
        return m_listener;
    }

    int getPriority()
    {
        return m_nPriority;
    }

    public EventSource getSource()
    {
        return m_source;
    }

    public boolean hasSource()
    {
        return m_source != null;
    }

    /**
     * Makes the listener listen to source instead of its present source; null stops it
     * listening.
     */
    public void setSource(EventSource source)
    {
        if (source == m_source)
            return;
        unregister();
        m_source = source;
        if (source != null)
            source.getListenerList().add(this);
    }

    /**
     * Takes the mediator out of its source's list, without telling anyone, and forgets the
     * source.
     */
    public void unregister()
    {
        if (m_source != null)
            m_source.getListenerList().remove(this);
        m_source = null;
    }

    /**
     * Makes this mediator listen to the copy of src's source. A copy saved for undo only keeps
     * its source, to put it back in a rollback: what it saves listens to nothing.
     */
    public void copy(ListenerMediator src, CopyInfo copyInfo)
    {
        final EventSource source = src.m_source == null ? null : Helpers.getDstCopy(src.m_source, copyInfo);
        if (copyInfo != null && copyInfo.isUndoSave())
        {
            unregister();
            m_source = source;
        }
        else
            setSource(source);
    }

    public void dispose()
    {
        unregister();
    }
}
