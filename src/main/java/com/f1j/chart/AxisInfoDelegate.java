package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.Segment;
import com.f1j.util.CharBuffer;

/**
 * The part of an axis info that depends on the kind of its scale: how the scale is fitted to the
 * axis, how its labels are sized and styled, and what its tip says. The category delegate serves
 * category and series axes, the value delegate value axes, in 2-D and 3-D alike.
 */
public abstract class AxisInfoDelegate {
    protected AxisInfoBase m_axisInfoBase;

    public AxisInfoDelegate(AxisInfoBase axisInfoBase) {
        m_axisInfoBase = axisInfoBase;
    }

    /**
     * Labels centred on the ticks at the ends of the axis reach half their size past the plot;
     * the insets across the label direction make room for that.
     */
    int adjustInsetsForVertical(int iSize) {
        return iSize / 2;
    }

    int adjustInsetsForHorizontal(int iSize) {
        return iSize / 2;
    }

    /**
     * Fits the scale to the axis before the layout, then sets out its ticks and labels for it, so
     * the labels can be measured for the insets. The label font is already selected.
     */
    void initScale(DC dc) {
        scaleForLayout(dc);
        m_axisInfoBase.initGridAndTicks();
        initAndLayoutLabels(dc);
    }

    /**
     * Lays the labels out afresh for the scale as it now stands, to measure them.
     */
    void initAndLayoutLabels(DC dc) {
        m_axisInfoBase.initLabels();
        m_axisInfoBase.layoutLabels(dc, true);
    }

    Painter getPainter() {
        return m_axisInfoBase.m_painter;
    }

    PlotInfo getPlotInfo() {
        return getPainter().getPlotInfo();
    }

    Scale getScale() {
        return m_axisInfoBase.m_scale;
    }

    Segment getSegment() {
        return m_axisInfoBase.m_segment;
    }

    abstract void scaleForLayout(DC dc);

    abstract void initTextStyleInfo(TextStyleInfo textStyleInfo);

    /**
     * The largest box a label at iOnX may take, in cbr.
     */
    abstract void sizeLabelMax(Rectangle cbr, Rectangle labelRect, int iOnX, int iMajorStep);

    /**
     * The size of the label text at iOnX, in labelSize.
     */
    abstract void getLabelSize(DC dc, Rectangle labelSize, int iOnX, int iMajorStep,
            TextStyleInfo textStyleInfo, CharBuffer labelText);

    abstract String getSelectedTip();
}
