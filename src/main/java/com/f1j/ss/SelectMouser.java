/*
 * Turns mouse presses, drags and hovers over a spreadsheet view into cell, row and column
 * selections, and into a context value for popup menus. A press runs processDown. It maps the
 * pixel position to a cell through the pane's Painter, stores the span hit in range and the cell
 * hit in active, and then marks headers, replaces or extends the view's Selection, or picks an
 * eContext. Dragging runs move, which extends the selection toward the cell under the pointer
 * using the scrollX and scrollY flags the press set. Releasing runs up, which clears eContext
 * afterwards.
 */
package com.f1j.ss;

import com.f1j.ui.mvc.TextArea;

public class SelectMouser extends ClickerMouser {
    /**
     * Span hit by the latest press; setRowsAndColumns fills it and setSelection applies it, so
     * each press overwrites what the previous one left.
     */
    TArea range = new TArea();
    /**
     * Cell under the latest press; getRCFromPos writes into it, and its row and column become the
     * active cell of a new selection.
     */
    TCell active = new TCell();

    /**   Call to perform down behavior
     *
     @return   true if event processed
     */
    public boolean down()
    {
        // The selection changes even when no context results, but the press reaches the superclass
        // only when processDown set eContext.
        processDown(true);
        if (this.eContext != null)
            super.down();   // make sure we send mouse down event
        return true;
    }

    /**
     * Returns the popup context chosen for the press, or null; with doSelect false only header
     * marking can change the selection. Every return before the popup branch at the end yields
     * null, except when setContextAndChangeSelection found a context.
     */
    public com.f1j.ui.mvc.UIEvent.EContext processDown(boolean doSelect)
    {
        // Cleared first so a context from an earlier press cannot leak into this press's result.
        eContext = null;

        View view = (View) getView();
        Controller contrl = (Controller) view.getController();
        // While the cell editor is active and the mouse is over the text area, the press is left
        // alone and nothing is selected.
        boolean ta = view.getAdapter().getMouseComponent() instanceof TextArea;
        if (contrl.isEditing() && ta)
        return this.eContext;

     // drive focus to the view
    view.requestFocus();

    Selection selection = view.getSelection();

    int mx = getX();
    int my = getY();

    // A negative pane index ends the press with no context and no selection change.
    int active_pane = view.getPane(mx, my);
    if (active_pane < 0)
        return this.eContext;

    view.setActivePane(active_pane, active);
    Painter painter = view.getPainter(active_pane, 127);

    // Drags scroll both ways unless setRowsAndColumns finds the press in a frozen header band and
    // turns that direction off; move passes these flags on.
    scrollY = true;
    scrollX = true;

    // A popup trigger over an existing cell selection with no objects selected can keep that
    // selection; the press ends here when the point hits a selected area or maps to no row or
    // column.
    if (view.getAdapter().isPopupTrigger() &&
            selection.getObjectCount() == 0 && selection.getAreaCount() > 0) {
        if (setContextAndChangeSelection(view, selection, mx, my, painter))
            return this.eContext;
    }
    
    // Stops when the point maps to no row or column, leaving range partly updated and eContext
    // null.
    if (setRowsAndColumns(mx, my, painter))
        return this.eContext;
    
    // In virtual-rows mode the press replaces the selection with range, ignoring modifier keys,
    // header marking and the popup context.
    if (View.isVirtualRows()) {
        view.setSelection(range.getRow1(), range.getCol1(),
                range.getRow2(), range.getCol2(),
                active.getRow(), active.getCol(),
                active.getRow(), active.getCol(),
                false);
            return this.eContext;
    }
    
    boolean inrows = range.isWholeRows();
    boolean incols = range.isWholeCols();
    
    // Control+Shift on a header band, where the book's compatibility mode allows it, marks the
    // corner, row or column header instead of changing the cells; a press with both inrows and
    // incols marks the corner.
    if ((isControlDown()) && (isShiftDown()) &&
            (inrows || incols) && canSelectHeaders()) {
        if (inrows) {
            if (incols)
                selection.setTopLeftHeaderSelected(true);
            else
                selection.setRowHeaderSelected(true);
        }
        else
            selection.setColHeaderSelected(true);
    } 
    else if (doSelect)
        setSelection(view, selection);
    
    // The popup context is chosen from the selection as it stands after the change above.
    if (isPopupTrigger())
        setContextForPopupTrigger(view, selection, inrows, incols);
        return this.eContext;
    }

