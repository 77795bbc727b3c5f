package com.f1j.chart;

import com.f1j.util.F1Exception;

/**
 * A chart axis: a line with a type and a scale, its ticks, grid lines and labels, and its
 * title.
 */
public interface Axis extends Line {

    boolean doStockOptions();

    AxisLine getAxisLine(int axisLineIndex);

    int getAxisLineCount();

    int getIndex();

    Label getLabels();

    int getLengthRatio() throws F1Exception;

    int getLengthRatioForLayout();

    Line getMajorGrid();

    Tick getMajorTick();

    Line getMinorGrid();

    Tick getMinorTick();

    Scale getScale();

    short getScaleType();

    Title getTitle();

    short getType();

    boolean isShowAdjacent() throws F1Exception;

    boolean isShowAdjacentForLayout();

    boolean isValueScale();

    boolean isVertical();

    void setLengthRatio(int lengthRatio) throws F1Exception;

    void setScaleType(short scaleType) throws F1Exception;

    void setShowAdjacent(boolean bShowAdjacent) throws F1Exception;
}
