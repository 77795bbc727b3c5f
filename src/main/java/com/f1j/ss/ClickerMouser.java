/*
 * Handles mouse clicks on a sheet. A double click in a row or column header, or in the top-left
 * corner, prompts for new header text and applies it through the controller's action; a double
 * click in a cell starts in-cell editing. Releasing the button applies a pending format paint.
 * Both paths report errors through the view instead of throwing. Merged-range lookup uses the
 * active pane's painter.
 */
package com.f1j.ss;

import com.f1j.util.F1Exception;

class ClickerMouser extends Mouser {
    public boolean dblClk() {
        // The cell starts at (-1, -1). After the position lookup, whichever coordinate is still
        // above -1 decides whether column, row or top-left text is edited.
        TCell cell = new TCell(-1, -1);
        View view = (View)getView();
        Controller controller = (Controller)view.getController();
        SheetViewInfo sheetViewInfo = view.getSheetViewInfo();
        int x = getX();
        int y = getY();
        int nPane = view.getPane(x, y);
        if (nPane >= 0) {
            Painter painter = view.getPainter(nPane, 127);
            Sheet sheet = view.getSheet();
            painter.getCellFromPos(x, y, cell, false, false);
            // A point counts as inside the grid only up to the end position of the drawn columns
            // and rows.
            boolean bCell = x <= painter.m_colList.m_nEndPos && y <= painter.m_rowList.m_nEndPos;
            boolean bCol = x >= painter.m_colList.m_nHdrPos1 && x < painter.m_colList.m_nHdrPos2;
            boolean bRow = y >= painter.m_rowList.m_nHdrPos1 && y < painter.m_rowList.m_nHdrPos2;
            if (bCell) view.setActivePane(nPane);
            if (sheetViewInfo.isCompatibleAllowEditHeaders() && (bCol | bRow) && bCell) {
                // Row headers need permission 16 and column headers need 8. Without it, a
                // protected-sheet error is shown and nothing is edited.
                if (sheet.isAllowed(bRow ? 16 : 8)) {
                    try {
                        Resources rs = Resources.getResources(view.getGroup(), view.getAdapter().getUILocale());
                        String s = view.getAdapter().editText(rs.getString(1073741890),
                            cell.getCol() > -1 ? sheet.getColText(cell.getCol()) :
                            cell.getRow() > -1 ? sheet.getRowText(cell.getRow()) :
                                sheet.getTopLeftText(),
                            4, 50, -1, -1);
                        if (s != null) {
                            // An empty entry is passed as null to clear the text; a null result
                            // from the prompt changes nothing.
                            if (s.length() == 0) s = null;
                            Action action = controller.getAction();
                            if (cell.getCol() > -1) {
                                action.setColText(cell.getCol(), s);
                            } else if (cell.getRow() > -1) {
                                action.setRowText(cell.getRow(), s);
                            } else {
                                action.setTopLeftText(s);
                            }
                        }
                    }
                    catch (F1Exception e) {
                        view.showError(e);
                    }
                } else {
                    view.showError(new AccessDeniedException(
                        AccessDeniedException.eSheetIsProtected));
                }
            } else if (sheetViewInfo.checkAllowInCellEditing() && bCell && !bCol && !bRow) {
                controller.startCellEdit(false, true, false, 0, null);
            }
        }
        // Returns true even when the click was outside every pane or nothing was edited.
        return true;
    }

    public boolean up() {
        try {
            ((Controller)this.controller).doFormatPaint(true);
            return true;
        }
        catch (OutOfMemoryError e) {
            getView().showError(new F1Exception((short)3));
        }
        catch (F1Exception e) {
            getView().showError(e);
        }
        return false;
    }

    ClickerMouser(Controller controller, boolean bTabsOnTop) {
        this(controller, (short)0, bTabsOnTop);
    }

    ClickerMouser(Controller controller, short nMinButton, boolean bTabsOnTop) {
        super(controller, nMinButton, bTabsOnTop);
    }

    protected TArea getMergedRange(int x, int y) {
        View view = (View)getView();
        Painter p = view.getPainter(view.getActivePane(), 127);
        return p.m_sheet.getMergedCell(x, y);
    }
}
