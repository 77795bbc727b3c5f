package com.f1j.chart;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

/**
 * The Z (series) axis of an axes group on a 3-D chart: it runs back into the depth of the plot, one position a series.
 */
public class ZAxisImpl extends AxisImpl {

    ZAxisImpl(AxesImpl axes) {
        super(axes);
    }

    protected ZAxisImpl(ZAxisImpl from, CopyInfo copyInfo) {
        super(from, copyInfo);
    }

    public Mutable sharedNewInstance(CopyInfo copyInfo) {
        return new ZAxisImpl(this, copyInfo);
    }

    public void sharedCopy(Const c, CopyInfo ctx) {
        super.sharedCopy(c, ctx);
    }

    public void createDefaultScale() {
        m_scale = new SeriesScaleImpl(this);
    }

    public boolean getDefaultScaleReverseOrder() {
        return false;
    }

    public int getIndex() {
        return m_axes.getIndex();
    }

    public short getType() {
        return 2;
    }

    public boolean isVertical() {
        return false;
    }

    /**
     * Series are counted from 1 to the largest number of series in a plot group of this axes
     * group.
     */
    public double getValueMax(boolean bLogarithmic) {
        int max = 1;
        for (int i = m_axes.getPlotGroupCount(); i-- > 0;) {
            max = Math.max(max, m_axes.getPlotGroupImpl(i).getSeriesCount());
        }
        return max;
    }

    public double getValueMin(boolean bLogarithmic) {
        return 1;
    }
}
