/*
 * Holds the view state of one sheet within one book view. This covers the pane split or freeze
 * layout, the scroll origins, one selection per pane, the display and permission flags, colors,
 * zoom, and the row and column limits. Most setters change a field, clamp positions through
 * fixupRows/fixupCols and report through modified(). That call either notifies the book listener
 * at once or, inside a beginNoNotify/endNoNotify bracket, gathers attribute bits for one later
 * notification. Freeze geometry feeds a lazily recomputed set of fixed rows and columns.
 * Reader-taking methods load raw values without clamping or notification, and two inner classes
 * expose the state through SheetView and RWSheetView.
 */
package com.f1j.ss;

import com.f1j.impl.paint.PaletteImpl;
import com.f1j.impl.paint.Point;
import com.f1j.office.CompatibilityMode;
import com.f1j.util.Const;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;
import com.f1j.util.Reader;

import java.io.Serializable;

/***
 * Instances of this class can be used to manage and control spatial and
 * visual attributes of the screen-based <code>SheetView</code>.
 */

public final class SheetViewInfo extends AbstractViewInfo implements SizerInfo, Serializable, Cloneable {

    /**
     * Pane indices 0 to 3 are built from these two bits. A pane whose upper bit is set lies above
     * the row split, and one whose left bit is set lies left of the column split. So 3 is
     * upper-left, 2 lower-left, 1 upper-right and 0 lower-right.
     */
    static final int kUpperPaneMask = 0x1;
    static final int kLeftPaneMask = 0x2;

    /**
     * Nesting depth of beginNoNotify calls. While it is above zero, modified() only records that a
     * notification is owed and ORs its attribute into m_notifyWhat.
     */
    private int m_nNoNotify = 0;
    private boolean m_bNeedsNotified = false;
    private int m_notifyWhat = 0;

    // Set while init() runs; getSingleSheet() returns null meanwhile.
    private boolean m_isDoingInit = false;

    /**
     * One wrapper per instance, so fromAPI can cast any SheetView handed out by getAPI back to
     * this object.
     */
    private final SheetView m_api = new API();

    /**
     * Taken from the book view when constructed; an undo copy keeps the source's number instead.
     */
    private int m_nSerialNumber;

    // Per-sheet selected state.
    private boolean m_bSelected;

    // Per-sheet attributes.
    private final Selection[] m_selection; // active cells and selections
    /**
     * x counts columns and y counts rows; zero on an axis means no split there. When frozen, both
     * are counts measured from m_nLeftCol and m_nTopRow, so the first unfrozen column is
     * m_nLeftCol + x.
     */
    private final Point m_split; // rows and cols in frozen/split panes

    private boolean m_bAllowArrows;
    private boolean m_bAllowAutoFill;
    private boolean m_bAllowCellTextDlg;
    private boolean m_bAllowDelete;
    private boolean m_bAllowEditHeaders;
    private boolean m_bAllowFillRange;
    private boolean m_bAllowFormulas;
    private boolean m_bAllowInCellEditing;
    private boolean m_bAllowLockedCellsErrMsg;
    private boolean m_bAllowMoveRange;
    private boolean m_bAllowObjectSelections;
    private boolean m_bAllowResize;
    private boolean m_bAllowSelections;
    private boolean m_bAllowTabs;
    private boolean m_bRightToLeft;
    private boolean m_bEnterMovesDown;
    private boolean m_bRowMode;
    private boolean m_bShowColHeading;
    private boolean m_bShowFormulas;
    private boolean m_bShowGridlines;
    private boolean m_bShowGuts;
    private boolean m_bShowRowHeading;
    private boolean m_bShowZeroValues;
    private boolean m_bUseDefaultHdrRGB;
    private short m_eShowHScrollbar;
    private short m_eShowSelections;
    private short m_eShowVScrollbar;

    private int m_nBackColor;
    private int m_nExtraColor;
    /**
     * Left column of the left panes; with no column split it is also the only scroll column.
     */
    private int m_nLeftCol; // upper-left visible
    private int m_nMaxCol; // Maximum column
    private int m_nMaxRow; // Maximum row
    private int m_nMinCol; // Minimum column
    private int m_nMinRow; // Minimum row
    private short m_nScale; // zoom percentage (100 norm)
    private int m_nTopRow; // upper-left visible

    /**
     * Selects the selection slot and active pane only while not frozen; frozen views use slot 0
     * and derive the pane from the active cell.
     */
    private int m_nPane; // pane if not frozen
    private boolean m_bFrozen; // if frozen
    private boolean m_bFrozenNoSplit; // freeze w/o split

    /**
     * Scroll origin of the right and lower panes, set separately from m_nLeftCol and m_nTopRow.
     */
    private int m_nSplitLeftCol; // left col of the right pane
    private int m_nSplitTopRow; // top row of the lower pane

    private int m_nChartSheetHorzScrollPos; // (chart sheets only)
    private int m_nChartSheetVertScrollPos; // (chart sheets only)

    private int m_nFixedCol1; // lowest col in Fixed section
    private int m_nFixedCols; // num of Fixed cols above ColSplit
    private int m_nFixedRow1; // lowest row in Fixed Section
    private int m_nFixedRows; // num of Fixed rows above RowSplit
    /**
     * When true, the next checkFixedRCs call rebuilds the four fixed fields above from the freeze
     * state.
     */
    private boolean m_bFixedRCsInvalid; // invalidated Fixed RCs

    private final transient SheetImpl m_sheet;
    private final BookViewInfo m_bookViewInfo;

    //------------------------------------------------------
    // constructor & initializers
    //------------------------------------------------------

    SheetViewInfo(SheetImpl sheet, BookViewInfo bookViewInfo) {
        // Notification is suppressed for the whole build, and endNoNotify(false) then drops
        // anything init() or the selections reported, so constructing a view raises no change
        // event.
        beginNoNotify();
        try {
            m_sheet = sheet;

            // One selection per pane index 0 to 3, each bound to this view.
            m_selection = new Selection[4];
            for (int i = 0; i < 4; i++) {
                m_selection[i] = new Selection(this);
            }
            m_split = new Point();

            m_bookViewInfo = bookViewInfo;
            m_nSerialNumber = m_bookViewInfo.getSerialNumber();

            // init() runs after the selections exist because it clears them and sets their active
            // cells.
            init();

        } finally {
            endNoNotify(false);
        }
    }

    protected SheetViewInfo(SheetViewInfo source, com.f1j.util.CopyInfo ci) {
        // The copy constructor only allocates fresh containers and resolves the sheet and book
        // view to their counterparts in the copy; field values are filled in by sharedCopy.
        super(source, ci);

        m_selection = new Selection[4];
        m_split = new Point();

        m_sheet = (SheetImpl) source.m_sheet.getDstCopy(ci);
        m_bookViewInfo = (BookViewInfo) source.m_bookViewInfo.getDstCopy(ci);
        // An undo copy keeps the source's serial number, while any other copy takes the number
        // from the destination book view.
        if (ci.isUndo()) {
            // undo copy uses source's value
            m_nSerialNumber = source.m_nSerialNumber;
        } else {
            m_nSerialNumber = m_bookViewInfo.getSerialNumber();
        }
    }

    protected Mutable sharedNewInstance(com.f1j.util.CopyInfo ci) {
        return new SheetViewInfo(this, ci);
    }

