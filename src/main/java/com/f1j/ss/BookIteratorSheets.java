package com.f1j.ss;

/**
 * Walks the cells that exist on every sheet of a book, sheet by sheet.
 */
public class BookIteratorSheets extends AbstractBookIterator
{
    private final BookImpl m_book;
    private int m_nSheet;
    private BookIterator m_sheetIterator;

    public BookIteratorSheets(BookImpl book)
    {
        m_book = book;
    }

    public boolean getFirst()
    {
        m_nSheet = -1;
        return nextSheet();
    }

    public boolean getNext()
    {
        if (m_sheetIterator != null && m_sheetIterator.getNext()) {
            take();
            return true;
        }
        return nextSheet();
    }

    /**
     * Moves to the first cell of the next sheet that has one.
     */
    private boolean nextSheet()
    {
        while (++m_nSheet < m_book.getSheetCount()) {
            m_sheetIterator = new BookIterator(m_book.getSheetImpl(m_nSheet));
            if (m_sheetIterator.getFirst()) {
                take();
                return true;
            }
        }
        m_sheetIterator = null;
        m_cell = null;
        return false;
    }

    private void take()
    {
        m_sheet = m_sheetIterator.m_sheet;
        m_cell = m_sheetIterator.m_cell;
        m_nRow = m_sheetIterator.m_nRow;
        m_nCol = m_sheetIterator.m_nCol;
        m_row = m_sheetIterator.getRowObject();
    }
}
