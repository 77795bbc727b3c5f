package com.f1j.chart;

import com.f1j.impl.drawing.paint.Font;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

/**
 * The label of the chart area: its back drop and the root of the font inheritance. It has no
 * parent, so its defaults are the model source's default font, the automatic text color and font
 * scaling with the whole chart.
 */
public class ChartLabelImpl extends LabelImpl {

    /**
     * The palette index of the automatic text color.
     */
    private static final int kAutoFontColorIndex = 64;

    ChartLabelImpl(ChartImpl chart) {
        super(chart);
    }

    /**
     * Instances cannot be created through copying; copy into the chart's label with sharedCopy
     * instead.
     */
    public Mutable sharedNewInstance(CopyInfo info) {
        throw new UnsupportedOperationException();
    }

    Font getDefaultFont() {
        return m_chart.getModelSource().getDefaultFont();
    }

    short getDefaultFontBasisScaleBasis() {
        return eFontBasisScaleBasisChart;
    }

    int getDefaultFontColorIndex() {
        return kAutoFontColorIndex;
    }

    LabelImpl getParentLabel() {
        return null;
    }
}
