package com.f1j.util;

import java.util.EventListener;

/**
 * The read side of a ListenerMediator.
 */
public interface ListenerMediatorConst extends Disposable
{
    /**
     * Returns the listener the mediator stands for.
     */
    EventListener getListener();

    /**
     * Returns the source the listener listens to, or null.
     */
    EventSource getSource();

    boolean hasSource();
}
