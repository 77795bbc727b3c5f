package com.f1j.util;

import java.util.EventListener;
import java.util.EventObject;

/**
 * The ChangeListeners of one source, told of its changes.
 */
public class ChangeListenerList extends ListenerList {

    /**
     * A change event that carries the hint to each listener.
     */
    private static final class HintedEvent extends ChangeListener.Event {
        final Object m_hint;

        HintedEvent(final Object source, final Object hint) {
            super(source);
            m_hint = hint;
        }
    }

    private final Object m_source;

    /**
     * Makes a list whose events have no source of their own; the hint stands for it.
     */
    public ChangeListenerList() {
        this(null);
    }

    public ChangeListenerList(final Object source) {
        m_source = source;
    }

    /**
     * Tells each listener that the source changed in what hint names.
     */
    public void changed(final Object hint) throws F1Exception {
        notifyAll(new HintedEvent(m_source != null ? m_source : hint, hint));
    }

    protected void notifyListener(final EventListener listener, final EventObject event) {
        final HintedEvent e = (HintedEvent) event;
        ((ChangeListener) listener).onChanged(e, e.m_hint);
    }
}
