/*
 * Contract for a container of ValueHandle objects: append, positional lookup, iteration.
 */
package com.f1j.data.query.cache;

import java.util.Iterator;

interface HandleArray {
    public void add(ValueHandle valueHandle);

    public ValueHandle get(int i);

    public Iterator iterator();
}
