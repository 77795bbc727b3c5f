package com.f1j.swing.engine.drawing;

import com.f1j.drawing.DrawingModel;
import com.f1j.swing.common.DC;

import javax.swing.JComponent;

/**
 * A Swing component that holds a drawing, such as a workbook or a chart: the drawing dialogs
 * open over its component, work through its adapter and edit its drawing.
 */
public interface DrawingClient
{
    /**
     * Returns the component the dialogs are opened over.
     */
    public JComponent getComponent();

    public com.f1j.mvc.Adapter<DC> getAdapter();

    /**
     * Returns the drawing of the client.
     */
    public DrawingModel getDrawingDrawing();

    public boolean hasDrawing();

    /**
     * Makes the client the active one, as when one of its dialogs comes to the front.
     */
    public void childIsActive();
}
