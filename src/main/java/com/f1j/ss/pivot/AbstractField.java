package com.f1j.ss.pivot;

import com.f1j.util.CharBuffer;
import com.f1j.util.SharedIndexed;

/**
 * What the rules and filters see of a field, whatever its kind: a pivot field, or a field of the
 * cache for the rules of calculated items.
 */
public interface AbstractField extends SharedIndexed
{
    CharBuffer getName();

    boolean isDeleted();

    /**
     * @return the item of the field at the index
     */
    AbstractItem getAbstractItem(int index);
}
