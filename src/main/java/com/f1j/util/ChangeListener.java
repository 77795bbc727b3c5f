package com.f1j.util;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Listens for changes of an object, such as a set of preferences.
 */
public interface ChangeListener extends EventListener {

    /**
     * A change of the event's source.
     */
    public static class Event extends EventObject {
        public Event(final Object source) {
            super(source);
        }
    }

    /**
     * Tells of a change of event's source; hint names what changed, or is the source itself.
     */
    void onChanged(Event event, Object hint);
}
