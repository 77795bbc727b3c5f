package com.f1j.chart;

import com.f1j.util.F1Exception;

/**
 * The major or minor tick marks of an axis: their style (0 none, 1 inside, 2 outside, 3 cross) and
 * the position of the axis labels (0 none, 1 low, 2 high, 3 next to the axis).
 */
public interface Tick {

    short getLabelPosition();

    short getStyle();

    boolean isVisible();

    void setLabelPosition(short labelPosition) throws F1Exception;

    void setStyle(short style) throws F1Exception;
}
