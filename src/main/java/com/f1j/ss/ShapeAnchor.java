package com.f1j.ss;

import com.f1j.util.F1Enum;

/**
 * The position of a shape on a worksheet. Each edge is a column or row, indexed from zero, plus
 * the part of that cell from its left or top edge: a left of 2.5 is the middle of column C.
 */
public interface ShapeAnchor extends com.f1j.drawing.ShapeAnchor
{
    /**
     * How a shape follows the cells under it when rows and columns are inserted, deleted or sized.
     */
    public static final class EPlacement extends F1Enum
    {
        private EPlacement(short value)
        {
            super(value);
        }
    }

    /** The shape moves and sizes with its cells. */
    public static final EPlacement eMoveAndSize = new EPlacement((short) 1);
    /** The shape moves with its cells but keeps its size. */
    public static final EPlacement eMove = new EPlacement((short) 2);
    /** The shape neither moves nor sizes with its cells. */
    public static final EPlacement eFreeFloating = new EPlacement((short) 3);

    public double getLeft();

    public double getTop();

    public double getRight();

    public double getBottom();

    /**
     * Sets the four edges, in the units of getLeft and getTop.
     */
    public void setPosition(double left, double top, double right, double bottom);
}