    /**
     * set the row and col numbers in range.
     * @param mx X position in pixels of mouse cursor
     * @param my Y position in pixels of mouse cursor
     * @param painter Painter object currently being used for this view
     * @return true if we are not in a valid range
     */
    private boolean setRowsAndColumns(int mx, int my, Painter painter)
    {
        // Example: with m_rect.left 0 and m_nFixedHdrPos 40, mx 25 lies in the left band, so range
        // spans columns 0 to 32767 and active takes the first non-frozen column, while mx 100
        // looks up the column at that position.
        if ((mx >= painter.m_rect.left) &&
                (mx <= painter.m_colList.m_nFixedHdrPos)) {
            range.setCols(0, 32767);
            active.setCol(painter.m_colList.getFirstNonFixedRC());
            scrollX = false;
        }
        else                        // not in frozen col headers
        {
            // getRCFromPos returning false means no column at mx, and the press is abandoned.
            if (!painter.m_colList.getRCFromPos(mx, active, false))
                return true;

            range.setCols(active.getCol());
        }

        // Unlike the column test there is no lower bound, so any my up to the row list's fixed
        // header position counts as a header-band press.
        if (my <= painter.m_rowList.m_nFixedHdrPos) {
            range.setRows(0, 1073741823);
            active.setRow(painter.m_rowList.getFirstNonFixedRC());
            scrollY = false;
        }
        else                        // not in frozen row headers
        {
            if (!painter.m_rowList.getRCFromPos(my, active, false))
                return true;

            range.setRows(active.getRow());
        }
        return false;
    }

    private boolean setContextAndChangeSelection(View view,
                                                 Selection selection,
                                                 int mx, int my,
                                                 Painter painter)
    {
        // -1 marks a header-band press in that direction, so setContext can match only whole-row
        // or whole-column areas.
        int acol, arow;

        if ((mx >= painter.m_rect.left) &&
                (mx <= painter.m_colList.m_nFixedHdrPos))
            acol = -1;
        else                        // not in frozen col headers
        {
            if (!painter.m_colList.getRCFromPos(mx, active, false))
                return true;

            acol = active.getCol();
        }

        if (my <= painter.m_rowList.m_nFixedHdrPos)
            arow = -1;
        else                        // not in frozen row headers
        {
            if (!painter.m_rowList.getRCFromPos(my, active, false))
                return true;

            arow = active.getRow();
        }

        // setContext sets eContext only when the point lies in a selected area; otherwise it stays
        // null from processDown.
        setContext(view, selection, acol, arow);

        // Do not change selection on right mouse click if we have a context.
        if (eContext != null) {
            // Keeps the right click from changing the selection so the menu acts on the existing
            // one.
            view.getAdapter().setAllowChangeSelection(false);
            return true;
        }
        return false;
    }

    private void setContextForPopupTrigger(View view,
                                           Selection selection,
                                           boolean inrows, boolean incols)
    {
        // Here inrows and incols describe the pressed range, not the selection. Example: a
        // left-band press with one selected area has inrows true and incols false and gives the
        // rows context; several areas give the cells context first.
        if ((inrows && incols) || selection.getAreaCount() > 1)
            this.eContext = UIEvent.eContextCells;
        else if (inrows)
            this.eContext = UIEvent.eContextRows;
        else if (incols)
            this.eContext = UIEvent.eContextCols;
        else if (selection.getAreaCount() > 0) {
            // For an ordinary cell press, a selected pivot range wins over a selected report
            // range, which wins over plain cells.
            if (isInPivotRangeView(view))
                this.eContext = com.f1j.ss.UIEvent.eContextPivotRange;
            else if (view.getSelectedReportRange() != null)
                this.eContext = com.f1j.ss.report.UIEvent.eContextReportRange;
            else
                this.eContext = UIEvent.eContextCells;
        }
        else
            this.eContext = null;
    }

    /**
     * Scans the areas in order and sets eContext from the first one containing the press point;
     * with no match eContext is left as it was.
     */
    private void setContext(View view, Selection selection,
                            int acol, int arow)
    {
        boolean inrows, incols;

        for (int area = 0; area < selection.getAreaCount(); area++) {
            TAreaConst area_const = selection.getAreaConst(area);
            inrows = area_const.isWholeRows();
            incols = area_const.isWholeCols();

            // With both coordinates known the cell must lie inside the area's bounds, and the
            // area's shape picks the context with the same priority as setContextForPopupTrigger.
            if (acol > -1 && arow > -1) {
                if (acol >= area_const.getCol1() &&
                        acol <= area_const.getCol2() &&
                        arow >= area_const.getRow1() &&
                        arow <= area_const.getRow2()) {
                    if (inrows && incols) {
                        this.eContext = UIEvent.eContextCells;
                        break;
                    }

                    if (inrows) {
                        this.eContext = UIEvent.eContextRows;
                        break;
                    }
                    else if (incols) {
                        this.eContext = UIEvent.eContextCols;
                        break;
                    }
                    else if (isInPivotRangeView(view)) {
                        this.eContext = UIEvent.eContextPivotRange;
                        break;
                    }
                    else if (view.getSelectedReportRange() != null) {
                        this.eContext = com.f1j.ss.report.UIEvent.eContextReportRange;
                        break;
                    }
                    else {
                        this.eContext = UIEvent.eContextCells;
                        break;
                    }
                }
            }
            else {
                // One coordinate is -1. Example: arow 5, acol -1 and a whole-row area spanning
                // rows 3 to 7 give the rows context.
                if (inrows) {
                    if (arow >= area_const.getRow1() &&
                            arow <= area_const.getRow2()) {
                        this.eContext = UIEvent.eContextRows;
                        break;
                    }
                }
                if (incols) {
                    if (acol >= area_const.getCol1() &&
                            acol <= area_const.getCol2()) {
                        this.eContext = UIEvent.eContextCols;
                        break;
                    }
                }
            }
        }
    }

