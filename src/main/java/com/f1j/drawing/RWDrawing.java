package com.f1j.drawing;

import com.f1j.util.AccessDeniedException;

/**
 * Reader and writer view of a drawing: its shapes in z order, and new shapes made by a reader.
 */
public interface RWDrawing extends com.f1j.util.Disposable
{
    public int getShapeCount();

    public RWShape getShape(int index);

    /**
     * Makes an auto shape with the given ID. The reader adds it to the drawing once its anchor is
     * set.
     */
    public RWShape makeAutoShape(int nID) throws AccessDeniedException;

    /**
     * Makes a graphic frame that holds the given graphic.
     */
    public RWGraphicFrame makeGraphicFrame(RWGraphic graphic, int nID) throws AccessDeniedException;
}
