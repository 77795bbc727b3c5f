package com.f1j.ss.pivot;

import com.f1j.util.SharedConst;

/**
 * What holds the fields a Rule names: a pivot range, or the cache for the rules of its calculated
 * items.
 */
public interface AbstractFieldContainer extends SharedConst
{
    /**
     * @return the index of the field in this container, or -1 if it is not there
     */
    int findFieldIndex(AbstractField field);
}
