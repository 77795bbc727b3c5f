package com.f1j.drawing;

/**
 * Reader and writer view of a graphic frame: a shape that holds a graphic, such as a chart.
 */
public interface RWGraphicFrame extends RWShape
{
    public RWGraphic getGraphic();
}
