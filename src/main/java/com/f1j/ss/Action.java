package com.f1j.ss;

import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;

/**
 * Carries out the edits of a controller's user. An edit of cells applies to every sheet selected
 * in the view, at the view's selection, as when the user edits a group of sheets at once.
 *
 * <p>start and getNext step through those sheets: the selected sheets in book order, the active
 * sheet always among them. getNext sets m_sheet to each in turn; after start, before the first
 * getNext, m_sheet is the active sheet.</p>
 */
public class Action
{
    private final Controller m_controller;

    public BookImpl m_book;
    public BookViewInfo m_bookViewInfo;
    public Selection m_selection;
    public SheetImpl m_sheet;

    /** The index in the book of m_sheet while stepping. */
    private int m_nSheet;

    Action(Controller controller)
    {
        m_controller = controller;
    }

    // ---------------------------------------------------------------- the sheets

    public void start()
    {
        View view = m_controller.m_view;
        m_book = view.m_book;
        m_bookViewInfo = view.getBookViewInfo();
        m_selection = view.getSelection();
        m_sheet = view.getSheet();
        m_nSheet = -1;
    }

    public boolean getNext()
    {
        SheetImpl active = m_controller.m_view.getSheet();
        while (++m_nSheet < m_book.getSheetCount()) {
            SheetImpl sheet = m_book.getSheetImpl(m_nSheet);
            if (sheet == active || m_bookViewInfo.isSheetSelected(m_nSheet)) {
                m_sheet = sheet;
                return true;
            }
        }
        m_sheet = active;
        return false;
    }

    public SheetImpl getSheet()
    {
        return m_sheet;
    }

    private int getSheetCount()
    {
        int n = 0;
        for (start(); getNext();) {
            n++;
        }
        return n;
    }

    // ---------------------------------------------------------------- checks

    /**
     * Checks the cells on every sheet for the locks that flags names. With one sheet the check for
     * more than one sheet (0x20) is left out, and nothing else to check leaves all unchecked.
     */
    public void checkLocked(int row1, int col1, int row2, int col2, short flags)
        throws AccessDeniedException, DataConflictException
    {
        if (getSheetCount() == 1) {
            flags &= ~0x20;
        }
        if ((flags & 0xFFF) != 0) {
            for (start(); getNext();) {
                m_sheet.checkLocked(row1, col1, row2, col2, flags);
            }
        }
    }

