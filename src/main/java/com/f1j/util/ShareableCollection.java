package com.f1j.util;

/**
 * A collection of shareable elements that is shareable itself.
 */
public interface ShareableCollection<T extends ShareableCollection<T, E>, E extends Shareable<E, E, E>>
    extends ShareableContainer<T>, CopyableCollection<T, E>
{
    /**
     * Tells whether this very element, not merely an equal one, is in the collection.
     */
    boolean containsRef(E e);
}
