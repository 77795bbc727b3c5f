package com.f1j.drawing;

/**
 * Reader and writer view of the graphic a graphic frame holds, such as a chart. Each kind of
 * graphic extends it with its own content.
 */
public interface RWGraphic
{
}
