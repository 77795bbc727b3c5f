/*
 * Label whose parent is chosen by a stored type: legend storage inherits from the chart's legend,
 * and plot storage, or any other value, inherits from the plot's label.
 */
package com.f1j.chart;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

public class LabelStorageImpl
    extends LabelImpl
{
    private short m_sParentType;

    public static final short eParentTypePlot = 0;
    public static final short eParentTypeLegend = 1;

    LabelStorageImpl(ChartImpl chart, short sParentType)
    {
        super(chart);
        m_sParentType = sParentType;
    }

    protected LabelStorageImpl(LabelStorageImpl rhs, CopyInfo copyInfo)
    {
        super(rhs, copyInfo);
    }

    public Mutable sharedNewInstance(CopyInfo copyInfo)
    {
        return new LabelStorageImpl(this, copyInfo);
    }

    public void sharedCopy(Const rhs, CopyInfo copyInfo)
    {
        // Set before super.sharedCopy, because copying a font with a basis runs makeFont, which
        // reaches getParentLabel and so reads this type.
        m_sParentType = ((LabelStorageImpl)rhs).m_sParentType;
        super.sharedCopy(rhs, copyInfo);
    }

    LabelImpl getParentLabel()
    {
        switch (m_sParentType)
        {
            case eParentTypeLegend:
            {
                return m_chart.m_legend;
            }
        }

        return m_chart.m_plot.m_label;
    }
}
