package com.f1j.ss;

import com.f1j.util.F1Exception;

/**
 * Presses the buttons of the outline bars: a level button shows the rows (columns) down to its
 * level, and the button beside a group's summary collapses or expands the group. The buttons are
 * 13 pixels square, placed where the painter draws them.
 */
class OutlineMouser extends Mouser {

    private static final int kButtonSize = 13;

    /**
     * What hit found: a row or column level button, or a row or column group button.
     */
    private static final int kNone = 0;
    private static final int kRowLevel = 1;
    private static final int kColLevel = 2;
    private static final int kRowGroup = 3;
    private static final int kColGroup = 4;

    private int m_eHit = kNone;
    private int m_nLevel;
    private int m_nRC;
    private boolean m_bCollapse;

    OutlineMouser(final Controller controller) {
        super(controller, (short) 0, true);
    }

    @Override
    public boolean hit() {
        m_eHit = kNone;
        final View view = (View) getView();
        final int x = getX();
        final int y = getY();
        final int pane = view.getPane(x, y);
        if (pane < 0) {
            return false;
        }
        final Painter painter = view.getPainter(pane, 127);
        final RCList cols = painter.m_colList;
        final RCList rows = painter.m_rowList;

        // Level buttons for the rows run across the top left corner, those for the columns down
        // it.
        final int rowLevelTop = (rows.m_nHdrPos1 + rows.m_nHdrPos2) / 2 - 6;
        for (int level = 0; level < cols.m_nOutlineLevels; level++) {
            if (inButton(x, y, cols.m_nOutlinePos1 + 2 + level * kButtonSize, rowLevelTop)) {
                m_eHit = kRowLevel;
                m_nLevel = level;
                return true;
            }
        }
        final int colLevelLeft = (cols.m_nHdrPos1 + cols.m_nHdrPos2) / 2 - 6;
        for (int level = 0; level < rows.m_nOutlineLevels; level++) {
            if (inButton(x, y, colLevelLeft, rows.m_nOutlinePos1 + 2 + level * kButtonSize)) {
                m_eHit = kColLevel;
                m_nLevel = level;
                return true;
            }
        }

        // Group buttons sit beside the summary rows (columns) at the depth of their level.
        if (cols.m_nOutlineLevels > 0 && x < cols.m_nOutlinePos2) {
            for (int i = 0; i < rows.m_nRCs; i++) {
                final RCListEntry e = rows.m_cells[i];
                if (isButton(e) && inButton(x, y, cols.m_nOutlinePos1 + 2 + e.m_nOutlineLevel * kButtonSize,
                        (e.m_nStart + e.m_nEnd) / 2 - 6)) {
                    return setGroupHit(kRowGroup, e);
                }
            }
        }
        if (rows.m_nOutlineLevels > 0 && y < rows.m_nOutlinePos2) {
            for (int i = 0; i < cols.m_nRCs; i++) {
                final RCListEntry e = cols.m_cells[i];
                if (isButton(e) && inButton(x, y, (e.m_nStart + e.m_nEnd) / 2 - 6,
                        rows.m_nOutlinePos1 + 2 + e.m_nOutlineLevel * kButtonSize)) {
                    return setGroupHit(kColGroup, e);
                }
            }
        }
        return false;
    }

    /**
     * Outline type 1 marks an expanded group (a minus button), 2 a collapsed one (a plus).
     */
    private static boolean isButton(final RCListEntry e) {
        return e.m_eOutlineType == 1 || e.m_eOutlineType == 2;
    }

    private boolean setGroupHit(final int eHit, final RCListEntry e) {
        m_eHit = eHit;
        m_nRC = e.m_nRC;
        m_bCollapse = e.m_eOutlineType == 1;
        return true;
    }

    private static boolean inButton(final int x, final int y, final int left, final int top) {
        return x >= left && x < left + kButtonSize && y >= top && y < top + kButtonSize;
    }

    @Override
    public boolean down() {
        final View view = (View) getView();
        final SheetImpl sheet = view.getSheet();
        try {
            switch (m_eHit) {
            case kRowLevel:
                sheet.m_rowInfo.setOutlineCollapsedLevel(m_nLevel);
                break;
            case kColLevel:
                sheet.m_colInfo.setOutlineCollapsedLevel(m_nLevel);
                break;
            case kRowGroup:
                sheet.setRowOutlineCollapsed(m_nRC, m_bCollapse);
                break;
            case kColGroup:
                sheet.setColOutlineCollapsed(m_nRC, m_bCollapse);
                break;
            default:
                return false;
            }
        } catch (F1Exception e) {
            view.showError(e);
        }
        return true;
    }
}