    /**
     * Copies every view field from the source under suppressed notification, and
     * endNoNotify(false) means the copy raises no event. The selections and split point go through
     * their own copy methods with the same CopyInfo, so references inside them map into the
     * destination.
     */
    protected void sharedCopy(Const src, com.f1j.util.CopyInfo ci) {
        SheetViewInfo source = (SheetViewInfo) src;

        beginNoNotify();
        try {
            m_bSelected = source.m_bSelected;
            Helpers.copy(source.m_selection, m_selection, ci);
            m_split.copy(source.m_split, ci);

            m_bAllowArrows = source.m_bAllowArrows;
            m_bAllowAutoFill = source.m_bAllowAutoFill;
            m_bAllowCellTextDlg = source.m_bAllowCellTextDlg;
            m_bAllowDelete = source.m_bAllowDelete;
            m_bAllowEditHeaders = source.m_bAllowEditHeaders;
            m_bAllowFillRange = source.m_bAllowFillRange;
            m_bAllowFormulas = source.m_bAllowFormulas;
            m_bAllowInCellEditing = source.m_bAllowInCellEditing;
            m_bAllowLockedCellsErrMsg = source.m_bAllowLockedCellsErrMsg;
            m_bAllowMoveRange = source.m_bAllowMoveRange;
            m_bAllowObjectSelections = source.m_bAllowObjectSelections;
            m_bAllowResize = source.m_bAllowResize;
            m_bAllowSelections = source.m_bAllowSelections;
            m_bAllowTabs = source.m_bAllowTabs;
            m_bRightToLeft = source.m_bRightToLeft;
            m_bEnterMovesDown = source.m_bEnterMovesDown;
            m_bRowMode = source.m_bRowMode;
            m_bShowColHeading = source.m_bShowColHeading;
            m_bShowFormulas = source.m_bShowFormulas;
            m_bShowGridlines = source.m_bShowGridlines;
            m_bShowGuts = source.m_bShowGuts;
            m_bShowRowHeading = source.m_bShowRowHeading;
            m_bShowZeroValues = source.m_bShowZeroValues;
            m_bUseDefaultHdrRGB = source.m_bUseDefaultHdrRGB;
            m_eShowHScrollbar = source.m_eShowHScrollbar;
            m_eShowSelections = source.m_eShowSelections;
            m_eShowVScrollbar = source.m_eShowVScrollbar;
            m_nBackColor = source.m_nBackColor;
            m_nExtraColor = source.m_nExtraColor;
            m_nLeftCol = source.m_nLeftCol;
            m_nMaxCol = source.m_nMaxCol;
            m_nMaxRow = source.m_nMaxRow;
            m_nMinCol = source.m_nMinCol;
            m_nMinRow = source.m_nMinRow;
            m_nScale = source.m_nScale;
            m_nTopRow = source.m_nTopRow;
            m_nPane = source.m_nPane;
            m_bFrozen = source.m_bFrozen;
            m_bFrozenNoSplit = source.m_bFrozenNoSplit;
            m_nSplitLeftCol = source.m_nSplitLeftCol;
            m_nSplitTopRow = source.m_nSplitTopRow;
            m_nChartSheetHorzScrollPos = source.m_nChartSheetHorzScrollPos;
            m_nChartSheetVertScrollPos = source.m_nChartSheetVertScrollPos;
            m_nFixedCol1 = source.m_nFixedCol1;
            m_nFixedCols = source.m_nFixedCols;
            m_nFixedRow1 = source.m_nFixedRow1;
            m_nFixedRows = source.m_nFixedRows;
            m_bFixedRCsInvalid = source.m_bFixedRCsInvalid;

            super.sharedCopy(src, ci);

            // For undo copies, the sheet and book view fixed by the copy constructor must be the
            // same objects this CopyInfo maps the source's references to.
            assert ci == null || !ci.isUndo() || m_sheet == source.m_sheet.getDstCopy(ci);
            assert ci == null || !ci.isUndo() || m_bookViewInfo == source.m_bookViewInfo.getDstCopy(ci);
        } finally {
            endNoNotify(false);
        }
    }


    /**
     * Wraps the general copy with a CopyInfo from getCopyInfo(), released in finally even when the
     * copy throws.
     */
    void copy(SheetViewInfo src) {
        com.f1j.util.CopyInfo ci = com.f1j.util.CopyInfo.getCopyInfo();
        try {
            copy(src, ci);
        } finally {
            ci.release();
        }
    }


    SheetImpl getSheet() {
        return m_sheet;
    }


    /**
     * Both views must belong to the same book, since the four pane selections are copied slot by
     * slot with a fresh CopyInfo.
     */
    void copySelection(SheetViewInfo other) {
        assert other.m_sheet.getBook() == m_sheet.getBook();

        CopyInfo ci = new CopyInfo();
        for (int i = 0; i < 4; i++) {
            m_selection[i].copy(other.m_selection[i], ci);
        }
    }


    void clearDrawingSelections() {
        for (int i = 0; i < 4; i++) {
            m_selection[i].clearDrawingSelection();
        }
    }


    /***
     * This method copies the scroll position, selections and frozen/split
     * pane state from another SheetViewInfo into this one.
     * All other attributes remain unchanged.
     */
    public void copyViewState(SheetViewInfo other, com.f1j.util.CopyInfo ci) {
        // Only scroll origin, selections and split/freeze fields are taken, and modified() is not
        // called, so no change notification follows this copy.
        m_nLeftCol = other.m_nLeftCol;
        m_nTopRow = other.m_nTopRow;
        for (int i = 0; i < 4; i++) {
            m_selection[i].copy(other.m_selection[i], ci);
        }

        m_nPane = other.m_nPane;
        m_split.copy(other.m_split);
        m_bFrozen = other.m_bFrozen;
        m_bFrozenNoSplit = other.m_bFrozenNoSplit;
        m_nSplitLeftCol = other.m_nSplitLeftCol;
        m_nSplitTopRow = other.m_nSplitTopRow;
    }


    public void clear() {
        for (int i = 0; i < 4; i++) {
            m_selection[i].clear();
        }
    }


    /**
     * Sets up a chart sheet view: no headings, selections mode 0, and -1 for the scale and both
     * scroll positions.
     */
    void initChartSheet() {
        m_bShowColHeading = false;
        m_bShowRowHeading = false;
        m_eShowSelections = 0;
        m_nScale = -1;
        m_nChartSheetHorzScrollPos = -1;
        m_nChartSheetVertScrollPos = -1;
    }


    /**
     * Puts the chart sheet back to a scale of 100 with both scroll positions at zero.
     */
    void resetChartSheetScale() {
        m_nScale = 100;
        m_nChartSheetHorzScrollPos = 0;
        m_nChartSheetVertScrollPos = 0;
    }


    void scaleChartSheet(short scale) {
        m_nScale = scale;
    }


    public void allowConvertFrozenToSplit() {
        m_bFrozenNoSplit = false;
    }


    /**
     * When unfreezing, the selection kept in slot 0 during the freeze is moved into slot 3. The
     * pane becomes 3 (upper-left), so the single remaining pane keeps the user's selection.
     */
    public void clearSplit() {
        if (m_bFrozen) {
            m_selection[3].copy(m_selection[0], new CopyInfo());
        }

        m_split.set(0, 0);
        m_bFrozenNoSplit = false;
        m_bFrozen = false;
        m_nPane = 3;

        modified();

        // Called after modified(), so the fixed rows and columns are rebuilt from the now unfrozen
        // state on the next read.
        invalidateFixedRCs();
    }


    /**
     * When frozen, the pane is computed from the cell position. Example: m_nTopRow 5, split.y 2,
     * split.x 0; row 6 is below 7 and gets the upper bit, and with no column split the left bit is
     * set whenever rows are split, giving pane 3; row 10 gives pane 2. When not frozen, the stored
     * m_nPane is returned.
     */
    public int pickActivePane(int row, int col) {
        if (m_bFrozen) {
            int pane = 0;

            // With no row split, the upper bit depends only on whether columns are split, so a
            // column-only freeze yields panes 3 and 1.
            if ((m_split.y > 0) ? (row < (m_nTopRow + m_split.y)) : (m_split.x > 0)) {
                pane |= kUpperPaneMask;
            }

            if ((m_split.x > 0) ? (col < (m_nLeftCol + m_split.x)) : (m_split.y > 0)) {
                pane |= kLeftPaneMask;
            }

            return pane;
        } else {
            return m_nPane;
        }
    }


    /**
     * In frozen mode the active pane follows the active cell of selection slot 0 through
     * pickActivePane.
     */
    public int getActivePane() {
        if (m_bFrozen) {
            Selection selection = m_selection[0];

            return pickActivePane(selection.getActiveRow(), selection.getActiveCol());
        } else {
            return m_nPane;
        }
    }


    public int getBackColor() {
        return m_nBackColor;
    }


    public int getChartSheetHPos() {
        return m_nChartSheetHorzScrollPos;
    }


    public int getChartSheetVPos() {
        return m_nChartSheetVertScrollPos;
    }


    public int getExtraColor() {
        return m_nExtraColor;
    }


    /**
     * Absolute index of the first column right of the freeze. Example: m_nLeftCol 2, split.x 3
     * gives 5; with no column split it returns 0.
     */
    public int getFrozenCol() {
        return (m_split.x > 0 ? (m_split.x + m_nLeftCol) : 0);
    }


