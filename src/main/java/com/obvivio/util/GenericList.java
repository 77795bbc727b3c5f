/*
 * Abstract base holding a raw ArrayList that subclasses fill through the protected m_list; this
 * class offers only read access, iteration and a filtered iterator.
 */
package com.obvivio.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class GenericList {
    protected final List m_list;

    public GenericList() {
        this(-1);
    }

    /**
     * A hint of zero or less, such as the no-argument constructor's -1, keeps ArrayList's default
     * capacity.
     */
    public GenericList(int iSizeHint) {
        m_list = iSizeHint > 0 ? new ArrayList(iSizeHint) : new ArrayList();
    }

    public int size() {
        return m_list.size();
    }

    public Object getObject(int iElement) {
        return m_list.get(iElement);
    }

    public Iterator iterator() {
        return m_list.iterator();
    }

    public Iterator selectIterator(final Collections.Selector selector) {
        return new Collections.SelectIterator(iterator(), selector);
    }

    public Object[] toArray(Object objArray[]) {
        return m_list.toArray(objArray);
    }
}