    public void checkLocked(TAreaConst area, short flags)
        throws AccessDeniedException, DataConflictException
    {
        checkLocked(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), flags);
    }

    /**
     * Checks each area of the selection.
     */
    public void checkLocked(short flags)
        throws AccessDeniedException, DataConflictException
    {
        start();
        Selection selection = m_selection;
        for (int i = 0; i < selection.getAreaCount(); i++) {
            checkLocked(selection.getAreaConst(i), flags);
        }
    }

    public void checkAllowedSheetAction(int type)
        throws AccessDeniedException
    {
        for (start(); getNext();) {
            m_sheet.checkAllowed(type);
        }
    }

    // ---------------------------------------------------------------- ranges

    public void clearRange(int row1, int col1, int row2, int col2, boolean bDeleteRows,
        short nCheckLockedFlags, short nClearType, boolean bCreateEmptyCellsIfNeeded)
        throws F1Exception
    {
        for (start(); getNext();) {
            m_sheet.clear(row1, col1, row2, col2, bDeleteRows, nCheckLockedFlags, nClearType,
                bCreateEmptyCellsIfNeeded);
        }
    }

    public void clearRange(TAreaConst area, boolean bDeleteRows, short nCheckLockedFlags,
        short nClearType, boolean bCreateEmptyCellsIfNeeded)
        throws F1Exception
    {
        clearRange(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), bDeleteRows,
            nCheckLockedFlags, nClearType, bCreateEmptyCellsIfNeeded);
    }

    /**
     * Copies src to dst on each sheet; what names the locks to check and resetWhat what is
     * copied, as the sheet's copyRange takes them. No cut sheet is given, so references to src
     * stay where they are, and a copied formula's relative references keep their distance.
     */
    public void copyRange(TAreaConst dst, TAreaConst src, short what, boolean bEnableEnlargeCell,
        short resetWhat)
        throws F1Exception
    {
        for (start(); getNext();) {
            m_sheet.copyRange(dst, m_sheet, src, null, what, bEnableEnlargeCell, resetWhat, false);
        }
    }

    /**
     * Fills each selected area from its first row down.
     */
    public void copyDown()
        throws F1Exception
    {
        start();
        Selection selection = m_selection;
        for (int i = 0; i < selection.getAreaCount(); i++) {
            TAreaConst a = selection.getAreaConst(i);
            if (a.getRow2() > a.getRow1()) {
                copyRange(new TArea(a.getRow1() + 1, a.getCol1(), a.getRow2(), a.getCol2()),
                    new TArea(a.getRow1(), a.getCol1(), a.getRow1(), a.getCol2()), (short) 6, false, (short) 7);
            }
        }
    }

    /**
     * Fills each selected area from its first column right.
     */
    public void copyRight()
        throws F1Exception
    {
        start();
        Selection selection = m_selection;
        for (int i = 0; i < selection.getAreaCount(); i++) {
            TAreaConst a = selection.getAreaConst(i);
            if (a.getCol2() > a.getCol1()) {
                copyRange(new TArea(a.getRow1(), a.getCol1() + 1, a.getRow2(), a.getCol2()),
                    new TArea(a.getRow1(), a.getCol1(), a.getRow2(), a.getCol1()), (short) 6, false, (short) 7);
            }
        }
    }

    public void autoFill(int sourceRow1, int sourceCol1, int sourceRow2, int sourceCol2, int targetRow1,
        int targetCol1, int targetRow2)
        throws F1Exception
    {
        for (start(); getNext();) {
            m_sheet.autoFill(sourceRow1, sourceCol1, sourceRow2, sourceCol2, targetRow1, targetCol1, targetRow2);
        }
    }

    /**
     * Moves the cells by the given offsets on each sheet, fixing up the formulas that refer to
     * them.
     */
    public void moveRange(int row1, int col1, int row2, int col2, int rowOffset, int colOffset,
        boolean bInserting, boolean bDeleting, int iFixupFlags)
        throws F1Exception
    {
        for (start(); getNext();) {
            m_sheet.move(row1, col1, row2, col2, rowOffset, colOffset, bInserting, bDeleting, true, false,
                iFixupFlags);
        }
    }

    /**
     * Inserts cells over the area on each sheet. The low bits of shiftType tell which cells make
     * room: 1 those to the right, 2 those below, 3 whole rows and 4 whole columns. Its bits 0x10
     * and 0x20 keep references at the edge of the area from growing into the new cells.
     */
    public void insertRange(int row1, int col1, int row2, int col2, short shiftType)
        throws F1Exception
    {
        int nRows = row2 - row1 + 1;
        int nCols = col2 - col1 + 1;
        int iFixupFlags = shiftType & 0x70;
        switch (shiftType & ~0x70) {
        case 1:
            moveRange(row1, col1, row2, 32767 - nCols, 0, nCols, true, false, iFixupFlags);
            break;
        case 2:
            moveRange(row1, col1, 1073741823 - nRows, col2, nRows, 0, true, false, iFixupFlags);
            break;
        case 3:
            moveRange(row1, 0, 1073741823 - nRows, 32767, nRows, 0, true, false, iFixupFlags);
            break;
        case 4:
            moveRange(0, col1, 1073741823, 32767 - nCols, 0, nCols, true, false, iFixupFlags);
            break;
        default:
            throw new InvalidArgumentException(InvalidArgumentException.eArgumentOutOfBounds);
        }
    }

    /**
     * Deletes the cells of the area on each sheet; the cells beyond it move in, as shiftType
     * tells in the way of insertRange.
     */
    public void deleteRange(int row1, int col1, int row2, int col2, short shiftType)
        throws F1Exception
    {
        int nRows = row2 - row1 + 1;
        int nCols = col2 - col1 + 1;
        int iFixupFlags = shiftType & 0x70;
        switch (shiftType & ~0x70) {
        case 1:
            moveRange(row1, col2 + 1, row2, 32767, 0, -nCols, false, true, iFixupFlags);
            break;
        case 2:
            moveRange(row2 + 1, col1, 1073741823, col2, -nRows, 0, false, true, iFixupFlags);
            break;
        case 3:
            moveRange(row2 + 1, 0, 1073741823, 32767, -nRows, 0, false, true, iFixupFlags);
            break;
        case 4:
            moveRange(0, col2 + 1, 1073741823, 32767, 0, -nCols, false, true, iFixupFlags);
            break;
        default:
            throw new InvalidArgumentException(InvalidArgumentException.eArgumentOutOfBounds);
        }
    }

    // ---------------------------------------------------------------- cells

    public void setNumber(int row, int col, double value)
        throws F1Exception
    {
        for (start(); getNext();) {
            m_sheet.setNumber(row, col, value);
        }
    }

    public void setLogical(int row, int col, boolean value)
        throws F1Exception
    {
        for (start(); getNext();) {
            m_sheet.setLogical(row, col, value);
        }
    }

    public void setText(int row, int col, String text)
        throws F1Exception
    {
        for (start(); getNext();) {
            m_sheet.setText(row, col, text);
        }
    }

    public void setFormula(int row, int col, boolean bArrayFormula, String formula, BasicLocaleInfo bli)
        throws F1Exception
    {
        for (start(); getNext();) {
            m_sheet.setFormula(row, col, bArrayFormula, formula, bli);
        }
    }

    /**
     * Enters the text of the view's cell edit as an array formula over the area of each sheet.
     */
    public void enterArrayFormula(View view, int row1, int col1, int row2, int col2, CharBuffer text)
        throws F1Exception
    {
        for (start(); getNext();) {
            m_sheet.enterArrayFormula(view, row1, col1, row2, col2, text);
        }
    }

    // ---------------------------------------------------------------- rows, columns and headings

    public void setColWidth(int col1, int col2, int width, boolean bHidden)
        throws F1Exception
    {
        for (start(); getNext();) {
            m_sheet.setColWidth(col1, col2, width, bHidden);
        }
    }

    public void setColHidden(int col1, int col2, boolean bHidden)
        throws F1Exception
    {
        for (start(); getNext();) {
            m_sheet.setColHidden(col1, col2, bHidden);
        }
    }

    public void setDefaultColWidth(int width)
        throws F1Exception
    {
        for (start(); getNext();) {
            m_sheet.setDefaultColWidth(width);
        }
    }

    public void setRowHeight(int row1, int row2, int height, boolean bUser, boolean bKeepF)
        throws F1Exception
    {
        for (start(); getNext();) {
            m_sheet.setRowHeight(row1, row2, height, bUser, bKeepF);
        }
    }

    public void setRowHidden(int row1, int row2, boolean bHidden)
        throws F1Exception
    {
        for (start(); getNext();) {
            m_sheet.setRowHidden(row1, row2, bHidden);
        }
    }

    public void setDefaultRowHeight(int height, boolean bKeepF)
        throws F1Exception
    {
        for (start(); getNext();) {
            m_sheet.setDefaultRowHeight(height, bKeepF);
        }
    }

    public void setColText(int col, String text)
        throws F1Exception
    {
        for (start(); getNext();) {
            m_sheet.setColText(col, text);
        }
    }

    public void setRowText(int row, String text)
        throws F1Exception
    {
        for (start(); getNext();) {
            m_sheet.setRowText(row, text);
        }
    }

    public void setTopLeftText(String text)
        throws F1Exception
    {
        for (start(); getNext();) {
            m_sheet.setTopLeftText(text);
        }
    }

    /**
     * The height of the column headings, which getHeaderHeight gives back, in twips.
     */
    public void setHeaderHeight(int height)
    {
        for (start(); getNext();) {
            m_sheet.m_rowInfo.setHdrSize(height);
        }
    }

    /**
     * The width of the row headings, which getHeaderWidth gives back, in twips.
     */
    public void setHeaderWidth(int width)
    {
        for (start(); getNext();) {
            m_sheet.m_colInfo.setHdrSize(width);
        }
    }

    public void setEnableProtection(boolean bEnableProtection)
    {
        for (start(); getNext();) {
            m_sheet.setEnableProtection(bEnableProtection);
        }
    }

    // ---------------------------------------------------------------- the clipboard

    /**
     * Cells are copied and cut from the one area of the active sheet's selection.
     */
    public boolean canEditCopy()
    {
        return m_controller.m_view.getSelection().getAreaCount() == 1;
    }

    public boolean canEditCut()
    {
        return canEditCopy();
    }

    public boolean canEditPaste()
    {
        return m_controller.m_view.getSheet().canEditPaste();
    }

    public boolean canEditPasteSpecial()
    {
        return m_controller.m_view.getSheet().canEditPasteSpecial();
    }

    public boolean isCutOrCopyMode()
    {
        return m_controller.m_view.m_book.m_cache.m_clipboard.getMode() != 0;
    }

    /**
     * Whether the book's own clipboard holds cells to paste.
     */
    public boolean isValidClipboardForEditPaste()
    {
        return canEditPaste();
    }

    public boolean isValidClipboardForEditPasteSpecial()
    {
        return canEditPasteSpecial();
    }

    public void cancelClipboard()
    {
        m_controller.m_view.getSheet().cancelClipboard();
    }

    /**
     * Pastes the clipboard's cells at the first selected area of each sheet.
     */
    public void editPaste(boolean bAdjustFill)
        throws F1Exception
    {
        start();
        TAreaConst a = m_selection.getAreaConst(0);
        for (start(); getNext();) {
            m_sheet.editPaste(a.getRow1(), a.getCol1(), a.getRow2(), a.getCol2(), bAdjustFill);
        }
    }

    public void editPasteSpecial(short updating)
        throws F1Exception
    {
        start();
        TAreaConst a = m_selection.getAreaConst(0);
        for (start(); getNext();) {
            m_sheet.editPasteSpecial(a.getRow1(), a.getCol1(), a.getRow2(), a.getCol2(), updating);
        }
    }
}
