package com.obvivio.util;

import java.util.Iterator;

/**
 * An Iterator which will be called to obtain the real iterator only when needed (when querying <code>hasNext()</code>.
 * This allows the construction of an iterator using the result of a method call while giving the option of not calling
 * that method unless needed.
 *
 */
public abstract class OneShotIterator extends Collections.ReadOnlyIterator {

    public OneShotIterator() {
        super(null);
        // The placeholder replaces m_iter with the real iterator on the first hasNext, so
        // createIterator runs only when first queried.
        m_iter = new Collections.BaseIterator() {

            public boolean hasNext() {
                m_iter = createIterator();
                return m_iter.hasNext();
            }

            public Object next() {
                // The real iterator does not exist before hasNext is called, so an early next is
                // rejected.
                throw new UnsupportedOperationException();
            }
        };
    }

    protected abstract Iterator createIterator();
}
