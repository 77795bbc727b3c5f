/*
 * Adds the user interface's commands to the drawing model: a check and an action for each of cut,
 * copy and paste, entering and leaving text editing of a shape, and grouping, ungrouping and
 * regrouping a range of shapes.
 */
package com.f1j.drawing;

import com.f1j.util.F1Exception;

/**
 * The drawing model's commands for the user interface: clipboard, text editing, grouping.
 */
public interface DrawingModelPvt extends DrawingModel
{
    public boolean canEditCut();
    public boolean canEditCopy();
    public boolean canEditPaste();

    public void editCut() throws F1Exception;
    public void editCopy() throws F1Exception;
    public void editPaste() throws F1Exception;

    public boolean isEditText(Shape shape);
    public void startEditText(Shape shape) throws F1Exception;
    public void endEditText(Shape shape) throws F1Exception;

    public void groupShapes(ShapeRange shapes) throws F1Exception;
    public void ungroupShapes(ShapeRange shapes) throws F1Exception;
    public void regroupShapes(ShapeRange shapes) throws F1Exception;
}