    public int getFrozenColCount() {
        // Callers may use this only on a frozen view that has a column split.
        assert m_split.x > 0 && m_bFrozen;

        return m_split.x;
    }

    public int getFrozenRow() {
        return (m_split.y > 0 ? (m_split.y + m_nTopRow) : 0);
    }


    public int getFrozenRowCount() {
        assert (m_split.y > 0 && m_bFrozen);

        return m_split.y;
    }


    /**
     * Reads m_nPane directly rather than getActivePane(), so on a frozen view it reflects the
     * stored pane, not the active cell.
     */
    public int getLeftColInActivePane() {
        return (((m_nPane & kLeftPaneMask) == 0) ? m_nSplitLeftCol : m_nLeftCol);
    }


    public int getLeftColInPane(int paneID) {
        return (((paneID & kLeftPaneMask) == 0) ? m_nSplitLeftCol : m_nLeftCol);
    }


    public int getLeftColInLeftPane() {
        return m_nLeftCol;
    }


    public int getLeftColInRightPane() {
        return m_nSplitLeftCol;
    }


    public int getMaxCol() {
        return m_nMaxCol;
    }


    /**
     * A frozen left pane stops just before the first unfrozen column. Example: frozen column 5
     * gives a maximum of 4; any other pane gets m_nMaxCol.
     */
    public int getMaxCol(int pane) {
        return ((m_bFrozen && (m_split.x > 0) && ((pane & kLeftPaneMask) != 0)) ? (getFrozenCol() - 1) : m_nMaxCol);
    }


    public int getMaxRow() {
        return m_nMaxRow;
    }


    /**
     * Same rule for rows: a frozen upper pane ends one row above getFrozenRow(), and other panes
     * use m_nMaxRow.
     */
    public int getMaxRow(int pane) {
        return ((m_bFrozen && (m_split.y > 0) && ((pane & kUpperPaneMask) != 0)) ? (getFrozenRow() - 1) : m_nMaxRow);
    }


    public int getMinCol() {
        return m_nMinCol;
    }


    /**
     * With a frozen column split, right panes start at the first unfrozen column and left panes at
     * m_nLeftCol. Otherwise the global minimum applies to every pane.
     */
    public int getMinCol(int pane) {
        return ((m_bFrozen && (m_split.x > 0)) ? (((pane & kLeftPaneMask) == 0) ? getFrozenCol() : m_nLeftCol) : (m_nMinCol));
    }


    public int getMinRow() {
        return m_nMinRow;
    }


    /**
     * Row counterpart of getMinCol(int): lower panes start at getFrozenRow() and upper panes at
     * m_nTopRow.
     */
    public int getMinRow(int pane) {
        return ((m_bFrozen && (m_split.y > 0)) ? (((pane & kUpperPaneMask) == 0) ? getFrozenRow() : m_nTopRow) : (m_nMinRow));
    }


    /**
     * A frozen column split makes the frozen block's left edge the lowest selectable column, in
     * place of m_nMinCol.
     */
    public int getMinSelCol() {
        return ((m_bFrozen && (m_split.x != 0)) ? m_nLeftCol : m_nMinCol);
    }


    public int getMinSelRow() {
        return ((m_bFrozen && (m_split.y != 0)) ? m_nTopRow : m_nMinRow);
    }


    public int getMinScrollCol() {
        if (m_bFrozen) {
            getMinCol(getScrollingPane());
        }

        // Scrolling starts after any fixed columns
        int nNewCol = m_nMinCol;
        if (m_nFixedCols != 0) {
            if (nNewCol < (m_nFixedCol1 + m_nFixedCols)) {
                nNewCol = (m_nFixedCol1 + m_nFixedCols);
            }
        }

        // Never beyond the maximum column
        if (nNewCol > m_nMaxCol) {
            nNewCol = m_nMaxCol;
        }

        return nNewCol;
    }


    public int getMinScrollRow() {
        if (m_bFrozen) getMinRow(getScrollingPane());

        // Scrolling starts after any fixed rows
        int nNewRow = m_nMinRow;

        if (m_nFixedRows != 0)
            if (nNewRow < (m_nFixedRow1 + m_nFixedRows))
                nNewRow = (m_nFixedRow1 + m_nFixedRows);

        // Never beyond the maximum row
        if (nNewRow > m_nMaxRow)
            nNewRow = m_nMaxRow;

        return nNewRow;
    }


    public int getScale() {
        return m_nScale;
    }


    /**
     * Returns the only pane that scrolls on both axes. With just rows frozen that is lower-left
     * (2), with just columns frozen upper-right (1), and with both it is lower-right (0). At least
     * one split must exist.
     */
    public int getScrollingPane() {
        assert m_bFrozen;
        assert m_split.x != 0 || m_split.y != 0;

        return ((m_split.x == 0)
                ? kLeftPaneMask
                : ((m_split.y == 0)
                ? kUpperPaneMask
                : 0));
    }


    public Selection getSelection() {
        // Frozen views always keep their selection in slot 0, whatever pane is stored.
        return m_selection[(m_bFrozen ? 0 : m_nPane)];
    }


    public Selection getSelection(int index) {
        // The index is ignored while frozen; every request maps to slot 0.
        return m_selection[(m_bFrozen ? 0 : index)];
    }


    public short getShowHScrollbar() {
        return m_eShowHScrollbar;
    }


    public short getShowSelections() {
        return m_eShowSelections;
    }


    public short getShowVScrollbar() {
        return m_eShowVScrollbar;
    }


    public Point getSplit() {
        // Returns a clone, so changing the returned point cannot alter this view's split.
        return (Point) m_split.clone();
    }


    public int getSplitX() {
        return m_split.x;
    }


    public int getSplitY() {
        return m_split.y;
    }


    public int getTopRowInActivePane() {
        return (((m_nPane & kUpperPaneMask) == 0) ? m_nSplitTopRow : m_nTopRow);
    }


    public int getTopRowInPane(int paneID) {
        return (((paneID & kUpperPaneMask) == 0) ? m_nSplitTopRow : m_nTopRow);
    }


    public int getTopRowInUpperPane() {
        return m_nTopRow;
    }


    public int getTopRowInLowerPane() {
        return m_nSplitTopRow;
    }


    /***
     * This method initializes this object.
     *
     */
    public void init() {
        // Clear first
        //
        m_isDoingInit = true;
        try {
            // Clears all four selections before the defaults are set, and resets each active cell
            // below.
            clear();

            // Initialize attribute defaults
            //

            m_bSelected = false;

            m_bShowFormulas = false;
            m_bShowGridlines = true;
            m_bShowRowHeading = true;
            m_bShowColHeading = true;
            m_bShowZeroValues = true;
            m_bUseDefaultHdrRGB = true;
            m_bRightToLeft = false;
            m_bShowGuts = true;
            m_bAllowResize = true;
            m_bAllowFillRange = true;
            m_bAllowMoveRange = true;
            m_bAllowSelections = true;
            m_bAllowFormulas = true;
            m_bAllowInCellEditing = true;
            m_bAllowLockedCellsErrMsg = true;
            m_bAllowArrows = true;
            m_bAllowTabs = true;
            m_bAllowCellTextDlg = true;
            m_bAllowDelete = true;
            m_bAllowEditHeaders = true;
            m_bAllowObjectSelections = true;
            m_bAllowAutoFill = true;
            m_bRowMode = false;
            m_bEnterMovesDown = true;
            m_eShowSelections = 2;
            m_eShowHScrollbar = 2;
            m_eShowVScrollbar = 2;

            m_nMinCol = 0;
            m_nMinRow = 0;
            m_nMaxCol = 32767;
            m_nMaxRow = 1073741823;
            m_nLeftCol = 0;
            m_nTopRow = 0;
            m_nScale = 100;
            m_nBackColor = 65;
            m_nExtraColor = 67;

            // Pane 3 is upper-left, the pane that exists even with no split.
            m_nPane = 3;
            for (int i = 0; i < 4; i++) {
                m_selection[i].setActiveCell(0, 0);
            }

            // The fixed block starts empty and is marked valid, so no recompute is pending after
            // init.
            m_bFixedRCsInvalid = false;
            m_nFixedCol1 = 0;
            m_nFixedRow1 = 0;
            m_nFixedCols = 0;
            m_nFixedRows = 0;
            m_nChartSheetHorzScrollPos = -1;
            m_nChartSheetVertScrollPos = -1;

        } finally {
            m_isDoingInit = false;
        }
    }


