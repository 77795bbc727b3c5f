package com.f1j.drawing;

import com.f1j.util.AccessDeniedException;
import com.f1j.util.F1Exception;

import java.io.IOException;
import java.io.InputStream;

/**
 * The drawing of the active view: its shapes, its selected shapes, new pictures, and the drawing
 * mode in which the next drag of the mouse draws a new shape.
 */
public interface DrawingModel extends Drawing
{
    public ShapeRange getSelectedShapes();

    public DrawingModelImpl getDrawingModelImpl();

    public void clearSelection();

    public void setSelection(Shape shape) throws F1Exception;

    /**
     * Adds a picture read from the stream at the anchor.
     */
    public Shape addPicture(InputStream is, ShapeAnchor anchor) throws F1Exception, IOException;

    public boolean isDrawingMode();

    /**
     * The kind of shape the drawing mode draws, or null outside the drawing mode.
     */
    public EShape getDrawingModeType();

    /**
     * The auto shape the drawing mode draws, or null when it draws no auto shape.
     */
    public EAutoShape getDrawingModeShape();

    /**
     * Enters the drawing mode for the given auto shape.
     */
    public void drawShape(EAutoShape shape) throws AccessDeniedException;

    public void cancelDrawingMode();
}
