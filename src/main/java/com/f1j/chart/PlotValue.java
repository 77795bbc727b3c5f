package com.f1j.chart;

/**
 * The values of one plotted point: its X and Y values and an extra value. The extra value is the
 * base of a stacked point, the share in percent of a pie slice, or the end of an error bar.
 */
public class PlotValue
{
    private final double[] m_values;

    /**
     * @param count the number of values held: 2 for X and Y, 3 with the extra value
     */
    public PlotValue(int count)
    {
        m_values = new double[count];
    }

    public double getXValue()
    {
        return m_values[0];
    }

    public double getYValue()
    {
        return m_values[1];
    }

    /**
     * A plot value made without an extra value reads it as 0.
     */
    public double getExtraValue()
    {
        return m_values.length > 2 ? m_values[2] : 0;
    }

    public void setXValue(double value)
    {
        m_values[0] = value;
    }

    public void setYValue(double value)
    {
        m_values[1] = value;
    }

    public void setExtraValue(double value)
    {
        m_values[2] = value;
    }
}
