package com.f1j.util;

import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;

/**
 * A list of listeners any of which may veto the change they are told of. The first veto ends the
 * notification.
 */
public abstract class VetoableListenerList extends ListenerList
{
    @Override
    protected abstract void notifyListener(EventListener listener, EventObject event) throws F1PropertyVetoException;

    /**
     * Tells the listeners of the event, until one vetoes it.
     * @throws F1PropertyVetoException the veto
     */
    @Override
    public void notifyAll(EventObject event) throws F1PropertyVetoException
    {
        for (Iterator it = iterator(); it.hasNext(); )
        {
            EventListener listener = getListener(it.next());
            if (listener != null)
                notifyListener(listener, event);
        }
    }
}
