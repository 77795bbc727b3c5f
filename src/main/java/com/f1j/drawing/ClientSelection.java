package com.f1j.drawing;

/**
 * The client's selection, which holds a drawing selection besides its own.
 */
public interface ClientSelection
{
    /**
     * Tells the client that the shapes selected in its drawing changed.
     */
    public void drawingSelectionChanged();

    /**
     * The drawing whose shapes can be selected.
     */
    public DrawingImpl getDrawing();
}
