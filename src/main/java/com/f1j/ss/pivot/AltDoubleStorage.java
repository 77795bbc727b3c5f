/*
 * Holds a cache field's numeric records in two parallel growable arrays, a value and a blank flag
 * per record, with m_size counting the slots in use. Each add grows the arrays first, then appends
 * a number or a blank. getItemFromRecord wraps one record as a temporary item that is held until
 * releaseItem. makeItemList replays every record into the field's factory, and setFlags marks the
 * field when any blank was added.
 */
package com.f1j.ss.pivot;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

/**
 * Alternate storage of a field whose records are numbers and blanks: the numbers in a plain array,
 * with a blank marked apart.
 */
class AltDoubleStorage extends AltItemStorage
{
    private double[] m_values = new double[0];
    private boolean[] m_isBlank = new boolean[0];
    private int m_size;
    private boolean m_hasBlank;
    private CacheItem m_item;

    AltDoubleStorage()
    {
    }

    public Mutable newInstance(CopyInfo copyInfo)
    {
        return new AltDoubleStorage();
    }

    public void copy(Const c, CopyInfo copyInfo)
    {
        AltDoubleStorage src = (AltDoubleStorage)c;
        // The arrays are cloned, so later adds to either storage leave the other's records
        // untouched.
        m_values = src.m_values.clone();
        m_isBlank = src.m_isBlank.clone();
        m_size = src.m_size;
        m_hasBlank = src.m_hasBlank;
        super.copy(c, copyInfo);
    }

    int getSize()
    {
        return m_size;
    }

    void add(double value)
    {
        grow(m_size + 1);
        m_values[m_size] = value;
        m_isBlank[m_size] = false;
        m_size++;
    }

    void add()
    {
        grow(m_size + 1);
        // A blank record stores 0, so only m_isBlank tells it apart from a real zero.
        m_values[m_size] = 0;
        m_isBlank[m_size] = true;
        m_size++;
        m_hasBlank = true;
    }

    void preAllocate(int records)
    {
        grow(records);
    }

    void setFlags(CacheField field)
    {
        if (m_hasBlank)
        {
            field.setContainsBlank(true);
            // A blank is a string or a number depending on its usage
            field.setContainsSemiMixedTypes(true);
        }
    }

    CacheItem getItemFromRecord(int recordIndex)
    {
        // Each call makes a new item, and the last one stays referenced in m_item until
        // releaseItem.
        m_item = m_isBlank[recordIndex] ? new CacheBlank() : new CacheDouble(m_values[recordIndex]);
        return m_item;
    }

    void releaseItem()
    {
        m_item = null;
    }

    boolean makeItemList(CacheField field, boolean records)
    {
        for (int i = 0; i < m_size; i++)
        {
            if (m_isBlank[i])
            {
                // Records reach the field in storage order, and true is passed whatever the
                // records argument is.
                field.factory(true);
            }
            else
            {
                field.factory(m_values[i], true);
            }
        }
        return true;
    }

    /**
     * Grows the arrays to hold at least the given number of records, doubling as they fill.
     */
    private void grow(int capacity)
    {
        if (capacity > m_values.length)
        {
            // For example, a full array of length 4 asked for 5 becomes max(5, 8) = 8,
            // preAllocate(100) on length 8 jumps straight to 100, and the first add from length 0
            // gives length 1.
            int length = Math.max(capacity, m_values.length * 2);
            double[] values = new double[length];
            boolean[] isBlank = new boolean[length];
            // Only the m_size used slots are carried over.
            System.arraycopy(m_values, 0, values, 0, m_size);
            System.arraycopy(m_isBlank, 0, isBlank, 0, m_size);
            m_values = values;
            m_isBlank = isBlank;
        }
    }
}
