/*
 * Declares the options of one group, such as gap ratios, split settings, sizes, angles and
 * visibility flags; each has a getter and most have a matching setter. Every setter taking a
 * number or short declares F1Exception, as do the two index-based split setters. The boolean
 * setters, setBopPopSplitValue and setDisplayOrder do not, so callers of those need no handler.
 * getLock and releaseLock are declared as a pair with no result.
 */
package com.f1j.chart;

import com.f1j.util.F1Exception;

/**
 * The API of a plot group: the options shared by the series of one chart type in a plot.
 */
public interface ChartGroup {

    int getBarGapRatio();

    int getBopPopGapRatio();

    int getBopPopSizePercent();

    int getBopPopSplitPercent();

    int getBopPopSplitPosition();

    short getBopPopSplitType();

    double getBopPopSplitValue();

    int getBubbleSize();

    int[] getDisplayOrder();

    int getDoughnutPercent();

    int getStartAngle();

    int getXGapRatio();

    boolean isBopPopAutoSplit();

    /**
     * This is the only getter that takes an index and the only one that declares F1Exception.
     */
    boolean isBopPopSplitCustom(int index) throws F1Exception;

    boolean isBopPopTypeBar();

    boolean isDropLinesVisible();

    boolean isHighLowLinesVisible();

    boolean isOpenCloseBarsVisible();

    boolean isPercent();

    boolean isPiesWeighted();

    boolean isRadarCategoryLabelsVisible();

    boolean isSeriesLinesVisible();

    boolean isStacked();

    boolean isVaryColors();

    void setBarGapRatio(int value) throws F1Exception;

    void setBopPopGapRatio(int value) throws F1Exception;

    void setBopPopSizePercent(int value) throws F1Exception;

    void setBopPopSplitCustom(int index, boolean custom) throws F1Exception;

    void setBopPopSplitPercent(int value) throws F1Exception;

    /**
     * This takes an index and a flag, while getBopPopSplitPosition takes no argument and returns
     * an int.
     */
    void setBopPopSplitPosition(int index, boolean value) throws F1Exception;

    void setBopPopSplitType(short value) throws F1Exception;

    void setBopPopSplitValue(double value);

    void setBopPopTypeBar(boolean option);

    void setBubbleSize(int value) throws F1Exception;

    void setDisplayOrder(int[] order);

    void setDoughnutPercent(int value) throws F1Exception;

    void setDropLinesVisible(boolean option);

    void setHighLowLinesVisible(boolean option);

    void setOpenCloseBarsVisible(boolean option);

    void setPercent(boolean option);

    void setPiesWeighted(boolean option);

    void setSeriesLinesVisible(boolean option);

    void setStacked(boolean option);

    void setStartAngle(int value) throws F1Exception;

    void setRadarCategoryLabelsVisible(boolean option);

    void setVaryColors(boolean option);

    void setXGapRatio(int value) throws F1Exception;

    boolean usesErrorBars(boolean isX);

    boolean usesTrendLines();

    boolean usesVaryColors();

    void getLock();

    void releaseLock();
}
