package com.f1j.chart;

import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

/**
 * The tick labels of an axis. They inherit their font from the plot's label.
 */
public class AxisLabelImpl extends LabelImpl {

    AxisLabelImpl(ChartImpl chart) {
        super(chart);
    }

    protected AxisLabelImpl(AxisLabelImpl rhs, CopyInfo copyInfo) {
        super(rhs, copyInfo);
    }

    public Mutable sharedNewInstance(CopyInfo copyInfo) {
        return new AxisLabelImpl(this, copyInfo);
    }

    LabelImpl getParentLabel() {
        return m_chart.m_plot.m_label;
    }
}
