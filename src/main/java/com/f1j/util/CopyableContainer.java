package com.f1j.util;

/**
 * A Copyable that holds other objects. A deep copy copies the elements too; a shallow copy shares
 * them, or their destination copies; a direct copy takes the elements as they are.
 */
public interface CopyableContainer<T> extends Copyable<T, T> {

    /**
     * Makes an empty container that is ready to take a deep copy of this one.
     */
    T deepNewInstance(CopyInfo info);

    /**
     * Makes room for, and registers destination copies of, the elements of src before they are
     * copied.
     */
    void preallocateForCopy(T src, CopyInfo info);

    void shallowCopy(T src, CopyInfo info);

    T shallowClone(CopyInfo info);

    void directCopy(T src, CopyInfo info);

    T directClone(CopyInfo info);

    /**
     * Empties the container and disposes of its elements.
     */
    void deepClear();
}
