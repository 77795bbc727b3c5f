package com.f1j.util;

/**
 * Builds a set of elements while a file is read. Each element read is added to the set, where an
 * equal element already there may be used instead, and is kept at its index in the file.
 */
public interface RWSetBuilder<T extends RWIndexedSetElement>
{
    /**
     * Returns the element at the index in the file.
     */
    T get(int index);

    /**
     * Puts the element at the index in the file, and returns the one the set keeps.
     */
    T set(int index, T element);

    /**
     * Adds the element at the next index, and returns the one the set keeps.
     */
    T add(T element);

    /**
     * Returns the element at the index in a form that may be changed and then given to replace.
     */
    T getForReplacement(int index);

    /**
     * Puts a changed element at the index in place of the one there.
     */
    T replace(int index, T element);

    /**
     * Called once every element has been read.
     */
    void finishedBuilding();
}
