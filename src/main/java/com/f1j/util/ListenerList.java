package com.f1j.util;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

/**
 * A list of listeners that are told of events. A subclass knows the kind of listener and event,
 * and tells one listener of one event in notifyListener. Listeners may be added and removed while
 * the list is notifying. Copying a list keeps the listeners that the copy makes copies of, as
 * those copies.
 */
public abstract class ListenerList extends Obj
{
    private final List<Object> m_entries = new ArrayList<Object>();

    /**
     * Tells the listener of the event.
     */
    protected abstract void notifyListener(EventListener listener, EventObject event) throws F1Exception;

    /**
     * Returns the listener that an entry of the list stands for.
     */
    protected EventListener getListener(Object entry)
    {
        return (EventListener) entry;
    }

    /**
     * Adds the listener, unless it is in the list already.
     */
    public synchronized void addListener(EventListener listener)
    {
        addEntry(listener);
    }

    public synchronized void removeListener(EventListener listener)
    {
        m_entries.remove(listener);
    }

    protected synchronized void addEntry(Object entry)
    {
        if (!m_entries.contains(entry))
            m_entries.add(entry);
    }

    protected synchronized void removeEntry(Object entry)
    {
        m_entries.remove(entry);
    }

    @Override
    public synchronized void clear()
    {
        m_entries.clear();
    }

    public synchronized boolean isEmpty()
    {
        return m_entries.isEmpty();
    }

    public synchronized int size()
    {
        return m_entries.size();
    }

    /**
     * Tells whether the listener is in the list.
     */
    public synchronized boolean contains(Object listener)
    {
        for (Object entry : m_entries)
        {
            if (entry == listener || getListener(entry) == listener)
                return true;
        }
        return false;
    }

    /**
     * Makes this list hold the copies of the listeners of src that the copy info makes copies
     * of.
     */
    @Override
    public void copy(Const src, CopyInfo info)
    {
        super.copy(src, info);
        clear();
        for (Iterator it = ((ListenerList) src).iterator(); it.hasNext(); )
        {
            Object entry = it.next();
            if (entry instanceof ShareableConst && info != null && ((ShareableConst) entry).hasDstCopy(info))
                addEntry(((ShareableConst) entry).getDstCopy(info));
        }
    }

    /**
     * Returns an iterator over a snapshot of the entries.
     */
    public synchronized Iterator iterator()
    {
        return new ArrayList<Object>(m_entries).iterator();
    }

    /**
     * Tells every listener of the event, in the order they were added.
     */
    public void notifyAll(EventObject event) throws F1Exception
    {
        for (Iterator it = iterator(); it.hasNext(); )
        {
            EventListener listener = getListener(it.next());
            if (listener != null)
                notifyListener(listener, event);
        }
    }
}
