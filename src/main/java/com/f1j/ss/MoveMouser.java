/*
 * Lets a user move the cells of the only selected area by dragging its outline. hit accepts a
 * press near that area's laid out edges, down records the area and the cell pressed, move shows
 * the dragged place as an inverted rectangle kept on the sheet, and up erases it and moves the
 * cells by the offset. m_bShown and m_nPane record whether and where the rectangle is drawn, so
 * each inversion is undone once, in the pane it was drawn in.
 */
package com.f1j.ss;

import com.f1j.util.F1Exception;

/**
 * Moves the selected cells by dragging the border of a single selected area. While dragging, the
 * place the cells would go is shown inverted; releasing the button moves them there as an
 * undoable edit.
 */
class MoveMouser extends Mouser {

    private final MouserHelper m_helper;
    private final TArea m_area = new TArea();
    private final TArea m_dropRange = new TArea();
    private int m_nStartRow;
    private int m_nStartCol;
    private int m_nPane = -1;
    private boolean m_bShown;

    MoveMouser(final Controller controller) {
        super(controller, (short) 14, true);
        m_helper = new MouserHelper(this, controller);
    }

    /**
     * Hit within two pixels of the outline of the only selected area.
     */
    @Override
    public boolean hit() {
        final View view = (View) getView();
        final Selection selection = view.getSelection();
        if (selection.getAreaCount() != 1) {
            return false;
        }
        final int x = getX();
        final int y = getY();
        final int pane = view.getPane(x, y);
        if (pane < 0) {
            return false;
        }
        final Painter painter = view.getPainter(pane, 127);
        final TAreaConst area = selection.getAreaConst(0);
        final RCListEntry top = findEntry(painter.m_rowList, area.getRow1());
        final RCListEntry bottom = findEntry(painter.m_rowList, area.getRow2());
        final RCListEntry left = findEntry(painter.m_colList, area.getCol1());
        final RCListEntry right = findEntry(painter.m_colList, area.getCol2());
        // An edge that is not laid out gets an unbounded position, so the span test on that axis
        // still passes, while near rejects a hit on the missing edge itself.
        final int y1 = top != null ? top.m_nStart : Integer.MIN_VALUE;
        final int y2 = bottom != null ? bottom.m_nEnd : Integer.MAX_VALUE;
        final int x1 = left != null ? left.m_nStart : Integer.MIN_VALUE;
        final int x2 = right != null ? right.m_nEnd : Integer.MAX_VALUE;

        final boolean inRows = y >= y1 - 2 && y <= y2 + 2;
        final boolean inCols = x >= x1 - 2 && x <= x2 + 2;
        return (inRows && (near(x, left, x1) || near(x, right, x2)))
                || (inCols && (near(y, top, y1) || near(y, bottom, y2)));
    }

    private static boolean near(final int pos, final RCListEntry edge, final int edgePos) {
        return edge != null && Math.abs(pos - edgePos) <= 2;
    }

    /**
     * The laid out entry of row (column) rc, or null when it is not laid out.
     */
    private static RCListEntry findEntry(final RCList list, final int rc) {
        for (int i = 0; i < list.m_nRCs; i++) {
            if (list.m_cells[i].m_nRC == rc) {
                return list.m_cells[i];
            }
        }
        return null;
    }

    @Override
    public boolean down() {
        final View view = (View) getView();
        m_area.copy(view.getSelection().getAreaConst(0));
        m_dropRange.copy(m_area);
        m_nStartRow = m_helper.getRow();
        m_nStartCol = m_helper.getCol();
        m_bShown = false;
        // A press outside the cells refuses the drag.
        return m_nStartRow >= 0 && m_nStartCol >= 0;
    }

    @Override
    public boolean move() {
        final int row = m_helper.getRow();
        final int col = m_helper.getCol();
        if (row < 0 || col < 0) {
            return true;
        }
        // Offsets are counted from the cell first pressed. For rows 2 to 5 dragged up by 4 rows,
        // getOffset gives max(-2, min(-4, kMaxRow - 5)), which is -2, so the area stops at row 0.
        final int rowOffset = getOffset(row - m_nStartRow, m_area.getRow1(), m_area.getRow2(), Helpers.kMaxRow);
        final int colOffset = getOffset(col - m_nStartCol, m_area.getCol1(), m_area.getCol2(), Helpers.kMaxCol);
        final View view = (View) getView();
        if (m_bShown) {
            // When the drop place has not changed, nothing is redrawn.
            if (m_dropRange.getRow1() == m_area.getRow1() + rowOffset && m_dropRange.getCol1() == m_area.getCol1() + colOffset) {
                return true;
            }
            // Inverting the same range again in the pane it was drawn in erases the old rectangle,
            // so this must come before m_dropRange and m_nPane change.
            view.invertDropRange(m_nPane, m_dropRange);
        }
        m_dropRange.set(m_area.getRow1() + rowOffset, m_area.getCol1() + colOffset,
                m_area.getRow2() + rowOffset, m_area.getCol2() + colOffset);
        // The pane is kept so that the next move, or up, erases the rectangle in the pane where it
        // was drawn.
        m_nPane = m_helper.getPane();
        view.invertDropRange(m_nPane, m_dropRange);
        m_bShown = true;
        return true;
    }

    /**
     * The offset, limited so the area stays on the sheet.
     */
    private static int getOffset(final int offset, final int first, final int last, final int max) {
        return Math.max(-first, Math.min(offset, max - last));
    }

    @Override
    public boolean up() {
        final Controller controller = (Controller) this.controller;
        final View view = controller.m_view;
        if (m_bShown) {
            view.invertDropRange(m_nPane, m_dropRange);
            m_bShown = false;
        }
        // The offset comes from the last drop place shown. With no move, m_dropRange still equals
        // m_area, so nothing is moved.
        final int rowOffset = m_dropRange.getRow1() - m_area.getRow1();
        final int colOffset = m_dropRange.getCol1() - m_area.getCol1();
        if (rowOffset == 0 && colOffset == 0) {
            return true;
        }
        try {
            UndoableEdit undoEdit = null;
            if (controller.wantsUndoableEdit()) {
                // The undoable edit is taken before moveRange changes the sheet and is fired only
                // after the move succeeds.
                undoEdit = UndoableEdit.getSheetEdit(view, 1073741927);
            }
            controller.getAction().moveRange(m_area.getRow1(), m_area.getCol1(), m_area.getRow2(), m_area.getCol2(),
                    rowOffset, colOffset, false, false, 0);
            if (undoEdit != null) {
                controller.fireUndoableEdit(undoEdit);
            }
        } catch (F1Exception e) {
            // A failed move is shown in the view, and the mouser still reports the event as
            // handled.
            view.showError(e);
        }
        return true;
    }
}
