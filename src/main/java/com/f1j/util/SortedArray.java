package com.f1j.util;

/**
 * An array of Const elements kept in the order of their compare method, so that an element is
 * found by binary search. Sorting can be switched off while the array is filled and switched on
 * again to sort it once.
 */
public class SortedArray<T> extends Array<T>
{
    private boolean m_bSorted = true;
    private CollateInfo m_collateInfo;

    public SortedArray(Class<? extends T> componentClass)
    {
        super(componentClass);
    }

    /**
     * Switches sorting on or off. Switching it on sorts the array.
     */
    public void setSorted(boolean bSorted)
    {
        setSorted(bSorted, false, m_collateInfo);
    }

    /**
     * Switches sorting on or off, with the collation used to compare. Switching it on sorts the
     * array and, with bUnique, drops the elements that compare equal to the one before them.
     */
    public void setSorted(boolean bSorted, boolean bUnique, CollateInfo collateInfo)
    {
        m_bSorted = bSorted;
        m_collateInfo = collateInfo;
        if (!bSorted)
            return;
        int n = getSize();
        // insertion sort keeps equal elements in the order they were added
        for (int i = 1; i < n; i++)
        {
            Object o = getObjectFast(i);
            int j = i;
            while (j > 0 && compare(getObjectFast(j - 1), o) > 0)
            {
                setObject(j, getObjectFast(j - 1));
                --j;
            }
            setObject(j, o);
        }
        if (bUnique)
        {
            for (int i = getSize() - 1; i > 0; i--)
            {
                if (compare(getObjectFast(i - 1), getObjectFast(i)) == 0)
                    delete(i, 1);
            }
        }
    }

    /**
     * Adds the item, in its place if the array is sorted, else at the end. Returns its index.
     */
    public int addItem(T item)
    {
        if (!m_bSorted)
            return add(item);
        int lo = 0, hi = getSize();
        while (lo < hi)
        {
            int mid = (lo + hi) >>> 1;
            if (compare(getObjectFast(mid), item) <= 0)
                lo = mid + 1;
            else
                hi = mid;
        }
        insert(item, lo);
        return lo;
    }

    /**
     * Returns the index of an element that compares equal to item, or -1.
     */
    public int findItem(T item)
    {
        if (!m_bSorted)
        {
            for (int i = 0, n = getSize(); i < n; i++)
            {
                if (compare(getObjectFast(i), item) == 0)
                    return i;
            }
            return -1;
        }
        int lo = 0, hi = getSize() - 1;
        while (lo <= hi)
        {
            int mid = (lo + hi) >>> 1;
            int c = compare(getObjectFast(mid), item);
            if (c == 0)
                return mid;
            if (c < 0)
                lo = mid + 1;
            else
                hi = mid - 1;
        }
        return -1;
    }

    private int compare(Object o1, Object o2)
    {
        return ((Const) o1).compare((Const) o2, m_collateInfo);
    }
}
