package com.f1j.ss;

/**
 * The ShapeAnchor of a sheet's shape: the cells at its corners, the offsets into them, and
 * whether it moves and sizes with its cells. It is made from a ClientAnchorImpl and turned back
 * into one.
 */
public class ShapeAnchorImpl extends PosRange implements ShapeAnchor
{
    public boolean m_bDontMove;  // don't move with cells
    public boolean m_bDontSize;  // don't size with cells

    public ShapeAnchorImpl()
    {
    }

    public ShapeAnchorImpl(ClientAnchorImpl anchor, SheetImpl sheet)
    {
        copy(anchor);
        m_bDontMove = anchor.m_bDontMove;
        m_bDontSize = anchor.m_bDontSize;
    }

    public double getLeft()
    { return getCol1() + m_nC1 / kColUnits; }

    public double getTop()
    { return getRow1() + m_nR1 / kRowUnits; }

    public double getRight()
    { return getCol2() + m_nC2 / kColUnits; }

    public double getBottom()
    { return getRow2() + m_nR2 / kRowUnits; }

    public void setPosition(double left, double top, double right, double bottom)
    {
        set(left, top, right, bottom);
    }

    /**
     * The whole part of each edge gives the cell and the rest the offset into it. The edges are
     * stored as given, with no ordering or range check.
     */
    public void set(double left, double top, double right, double bottom)
    {
        int col1 = (int) Math.floor(left);
        int row1 = (int) Math.floor(top);
        int col2 = (int) Math.floor(right);
        int row2 = (int) Math.floor(bottom);
        setRow1(row1);
        setCol1(col1);
        setRow2(row2);
        setCol2(col2);
        m_nC1 = (short) ((left - col1) * kColUnits);
        m_nR1 = (short) ((top - row1) * kRowUnits);
        m_nC2 = (short) ((right - col2) * kColUnits);
        m_nR2 = (short) ((bottom - row2) * kRowUnits);
    }
}
