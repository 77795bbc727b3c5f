package com.f1j.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * A list of strings, which can be kept sorted and free of duplicates, like the primitive arrays
 * of com.f1j.util.array.
 */
public class StringArray
{
    private final List<String> m_strings = new ArrayList<String>();
    private boolean m_bSorted;
    private boolean m_bUnique;
    private boolean m_bFastDel;

    public StringArray()
    {
    }

    /**
     * A list of the given strings, if any.
     * @param bSorted whether the list is kept sorted
     * @param bUnique whether a string is kept once only
     * @param bFastDel whether a removal may move the last string into the gap, when unsorted
     */
    public StringArray(String[] strings, boolean bSorted, boolean bUnique, boolean bFastDel)
    {
        m_bUnique = bUnique;
        m_bFastDel = bFastDel;
        if (strings != null)
        {
            for (String s : strings)
                add(s);
        }
        setSorted(bSorted, bUnique);
    }

    /**
     * Sets whether the same string may be held more than once.
     */
    public void setAllowDuplicates(boolean bAllow)
    {
        m_bUnique = !bAllow;
    }

    /**
     * Sets whether the list is kept sorted, and whether a string is kept once only. The list is
     * sorted and its duplicates are dropped at once.
     */
    public void setSorted(boolean bSorted, boolean bUnique)
    {
        m_bSorted = bSorted;
        m_bUnique = bUnique;
        if (bSorted)
            Collections.sort(m_strings);
        if (bUnique)
        {
            for (int i = m_strings.size() - 1; i > 0; i--)
            {
                if (m_strings.indexOf(m_strings.get(i)) < i)
                    m_strings.remove(i);
            }
        }
    }

    /**
     * Adds the string and returns its index. A string held already is not added again when
     * duplicates are not allowed; its index is returned.
     */
    public int add(String str)
    {
        if (m_bUnique)
        {
            int i = find(str);
            if (i >= 0)
                return i;
        }
        if (!m_bSorted)
        {
            m_strings.add(str);
            return m_strings.size() - 1;
        }
        int i = Collections.binarySearch(m_strings, str);
        if (i < 0)
            i = -i - 1;
        m_strings.add(i, str);
        return i;
    }

    /**
     * Returns the index of the string, or -1.
     */
    public int find(String str)
    {
        if (m_bSorted && str != null)
        {
            int i = Collections.binarySearch(m_strings, str);
            return i < 0 ? -1 : i;
        }
        return m_strings.indexOf(str);
    }

    /**
     * Returns how many times the string is held.
     */
    public int count(String str)
    {
        return Collections.frequency(m_strings, str);
    }

    /**
     * Removes the string, once.
     */
    public void remove(String str)
    {
        int i = find(str);
        if (i < 0)
            return;
        remove(i);
    }

    /**
     * Removes the string at the index.
     */
    public void remove(int i)
    {
        int last = m_strings.size() - 1;
        if (m_bFastDel && !m_bSorted && i < last)
            m_strings.set(i, m_strings.remove(last));
        else
            m_strings.remove(i);
    }

    public void clear()
    {
        m_strings.clear();
    }

    public int getSize()
    {
        return m_strings.size();
    }

    public String getString(int index)
    {
        return m_strings.get(index);
    }

    /**
     * Returns the strings, in a new array.
     */
    public String[] getArray()
    {
        return m_strings.toArray(new String[m_strings.size()]);
    }

    public Enumeration<String> getElements()
    {
        return Collections.enumeration(m_strings);
    }

    public Iterator<String> iterator()
    {
        return m_strings.iterator();
    }
}
