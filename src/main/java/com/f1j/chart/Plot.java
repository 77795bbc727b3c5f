/*
 * Declares the plot area of a chart as its painter reads it: PlotInfo.init takes isVertical and
 * the plottable series to build its series infos, and its leader-line layout takes the data label
 * line switch and style; the other members get and set the plot's parts, shared options and
 * format.
 */
package com.f1j.chart;

import com.f1j.util.Array;
import com.f1j.util.F1Exception;

/**
 * The plot area of a chart: its axes groups, series and plot groups, walls and floor, 3-D view and the options that all its plot groups share.
 */
public interface Plot {


    boolean do3Dimensional();

    /**
     * When false, PlotInfo clears its leader line segments and neither draws nor API-selects them.
     */
    boolean doDataLabelLines();

    int getBarGapRatio();

    int getBubbleSize();

    Line getDataLabelLines();

    int getDoughnutPercent();

    short getEmptyValuesType();

    int getExplosion();

    int getExplosionForLayout();

    PlotGroup getFirstPlotGroup();

    PlotGroup getFirstStockPlotGroup();

    BackDrop getFloor();

    Format getFormat();

    Location getLocation();

    Array getPlotGroups(boolean sort);

    /**
     * PlotInfo.init passes false only when the chart's isBopPop is true, and casts each element to
     * Series.
     */
    Array getPlottableSeries(boolean sort);

    PlotGroup getPrimaryPlotGroup();

    Series getSeries(int seriesIndex);

    int getSeriesCount();

    short getSeriesImageTileType();

    String[] getSeriesNames();

    int getStartAngle();

    Array getStockPlotGroups();

    Threed getThreed();

    BackDrop getWalls();

    Axis getXAxis(int axesIndex);

    int getXGapRatio();

    Axis getYAxis(int axesIndex);

    int getYAxisCount();

    Axis getZAxis(int axisIndex);

    boolean is3Dimensional();

    boolean isAnyExploded();

    boolean isPercent();

    boolean isPieWeighting();

    boolean isStacked();

    boolean isVaryColors();

    /**
     * PlotInfo copies this only at init, so a change shows after invalidateInit.
     */
    boolean isVertical();


    void set3Dimensional(boolean bValue, boolean repaint);

    void setAxesCountExtended(int axesCount, boolean isAPI);

    void setBarGapRatio(int gapRatio);

    void setBubbleSize(int percent);

    void setDoughnutPercent(int doughnutPercent);

    void setEmptyValuesType(short emptyValuesType);

    void setExplosion(int explodeRatio);

    /**
     * PlotInfo.setSelectedFormat passes the selection's format straight here.
     */
    void setFormat(Format format) throws F1Exception;

    void setPercent(boolean percent);

    void setPieWeighting(boolean pieWeighting);

    void setStacked(boolean bStacked);

    void setStartAngle(int angle);

    void setVaryColors(boolean bVaryColors);

    void setXGapRatio(int gapRatio);

    void unexplode();
    BackDrop getBackDrop();
}
