package com.f1j.util;

/**
 * Numbers the elements of a set while a file is written, and hands them out in the order of
 * their numbers.
 */
public interface RWSetIndexer<T extends RWIndexedSetElement> extends Iterable<T>
{
    /**
     * Numbers the elements to be written.
     */
    void buildIndexer();

    /**
     * Returns the number of elements to be written.
     */
    int getSize();
}