    public boolean isAllowArrows() {
        return m_bAllowArrows;
    }


    public boolean isAllowAutoFill() {
        return m_bAllowAutoFill;
    }


    public boolean isAllowCellTextDlg() {
        return m_bAllowCellTextDlg;
    }


    public boolean isAllowDelete() {
        return m_bAllowDelete;
    }


    public boolean isAllowEditHeaders() {
        return m_bAllowEditHeaders;
    }


    public boolean isAllowFillRange() {
        return m_bAllowFillRange;
    }


    public boolean isAllowFormulas() {
        return m_bAllowFormulas;
    }


    public boolean isAllowInCellEditing() {
        return m_bAllowInCellEditing;
    }


    public boolean isAllowLockedCellsErrMsg() {
        return m_bAllowLockedCellsErrMsg;
    }


    public boolean isAllowMoveRange() {
        return m_bAllowMoveRange;
    }


    public boolean isAllowObjectSelections() {
        return m_bAllowObjectSelections;
    }


    public boolean isAllowResize() {
        return m_bAllowResize;
    }


    public boolean isAllowSelections() {
        return m_bAllowSelections;
    }


    public boolean isAllowTabs() {
        return m_bAllowTabs;
    }


    public boolean isEnterMovesDown() {
        return m_bEnterMovesDown;
    }


    public boolean isFrozenPanes() {
        return m_bFrozen;
    }


    public boolean isFrozenWithoutSplit() {
        return m_bFrozenNoSplit;
    }


    public boolean isRightToLeft() {
        return m_bRightToLeft;
    }


    public boolean isRowMode() {
        return m_bRowMode;
    }


    public boolean isShowColHeading() {
        return m_bShowColHeading;
    }

    public boolean isShowColHeading(int pane) {
        return (m_bShowColHeading && ((pane & kUpperPaneMask) != 0));
    }

    public boolean isShowFormulas() {
        return m_bShowFormulas;
    }


    public boolean isShowGridLines() {
        return m_bShowGridlines;
    }


    public boolean isShowOutlines() {
        return m_bShowGuts;
    }


    public boolean isShowRowHeading() {
        return m_bShowRowHeading;
    }

    public boolean isShowRowHeading(int pane) {
        return (m_bShowRowHeading && ((pane & kLeftPaneMask) != 0));
    }

    public boolean isShowZeroValues() {
        return m_bShowZeroValues;
    }


    public boolean isSplit() {
        return ((m_split.x > 0) || (m_split.y > 0));
    }


    public boolean isSplitX() {
        return m_split.x > 0;
    }


    public boolean isSplitY() {
        return m_split.y > 0;
    }


    public boolean isUseDefaultHdrRGB() {
        return m_bUseDefaultHdrRGB;
    }


    public boolean isVisiblePane(int pane) {
        // Pane 3 is always visible. Upper-right needs a column split, lower-left needs a row
        // split, and lower-right needs both.
        return ((((pane & kUpperPaneMask) != 0) || (m_split.y > 0))
                && (((pane & kLeftPaneMask) != 0) || (m_split.x > 0)));
    }


    public void setAllowArrows(boolean allowArrows) {
        m_bAllowArrows = allowArrows;
        modified();
    }


    /***
     * This method allows or disallows auto fill.
     *
     * ARGS:
     *   allowAutoFill -   true to allow auto fill
     */
    public void setAllowAutoFill(boolean allowAutoFill) {
        m_bAllowAutoFill = allowAutoFill;
        modified();
    }


    /***
     * This method allows or disallows the cell text dialog.
     *
     * ARGS:
     *   allowCellTextDlg  - true to allow CellText dialog editing
     *
     */
    public void setAllowCellTextDlg(boolean allowCellTextDlg) {
        m_bAllowCellTextDlg = allowCellTextDlg;
        modified();
    }


    /***
     * This method allows or disallows the deletion of
     * cells via keystrokes within a SheetView.
     *
     * ARGS:
     *   allowDelete  - true to allow cells to be deleted
     *
     */
    public void setAllowDelete(boolean allowDelete) {
        m_bAllowDelete = allowDelete;
        modified();
    }


    /***
     * This method allows or disallows updates to row and column headings.
     *
     * ARGS:
     *   allow - true to permit row/col header editing
     *
     */
    public void setAllowEditHeaders(boolean allow) {
        m_bAllowEditHeaders = allow;
        modified();
    }


    /***
     * This method allows the fill-range function.
     *
     * ARGS:
     *   allowFillRange - true to permit fill range
     */
    public void setAllowFillRange(boolean allowFillRange) {
        m_bAllowFillRange = allowFillRange;
        modified();
    }


    /***
     * This method allows cell formula editing.
     *
     * ARGS:
     *   allow - true if formula editing allowed, false otherwise
     *
     */
    public void setAllowFormulas(boolean allow) {
        m_bAllowFormulas = allow;
        modified();
    }


    public void setAllowInCellEditing(boolean allow) {
        m_bAllowInCellEditing = allow;
        modified();
    }


    public void setAllowLockedCellsErrMsg(boolean allow) {
        m_bAllowLockedCellsErrMsg = allow;
        modified();
    }


    /***
     * This method allows or disallows the move-range action.
     *
     * ARGS:
     *   moveRange - true if move range is allowed
     */
    public void setAllowMoveRange(boolean moveRange) {
        m_bAllowMoveRange = moveRange;
        modified();
    }


    /***
     * This method allows or disallows selection of book objects.
     *
     * ARGS:
     *   selections - true to allow object selection
     */
    public void setAllowObjectSelections(boolean selections) {
        m_bAllowObjectSelections = selections;
        modified();
    }


    /***
     * This method allows or disallows the ability to resize
     * rows and columns.
     *
     * ARGS:
     *    sizing - true if row and column sizing to be allowed
     *
     */
    public void setAllowResize(boolean sizing) {
        m_bAllowResize = sizing;
        modified();
    }


    /***
     * This method allows cell selection.
     *
     * ARGS:
     *   selections - true if cell selections are allowed
     */
    public void setAllowSelections(boolean selections) {
        m_bAllowSelections = selections;
        modified();
    }


    /***
     * This method allows or disallows cursor movement with the TAB key.
     *
     * ARGS:
     *   allowTabs - true to allow TAB movement in this view
     *
     */
    public void setAllowTabs(boolean allowTabs) {
        m_bAllowTabs = allowTabs;
        modified();
    }


    /***
     * This method sets the back color for this view.
     *
     * ARGS:
     *   color - New color index for the back color of this view
     *
     */
    public void setBackColor(int color) {
        m_nBackColor = color;
        modified();
    }


    public void setChartSheetHPosDirect(int pos, boolean fireFlag) {
        m_nChartSheetHorzScrollPos = pos;
    }


    public void setChartSheetVPosDirect(int pos) {
        m_nChartSheetVertScrollPos = pos;
    }


    /***
     * This method allows or dis-allows that RETURN moves down.
     *
     * ARGS:
     *    moveDown - true if RETURN moves down, false if it moves right
     */
    public void setEnterMovesDown(boolean moveDown) {
        m_bEnterMovesDown = moveDown;
        modified();
    }


    /***
     * This method sets the extra color for this view.
     *
     * ARGS:
     *   color - New color index for the extra color of this view
     *
     */
    public void setExtraColor(int color) {
        m_nExtraColor = color;
        modified();
    }


    public void setFrozen(int frozenY, int frozenX, boolean freeze) {
        // The split is stored relative to the current origin. Example: m_nTopRow 10 and frozenY 13
        // give split.y 3; the asserts require the freeze point to lie at or past that origin.
        m_split.set((frozenX - m_nLeftCol), (frozenY - m_nTopRow));

        assert m_split.x >= 0;
        assert m_split.y >= 0;

        // The lower and right panes start scrolling exactly at the freeze line.
        m_nSplitTopRow = frozenY;
        m_nSplitLeftCol = frozenX;

        // Frozen mode reads only slot 0, so on entering it the current pane's selection is carried
        // into that slot; pane 0 already lives there.
        if ((!m_bFrozen) && (m_nPane != 0)) {
            m_selection[0].copy(m_selection[m_nPane], new CopyInfo());
        }

        m_bFrozen = true;
        // The freeze flag passed in is stored inverted as the freeze-without-split flag.
        m_bFrozenNoSplit = !freeze;
        modified();

        // The clamp runs after the flags are set, so the split itself is checked against the
        // limits and the fixed block is invalidated.
        fixupRows();
        fixupCols();
    }


