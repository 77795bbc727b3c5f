package com.f1j.util;

/**
 * An element of a set the readers and writers address by index, such as a font or a format.
 */
public interface RWIndexedSetElement
{
    /**
     * The index of the element in the set as it is written.
     */
    int getIndex();
}
