package com.f1j.chart;

import com.f1j.util.CopyInfo;
import com.f1j.util.FormatBuffer;
import com.f1j.util.Mutable;

/**
 * The label of the plot area: its back drop, its location, and the font that the axis and data
 * labels in the plot inherit. It inherits its own font from the chart's label and shows no text.
 */
public class PlotLabelImpl extends LabelImpl {

    PlotLabelImpl(ChartImpl chart) {
        super(chart);
    }

    protected PlotLabelImpl(PlotLabelImpl rhs, CopyInfo copyInfo) {
        super(rhs, copyInfo);
    }

    public Mutable sharedNewInstance(CopyInfo copyInfo) {
        return new PlotLabelImpl(this, copyInfo);
    }

    public boolean isVisible() {
        return true;
    }

    public FormatBuffer valueToBuffer(FormatBuffer fb) {
        fb.clear();
        return fb;
    }

    LabelImpl getParentLabel() {
        return m_chart.m_label;
    }

    void invalidate() {
        m_chart.firePlotChanged(1536);
    }
}