    void setLeftColDirect(int paneID, int leftCol) {
        // A pane without the left bit scrolls the right-hand origin. With no column split, the
        // left origin follows as well, so both origins stay equal. Example: paneID 1 with split.x
        // 0 sets both fields.
        if ((paneID & kLeftPaneMask) == 0) {
            m_nSplitLeftCol = leftCol;
        }

        if (((paneID & kLeftPaneMask) != 0) || (m_split.x == 0)) {
            m_nLeftCol = leftCol;
        }
    }


    /**
     * Returns true when fixupCols had to clamp the requested column or any related value.
     */
    boolean setLeftCol(int paneID, int leftCol) {
        setLeftColDirect(paneID, leftCol);

        return fixupCols();
    }


    void setLeftColInLeftPaneDirect(int leftCol) {
        m_nLeftCol = leftCol;
    }


    void setLeftColInRightPaneDirect(int leftCol) {
        m_nSplitLeftCol = leftCol;
    }


    public void setMaxCol(int col) {
        m_nMaxCol = col;
        // Lowering the maximum below the frozen column count removes the freeze entirely before
        // clamping.
        if (m_bFrozen && (m_split.x > m_nMaxCol)) {
            clearSplit();
        }

        fixupCols();
        modified();
    }


    public void setMaxRow(int row) {
        m_nMaxRow = row;
        if (m_bFrozen && (m_split.y > m_nMaxRow)) {
            clearSplit();
        }

        fixupRows();
        modified();
    }


    public void setMinCol(int col) {
        m_nMinCol = col;

        fixupCols();
        modified();
    }


    public void setMinRow(int row) {
        m_nMinRow = row;

        fixupRows();
        modified();
    }


    /**
     * Only a real change reports a modification.
     */
    public void setPane(int pane) {
        if (m_nPane != pane) {
            m_nPane = pane;
            modified();
        }
    }


    public void setRightToLeft(boolean val) {
        m_bRightToLeft = val;
        modified();
    }


    public void setRowMode(boolean rowMode) {
        // Only switching row mode on converts the four selections; switching it off leaves them as
        // they are.
        if (m_bRowMode != rowMode) {
            m_bRowMode = rowMode;
            if (m_bRowMode) {
                for (int i = 0; i < 4; i++) {
                    m_selection[i].setToRowMode();
                }
            }
            modified();
        }
    }


    public void setScale(int scale) {
        m_nScale = (short) scale;
        modified(4096);
    }


    public void setShowColHeading(boolean showColHeading) {
        m_bShowColHeading = showColHeading;
        modified();
    }


    /***
     * This method allows or dis-allows the display of formulas in
     * cells on this sheet.
     *
     * ARGS:
     *   show - true to display formulas
     *
     */
    public void setShowFormulas(boolean show) {
        m_bShowFormulas = show;
        modified();
    }


    /***
     * This method allows or dis-allows the display of grid lines in
     * cells on this sheet.
     *
     * ARGS:
     *   showGridlines - true to display gridlines
     *
     */
    public void setShowGridLines(boolean showGridlines) {
        m_bShowGridlines = showGridlines;
        modified();
    }


    public void setShowHScrollbar(short showAttr) {
        m_eShowHScrollbar = showAttr;
        modified();
    }


    /***
     * This method allows or dis-allows the display of row and column
     *  gutters.
     *
     * ARGS:
     *   showOutlines - true to display row/col gutters
     *
     */
    public void setShowOutlines(boolean showOutlines) {
        m_bShowGuts = showOutlines;
        modified();
    }


    public void setShowRowHeading(boolean showRowHeading) {
        m_bShowRowHeading = showRowHeading;
        modified();
    }


    public void setShowSelections(short showAttr) {
        m_eShowSelections = showAttr;
        modified();
    }


    public void setShowVScrollbar(short showAttr) {
        m_eShowVScrollbar = showAttr;
        modified();
    }


    /***
     * This method allows or dis-allows the display of zero values in
     * cells on this sheet.
     *
     * ARGS:
     *   show - true to display zero values
     *
     */
    public void setShowZeroValues(boolean show) {
        m_bShowZeroValues = show;
        modified();
    }


    public void setSplit(int splitX, int splitY) {
        // Leaving frozen mode: m_nPane is taken from the active cell while the frozen flag still
        // holds. Slot 0's selection is then copied into that pane's slot, because unfrozen views
        // read m_selection[m_nPane].
        if (m_bFrozen) {
            m_nPane = getActivePane();
            if (m_nPane != 0) {
                m_selection[m_nPane].copy(m_selection[0], new CopyInfo());
            }
        }

        // Both freeze flags are cleared here, so a frozen view becomes a plain split.
        m_split.set(splitX, splitY);
        m_bFrozenNoSplit = false;
        m_bFrozen = false;
        modified();

        invalidateFixedRCs();
    }


    public void setSplitLeftCol(int leftCol) {
        m_nSplitLeftCol = leftCol;
        fixupCols();
        modified();
    }


    public void setSplitTopRow(int topRow) {
        m_nSplitTopRow = topRow;
        fixupRows();
        modified();
    }


    /**
     * Row counterpart of setLeftColDirect: panes without the upper bit set the lower origin, and
     * the upper origin follows when there is no row split.
     */
    void setTopRowDirect(int paneID, int topRow) {
        if ((paneID & kUpperPaneMask) == 0) {
            m_nSplitTopRow = topRow;
        }
        if (((paneID & kUpperPaneMask) != 0) || (m_split.y == 0)) {
            m_nTopRow = topRow;
        }
    }


    boolean setTopRow(int paneID, int topRow) {
        setTopRowDirect(paneID, topRow);

        return fixupRows();
    }


    void setTopRowInUpperPaneDirect(int topRow) {
        m_nTopRow = topRow;
    }


    void setTopRowInLowerPaneDirect(int topRow) {
        m_nSplitTopRow = topRow;
    }

    /**
     * Clamps column state in order. The maximum is raised to at least the minimum, then m_nLeftCol
     * is kept in [min, max]. For a frozen column split, the split and the right-pane origin are
     * limited next. Fixed rows and columns are always invalidated, and the return value tells
     * whether anything changed.
     */
    private boolean fixupCols() {
        boolean fixed = false;
        if (m_nMaxCol < m_nMinCol) {
            m_nMaxCol = m_nMinCol;
            fixed = true;
        }

        if (m_nLeftCol < m_nMinCol) {
            m_nLeftCol = m_nMinCol;
            fixed = true;
        } else if (m_nLeftCol > m_nMaxCol) {
            m_nLeftCol = m_nMaxCol;
            fixed = true;
        }

        if (m_bFrozen && (m_split.x > 0)) {
            // The frozen block may not run past the maximum. Example: m_nLeftCol 10, max 12,
            // split.x 5 becomes 2.
            if (m_split.x > (m_nMaxCol - m_nLeftCol)) {
                m_split.x = (m_nMaxCol - m_nLeftCol);
                fixed = true;
            }

            // The lower bound for the right-pane origin is the value of split.x. When the split
            // collapsed to zero or below, it is reset to 0 and the bound becomes m_nMinCol.
            int leftCol = m_split.x;
            if (m_split.x <= 0) {
                m_split.x = 0;
                leftCol = m_nMinCol;
                fixed = true;
            }

            // The right-pane origin is then kept between that bound and m_nMaxCol.
            if (m_nSplitLeftCol < leftCol) {
                m_nSplitLeftCol = leftCol;
                fixed = true;
            } else if (m_nSplitLeftCol > m_nMaxCol) {
                m_nSplitLeftCol = m_nMaxCol;
                fixed = true;
            }
        }

        invalidateFixedRCs();

        return fixed;
    }


