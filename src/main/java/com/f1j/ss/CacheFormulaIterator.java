package com.f1j.ss;

/**
 * Walks the formulas of every book that shares a cache, and so a calc engine. first() walks the
 * formula cells, sheet by sheet and row by row; first(false) walks the formula containers of the
 * books, their defined names. next() moves on and returns false when nothing is left.
 *
 * While the engine fixes up formulas that do not sit in cells, such as conditional formats and
 * sheet-level names, it sets a book and a sheet override; getBook, getSheet and getSheetNumber then
 * report those instead of the position of the walk; a null sheet stands for a book-level name.
 */
public class CacheFormulaIterator
{
    private final Cache m_cache;
    private boolean m_bCells;
    private int m_nBook;
    private int m_nSheet;
    private int m_nName;
    private BookImpl m_book;
    private SheetImpl m_sheet;
    private BookIterator m_cellIterator;
    private CalcFormulaContainer m_container;
    private BookImpl m_bookOverride;
    private SheetImpl m_sheetOverride;
    private boolean m_bSheetOverride;

    public CacheFormulaIterator(Cache cache)
    {
        m_cache = cache;
    }

    /**
     * Moves to the first formula cell.
     */
    public boolean first()
    {
        return first(true);
    }

    /**
     * Moves to the first formula cell when bCells, else to the first formula container.
     */
    public boolean first(boolean bCells)
    {
        m_bCells = bCells;
        m_nBook = 0;
        m_nSheet = -1;
        m_nName = -1;
        m_book = null;
        m_sheet = null;
        m_cellIterator = null;
        m_container = null;
        return next();
    }

    public boolean next()
    {
        return m_bCells ? nextCell() : nextContainer();
    }

    public boolean hasNext()
    {
        return m_bCells ? m_cellIterator != null : m_container != null;
    }

    private boolean nextCell()
    {
        if (m_cellIterator != null) {
            while (m_cellIterator.getNext()) {
                if (m_cellIterator.m_cell.isFormula()) {
                    return true;
                }
            }
        }
        for (; m_nBook < m_cache.getBookCount(); m_nBook++, m_nSheet = -1) {
            m_book = m_cache.getBook(m_nBook);
            while (++m_nSheet < m_book.getSheetCount()) {
                m_sheet = m_book.getSheetImpl(m_nSheet);
                m_cellIterator = new BookIterator(m_sheet);
                if (m_cellIterator.getFirst()) {
                    do {
                        if (m_cellIterator.m_cell.isFormula()) {
                            return true;
                        }
                    } while (m_cellIterator.getNext());
                }
            }
        }
        m_cellIterator = null;
        m_sheet = null;
        m_book = null;
        return false;
    }

    private boolean nextContainer()
    {
        for (; m_nBook < m_cache.getBookCount(); m_nBook++, m_nName = -1) {
            m_book = m_cache.getBook(m_nBook);
            if (++m_nName < m_book.getDefinedNameCount()) {
                m_container = m_book.getDefinedName(m_nName);
                return true;
            }
        }
        m_container = null;
        m_book = null;
        return false;
    }

    public void setBookOverride(BookImpl book)
    {
        m_bookOverride = book;
    }

    public void clearBookOverride()
    {
        m_bookOverride = null;
    }

    public void setSheetOverride(SheetImpl sheet)
    {
        m_sheetOverride = sheet;
        m_bSheetOverride = true;
    }

    public void clearSheetOverride()
    {
        m_sheetOverride = null;
        m_bSheetOverride = false;
    }

    public BookImpl getBook()
    {
        return m_bookOverride != null ? m_bookOverride : m_book;
    }

    public SheetImpl getSheet()
    {
        return m_bSheetOverride ? m_sheetOverride : m_sheet;
    }

    public int getSheetNumber()
    {
        if (m_bSheetOverride) {
            return m_sheetOverride != null ? m_sheetOverride.getSheetNumber() : -1;
        }
        return m_nSheet;
    }

    public int getRow()
    {
        return m_cellIterator.m_nRow;
    }

    public int getCol()
    {
        return m_cellIterator.m_nCol;
    }

    public Cell getCell()
    {
        return m_cellIterator != null ? m_cellIterator.m_cell : null;
    }

    public CalcFormulaContainer getFormulaContainer()
    {
        return m_container;
    }
}
