package com.f1j.chart;

import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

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

    protected OpenCloseBarImpl(OpenCloseBarImpl rhs, CopyInfo copyInfo)
    {
        super(rhs, copyInfo);
        m_group = Helpers.getDstCopy(rhs.m_group, copyInfo);
    }

    @Override
    public Mutable sharedNewInstance(CopyInfo copyInfo)
    {
        return new OpenCloseBarImpl(this, copyInfo);
    }
}
