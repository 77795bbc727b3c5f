package com.f1j.util;

/**
 * A value format as the readers and writers see it.
 */
public interface RWValueFormat extends RWIndexedSetElement
{
    /**
     * Returns the number the format has in the file being written.
     */
    int getIndex();
}
