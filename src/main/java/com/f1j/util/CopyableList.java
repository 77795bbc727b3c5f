package com.f1j.util;

import java.util.List;

/**
 * A CopyableCollection that is a List.
 */
public interface CopyableList<T, E> extends CopyableCollection<T, E>, List<E> {

    /**
     * Sets the element at index, first growing the list with nulls up to it. Returns the element
     * that was there.
     */
    E growAndSet(int index, E e);
}
