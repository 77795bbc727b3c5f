package com.f1j.ss;

/**
 * Walks every position of an area of a sheet, row by row, left to right. A position without a
 * cell is filled with a new empty cell in the format of its row and column, so each step has a
 * cell whose format can be changed.
 */
public class BookIteratorWithFill extends AbstractBookIterator
{
    public BookIteratorWithFill(SheetImpl sheet, int nRow1, int nCol1, int nRow2, int nCol2)
    {
        super(sheet, nRow1, nCol1, nRow2, nCol2);
    }

    public boolean getFirst()
    {
        if (m_nRow1 > m_nRow2 || m_nCol1 > m_nCol2) {
            return false;
        }
        m_nRow = m_nRow1;
        m_nCol = m_nCol1;
        return fill();
    }

    public boolean getNext()
    {
        if (++m_nCol > m_nCol2) {
            m_nCol = m_nCol1;
            if (++m_nRow > m_nRow2) {
                m_cell = null;
                return false;
            }
        }
        return fill();
    }

    private boolean fill()
    {
        m_cell = m_sheet.getCell(m_nRow, m_nCol);
        if (m_cell == null) {
            m_cell = m_sheet.newCell(m_nRow, m_nCol, false, true, false);
        }
        m_row = m_sheet.getRow(m_nRow);
        return true;
    }
}
