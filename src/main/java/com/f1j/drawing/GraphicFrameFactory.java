/*
 * Creates a GraphicFrameImpl placed at the given client anchor.
 */
package com.f1j.drawing;

public interface GraphicFrameFactory
{
    GraphicFrameImpl createGraphicFrame(ClientAnchor anchor);
}
