/*
 * Marker interface with no members; GraphicFrameImpl.API.getGraphic returns it for a frame's
 * graphic.
 */
package com.f1j.drawing;

public interface Graphic
{
}
