package com.f1j.util;

/**
 * Growable array of doubles, the double counterpart of ObjectArray: the first getSize() values
 * are live, and the array grows by getGrowSize() values at a time.
 */
public class DoubleArray extends Obj
{
    private double[] m_values;
    private int m_nSize;

    public DoubleArray()
    {
    }

    public Mutable newInstance(CopyInfo copyInfo)
    {
        return new DoubleArray();
    }

    public void copy(Const srcObj, CopyInfo copyInfo)
    {
        super.copy(srcObj, copyInfo);
        DoubleArray src = (DoubleArray) srcObj;
        setSize(src.m_nSize, true);
        if (m_nSize > 0)
            System.arraycopy(src.m_values, 0, m_values, 0, m_nSize);
    }

    public final int getSize()
    {
        return m_nSize;
    }

    public final double getValue(int nIndex)
    {
        assert nIndex >= 0 && nIndex < m_nSize;
        return m_values[nIndex];
    }

    /**
     * Appends dValue and returns its index.
     */
    public int add(double dValue)
    {
        setSize(m_nSize + 1, false);
        m_values[m_nSize - 1] = dValue;
        return m_nSize - 1;
    }

    public void clear()
    {
        m_values = null;
        m_nSize = 0;
    }

    public int getGrowSize()
    {
        // One sixth of the size, kept between 4 and 1024, as ObjectArray grows.
        return Math.min(1024, Math.max(4, m_nSize / 6));
    }

    /**
     * Sets the number of live values. New values are 0. Unless bExact, the room never shrinks
     * and grows by at least getGrowSize().
     */
    public void setSize(int nSize, boolean bExact)
    {
        int nCurMax = m_values == null ? 0 : m_values.length;
        int nNewMax = nSize;
        if (!bExact)
            nNewMax = nSize > nCurMax ? Math.max(nSize, nCurMax + getGrowSize()) : nCurMax;
        if (nNewMax != nCurMax)
        {
            double[] values = new double[nNewMax];
            if (nCurMax > 0)
                System.arraycopy(m_values, 0, values, 0, Math.min(nCurMax, nNewMax));
            m_values = values;
        }
        // Values dropped and then grown back read as 0.
        if (nSize > m_nSize && m_values != null)
            java.util.Arrays.fill(m_values, m_nSize, nSize, 0.0);
        m_nSize = nSize;
    }
}
