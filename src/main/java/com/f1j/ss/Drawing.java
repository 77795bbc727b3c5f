package com.f1j.ss;

import com.f1j.drawing.Shape;
import com.f1j.ss.pivot.PivotRange;
import com.f1j.util.AccessDeniedException;

/**
 * A drawing on a Worksheet
 */
public interface Drawing extends com.f1j.drawing.Drawing
{
    /**
     * Adds an FcChart to the drawing at the given anchor.
     * <p>
     *
     * @throws AccessDeniedException
     *             if the worksheet is protected
     *             ({@link Sheet#isProtected()} returns {@code true},
     *             and objects are locked
     *             ({@link Sheet#allowEditObjects()} returns {@code false}
     *
     * <p>Drawing Locking Info for <code>Drawing.xxxChart</code> methods:
     * If the sheet containing this drawing  is locked
     * ({@link Sheet#isProtected()} means "locked for edit" )
     * then you cannot add objects to the drawing,
     * unless the property ({@link Sheet#allowEditObjects()} is {@code true}
     * via {@link Sheet#protect(boolean)}
     */
    public FcChart addChart(ShapeAnchor anchor) throws AccessDeniedException;

    /**
     * Adds a PivotChart, linked to a pivot table.
     *
     * @param pivotRange The range representing the pivot table from which the chart will be drawn.
     * @param fieldButtonsVisible If true, the embedded PivotChart shows its field buttons; otherwise they are hidden.
     * @param anchor
     *
     * @see com.f1j.ss.Drawing#addChart(ShapeAnchor)
     * @see com.f1j.ss.GraphicFrame
     *
     * @throws AccessDeniedException
     */
    public com.f1j.ss.ChartGraphic addPivotChart(PivotRange pivotRange, boolean fieldButtonsVisible, ShapeAnchor anchor) throws AccessDeniedException; 

    /**
     * Adds a Form Control to the drawing at the given anchor.
     * <p>
     *
     * @throws AccessDeniedException
     *             if the worksheet is protected
     *             ({@link Sheet#isProtected()} returns {@code true},
     *             and objects are locked
     *             ({@link Sheet#allowEditObjects()} returns {@code false}
     *
     * <p>Drawing Locking Info for <code>Drawing.xxxChart</code> methods:
     * If the sheet containing this drawing  is locked
     * ({@link Sheet#isProtected()} means "locked for edit" )
     * then you cannot add objects to the drawing,
     * unless the property ({@link Sheet#allowEditObjects()} is {@code true}
     * via {@link Sheet#protect(boolean)}
     */
    public Shape addFormControl(EFormControl formControl, ShapeAnchor anchor) throws AccessDeniedException;
}
