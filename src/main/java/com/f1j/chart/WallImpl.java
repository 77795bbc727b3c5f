package com.f1j.chart;

/**
 * The walls or the floor of a 3-D plot.
 */
public class WallImpl extends BackDropImpl
{

    WallImpl(ChartImpl chart)
    {
        super(chart);
    }
}
