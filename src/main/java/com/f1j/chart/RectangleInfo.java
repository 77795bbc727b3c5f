package com.f1j.chart;

/**
 * A rectangle of a painted chart part, in device units, that layout places and drawing reads.
 */
public abstract class RectangleInfo extends com.f1j.impl.paint.Rectangle
{
}
