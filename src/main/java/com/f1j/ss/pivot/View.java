package com.f1j.ss.pivot;

import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.ss.TCell;
import com.f1j.ss.mvc.OverlayView;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

/** A visual element used to perform drawing, event handling, and user interface
 * functions.
 * {@link com.f1j.ss.View} version for PivotRanges.
 */

public class View extends OverlayView implements PivotView
{
    /**
     * @param view associated spreadsheet view
     */
    public View(com.f1j.ss.View view)
    {
        super(view);
    }

    /**
     * This view cannot be shared or copied; both hooks throw.
     */
    @Override
    protected Mutable sharedNewInstance(final CopyInfo copyInfo) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected final void sharedCopy(final Const other, final CopyInfo copyInfo) {
        throw new UnsupportedOperationException();
    }

    private SheetImpl getSheet()
    {
        return getSSView().getSheet();
    }

    /**
     * @return the pivot selection of the spreadsheet view's selection
     */
    public Selection getSelection()
    {
        return getSSView().getSelection().getPivotRangeSelection();
    }

    /**
     * Get the pivot range of the pivot selection, or else the one at the alternate selection or
     * the active cell.
     *
     * @return pivotRange Pivot range selected or null if there is no range.
     */
    public PivotRangeImpl getSelectedPivotRange()
    {
        Selection pivotSelection = getSelection();
        if (pivotSelection != null && pivotSelection.getPivotRange() != null) {
            return pivotSelection.getPivotRange();
        }

        // With no alternate selection, the active cell is used only when exactly one sheet is
        // selected.
        com.f1j.ss.View view = getSSView();
        TCell alternateSelection = view.getAlternateSelection();
        int row;
        int col;

        if (alternateSelection != null) {
            row = alternateSelection.getRow();
            col = alternateSelection.getCol();
        } else {
            com.f1j.ss.Selection selection = view.getSelection();
            if (selection.getAreaCount() == 0 || view.getBookViewInfo().getSelectedSheetCount() != 1) {
                return null;
            }
            row = selection.getActiveRow();
            col = selection.getActiveCol();
        }

        return getSheet().getPivotRange(new TArea(row, col, row, col));
    }
}
