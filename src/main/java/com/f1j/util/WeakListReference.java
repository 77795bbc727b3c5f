package com.f1j.util;

import java.lang.ref.WeakReference;

/**
 * An entry of a singly linked list that holds its object weakly, so that the list does not keep
 * the objects alive.
 */
public class WeakListReference extends WeakReference<Object>
{
    /** the next entry, or null */
    public WeakListReference m_next;

    public WeakListReference(Object referent, WeakListReference next)
    {
        super(referent);
        m_next = next;
    }

    /**
     * Drops from the list the entries whose objects have been collected, and returns its new
     * first entry.
     */
    public static WeakListReference compact(WeakListReference first)
    {
        while (first != null && first.get() == null)
            first = first.m_next;
        for (WeakListReference entry = first; entry != null; entry = entry.m_next)
        {
            while (entry.m_next != null && entry.m_next.get() == null)
                entry.m_next = entry.m_next.m_next;
        }
        return first;
    }
}
