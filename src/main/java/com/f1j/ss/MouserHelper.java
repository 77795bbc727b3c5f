package com.f1j.ss;

/**
 * Finds the cell under a mouser's pointer in the spreadsheet view. getRowEx and getColEx add the
 * fraction of the cell the pointer is into, so 3.25 is a quarter of the way down row 3. The hit
 * test is repeated only when the pointer has moved.
 */
public class MouserHelper {
    private final com.f1j.mvc.Mouser m_mouser;
    private final Controller m_controller;

    // previous find coordinates
    private int m_x = -1;
    private int m_y = -1;

    private int m_nPane = -1;
    private final TCell m_cell = new TCell(-1, -1);
    private double m_rowEx = -1;
    private double m_colEx = -1;

    /**
     * @param mouser the owning mouser
     * @param controller the spreadsheet controller whose view is searched
     */
    public MouserHelper(com.f1j.mvc.Mouser mouser, Controller controller) {
        m_mouser = mouser;
        m_controller = controller;
    }

    /**
     * Outside every pane, or outside the cells of a pane, the row and column are -1.
     */
    private void checkCell() {
        int x = m_mouser.getX();
        int y = m_mouser.getY();
        if (x == m_x && y == m_y) {
            return;
        }
        m_x = x;
        m_y = y;

        View view = getSSView();
        m_cell.set(-1, -1);
        m_rowEx = -1;
        m_colEx = -1;
        m_nPane = view.getPane(x, y);
        if (m_nPane >= 0) {
            Painter painter = view.getPainter(m_nPane, 127);
            painter.getCellFromPos(x, y, m_cell, false, false);
            if (m_cell.getRow() >= 0) {
                m_rowEx = m_cell.getRow() + getFraction(painter.m_rowList, m_cell.getRow(), y);
            }
            if (m_cell.getCol() >= 0) {
                m_colEx = m_cell.getCol() + getFraction(painter.m_colList, m_cell.getCol(), x);
            }
        }
    }

    /**
     * How far pos lies into the laid out row (column) rc, from 0 up to below 1. A row that is not
     * laid out gives 0.
     */
    private static double getFraction(RCList list, int rc, int pos) {
        for (int i = 0; i < list.m_nRCs; i++) {
            RCListEntry entry = list.m_cells[i];
            if (entry.m_nRC == rc) {
                int size = entry.m_nEnd - entry.m_nStart + 1;
                double fraction = (double) (pos - entry.m_nStart) / size;
                return Math.max(0, Math.min(fraction, (double) (size - 1) / size));
            }
        }
        return 0;
    }

    public View getSSView() {
        return m_controller.getSSView();
    }

    /**
     * The pane under the pointer, or -1.
     */
    public int getPane() {
        checkCell();
        return m_nPane;
    }

    public int getRow() {
        checkCell();
        return m_cell.getRow();
    }

    public int getCol() {
        checkCell();
        return m_cell.getCol();
    }

    public double getRowEx() {
        checkCell();
        return m_rowEx;
    }

    public double getColEx() {
        checkCell();
        return m_colEx;
    }
}
