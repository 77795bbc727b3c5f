/*
 * Public contract for the shapes of a sheet view. It covers adding charts, pivot charts and form
 * controls at a ShapeAnchor, entering a mode that draws a form control, cut, copy and paste of
 * shapes, and grouping. DrawingModelImpl.API implements it.
 */
package com.f1j.ss;

import com.f1j.drawing.Shape;
import com.f1j.drawing.ShapeRange;
import com.f1j.ss.pivot.PivotRange;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.F1Exception;

public interface DrawingModel extends com.f1j.drawing.DrawingModel
{
   /**
    * Returns the implementation object behind this API.
    */
   public DrawingModelImpl getDrawingModelImpl();
   public FcChart addChart(ShapeAnchor shapeAnchor) throws AccessDeniedException;
   public ChartGraphic addPivotChart(PivotRange range, boolean fieldButtonsVisible, ShapeAnchor shapeAnchor) throws AccessDeniedException;
   public Shape addFormControl(EFormControl eControl, ShapeAnchor shapeAnchor) throws AccessDeniedException;
   /**
    * Builds an anchor from the four coordinates, for use with the add methods.
    */
   public ShapeAnchor createShapeAnchor(double left, double top, double right, double bottom);
   public void drawFormControl(EFormControl type) throws AccessDeniedException;
   public EFormControl getDrawingModeFormControl() throws F1Exception;
   public boolean canEditCut();
   public boolean canEditCopy();
   public void editCut() throws F1Exception;
   public void editCopy() throws F1Exception;
   public void editPaste() throws F1Exception;
   /**
    * The top-level shapes of the active drawing.
    */
   public ShapeRange getAllShapes();
   public void groupShapes(ShapeRange shapes) throws F1Exception;
   public void ungroupShapes(ShapeRange shapes) throws F1Exception;
   public void regroupShapes(ShapeRange shapes) throws F1Exception;
}
