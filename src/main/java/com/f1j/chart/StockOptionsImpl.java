/*
 * Holds the stock-chart decorations of one plot group: drop lines, high-low lines, up and down
 * open-close bars, and whether the bars are shown. Changes go through invalidate, which forwards
 * to the owning group. copy clones the four decorations and then remaps m_group to the destination
 * copy of the group.
 */
package com.f1j.chart;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;

public class StockOptionsImpl extends Obj {
    public PlotLineImpl m_dropLines;
    public PlotLineImpl m_highLowLines;
    public OpenCloseBarImpl m_upBars;
    public OpenCloseBarImpl m_downBars;

    public boolean m_bOpenCloseBarsVisible;
    private PlotGroupImpl m_group;

    StockOptionsImpl(PlotGroupImpl plotGroupImpl) {
        this.m_group = plotGroupImpl;
        PlotImpl plotImpl = getPlot();
        this.m_dropLines = new PlotLineImpl(plotImpl);
        this.m_highLowLines = new PlotLineImpl(plotImpl);
        this.m_upBars = new OpenCloseBarImpl(this.m_group);
        this.m_downBars = new OpenCloseBarImpl(this.m_group);
    }

    protected StockOptionsImpl(StockOptionsImpl source, CopyInfo copyinfo) {
        super(source, copyinfo);
    }

    @Override
    public Mutable newInstance(CopyInfo copyInfo) {
        return new StockOptionsImpl(this, copyInfo);
    }

    @Override
    public void copy(Const source, CopyInfo copyInfo) {
        StockOptionsImpl stockOptionsImpl = (StockOptionsImpl) source;
        // Each decoration is cloned, while the group reference is mapped to its copy after
        // super.copy rather than shared with the source.
        m_dropLines = Helpers.clone(stockOptionsImpl.m_dropLines, copyInfo);
        m_highLowLines = Helpers.clone(stockOptionsImpl.m_highLowLines, copyInfo);
        m_upBars = Helpers.clone(stockOptionsImpl.m_upBars, copyInfo);
        m_downBars = Helpers.clone(stockOptionsImpl.m_downBars, copyInfo);
        m_bOpenCloseBarsVisible = stockOptionsImpl.m_bOpenCloseBarsVisible;
        super.copy(source, copyInfo);
        m_group = Helpers.getDstCopy(stockOptionsImpl.m_group, copyInfo);
    }

    public boolean isOpenCloseBarsVisible() {
        return m_bOpenCloseBarsVisible;
    }

    public void setOpenCloseBarsVisible(boolean b) {
        // Does nothing when the value is unchanged; turning the bars on resets both bar styles to
        // automatic before the group is invalidated.
        if (m_bOpenCloseBarsVisible != b) {
            m_bOpenCloseBarsVisible = b;
            if (b) {
                m_upBars.setAuto();
                m_downBars.setAuto();
            }

            invalidate(true);
        }
    }

    final PlotImpl getPlot() {
        return m_group.getPlot();
    }

    /**
     * Restores defaults: both lines are reinitialised, both bar styles are initialised with false,
     * and the bars are hidden.
     */
    void init() {
        m_dropLines.init();
        m_highLowLines.init();
        m_upBars.init(false);
        m_downBars.init(false);
        m_bOpenCloseBarsVisible = false;
    }

    void invalidate(boolean bInvalidationValue) {
        m_group.invalidate(bInvalidationValue);
    }

    boolean isStockOptions() {
        // True when the bars, the high-low lines or the drop lines are shown.
        return m_bOpenCloseBarsVisible || m_highLowLines.isVisible() || m_dropLines.isVisible();
    }
}