    /**
     * Row counterpart of fixupCols with the same order of clamps: max against min, m_nTopRow into
     * range, then the frozen row split and the lower-pane origin.
     */
    private boolean fixupRows() {
        boolean fixed = false;
        if (m_nMaxRow < m_nMinRow) {
            m_nMaxRow = m_nMinRow;
            fixed = true;
        }

        if (m_nTopRow < m_nMinRow) {
            m_nTopRow = m_nMinRow;
            fixed = true;
        } else if (m_nTopRow > m_nMaxRow) {
            m_nTopRow = m_nMaxRow;
            fixed = true;
        }

        if (m_bFrozen && (m_split.y > 0)) {
            // Example: m_nTopRow 20, max 22, split.y 4 becomes 2; with m_nTopRow equal to the
            // maximum, the split collapses to 0.
            if (m_split.y > (m_nMaxRow - m_nTopRow)) {
                m_split.y = (m_nMaxRow - m_nTopRow);
                fixed = true;
            }

            int topRow = m_split.y;
            if (m_split.y <= 0) {
                m_split.y = 0;
                topRow = m_nMinRow;
                fixed = true;
            }

            if (m_nSplitTopRow < topRow) {
                m_nSplitTopRow = topRow;
                fixed = true;
            } else if (m_nSplitTopRow > m_nMaxRow) {
                fixed = true;
                m_nSplitTopRow = m_nMaxRow;
            }
        }

        invalidateFixedRCs();

        return fixed;
    }


    protected final void modified() {
        modified(0);
    }


    /**
     * Outside a no-notify bracket the change is reported at once. Inside one, the attribute bits
     * are ORed together, so the single notification at the end carries every kind of change made
     * meanwhile.
     */
    protected final void modified(int attr) {
        if (m_nNoNotify == 0) {
            notifyModified(attr);
        } else {
            m_bNeedsNotified = true;
            m_notifyWhat |= attr;
        }
    }


    protected void notifyModified(int attr) {
        // Notifications are skipped until the book is initialized and for undo copies. Listeners
        // always receive the given attribute with bit 8 added.
        if (m_sheet.m_book.isInited() && !m_sheet.m_book.isUndoCopy()) {
            BookListener bookListener = m_bookViewInfo.getBookListener();
            if (bookListener != null) {
                bookListener.modified(attr | 8, 0);
            }
            // An attribute of exactly 256 on the active sheet also makes the book view propagate
            // its selection; combined bits do not match this test.
            if (attr == 256 && m_bookViewInfo.getActiveSheet() == m_sheet) {
                m_bookViewInfo.propagateSelection();
            }
        }
    }


    public void beginNoNotify() {
        // Brackets nest; only the outermost begin clears the pending flag and the gathered
        // attribute bits.
        if (m_nNoNotify++ == 0) {
            m_bNeedsNotified = false;
            m_notifyWhat = 0;
        }
    }


    public void endNoNotify(boolean notifyIfNeeded) {
        // Only the outermost end can notify, and only if asked and something changed. The pending
        // flag is cleared either way, so passing false discards the gathered change.
        if (--m_nNoNotify == 0) {
            if (notifyIfNeeded && m_bNeedsNotified) {
                notifyModified(m_notifyWhat);
            }
            m_bNeedsNotified = false;
        }
    }


    // Marks the fixed rows/cols for recomputation on next access.
    public void invalidateFixedRCs() {
        m_bFixedRCsInvalid = true;
    }


    // Recomputes the fixed rows/cols if they were invalidated.
    public void checkFixedRCs() {
        // Recomputes only when invalidated. An unfrozen view gets zero fixed rows and columns, and
        // their start fields are left untouched. A frozen view uses its frozen block. Example:
        // m_nLeftCol 4, split.x 2 gives start column 4 and count 2.
        if (m_bFixedRCsInvalid) {
            m_nFixedRows = 0;
            m_nFixedCols = 0;

            // If sheet is frozen, the frozen rows/cols form the
            // nonscrolling section
            if (m_bFrozen) {
                m_nFixedRow1 = m_nFixedCol1 = 0;
                if (m_split.x > 0) {
                    m_nFixedCol1 = m_nLeftCol; //not m_nSplitLeftCol
                    m_nFixedCols = m_split.x;
                }
                if (m_split.y > 0) {
                    m_nFixedRow1 = m_nTopRow; //not m_nSplitTopRow
                    m_nFixedRows = m_split.y;
                }
            }
            m_bFixedRCsInvalid = false;
        }
    }


    public int getFixedCol1() {
        checkFixedRCs();
        return m_nFixedCol1;
    }


    public int getFixedCols() {
        checkFixedRCs();
        return m_nFixedCols;
    }


    public int getFixedRow1() {
        checkFixedRCs();
        return m_nFixedRow1;
    }


    public int getFixedRows() {
        checkFixedRCs();
        return m_nFixedRows;
    }


    public void setFixedCol1(int col1) {
        // Resolving any pending recompute first means the explicit value set next is not
        // overwritten by a later lazy rebuild; it lasts until the next invalidation.
        checkFixedRCs();
        m_nFixedCol1 = col1;
    }


    public void setFixedCols(int cols) {
        checkFixedRCs();
        m_nFixedCols = cols;
    }


    public void setFixedRow1(int row1) {
        checkFixedRCs();
        m_nFixedRow1 = row1;
    }


    public void setFixedRows(int rows) {
        checkFixedRCs();
        m_nFixedRows = rows;
    }

    //
    // End of fixed rows and columns functionality
    //


    /***
     * This method performs all necessary checks for determining whether
     * or not in-cell cell editing is allowed
     *
     * RETURNS:
     *      true        - if in-cell cell editing is allowed
     */
    public boolean checkAllowInCellEditing() {
        // Both this view's flag and the sheet's own permission check must allow it.
        return m_bAllowInCellEditing && m_sheet.isAllowed(134217728);
    }


    boolean isSelected() {
        return m_bSelected;
    }


    /**
     * Only a real change acts. With checkActive, selecting a sheet that is not active copies the
     * active sheet's selection into this view. Deselecting asks the book view to fix up its
     * sheets.
     */
    void setSelected(boolean selected, boolean checkActive) {
        if (m_bSelected != selected) {
            m_bSelected = selected;
            if (checkActive) {
                if (selected) {
                    SheetImpl activeSheet = m_bookViewInfo.getActiveSheet();
                    if (activeSheet != m_sheet) {
                        copySelection(activeSheet.getSheetViewInfo(m_bookViewInfo));
                    }
                } else {
                    m_bookViewInfo.fixupSheets();
                }
            }
        }
    }


    void setSelectionDirect(int pane, Selection selection) {
        // No change notification is sent here.
        m_selection[pane] = selection;
    }


    BookViewInfo getBookViewInfo() {
        return m_bookViewInfo;
    }

    BookListener getBookListener() {
        return (m_bookViewInfo == null) ? null : m_bookViewInfo.getBookListener();
    }


    int getSerialNumber() {
        return m_nSerialNumber;
    }


    void resetSelection() {
        for (int i = 0; i < 4; i++) {
            // Every pane's active cell moves to the minimum row and column.
            m_selection[i].setActiveCell(m_nMinRow, m_nMinCol);
        }
        // Only the first sheet ends up selected; checkActive is false, so no selection copying or
        // sheet fixup happens.
        setSelected((m_sheet.getSheetNumber()
                == 0), false);
    }


    SheetImpl getSingleSheet() {
        // Yields the active sheet only when exactly one sheet is selected and init() is not
        // running.
        return (!m_isDoingInit && m_bookViewInfo.getSelectedSheetCount() == 1)
                ? m_bookViewInfo.getActiveSheet()
                : null;
    }


    public SheetView getAPI() {
        return m_api;
    }


    public static SheetViewInfo fromAPI(SheetView api) {
        // A null handle gives null. Any other handle must be an instance of this class's API
        // wrapper or the cast fails.
        return (api == null) ? null : ((API) api).getSheetViewInfo();
    }

    /**
     * Public facade over the outer view; each call below holds the sheet's lock for its duration
     * and releases it in finally.
     */
    private class API implements SheetView {

        SheetViewInfo getSheetViewInfo() {
            return SheetViewInfo.this;
        }


        // Locks on the sheet.
        public void getLock() {
            m_sheet.getLock();
        }


        public void releaseLock() {
            m_sheet.releaseLock();
        }


        /***
         * This method gets the associated book view of this sheet view.
         */
        public BookView getBookView() {
            getLock();

            try {
                return m_bookViewInfo.getAPI();
            } finally {
                releaseLock();
            }
        }


