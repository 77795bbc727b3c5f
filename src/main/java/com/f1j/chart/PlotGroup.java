package com.f1j.chart;

/**
 * A group of series of one chart type on one axes group, with the options of that type: gaps and overlap, stacking, drop and high-low lines, series lines and up-down bars.
 */
public interface PlotGroup {


    boolean doStack();

    ChartGroup getAPI();

    int getBOPPOPGapRatio();

    int getBOPPOPSizePercent();

    int getBarGapRatio();

    int getBubbleSize();

    int getDoughnutPercent();

    int getFixedPieWidth();

    int getMaxPieShrinkPercent();

    Series getPlottableSeries(int aIndex);

    int getPlottableSeriesCount();

    Series getSeries(int aIndex);

    int getSeriesCount();

    Line getSeriesLines();

    int getStartAngle();

    BackDrop getStockDownBars();

    Line getStockDropLines();

    Line getStockHighLowLines();

    BackDrop getStockUpBars();

    short getType();

    int getXGapRatio();

    boolean isBOPPOPTypeBar();

    boolean isStockOpenCloseBarsVisible();

    boolean usesSeriesLines();
    boolean isPieWeighting();
    boolean doFixedPieWidth();
    void setStockOpenCloseBarsVisible(boolean aShow);

}
