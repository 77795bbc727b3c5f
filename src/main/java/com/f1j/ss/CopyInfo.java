package com.f1j.ss;

/**
 * Describes a copy between sheets and books: the source and destination book and sheet of the
 * copy, on top of the destination copies that the util class records. Objects use it to tell a
 * copy within one sheet from one between sheets, books or calc engines.
 */
public class CopyInfo extends com.f1j.util.CopyInfo
{
    private BookImpl m_srcBook;
    private BookImpl m_dstBook;
    private SheetImpl m_srcSheet;
    private SheetImpl m_dstSheet;
    private Cell m_srcCell;
    private Cell m_dstCell;
    private RangeImpl m_undoRegion;
    private boolean m_bUndoNonCell;
    private boolean m_bNull;
    private boolean m_bCopyEntireBook;
    private boolean m_bCopyQueryCache = true;
    private boolean m_bLocalName;

    /**
     * A copy within one book; its books and sheets are set by init.
     */
    public CopyInfo()
    {
        super();
    }

    /**
     * An undo copy: one that puts objects back if bRollback, else one that saves them.
     */
    public CopyInfo(boolean bRollback)
    {
        super(bRollback);
    }

    /**
     * Carries on src's copy. The books and sheets are taken over when src has them.
     */
    public CopyInfo(com.f1j.util.CopyInfo src)
    {
        super(src);
        if (src instanceof CopyInfo) {
            CopyInfo ci = (CopyInfo) src;
            m_srcBook = ci.m_srcBook;
            m_dstBook = ci.m_dstBook;
            m_srcSheet = ci.m_srcSheet;
            m_dstSheet = ci.m_dstSheet;
            m_srcCell = ci.m_srcCell;
            m_dstCell = ci.m_dstCell;
            m_undoRegion = ci.m_undoRegion;
            m_bUndoNonCell = ci.m_bUndoNonCell;
            m_bCopyEntireBook = ci.m_bCopyEntireBook;
            m_bCopyQueryCache = ci.m_bCopyQueryCache;
            m_bLocalName = ci.m_bLocalName;
        }
    }

    /**
     * A copy from the book src into the book dst.
     */
    public CopyInfo(BookImpl dst, BookImpl src)
    {
        super();
        init(dst, src);
    }

    /**
     * A copy from the sheet src into the sheet dst, and so from src's book into dst's.
     */
    public CopyInfo(SheetImpl dst, SheetImpl src)
    {
        super();
        init(dst, src);
    }

    /**
     * Returns ci itself when it already describes a sheet copy, else a CopyInfo that carries on
     * ci's copy. A drawing given ties the copy to the drawing's sheet as source; its destination
     * is the copy of that sheet that ci has registered, if any.
     */
    public static CopyInfo getCopyInfo(com.f1j.util.CopyInfo ci, com.f1j.drawing.DrawingImpl drawing)
    {
        CopyInfo copyInfo = ci instanceof CopyInfo ? (CopyInfo) ci : new CopyInfo(ci);
        if (drawing != null && copyInfo.m_srcSheet == null) {
            SheetImpl src = SheetImpl.fromDrawingClient(drawing.getClient());
            SheetImpl dst = (SheetImpl) src.getDstCopy(copyInfo);
            copyInfo.init(dst != null ? dst : src, src);
        }
        return copyInfo;
    }

    public void init(BookImpl dst, BookImpl src)
    {
        m_dstBook = dst;
        m_srcBook = src;
    }

    public void init(SheetImpl dst, SheetImpl src)
    {
        m_dstSheet = dst;
        m_srcSheet = src;
        init(dst != null ? dst.m_book : null, src != null ? src.m_book : null);
    }

    public BookImpl getSrcBook()
    {
        return m_srcBook;
    }

    public BookImpl getDstBook()
    {
        return m_dstBook;
    }

    public SheetImpl getSrcSheet()
    {
        return m_srcSheet;
    }

    public SheetImpl getDstSheet()
    {
        return m_dstSheet;
    }

    public boolean isCopyBetweenBooks()
    {
        return m_srcBook != m_dstBook;
    }

    public boolean isCopyBetweenSheets()
    {
        return m_srcSheet != m_dstSheet;
    }

    /**
     * The books of a group share one calc engine, so only a copy between groups crosses engines.
     */
    public boolean isCopyBetweenCalcEngines()
    {
        return isCopyBetweenBooks() && m_srcBook != null && m_dstBook != null
            && m_srcBook.getCalcEngine() != m_dstBook.getCalcEngine();
    }

    /**
     * A copy is between cells when the cell it copies into is known and is not the source cell.
     */
    public boolean isCopyBetweenCells()
    {
        return m_dstCell != null && m_dstCell != m_srcCell;
    }

    public Cell getDstCell()
    {
        return m_dstCell;
    }

    /**
     * True while the calc engine of the destination book (of the source book, when there is no
     * destination) resolves a report's data extensions.
     */
    public boolean isResolvingDataExtensions()
    {
        BookImpl book = m_dstBook != null ? m_dstBook : m_srcBook;
        return book != null && book.getCalcEngine().isResolvingDataExtensions();
    }

    /**
     * A null copy info is one that a book's cache hands out for each plain clone within the book,
     * so it records that clone's copies alone; objects that never change may share themselves
     * instead of copying.
     */
    public boolean isNullCopyInfo()
    {
        return m_bNull;
    }

    static CopyInfo createNullCopyInfo()
    {
        CopyInfo ci = new CopyInfo();
        ci.m_bNull = true;
        return ci;
    }

    /**
     * The region an undo copy saves or restores, or null when the undo covers the whole sheet.
     */
    public RangeImpl getUndoRegion()
    {
        return m_undoRegion;
    }

    public boolean isUndoRegion()
    {
        return isUndo() && m_undoRegion != null;
    }

    /**
     * Limits an undo copy of a sheet to the cells of the region.
     */
    public void setUndoRegion(RangeImpl undoRegion)
    {
        m_undoRegion = undoRegion;
    }

    /**
     * True for an undo copy of what is not cell data, which leaves the rows and columns alone.
     */
    public boolean isUndoNonCell()
    {
        return isUndo() && m_bUndoNonCell;
    }

    public void setUndoNonCell(boolean bUndoNonCell)
    {
        m_bUndoNonCell = bUndoNonCell;
    }

    /**
     * Marks the copy as one of a whole book into another, so references to the source book
     * follow into the destination book.
     */
    public void setCopyEntireBook()
    {
        m_bCopyEntireBook = true;
    }

    public boolean isCopyEntireBook()
    {
        return m_bCopyEntireBook;
    }

    /**
     * Whether the data query caches are copied along with the queries.
     */
    public void setCopyQueryCache(boolean bCopyQueryCache)
    {
        m_bCopyQueryCache = bCopyQueryCache;
    }

    /**
     * True while a defined name local to the source sheet is copied.
     */
    public boolean isLocalName()
    {
        return m_bLocalName;
    }

    /**
     * Sets the local name flag and returns the value set.
     */
    public boolean setIsLocalName(boolean bLocalName)
    {
        m_bLocalName = bLocalName;
        return bLocalName;
    }
}
