package com.f1j.ss.report;

import com.f1j.ss.SheetImpl;
import com.f1j.ss.TAreaConst;

/**
 * Walks the cells of a range on a sheet and hands each one to a CellVisitor.
 */
class CellIterator
{
    private final SheetImpl m_sheet;
    private final TAreaConst m_range;

    CellIterator(SheetImpl sheet, TAreaConst range)
    {
        m_sheet = sheet;
        m_range = range;
    }

    /**
     * Returns false if the visitor stopped the visit.
     */
    boolean visit(CellVisitor visitor)
    {
        for (int row = m_range.getRow1(); row <= m_range.getRow2(); row++)
        {
            if (!visitor.onStartRow(row))
                return false;
            for (int col = m_range.getCol1(); col <= m_range.getCol2(); col++)
            {
                if (!visitor.onCell(row, col, m_sheet.getCell(row, col)))
                    return false;
            }
            if (!visitor.onEndRow(row))
                return false;
        }
        return true;
    }
}
