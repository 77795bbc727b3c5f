package com.f1j.util;

import java.util.EventListener;

/**
 * The listener list of an EventSource. Its entries are ListenerMediators, each of which stands
 * for one listener; the mediators add and remove themselves as their source changes.
 */
public abstract class MediatedListenerList extends ListenerList
{
    /** the kind of listener the list tells */
    private final Class m_listenerClass;

    protected MediatedListenerList(Class listenerClass)
    {
        m_listenerClass = listenerClass;
    }

    /**
     * Returns the listener a mediator stands for, or null if it is not of the kind this list
     * tells.
     */
    @Override
    protected EventListener getListener(Object entry)
    {
        EventListener listener = ((ListenerMediatorConst) entry).getListener();
        return m_listenerClass.isInstance(listener) ? listener : null;
    }

    /**
     * Adds the mediator, before those of a higher priority number.
     */
    public synchronized void add(ListenerMediator mediator)
    {
        removeEntry(mediator);
        insertEntry(mediator);
    }

    public synchronized void remove(ListenerMediator mediator)
    {
        removeEntry(mediator);
    }

    /**
     * Copies the list of src. The mediators of the copy add themselves when they are copied, so
     * the copy starts empty; an undo copy copies no listener, so it keeps the list it has.
     */
    @Override
    public void copy(Const src, CopyInfo copyInfo)
    {
        if (copyInfo == null || !copyInfo.isUndo())
            clear();
    }

    private void insertEntry(ListenerMediator mediator)
    {
        java.util.List<Object> entries = new java.util.ArrayList<Object>();
        for (java.util.Iterator it = iterator(); it.hasNext(); )
            entries.add(it.next());
        clear();
        boolean bAdded = false;
        for (Object entry : entries)
        {
            if (!bAdded && ((ListenerMediator) entry).getPriority() > mediator.getPriority())
            {
                addEntry(mediator);
                bAdded = true;
            }
            addEntry(entry);
        }
        if (!bAdded)
            addEntry(mediator);
    }
}