    /**   Call to perform up behavior
     *
     @return   true if event processed
     */
    public boolean up()
    {
        // The finally block clears the context even if the superclass throws, so the next press
        // starts with none.
        try {
            return super.up();
        }
        finally {
            this.eContext = null;
        }
    }

    /**   Call to perform move behavior
     *
     @return   true if event processed
     */
    public boolean move()
    {
        View view = (View) getView();
        Selection selection = view.getSelection();

        boolean ta = view.getAdapter().getMouseComponent() instanceof TextArea;
        Controller contrl = (Controller) controller;
        // Dragging does nothing while a matrix section or the text area is being edited, with an
        // empty selection, or in virtual-rows mode, yet still reports the event as processed.
        if (contrl.isEditingMatrixSection() ||
                (contrl.isEditing() && ta) ||
                selection.getAreaCount() == 0 ||
                View.isVirtualRows())
            return true;

        TCell cell = selection.m_extent.cloneTCell();
        int mx = getX();
        int my = getY();

        int pane = view.findNearestPane(mx, my);
        Painter painter = view.getPainter(pane, 127);

        // The cell found under the pointer, using the press's scroll flags, becomes the new end of
        // the current extent through moveCurExtent.
        painter.getCellFromPos(mx, my, cell, scrollY, scrollX);
        ((Controller) controller).moveCurExtent(cell.getRow(),
                cell.getCol(),
                true);
        return true;
    }

    /**   Call to perform hit behavior
     *
     @return   true if event processed
     */
    public boolean hit()
    {
        // The cursor is chosen only after the superclass accepts the hit.
        if (!super.hit())
            return false;

        View view = (View) getView();
        int sx = getX();
        int sy = getY();

        int pane = view.getPane(sx, sy);
        if (pane >= 0)                // within a pane?
        {
            Painter painter = view.getPainter(pane, 127);
            // Cells and the top-left corner get cursor 22, the left header band 26 and the top
            // band 27; with Control+Shift where headers can be selected, both bands get 22 too.
            boolean isCanSelectHeaders = isControlDown() && isShiftDown() &&
                    canSelectHeaders();

            // in row headers?
            if (sx <= painter.m_colList.m_nHdrPos2) {
                // in col headers?
                if (sy <= painter.m_rowList.m_nHdrPos2 || isCanSelectHeaders)
                    setCursor((short) 22);
                else
                    setCursor((short) 26);
            }
            else {
                if (sy <= painter.m_rowList.m_nHdrPos2 && !isCanSelectHeaders)
                    setCursor((short) 27);
                else
                    setCursor((short) 22);
            }
        }
        return true;
    }

    /**   Construct a select mouser
     *
     @param  contlr     Controller to which this SelectMouser belongs
     */
    SelectMouser(Controller contlr)
    {
        // Defaults to cursor 22 with the context menu active.
        this(contlr, (short) 22, true);
    }   // SelectMouser

    public SelectMouser(Controller contlr,                  // in: controller
                        short cursor,                       // in: cursor
                        boolean activecontextmenu)          // in: flag
    {
        super(contlr, cursor, activecontextmenu);
    }   // SelectMouser

    @Override
    protected com.f1j.ui.mvc.UIEvent createUIEvent(com.f1j.ui.mvc.UIEvent.EAction eAction)
    {
        // Every event this mouser raises carries the view's current selection.
        return new UIEvent(this, eAction, getSSView().getSelection());
    }

    private boolean canSelectHeaders()
    {
        return Compatibility.canSelectHeaders(getSSView().getBook().getCompatibilityMode());
    }

    private boolean isInPivotRangeView(View view)
    {
        return view.hasPivotRangeView() &&
                view.getPivotRangeView().getSelectedPivotRange() != null;
    }

    private void setSelection(View view, Selection selection)
    {
        // With Control or Shift and an existing selection, the selection changes in place and
        // redraw stays false. Without modifiers, a selection with other than exactly one area is
        // cleared first.
        boolean redraw = true;

        if (isControlDown() || isShiftDown()) {
            if (selection.getAreaCount() > 0) {
                redraw = false;

                // Shift extends to range's first row and column; Control adds range as a new area
                // and makes active its active cell.
                if (isShiftDown())
                    selection.extend(range.getRow1(), range.getCol1());
                else {
                    selection.add(range);
                    selection.setActiveCell(active.getRow(), active.getCol(),
                            selection.getCurArea());
                }
            }
        }
        else if (selection.getAreaCount() != 1)
            selection.clear();

        if (redraw) {
            view.setSelection(range.getRow1(), range.getCol1(),
                    range.getRow2(), range.getCol2(),
                    active.getRow(), active.getCol(),
                    active.getRow(), active.getCol(),
                    true);
        }
    }
}
