package com.f1j.ss;

import com.f1j.util.Debug;
import com.f1j.util.F1Exception;

/**
 * Sizes a column by dragging the right edge of its heading. The new width is set when the button
 * is released, as an undoable sheet edit.
 */
class ColWidthMouser extends Mouser {

    private int m_nCol = -1;
    private int m_nStartX;
    private int m_nStartWidth;

    ColWidthMouser(final Controller controller) {
        super(controller, (short) 3, true);
    }

    /**
     * Hit within two pixels of the right edge of a column heading.
     */
    @Override
    public boolean hit() {
        final View view = (View) getView();
        final int x = getX();
        final int y = getY();
        final int pane = view.getPane(x, y);
        m_nCol = -1;
        if (pane < 0) {
            return false;
        }
        final Painter painter = view.getPainter(pane, 127);
        if (y < painter.m_rowList.m_nHdrPos1 || y >= painter.m_rowList.m_nHdrPos2) {
            return false;
        }
        final RCList cols = painter.m_colList;
        for (int i = 0; i < cols.m_nRCs; i++) {
            final RCListEntry entry = cols.m_cells[i];
            if (Math.abs(x - entry.m_nEnd) <= 2) {
                m_nCol = entry.m_nRC;
                m_nStartWidth = entry.m_nEnd - entry.m_nStart + 1;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean down() {
        m_nStartX = getX();
        return m_nCol >= 0;
    }

    /**
     * The width dragged to is converted from screen pixels at the view's zoom to twips, and to
     * 1/256 of a character when the book keeps its widths so.
     */
    @Override
    public boolean up() {
        if (m_nCol < 0) {
            return false;
        }
        final Controller controller = (Controller) this.controller;
        final View view = controller.m_view;
        final SheetImpl sheet = view.getSheet();
        final int pixels = Math.max(0, m_nStartWidth + getX() - m_nStartX);
        final int scale = view.getSheetViewInfo().getScale();
        int width = (int) ((long) pixels * 1440 * 100 / ((long) sheet.m_xpi * scale));
        if (!sheet.m_book.isColWidthInTwips()) {
            width = (int) sheet.convertColWidth(width, false);
        }

        if (controller.wantsUndoableEdit()) {
            controller.fireUndoableEdit(UndoableEdit.getSheetEdit(view, 1073741920));
        }
        try {
            sheet.setColWidth(m_nCol, m_nCol, width, false);
        } catch (F1Exception e) {
            assert Debug.logExceptionAndAssert(e);
            return false;
        }
        return true;
    }
}
