package com.f1j.ss;

import com.f1j.ss.styles.Format;

/**
 * Walks the cells of an area of a sheet row by row, left to right. getFirst moves to the first
 * cell and getNext to the next one; both return false when no cell is left. The current cell and
 * its position are in m_cell, m_nRow and m_nCol.
 */
public abstract class AbstractBookIterator
{
    public SheetImpl m_sheet;
    public Cell m_cell;
    public int m_nRow;
    public int m_nCol;

    protected int m_nRow1;
    protected int m_nCol1;
    protected int m_nRow2;
    protected int m_nCol2;
    protected Row m_row;

    protected AbstractBookIterator()
    {
    }

    protected AbstractBookIterator(SheetImpl sheet, int nRow1, int nCol1, int nRow2, int nCol2)
    {
        m_sheet = sheet;
        m_nRow1 = nRow1;
        m_nCol1 = nCol1;
        m_nRow2 = nRow2;
        m_nCol2 = nCol2;
    }

    public abstract boolean getFirst();

    public abstract boolean getNext();

    public final int getRow()
    {
        return m_nRow;
    }

    public final int getCol()
    {
        return m_nCol;
    }

    public final Cell getCell()
    {
        return m_cell;
    }

    /**
     * The row that holds the current cell.
     */
    public final Row getRowObject()
    {
        return m_row;
    }

    public final Format getFormat()
    {
        return m_cell.getFormat();
    }

    /**
     * Lets go of the sheet and the current cell; the iterator is not used afterwards.
     */
    public void release()
    {
        m_sheet = null;
        m_row = null;
        m_cell = null;
    }
}
