/*
 * Mutable int holder, ordered by the value get returns.
 */
package com.obvivio.util;

public class Index implements Comparable {
    private int m_index;

    public Index() {
    }

    public Index(int iIndex) {
        set(iIndex);
    }

    public void set(int iIndex) {
        m_index = iIndex;
    }

    public int get() {
        return m_index;
    }

    /**
     * Returns the value before the step: from 4 it returns 4 and leaves 5.
     */
    public int increment() {
        return m_index++;
    }

    public int decrement() {
        return m_index--;
    }
    
    /**
     * Compares through get, so an overriding subclass is compared by its resolved values.
     */
    public int compareTo(Object object) {
        assert object instanceof Index;
        final int iThisValue = get();
        final int iThatValue = ((Index)object).get();
        return iThisValue < iThatValue ? -1 : iThisValue == iThatValue ? 0 : 1;
    }
}
