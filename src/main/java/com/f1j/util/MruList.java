package com.f1j.util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A most-recently-used list of strings: the newest first, at most a given number. The entries
 * pushed off its end are kept as bumped items until they are asked for.
 */
public class MruList
{
    private final LinkedList<String> m_items = new LinkedList<String>();
    private final List<String> m_bumped = new ArrayList<String>();
    private int m_nMaxSize;

    public MruList(int nMaxSize)
    {
        m_nMaxSize = nMaxSize;
    }

    public int getMaxSize()
    {
        return m_nMaxSize;
    }

    /**
     * Sets the largest number of entries; the oldest ones beyond it are bumped.
     */
    public void setMaxSize(int nMaxSize)
    {
        m_nMaxSize = nMaxSize;
        trim();
    }

    /**
     * Puts the string first, moving it there if it is already in the list.
     */
    public void push(String str)
    {
        m_items.remove(str);
        m_bumped.remove(str);
        m_items.addFirst(str);
        trim();
    }

    public boolean contains(String str)
    {
        return m_items.contains(str);
    }

    public boolean isEmpty()
    {
        return m_items.isEmpty();
    }

    public void clear()
    {
        m_items.clear();
    }

    /**
     * Returns the entries, newest first.
     */
    public <T> T[] toArray(T[] array)
    {
        return m_items.toArray(array);
    }

    public boolean hasBumpedItems()
    {
        return !m_bumped.isEmpty();
    }

    /**
     * Returns the entries bumped since the last call, and forgets them.
     */
    public Object[] getBumpedItems()
    {
        Object[] bumped = m_bumped.toArray();
        m_bumped.clear();
        return bumped;
    }

    private void trim()
    {
        while (m_items.size() > Math.max(m_nMaxSize, 0))
            m_bumped.add(m_items.removeLast());
    }
}
