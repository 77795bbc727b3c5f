package com.f1j.ss;

import com.f1j.ss.styles.Format;

/**
 * Walks the cells that exist in an area of a sheet, row by row, left to right. Positions without
 * a cell are passed over.
 */
public class BookIterator extends AbstractBookIterator
{
    /**
     * An iterator over no sheet; getFirst returns false.
     */
    public BookIterator()
    {
    }

    /**
     * Walks every cell of the sheet.
     */
    public BookIterator(SheetImpl sheet)
    {
        this(sheet, 0, 0, 1073741823, 32767);
    }

    public BookIterator(SheetImpl sheet, TAreaConst area)
    {
        this(sheet, area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
    }

    public BookIterator(SheetImpl sheet, int nRow1, int nCol1, int nRow2, int nCol2)
    {
        super(sheet, nRow1, nCol1, nRow2, nCol2);
    }

    /**
     * Points the iterator at an area of a sheet; getFirst starts the walk.
     */
    public void init(SheetImpl sheet, int nRow1, int nCol1, int nRow2, int nCol2)
    {
        m_sheet = sheet;
        m_nRow1 = nRow1;
        m_nCol1 = nCol1;
        m_nRow2 = nRow2;
        m_nCol2 = nCol2;
        m_cell = null;
    }

    public boolean getFirst()
    {
        if (m_sheet == null) {
            return false;
        }
        m_nRow = m_nRow1;
        m_nCol = m_nCol1 - 1;
        m_row = m_sheet.getRow(m_nRow);
        return findCell();
    }

    public boolean getNext()
    {
        return m_sheet != null && findCell();
    }

    /**
     * Moves past the current position to the next cell that exists.
     */
    private boolean findCell()
    {
        int nRowLast = Math.min(m_nRow2, m_sheet.getRowCount() - 1);
        while (m_nRow <= nRowLast) {
            if (m_row != null) {
                int nColLast = Math.min(m_nCol2, m_row.getColCount() - 1);
                while (++m_nCol <= nColLast) {
                    Cell cell = m_row.getCell(m_nCol);
                    if (cell != null) {
                        m_cell = cell;
                        return true;
                    }
                }
            }
            m_row = ++m_nRow <= nRowLast ? m_sheet.getRow(m_nRow) : null;
            m_nCol = m_nCol1 - 1;
        }
        m_cell = null;
        return false;
    }

    /**
     * Gives the current cell another format.
     */
    public void setCellFormat(Format format)
    {
        m_cell.setFormat(format);
    }
}
