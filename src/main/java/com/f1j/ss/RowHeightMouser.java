package com.f1j.ss;

/**
 * Sizes a row by dragging the bottom edge of its heading. The new height is set when the button
 * is released, as an undoable sheet edit.
 */
class RowHeightMouser extends Mouser {

    private int m_nRow = -1;
    private int m_nStartY;
    private int m_nStartHeight;

    RowHeightMouser(final Controller controller) {
        super(controller, (short) 5, true);
    }

    /**
     * Hit within two pixels of the bottom edge of a row heading.
     */
    @Override
    public boolean hit() {
        final View view = (View) getView();
        final int x = getX();
        final int y = getY();
        final int pane = view.getPane(x, y);
        m_nRow = -1;
        if (pane < 0) {
            return false;
        }
        final Painter painter = view.getPainter(pane, 127);
        if (x < painter.m_colList.m_nHdrPos1 || x >= painter.m_colList.m_nHdrPos2) {
            return false;
        }
        final RCList rows = painter.m_rowList;
        for (int i = 0; i < rows.m_nRCs; i++) {
            final RCListEntry entry = rows.m_cells[i];
            if (Math.abs(y - entry.m_nEnd) <= 2) {
                m_nRow = entry.m_nRC;
                m_nStartHeight = entry.m_nEnd - entry.m_nStart + 1;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean down() {
        m_nStartY = getY();
        return m_nRow >= 0;
    }

    /**
     * The height dragged to is converted from screen pixels at the view's zoom to twips.
     */
    @Override
    public boolean up() {
        if (m_nRow < 0) {
            return false;
        }
        final Controller controller = (Controller) this.controller;
        final View view = controller.m_view;
        final SheetImpl sheet = view.getSheet();
        final int pixels = Math.max(0, m_nStartHeight + getY() - m_nStartY);
        final int scale = view.getSheetViewInfo().getScale();
        final int twips = (int) ((long) pixels * 1440 * 100 / ((long) sheet.m_ypi * scale));

        if (controller.wantsUndoableEdit()) {
            controller.fireUndoableEdit(UndoableEdit.getSheetEdit(view, 1073741921));
        }
        sheet.setRowHeight(m_nRow, m_nRow, twips, false, false);
        return true;
    }
}