        /***
         * This method gets the associated sheet of this sheet view.
         *
         */
        public Sheet getSheet() {
            getLock();

            try {
                return m_sheet;
            } finally {
                releaseLock();
            }
        }


        public boolean isSheetSelected() {
            getLock();

            try {
                return SheetViewInfo.this.isSelected();
            } finally {
                releaseLock();
            }
        }


        public void setSheetSelected(boolean selected) {
            getLock();

            try {
                // Selecting is allowed only for a sheet whose hidden state is 0, and deselecting
                // only for a sheet other than the active one; any other request is ignored
                // silently.
                if (selected ? m_sheet.getHiddenState() == 0
                        : m_sheet != m_bookViewInfo.getActiveSheet()) {
                    SheetViewInfo.this.setSelected(selected, true);
                }
            } finally {
                releaseLock();
            }
        }
    }


    /**
     * Loads display flags from a record without clamping or notification. The scroll origin goes
     * into the lower/right fields when the view is already frozen and into the main fields
     * otherwise, so it depends on the freeze state having been read first.
     */
    void setOldWindow2(boolean showFormulas,
                       boolean showGridlines,
                       boolean showZeroValues,
                       boolean useDefaultHdrRGB,
                       boolean rightToLeft,
                       boolean showGuts,
                       boolean selected,
                       int topRow,
                       int leftCol, Reader reader) {
        assert Reader.Auditor.verify(reader, SheetViewInfo.class);

        m_bShowFormulas = showFormulas;
        m_bShowGridlines = showGridlines;
        m_bShowZeroValues = showZeroValues;
        m_bUseDefaultHdrRGB = useDefaultHdrRGB;
        m_bRightToLeft = rightToLeft;
        m_bShowGuts = showGuts;
        m_bSelected = selected; // no notification here

        if (m_bFrozen) {
            m_nSplitTopRow = topRow;
            m_nSplitLeftCol = leftCol;
        } else {
            m_nTopRow = topRow;
            m_nLeftCol = leftCol;
        }
    }


    /**
     * Raw load of display and freeze flags. The start of the fixed block is set from the same top
     * row and left column as the scroll origin.
     */
    void setF1Window2(boolean showFormulas,
                      boolean showGridlines,
                      boolean freeze,
                      boolean showZeroValues,
                      boolean useDefaultHdrRGB,
                      boolean rightToLeft,
                      boolean showGuts,
                      boolean freezeNoSplit,
                      boolean selected,
                      int topRow,
                      int leftCol, Reader reader) {
        assert Reader.Auditor.verify(reader, SheetViewInfo.class);

        m_bShowFormulas = showFormulas;
        m_bShowGridlines = showGridlines;
        m_bFrozen = freeze;
        m_bShowZeroValues = showZeroValues;
        m_bUseDefaultHdrRGB = useDefaultHdrRGB;
        m_bRightToLeft = rightToLeft;
        m_bShowGuts = showGuts;
        m_bFrozenNoSplit = freezeNoSplit;
        m_bSelected = selected; // no notification here

        m_nTopRow = topRow;
        m_nFixedRow1 = m_nTopRow;
        m_nLeftCol = leftCol;
        m_nFixedCol1 = m_nLeftCol;
    }


    /**
     * Like setF1Window2, but a single flag controls both row and column headings.
     */
    void setWindow2(boolean showFormulas,
                    boolean showGridlines,
                    boolean showRowColHeadings,
                    boolean freeze,
                    boolean showZeroValues,
                    boolean useDefaultHdrRGB,
                    boolean rightToLeft,
                    boolean showGuts,
                    boolean freezeNoSplit,
                    boolean selected,
                    int topRow,
                    int leftCol, Reader reader) {
        assert Reader.Auditor.verify(reader, SheetViewInfo.class);

        m_bShowFormulas = showFormulas;
        m_bShowGridlines = showGridlines;
        m_bShowColHeading = showRowColHeadings;
        m_bShowRowHeading = showRowColHeadings;
        m_bFrozen = freeze;
        m_bShowZeroValues = showZeroValues;
        m_bUseDefaultHdrRGB = useDefaultHdrRGB;
        m_bRightToLeft = rightToLeft;
        m_bShowGuts = showGuts;
        m_bFrozenNoSplit = freezeNoSplit;
        m_bSelected = selected; // no notification here

        m_nTopRow = topRow;
        m_nFixedRow1 = m_nTopRow;
        m_nLeftCol = leftCol;
        m_nFixedCol1 = m_nLeftCol;
    }


    /**
     * Rebuilds a freeze-without-split from fixed-block counts. Example: fixedRows 2 at row 5 and
     * fixedCols 0 give topRow 5, split (0, 2) and a frozen view; with both counts zero the view
     * stays unfrozen.
     */
    void setOldFrozenPanes(int fixedCol1,
                           int fixedCols,
                           int fixedRow1,
                           int fixedRows, Reader reader) {
        assert Reader.Auditor.verify(reader, SheetViewInfo.class);

        m_split.set(0, 0);
        m_nFixedCol1 = fixedCol1;
        m_nFixedCols = fixedCols;
        m_nFixedRow1 = fixedRow1;
        m_nFixedRows = fixedRows;

        if (m_nFixedRows > 0) {
            m_nTopRow = m_nFixedRow1;
            m_split.y = m_nFixedRows;
            m_bFrozenNoSplit = true; // presume always freeze w/o split
            m_bFrozen = true;
        }
        if (m_nFixedCols > 0) {
            m_nLeftCol = m_nFixedCol1;
            m_split.x = m_nFixedCols;
            m_bFrozenNoSplit = true; // presume always freeze w/o split
            m_bFrozen = true;
        }

        // The pane bit is set for each axis without a split. The example above gives pane 2, both
        // axes split give pane 0, and neither gives pane 3.
        m_nPane = 0;
        m_nPane |= ((m_split.x == 0) ? kLeftPaneMask : 0);
        m_nPane |= ((m_split.y == 0) ? kUpperPaneMask : 0);

        // Forces the fixed fields to be recomputed from the new freeze state on the next read.
        m_bFixedRCsInvalid = true;
    }


    void setF1WindowInfo(int backColor,
                         int extraColor,
                         int maxCol,
                         int maxRow,
                         short showSelections,
                         short showHScroll,
                         short showVScroll,
                         boolean allowsizing,
                         boolean allowFillRange,
                         boolean allowMoveRange,
                         boolean allowSelections,
                         boolean allowFormulas,
                         boolean allowEditOnScreen,
                         boolean showRowHeading,
                         boolean showColHeading,
                         boolean allowArrows,
                         boolean allowTabs,
                         boolean scrollEndRow,
                         boolean allowDeletions,
                         boolean orthoMovement, Reader reader) {
        assert Reader.Auditor.verify(reader, SheetViewInfo.class);

        // The stored colors are replaced by the nearest palette indexes, passing 65 and 67, the
        // same values init() uses as defaults.
        PaletteImpl palette = getSheet().getBook().getPalette();
        m_nBackColor = palette.getNearestPaletteIndex(backColor, 65);
        m_nExtraColor = palette.getNearestPaletteIndex(extraColor, 67);
        m_nMaxCol = maxCol;
        m_nMaxRow = maxRow;
        m_eShowSelections = showSelections;
        m_eShowHScrollbar = showHScroll;
        m_eShowVScrollbar = showVScroll;
        m_bAllowResize = allowsizing;
        m_bAllowFillRange = allowFillRange;
        m_bAllowMoveRange = allowMoveRange;
        m_bAllowSelections = allowSelections;
        m_bAllowFormulas = allowFormulas;
        m_bAllowInCellEditing = allowEditOnScreen;
        m_bShowRowHeading = showRowHeading;
        m_bShowColHeading = showColHeading;
        m_bAllowArrows = allowArrows;
        m_bAllowTabs = allowTabs;
        // The scrollEndRow flag is stored as row mode and orthoMovement as enter-moves-down.
        m_bRowMode = scrollEndRow;
        m_bAllowDelete = allowDeletions;
        m_bEnterMovesDown = orthoMovement;
    }


