package com.f1j.ss.matrix;

import com.f1j.impl.paint.Icon;
import com.f1j.impl.paint.Rect;
import com.f1j.ss.BookImpl;
import com.f1j.ss.CellAxis;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.ss.TCell;
import com.f1j.ss.mvc.OverlayView;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

/** A visual element used to perform drawing, event handling, and user interface
 * functions.
 * {@link com.f1j.ss.View} version for MatrixRanges.
 */

public class View extends OverlayView
{
    /**
     * One painter per pane; a pane index from the spreadsheet view (0 to 3) indexes this array
     * directly.
     */
    private final Painter m_painter[] = new Painter[4];
    private final Rect m_clipRect = new Rect();
    /**
     * Kept in a field so that destroy can remove the same instance it registered.
     */
    private final com.f1j.ss.BookListener m_bookListener = new BookListener();
    
    private BookImpl    m_book;
    private Icon        m_lockIcon;
    private Icon        m_rowScriptGroupIcon;
    private Icon        m_colScriptGroupIcon;
    private ScriptSelection m_scriptSelection;
    private boolean     m_highlightScriptSelectionHandles;
    private boolean     m_allowUI = true;

    /**
     * @param view associated spreadsheet view
     */
    public View(com.f1j.ss.View view)
    {
        super(view);

        for (int i = 0; i < 4; i++) {
            m_painter[i] = new Painter(this, i);
        }

        m_book = view.getBook();
        // This registration stays in place until destroy removes it.
        m_book.addBookListener( m_bookListener );
        m_book.getMatrixGroupImpl();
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

    private BookImpl getBook()
    {
        return m_book;
    }

    public void destroy()
    {
        // m_book is cleared even if removal throws, but the exception then propagates before
        // super.destroy runs. A second call skips removal.
        try {
            if (m_book != null) {
                m_book.removeBookListener( m_bookListener );
            }
        } finally {
            m_book = null;
        }

        super.destroy();
    }

    private SheetImpl getSheet()
    {
        return getSSView().getSheet();
    }

    /**
     * @return boolean True if UI interaction is allowed
     */
    public boolean isUIEnabled()
    {
        return m_allowUI;
    }

    /**
     * Enable UI interaction.
     * @param allowUI If true UI interaction is enabled, otherwise false
     */
     public void setUIEnabled(boolean allowUI)
     {
         m_allowUI = allowUI;
     }

    /**
     * Get the range associated with either the alternate selection or
     * the current selection.
     * 
     * @return matrixRange Matrix range at the selected cell or null if there is no range.
     */
    public MatrixRangeImpl getSelectedMatrixRange()
    {
        // With no alternate selection, the active cell is used only when exactly one sheet is
        // selected; otherwise (-1, -1) is passed to the lookup.
        int row = -1;
        int col = -1;

        com.f1j.ss.View view = getSSView();
        TCell alternateSelection = view.getAlternateSelection();

        if (alternateSelection != null) {
            row = alternateSelection.getRow();
            col = alternateSelection.getCol();
        } else {
            com.f1j.ss.Selection selection = view.getSelection();

            if (selection.getAreaCount() > 0) {
                int selectionCount = view.getBookViewInfo().getSelectedSheetCount();
                if (selectionCount == 1) {
                    row = selection.getActiveRow();
                    col = selection.getActiveCol();
                }
            }
        }

        MatrixRangeImpl matrixRange = getSheet().getMatrixRange(row, col);
        if (matrixRange != null) {
            return matrixRange;
        }
        return null;
    }
    
    /**
     * Set script commands for specified section.
     * 
     * @param isRowSection {@code true} if row section should be updated, {@code false} if column section should be updated
     * 
     * @param val commands.
     * @throws MatrixException If parse of commands fails.
     */
    public void setCommands(boolean isRowSection, String val) throws MatrixException
    {
        RangeImpl matrixRangeRange = getSelection().getSSSelection().getMatrixRangeRange();
        
        SectionImpl sectionTree;
        
        if (isRowSection) {
            // Commands are set only when the selected range spans the whole section on that axis;
            // otherwise nothing happens.
            sectionTree = (matrixRangeRange.getRowSection() == matrixRangeRange.getRowExtent() ? matrixRangeRange.getRowSection() : null);
        } else {
            sectionTree = (matrixRangeRange.getColSection() == matrixRangeRange.getColExtent() ? matrixRangeRange.getColSection() : null);
        }

        if (sectionTree != null) {
            // If parsing throws, the book is not marked modified.
            sectionTree.parse(val, getGroup().getBasicLocaleInfo());
            getBook().modified(true);
        }
    }
    
    /**
     * Get script commands for specified section.
     * 
     * @param isRowSection {@code true} if commands from the row section should be returned, {@code false} if commands from column section should be returned.
     * @return The commands or an empty string if none exist.
     */
    public String getCommands(boolean isRowSection)
    {
        SectionImpl baseSection = getSelection().getSSSelection().getActiveCellRange().getMatrixRangeRange().getSectionSet(isRowSection ? CellAxis.ROWS : CellAxis.COLUMNS).getBase();
        // An empty string, not null, when the axis has no base section.
        return baseSection == null ? "" : baseSection.getCommands().unparse(getGroup().getBasicLocaleInfo());
    }

    /**
     * @return The MatrixRangeImpl selection.
     */
    Selection getSelection()
    {
        return getSSView().getSelection().getMatrixRangeSelection();
    }

    /**
     * @return The MatrixRangeImpl selection.
     * @param pane the pane whose selection is used.
     */
    Selection getSelection(int pane)
    {
        return getSSView().getSelection(pane).getMatrixRangeSelection();
    }

    public Icon getLockIcon()
    {
        // Created lazily. While no adapter is available the icon stays null and creation is
        // retried on the next call.
        if (m_lockIcon == null) {
            com.f1j.mvc.Adapter adapter = getAdapter();

            if (adapter != null) {
                m_lockIcon = adapter.createImageIcon(Resources.getResources(getGroup()), 1073741831, getPalette().getRGB(67));
            }
        }
        return m_lockIcon;
    }

    Icon getRowScriptGroupIcon()
    {
        if (m_rowScriptGroupIcon == null) {
            com.f1j.mvc.Adapter adapter = getAdapter();

            if (adapter != null) {
                m_rowScriptGroupIcon = adapter.createImageIcon(Resources.getResources(getGroup()), 1073741832, getPalette().getRGB(67));
            }
        }
        return m_rowScriptGroupIcon;
    }

    Icon getColumnScriptGroupIcon()
    {
        if (m_colScriptGroupIcon == null) {
            com.f1j.mvc.Adapter adapter = getAdapter();

            if (adapter != null) {
                m_colScriptGroupIcon = adapter.createImageIcon(Resources.getResources(getGroup()), 1073741833, getPalette().getRGB(67));
            }
        }
        return m_colScriptGroupIcon;
    }
    
   protected com.f1j.ss.Painter getSSPainter(int paneBits)
    {
        return getSSView().getPainter(paneBits);
    }

    Painter getActivePainter()
    {
        // The active pane is used unchecked as an array index.
        int paneBits = getSSView().getActivePane();
        
        return getPainter(paneBits);
    }

    private Painter getPainter(int paneBits)
    {
        return m_painter[paneBits];
    }

    public void paint(com.f1j.impl.drawing.paint.DC dc, int x, int y, int width, int height)
    {
        super.paint(dc, x, y, width, height);

        MatrixRangeImpl range = getSelectedMatrixRange();

        if (range != null) {
            com.f1j.ss.View view = getSSView();

            // The overlay is drawn only when the selection lies in a matrix range. Each visible
            // pane is clipped to its own cell area, and m_clipRect is overwritten for each pane.
            for (int paneBits = 0; paneBits < 4; paneBits++) {
                if (view.isVisiblePane(paneBits)) {
                    com.f1j.ss.Painter panePainter = getSSPainter(paneBits);

                    panePainter.getCellAreaClipRect(m_clipRect);

                    dc.saveClip(m_clipRect);

                    // The clip is restored even if a painter throws, so later drawing is not left
                    // clipped.
                    try {
                        m_painter[paneBits].paint(dc, x, y, width, height);
                    } finally {
                        dc.restoreClip();
                    }
                }
            }
        }
    }

    /**
     * Get the painter for the specified pane.
     * 
     * @param x X-coordinate frame coordinates.
     * @param y Y-coordinate frame coordinates.
     * @return The painter at the specified location or null if none exists.
     */
    private Painter getPanePainter(int x, int y)
    {
        int paneBits = getSSView().getPane(x, y);

        // A negative pane means the point is outside every pane.
        return (paneBits >= 0) ? getPainter(paneBits) : null;
    }

    /**
     * Get the cell from the specified pane at the specified location.
     * 
     * @param x X-coordinate frame coordinates.
     * @param y Y-coordinate frame coordinates.
     * @return The cell or null if none exists.
     */
    TCell getHitMatrixCell(int x, int y)
    {
        com.f1j.ss.View view = getSSView();
        
        int paneBits = view.getPane(x, y);

        if (paneBits >= 0) {
            // -1 marks "not found"; the cell is returned only if the painter set both coordinates
            // to non-negative values.
            TCell cell = new TCell( -1, -1);

            com.f1j.ss.Painter panePainter = view.getPainter(paneBits, 127);

            panePainter.getCellFromPos(x, y, cell, false, false);

            if ((cell.getRow() >= 0) && (cell.getCol() >= 0)) {
                return cell;
            }
        }
        return null;
    }

    Tab getHitRowTab(int x, int y)
    {
        // Stays null when the point is outside every pane or no tab is picked.
        Tab scriptGroupTab = null;

        Painter panePainter = getPanePainter(x, y);

        if (panePainter != null) {
            scriptGroupTab = panePainter.getAreaPainter(UIEvent.eContextRowArea).pickTab(x, y);
        }
        return (scriptGroupTab);
    }

    Tab getHitColumnTab(int x, int y)
    {
        Tab scriptGroupTab = null;

        Painter panePainter = getPanePainter(x, y);

        if (panePainter != null) {
            scriptGroupTab = panePainter.getAreaPainter(UIEvent.eContextColumnArea).pickTab(x, y);
        }
        return (scriptGroupTab);
    }

    /**
     * Is the specified position over the associated range of the selection.
     * 
     * @param x X-coordinate frame coordinates.
     * @param y Y-coordinate frame coordinates.
     * @return boolean True of the position over the range, otherwise false.
     */
    boolean hit(int x, int y)
    {
        MatrixRangeImpl range = getSelectedMatrixRange();
        boolean hit = false;

        if (range != null) {
            Rect anchor = null;

            Painter panePainter = getPanePainter(x, y);

            if (panePainter != null) {
                TArea rangeTArea = range.getBounds();

                anchor = new Rect();

                // The range bounds are mapped into the coordinates of the pane under the point
                // before the containment test.
                panePainter.rangeToPos(rangeTArea, anchor);

                hit = (anchor.contains(x, y));
            }
        }
        return (hit);
    }
    
    /**
     * Set the script selection that is displayed to the user.
     * @param scriptSelection The selection.
     */
    void setScriptSelection(ScriptSelection scriptSelection)
    {
        // Compared by identity; repainting is skipped when the same selection is set again.
        if (scriptSelection != m_scriptSelection) {
            m_scriptSelection = scriptSelection;
            invalidatePainters();
        }
    }
    
    /**
     * @return ScriptSelection Get the current script selection. May return null.
     */
    ScriptSelection getScriptSelection()
    {
        return m_scriptSelection;
    }
    
    void setHighlightScriptSelectionHandles(boolean scriptSelectionHandles)
    {
        if (scriptSelectionHandles != m_highlightScriptSelectionHandles) {
            m_highlightScriptSelectionHandles = scriptSelectionHandles;
            // Handles appear only with a script selection, so without one the flag is stored but
            // no repaint is done.
            if (getScriptSelection() != null) {
                invalidatePainters();
            }
        }
    }
    boolean getHighLightScriptSelectionHandles()
    {
        return m_highlightScriptSelectionHandles;
    }

    boolean hitHandle(int x, int y)
    {
        Painter panePainter = getPanePainter(x, y);

        return (panePainter != null && panePainter.hitHandle(x, y));
    }

    /**
     * Invalidates the selection of the painters of all visible panes.
     */
    public void invalidateSelection()
    {
        com.f1j.ss.View view = getSSView();

        // Only visible panes are touched, unlike invalidateOverlay, which resets all four.
        for (int paneBits = 0; paneBits < 4; paneBits++) {
            if (view.isVisiblePane(paneBits)) {
                m_painter[paneBits].invalidateSelection();
            }
        }
    }

    /**
     * Invalidates the overlay painters of all panes.
     */
    public void invalidateOverlay()
    {
        for (int i = 0; i < 4; i++) {
            m_painter[i].onChange();
        }
    }
    
    /** 
     * Invalidates the view and the overlay painters while holding the lock.
     */
    private void invalidatePainters()
    {
        // The lock is taken before the try, so releaseLock runs only once the lock is held.
        getLock();
        try {
            invalidate();
            invalidateOverlay();
        } finally {
            releaseLock();
        }
    }

    /**
     * BookListener attached to Book to handle book events. 
     */
    private class BookListener extends com.f1j.ss.BookListener.Adapter
    {
        public void modified(int modType, int what, int row, int col, int dir, int lastRow, int lastCol, int count)
        {
            // Modifications whose modType has the bit with value 2 set leave the overlay alone;
            // all others invalidate all four panes.
            if ((modType & 2) == 0) {
                View.this.invalidateOverlay();
            }
        }
    }
}
