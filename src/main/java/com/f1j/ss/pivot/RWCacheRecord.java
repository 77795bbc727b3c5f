package com.f1j.ss.pivot;

import com.f1j.util.Disposable;

/**
 * Read view of one record of a pivot cache: the item each cache field has in it.
 */
public interface RWCacheRecord extends Disposable {
    RWCacheItem getItem(int fieldIndex);
}
