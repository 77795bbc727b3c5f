package com.f1j.util;

import java.util.Collection;

/**
 * A CopyableContainer that is also a Collection of its elements.
 */
public interface CopyableCollection<T, E> extends CopyableContainer<T>, Collection<E> {

    /**
     * Returns true if the collection holds e, or the destination copy of e within info.
     */
    boolean contains(E e, CopyInfo info);
}
