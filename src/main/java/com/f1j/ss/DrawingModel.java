package com.f1j.ss;

import com.f1j.drawing.Shape;
import com.f1j.ss.pivot.PivotRange;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.F1Exception;

/**
 * Sheet-level drawing model API: adds charts, pivot charts and form controls, and starts or
 * queries interactive form-control drawing.
 */
public interface DrawingModel extends com.f1j.drawing.DrawingModel
{
   public FcChart addChart(ShapeAnchor shapeAnchor) throws AccessDeniedException;
   public ChartGraphic addPivotChart(PivotRange range, boolean fieldButtonsVisible, ShapeAnchor shapeAnchor) throws AccessDeniedException;
   public Shape addFormControl(EFormControl eControl, ShapeAnchor shapeAnchor) throws AccessDeniedException;
   public ShapeAnchor createShapeAnchor(double left, double top, double right, double bottom);
   public void drawFormControl(EFormControl type) throws AccessDeniedException;
   public EFormControl getDrawingModeFormControl() throws F1Exception;
}
