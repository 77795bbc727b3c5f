package com.f1j.chart;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Mutable;

/**
 * The Y (value) axis of an axes group. Where several axes groups stack their Y axes in one plot, the length ratio sets the share of the plot each takes, and show-adjacent whether the X axis beside it is drawn.
 */
public class YAxisImpl extends AxisImpl {

    public boolean m_bShowAdjacent;

    /**
     * 1 to 100.
     */
    public int m_iLengthRatio;

    YAxisImpl(AxesImpl axes) {
        super(axes);
    }

    protected YAxisImpl(YAxisImpl from, CopyInfo copyInfo) {
        super(from, copyInfo);
    }

    public Mutable sharedNewInstance(CopyInfo copyInfo) {
        return new YAxisImpl(this, copyInfo);
    }

    public void sharedCopy(Const c, CopyInfo ctx) {
        YAxisImpl from = (YAxisImpl) c;
        m_bShowAdjacent = from.m_bShowAdjacent;
        m_iLengthRatio = from.m_iLengthRatio;
        super.sharedCopy(c, ctx);
    }

    public void createDefaultScale() {
        m_scale = new ValueScaleImpl(this);
    }

    public boolean getDefaultScaleReverseOrder() {
        return false;
    }

    public int getIndex() {
        return m_axes.getIndex();
    }

    public short getType() {
        return 1;
    }

    public boolean isVertical() {
        return getPlot().isVertical();
    }

    public int getLengthRatio() throws F1Exception {
        return m_iLengthRatio;
    }

    public int getLengthRatioForLayout() {
        return m_iLengthRatio;
    }

    /**
     * The largest Y value of the plot groups on this axes group, stacks, trend lines and error
     * bars included.
     */
    public double getValueMax(boolean bLogarithmic) {
        return getValueLimit(false);
    }

    public double getValueMin(boolean bLogarithmic) {
        return getValueLimit(true);
    }

    public boolean isShowAdjacent() throws F1Exception {
        return m_bShowAdjacent;
    }

    public boolean isShowAdjacentForLayout() {
        return m_bShowAdjacent;
    }

    public void setLengthRatio(int lengthRatio) throws F1Exception {
        if (lengthRatio < 1 || lengthRatio > 100)
            throwF1BadArgument();
        if (m_iLengthRatio != lengthRatio) {
            m_iLengthRatio = lengthRatio;
            getPlot().invalidateAll(false);
        }
    }

    public void setShowAdjacent(boolean bShowAdjacent) throws F1Exception {
        if (m_bShowAdjacent != bShowAdjacent) {
            m_bShowAdjacent = bShowAdjacent;
            invalidate(false);
        }
    }

    void init() {
        super.init();
        m_bShowAdjacent = true;
        m_iLengthRatio = 1;
    }

    private double getValueLimit(boolean min) {
        double limit = Helpers.initLimit(min);
        for (int i = m_axes.getPlotGroupCount(); i-- > 0;) {
            double v = m_axes.getPlotGroupImpl(i).getYValueLimit(min, true);
            limit = min ? Math.min(limit, v) : Math.max(limit, v);
        }
        return Helpers.getCheckedLimit(limit);
    }
}
