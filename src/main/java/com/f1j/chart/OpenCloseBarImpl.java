package com.f1j.chart;

/**
 * The up or down bars of a stock plot group, drawn between the open and the close values.
 */
public class OpenCloseBarImpl extends BackDropImpl
{

    PlotGroupImpl m_group;

    OpenCloseBarImpl(PlotGroupImpl group)
    {
        super(group.getChart());
        m_group = group;
    }
}
