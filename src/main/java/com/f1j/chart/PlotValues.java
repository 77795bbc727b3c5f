package com.f1j.chart;

import com.f1j.util.ObjectArray;

/**
 * The plot values of a series, trend line or error bar set, in plotting order. Each PlotValue
 * holds the number of values given at construction.
 */
public class PlotValues
{
    private final int m_iValueSize;

    private ObjectArray m_values = new ObjectArray(PlotValue.class);

    /**
     * @param valueSize the number of values in each PlotValue
     */
    public PlotValues(int valueSize)
    {
        m_iValueSize = valueSize;
    }

    /**
     * Adds a point with the given X and Y values.
     */
    public void add(double x, double y)
    {
        PlotValue value = new PlotValue(m_iValueSize);
        value.setXValue(x);
        value.setYValue(y);
        m_values.add(value);
    }

    /**
     * Adds a point that is held elsewhere, such as by its data point.
     */
    void add(PlotValue value)
    {
        m_values.add(value);
    }

    /**
     * Sets the number of points. With bCreate every slot is given a PlotValue if it has none, so
     * the caller can fill them through getValue.
     */
    public void assureSize(int size, boolean bForce, boolean bCreate)
    {
        m_values.setSize(size, bForce);
        if (bCreate)
        {
            for (int i = 0; i < size; i++)
            {
                if (m_values.getObject(i) == null)
                    m_values.setObject(i, new PlotValue(m_iValueSize));
            }
        }
    }

    public PlotValue getValue(int index)
    {
        return (PlotValue) m_values.getObject(index);
    }

    public int getValueCount()
    {
        return m_values.getSize();
    }
}