    /**
     * Raw load of split, lower/right origin and stored pane. The fixed counts copy the split
     * directly, with no fixup or notification.
     */
    void setPane(int colSplitPos,
                 int rowSplitPos,
                 int topRow,
                 int leftCol,
                 int pane, Reader reader) {
        assert Reader.Auditor.verify(reader, SheetViewInfo.class);

        m_split.x = colSplitPos;
        m_split.y = rowSplitPos;
        m_nSplitTopRow = topRow;
        m_nSplitLeftCol = leftCol;
        m_nPane = pane;

        m_nFixedRows = m_split.y;
        m_nFixedCols = m_split.x;
    }


    void setF1WindowInfo2(int minCol, int minRow, Reader reader) {
        assert Reader.Auditor.verify(reader, SheetViewInfo.class);

        m_nMinCol = minCol;
        m_nMinRow = minRow;
    }


    void setF1WindowInfo2Colors(int backColor, int extraColor, Reader reader) {
        assert Reader.Auditor.verify(reader, SheetViewInfo.class);

        m_nBackColor = backColor;
        m_nExtraColor = extraColor;
    }


    void setF1WindowInfo2Ex(boolean headersEditable,
                            boolean objectSelectable,
                            boolean fillDragCopies, Reader reader) {
        assert Reader.Auditor.verify(reader, SheetViewInfo.class);

        m_bAllowEditHeaders = headersEditable;
        m_bAllowObjectSelections = objectSelectable;
        m_bAllowAutoFill = fillDragCopies;
    }


    /**
     * Sets both limits to zero without the usual fixupCols/fixupRows clamping.
     */
    void clearMaxRowAndCol(Reader reader) {
        assert Reader.Auditor.verify(reader, SheetViewInfo.class);

        m_nMaxCol = 0;
        m_nMaxRow = 0;
    }


    void setScaleDirect(short scale, Reader reader) {
        assert Reader.Auditor.verify(reader, SheetViewInfo.class);

        m_nScale = scale;
    }


    private CompatibilityMode getCompatibilityMode() {
        return m_sheet.m_book.getCompatibilityMode();
    }


    /***
     * This method is true if editing of headers is allowed and the
     * book's compatibility mode permits it.
     */
    public boolean isCompatibleAllowEditHeaders() {
        return m_bAllowEditHeaders && Compatibility.canEditHeaders(getCompatibilityMode());
    }


    /***
     * This method returns the smaller of the user-defined max row and the
     * last row allowed by the book's compatibility mode.
     *
     * @return the maximum row for this view.
     */
    public int getCompatibleMaxRow() {
        // The smaller of the view's limit and the last row the compatibility mode allows. Example:
        // a mode allowing 65536 rows caps m_nMaxRow at 65535.
        return Math.min(m_nMaxRow, Compatibility.getCompatibleRows(getCompatibilityMode()) - 1);
    }


    /**
     * Frozen upper panes stop above the frozen row; other panes use the compatibility-capped
     * maximum.
     */
    public int getCompatibleMaxRow(int pane) {
        return ((m_bFrozen && (m_split.y > 0) && ((pane & kUpperPaneMask) != 0))
                ? (getFrozenRow() - 1)
                : getCompatibleMaxRow());
    }


    public int getCompatibleMaxCol() {
        return Math.min(m_nMaxCol, Compatibility.getCompatibleCols(getCompatibilityMode()) - 1);
    }


    /**
     * Column counterpart: frozen left panes end just before getFrozenCol(), otherwise the capped
     * maximum column applies.
     */
    public int getCompatibleMaxCol(int pane) {
        return ((m_bFrozen && (m_split.x > 0) && ((pane & kLeftPaneMask) != 0))
                ? (getFrozenCol() - 1)
                : getCompatibleMaxCol());
    }


    RWSheetView getRWSheetViewInfo(RWBase sharedInfo) {
        return new RWSheetViewImpl(sharedInfo);
    }

    /**
     * Read/write view of the outer object built on shared RWBase state. Its setters load raw
     * values through the outer Reader methods.
     */
    private final class RWSheetViewImpl extends RWBase implements RWSheetView {

        private RWSheetViewImpl(RWBase sharedInfo) {
            super(sharedInfo);
        }


        public void setPane(boolean frozen,
                            boolean frozenNoSplit,
                            int frozenX, int frozenY,
                            int topRow, int leftCol,
                            int activePaneIdx) {
            // The raw load always runs first. A frozen record then only sets the freeze flags
            // directly. An unfrozen one goes through setSplit, which sets the split again, clears
            // both freeze flags, reports a modification and invalidates the fixed block.
            SheetViewInfo.this.setPane(frozenX, frozenY, topRow, leftCol, activePaneIdx, m_reader);
            if (frozen) {
                SheetViewInfo.this.m_bFrozen = true;
                SheetViewInfo.this.m_bFrozenNoSplit = frozenNoSplit;
            } else {
                SheetViewInfo.this.setSplit(frozenX, frozenY);
            }
        }


        public void setSelection(int paneIdx, TCell active, int activeSheetPos, TArea[] areas) {
            // A new selection is built from the areas, gets the active cell only when one is
            // given, and replaces the pane's slot without notification.
            Selection selection = new Selection(SheetViewInfo.this);
            Region region = new Region();
            for (TArea area : areas) {
                region.add(area);
            }
            selection.setSelection(region);
            if (active != null) selection.setActive(active.getRow(), active.getCol());
            SheetViewInfo.this.setSelectionDirect(paneIdx, selection);
        }


        public boolean isSelected() {
            return SheetViewInfo.this.isSelected();
        }


        public boolean usesDefaultGridColor() {
            return SheetViewInfo.this.isUseDefaultHdrRGB();
        }


        public boolean isRightToLeft() {
            return SheetViewInfo.this.isRightToLeft();
        }


        public boolean isShowFormulas() {
            return SheetViewInfo.this.isShowFormulas();
        }


        public boolean isShowGridLines() {
            return SheetViewInfo.this.isShowGridLines();
        }


        public boolean isShowOutline() {
            return SheetViewInfo.this.isShowOutlines();
        }


        public boolean isShowRowHeaders() {
            return SheetViewInfo.this.isShowRowHeading();
        }


        public boolean isShowColHeaders() {
            return SheetViewInfo.this.isShowColHeading();
        }


        public boolean isShowZeros() {
            return SheetViewInfo.this.isShowZeroValues();
        }


        public TCell getTopLeftCell() {
            return new TCell(SheetViewInfo.this.getTopRowInUpperPane(), SheetViewInfo.this.getLeftColInLeftPane());
        }


        public TCell getSplitTopLeftCell() {
            return new TCell(SheetViewInfo.this.getTopRowInLowerPane(), SheetViewInfo.this.getLeftColInRightPane());
        }


        public int getZoomScale() {
            return SheetViewInfo.this.getScale();
        }


        public int getActivePane() {
            return SheetViewInfo.this.getActivePane();
        }


        public boolean isSplit() {
            return SheetViewInfo.this.isSplit();
        }


        public boolean isFrozen() {
            return SheetViewInfo.this.isFrozenPanes();
        }


        public boolean isFrozenWithoutSplit() {
            return SheetViewInfo.this.isFrozenWithoutSplit();
        }


        public int getSplitX() {
            return SheetViewInfo.this.getSplitX();
        }


        public int getSplitY() {
            return SheetViewInfo.this.getSplitY();
        }


        public TCell getActiveCell(int paneIdx) {
            // Reads the slot for the given index directly, unlike getSelection(int), which
            // redirects frozen views to slot 0.
            Selection selection = SheetViewInfo.this.m_selection[paneIdx];
            return new TCell(selection.getActiveRow(), selection.getActiveCol());
        }


        public int getActiveCellId(int paneIdx) {
            Selection selection = SheetViewInfo.this.m_selection[paneIdx];
            TCell active = getActiveCell(paneIdx);
            TArea.Array areas = selection.getAreas();
            // Scans the areas from last to first and returns the highest index whose area contains
            // the active cell. Example: areas 0 and 1 both contain it gives 1; if none contains
            // it, 0 is returned.
            for (int areaIdx = areas.getSize() - 1; areaIdx >= 0; areaIdx--) {
                if (areas.get(areaIdx).contains(active)) return areaIdx;
            }
            return 0;
        }


        public TArea[] getSelectedAreas(int paneIdx) {
            return (TArea[]) SheetViewInfo.this.m_selection[paneIdx].getAreas().toArray();
        }
    }
}
