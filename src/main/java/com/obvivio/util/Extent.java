package com.obvivio.util;

import java.util.NoSuchElementException;

/**
 * An Extent is a limited enumerated range of integer positions, by default from 0
 * up to (but not including) Integer.MAX_VALUE, corresponding to the objects in a
 * Collection or a Table.
 */
public class Extent extends Index {
    final int m_extent;

    @SuppressWarnings({"JavaDoc"})
    public abstract static class Iterator extends Collections.BaseIterator {
        // Lazily replaced by an extent sized to getCount() on first validity check.
        private Extent m_extent = new Extent(0) {
            // getCount() is read only here, once; later changes to the count are not seen.
            public boolean isValid() {
                Extent.Iterator.this.m_extent = new Extent(Extent.Iterator.this.getCount());
                return Extent.Iterator.this.m_extent.isValid();
            }
        };

        int m_next;                   // A place to remember the next position for next().
        boolean m_hasNext;            // A place to remember the last hasNext call.

        public boolean hasNext() {
             // A position fetched by an earlier call is kept until next() takes it, so repeated
             // calls skip nothing.
             if (m_hasNext) return true;
             m_hasNext = m_extent.isValid();
             if (m_hasNext) {
                 m_next = m_extent.get();
                 m_extent.increment();
             }
             return m_hasNext;
        }

        public Object next() {
            // Takes the position saved by the last hasNext(). Without a true hasNext() it returns
            // null.
            if (!m_hasNext) return null;
            m_hasNext = false;
            return getObject(m_next);
        }

        protected abstract int getCount();

        protected abstract Object getObject(int iObj);
    }

    @SuppressWarnings({"JavaDoc"})
    public Extent() {
        this(Integer.MAX_VALUE);
    }

    @SuppressWarnings({"JavaDoc"})
    public Extent(int iCount) {
        this(0, iCount);
    }

    @SuppressWarnings({"JavaDoc"})
    public Extent(int iBase, int iCount) {
        super(iBase);
        // The bound is exclusive: Extent(5, 3) covers 5, 6 and 7. iBase + iCount must not exceed
        // Integer.MAX_VALUE, or the bound wraps negative and no position is valid.
        m_extent = iBase + iCount;
    }

    public boolean isValid() {
        return super.get() < m_extent;
    }

    public int get() {
        if (isValid()) {
            // Past the bound, get and increment throw NoSuchElementException rather than returning
            // a value.
            return super.get();
        }
        throw new NoSuchElementException();
    }

    public int increment() {
        if (isValid()) {
            return super.increment();
        }
        throw new NoSuchElementException();
    }
}
