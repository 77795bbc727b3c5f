package com.obvivio.util;

import java.util.Enumeration;
import java.util.Iterator;

/*
 * Convert an Enumeration into an Iterator so we can use it in
 * methods that need an Iterator -- e.g. Collection.addAll()
 */
@SuppressWarnings({"UnusedDeclaration"})
public class EnumerationIterator implements Iterator {

    private Enumeration m_enum;

    public EnumerationIterator(Enumeration enume) {
        super();
        m_enum = enume;
    }
    
    // Read-only view: remove always throws. next() past the end fails as the Enumeration does.
    public void remove() {
        throw new UnsupportedOperationException();
    }
    
    public boolean hasNext() {
        return m_enum.hasMoreElements();
    }
    
    public Object next() {
        return m_enum.nextElement();
    }
    
}
