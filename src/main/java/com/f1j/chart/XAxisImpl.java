package com.f1j.chart;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

/**
 * The X axis of an axes group: the category axis, or the value axis of X values on a scatter or bubble chart. It runs across the plot unless the plot is horizontal.
 */
public class XAxisImpl extends AxisImpl {

    XAxisImpl(AxesImpl axes) {
        super(axes);
    }

    protected XAxisImpl(XAxisImpl from, CopyInfo copyInfo) {
        super(from, copyInfo);
    }

    public Mutable sharedNewInstance(CopyInfo copyInfo) {
        return new XAxisImpl(this, copyInfo);
    }

    public void sharedCopy(Const c, CopyInfo ctx) {
        super.sharedCopy(c, ctx);
    }

    public void createDefaultScale() {
        m_scale = new CategoryScaleImpl(this);
    }

    public boolean getDefaultScaleReverseOrder() {
        return false;
    }

    public int getIndex() {
        return m_axes.getIndex();
    }

    public short getType() {
        return 0;
    }

    public boolean isVertical() {
        return !getPlot().isVertical();
    }

    /**
     * The largest X value of the plot groups on this axes group, with their trend lines and error
     * bars.
     */
    public double getValueMax(boolean bLogarithmic) {
        return getValueLimit(false);
    }

    public double getValueMin(boolean bLogarithmic) {
        return getValueLimit(true);
    }

    private double getValueLimit(boolean min) {
        double limit = Helpers.initLimit(min);
        for (int i = m_axes.getPlotGroupCount(); i-- > 0;) {
            double v = m_axes.getPlotGroupImpl(i).getXValueLimit(min, true);
            limit = min ? Math.min(limit, v) : Math.max(limit, v);
        }
        return Helpers.getCheckedLimit(limit);
    }
}
