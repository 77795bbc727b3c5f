/*
 * Keeps the per-window view state of a workbook: the window rectangle, display flags, the active
 * sheet, which sheet tabs are selected, and the edit bar layout. Selection for each sheet is held
 * in a SheetViewInfo that the book looks up for this view, and fixupSheets brings those flags and
 * the active sheet back into agreement. Public setters change a field and then call modified,
 * which passes change flags to a weakly held BookListener, but only when the book is inited and is
 * not an undo copy. The reader-side Direct setters store values without notifying and clear
 * m_sheet, so fixupSheets must run before the active sheet is used. The API and RWBookViewImpl
 * inner classes expose this state: API wraps each call in the book lock, and RWBookViewImpl serves
 * file reading and writing.
 */
package com.f1j.ss;

import com.obvivio.util.Debug;
import com.f1j.impl.paint.Rect;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1InternalError;
import com.f1j.util.InvalidIndexException;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;
import com.f1j.util.Reader;

import java.io.Serializable;
import java.lang.ref.WeakReference;

public final class BookViewInfo extends AbstractViewInfo implements Serializable {

    /**
     * One wrapper is created per view and is returned by getAPI, so fromAPI can map it back to
     * this object.
     */
    private final API m_api = new API();

    // positionWidth ("Namebox" width) default
    private static final int kDefaultPositionWidth = 96;

    /**
     * Because the reference is weak, the listener can vanish when nothing else holds it.
     * getBookListener then returns null, and both modified and isUsed handle that case. It is null
     * in undo copies.
     */
    final private WeakReference m_bookListener; // No destroy method to cause strong reference.
    private int m_nViewIndex;
    /**
     * Taken from the book's counter when the view is built. The undo-copy constructor carries it
     * over, so a copy keeps the same number as its source.
     */
    private final int m_nSerialNumber;
    private boolean m_bScrollToLastRC;

    // Information about the view as a whole.
    private final Rect m_rcWindow = new Rect();
    private boolean m_bHidden;
    private boolean m_bIconic;
    private boolean m_bShowTypeMarkers;
    private boolean m_bShowEditBar;
    private boolean m_bShowEditBarCellRef;
    private boolean m_bAllowDesigner;
    private boolean m_bAllowShortcutMenus;
    private boolean m_bBorder;

    /**
     * Active sheet index. It is paired with m_sheet below, and the two can disagree until
     * fixupSheets runs, because the Direct setters set only the index.
     */
    private int m_nSheet;
    private int m_nFirstShownSheetTab;
    private double m_sheetTabRatio;
    private short m_eShowTabs;

    // visual states for BookViewImpl (F1Book).
    private boolean m_isEditBarMinimized;
    private int     m_editBarRows;
    private int     m_editBarPositionWidth;
    private double  m_editBarSplitXRatio;
    private int     m_editBarSplitRow;

    private final transient BookImpl m_book;
    /**
     * Null after setActiveSheetDirect or setWindowInfoDirect, and after resetSelection or init on
     * a book with no sheet 0. getActiveSheetViewInfo and propagateSelection need it set.
     */
    private SheetImpl m_sheet;

    BookViewInfo(BookImpl book) {
        this(book, null);
    }

    /**
     * The listener may be null, as the one-argument constructor passes. A null listener simply
     * makes getBookListener return null, so modified notifies nobody.
     */
    BookViewInfo(BookImpl book, BookListener listener) {
        m_book = book;
        m_bookListener = new WeakReference(listener);
        m_nSerialNumber = m_book.getNextViewInfoSerialNumber();
    }

    /**
     * Used only to build undo-save copies: any other CopyInfo is rejected. The copy has no
     * listener and shares the source book. Only the view index and serial number are set here, and
     * the remaining state arrives later through sharedCopy.
     */
    protected BookViewInfo(BookViewInfo src, CopyInfo cpi) {
        super(src, cpi);
        assert cpi != null && cpi.isUndo();
        if (cpi == null || !cpi.isUndoSave()) {
            throw new UnsupportedOperationException();
        }
        m_bookListener = null;
        m_book = src.m_book;

        m_nViewIndex = src.m_nViewIndex;
        m_nSerialNumber = src.m_nSerialNumber;
    }

    protected Mutable sharedNewInstance(CopyInfo cpi) {
        return new BookViewInfo(this, cpi);
    }

    protected void sharedCopy(Const other, CopyInfo cpi) {
        // For undo copies, the target must already carry the same view index and serial number as
        // the source, as the undo constructor guarantees.
        assert cpi == null || !cpi.isUndo() || m_nViewIndex == ((BookViewInfo)other).m_nViewIndex;
        assert cpi == null || !cpi.isUndo() || m_nSerialNumber == ((BookViewInfo)other).m_nSerialNumber;

        BookViewInfo src = (BookViewInfo)other;
        m_rcWindow.copy(src.m_rcWindow, cpi);
        m_bHidden = src.m_bHidden;
        m_bIconic = src.m_bIconic;
        m_bScrollToLastRC = src.m_bScrollToLastRC;
        m_bShowTypeMarkers = src.m_bShowTypeMarkers;
        m_bShowEditBar = src.m_bShowEditBar;
        m_bShowEditBarCellRef = src.m_bShowEditBarCellRef;
        m_bAllowDesigner = src.m_bAllowDesigner;
        m_bAllowShortcutMenus = src.m_bAllowShortcutMenus;
        m_bBorder = src.m_bBorder;
        m_nSheet = src.m_nSheet;
        m_nFirstShownSheetTab = src.m_nFirstShownSheetTab;
        m_sheetTabRatio = src.m_sheetTabRatio;
        m_eShowTabs = src.m_eShowTabs;

        m_isEditBarMinimized    = src.m_isEditBarMinimized;
        m_editBarRows           = src.m_editBarRows;
        m_editBarPositionWidth  = src.m_editBarPositionWidth;
        m_editBarSplitXRatio    = src.m_editBarSplitXRatio;
        m_editBarSplitRow       = src.m_editBarSplitRow;

        // m_sheet is mapped after the base copy. When a CopyInfo is given, the copy points at the
        // sheet's counterpart from getDstCopy instead of the source book's sheet. With no CopyInfo
        // it shares the same sheet object.
        super.sharedCopy(other, cpi);
        m_sheet = cpi != null && src.m_sheet != null ?
            (SheetImpl)src.m_sheet.getDstCopy(cpi) : src.m_sheet;
    }

    public void clear() {
    }

    public void copy(BookViewInfo src) {
        copy(src, null);
    }

    /**
     * Returns null once the listener has been collected or clearBookListener has run. Must not be
     * called on an undo copy, whose reference field is null.
     */
    BookListener getBookListener() {
        assert m_bookListener != null;
        return (BookListener)m_bookListener.get();
    }

    void clearBookListener() {
        m_bookListener.clear();
    }

    /**
     * Copies only the active sheet and the first shown tab, with no notification. With a CopyInfo
     * the source must have a non-null active sheet, because getDstCopy is called on it without a
     * check.
     */
    public void copyViewState(BookViewInfo src, CopyInfo cpi) {
        m_nSheet = src.m_nSheet;
        m_sheet = cpi == null ? src.m_sheet : (SheetImpl)src.m_sheet.getDstCopy(cpi);
        m_nFirstShownSheetTab = src.m_nFirstShownSheetTab;
    }

    public int getFirstShownSheetTab() {
        return m_nFirstShownSheetTab;
    }

    /**
     * Counts selected tabs by asking each sheet's view info. For example, with sheets 0 to 3 and
     * sheets 1 and 3 selected, it returns 2.
     */
    public int getSelectedSheetCount() {
        int cSelected = 0;
        // Count the number of selected sheets by progressivly examining the
        // selected state of all the sheets.
        for (int i = m_book.getSheetCount(); i-- > 0; ) {
            if (getSheetViewInfo(i).isSelected())
                ++cSelected;
        }
        return cSelected;
    }

    //----------------------------------------------------------------;
    //
    //  clearDrawingSelections
    //
    //----------------------------------------------------------------;
    private void clearDrawingSelections()
    //----------------------------------------------------------------;
    {
        // Only selected sheets are touched, so drawing selections on unselected sheets survive
        // grouping.
        for (int i = m_book.getSheetCount(); i-- > 0; ) {
            if (getSheetViewInfo(i).isSelected())
                getSheetViewInfo(i).clearDrawingSelections();
        }  // for
    }

    int getSerialNumber() {
        return m_nSerialNumber;
    }

    public double getSheetTabRatio() {
        return m_sheetTabRatio;
    }

    public short getShowTabs() {
        return m_eShowTabs;
    }

    /**
     * Creates a sheet view info for every existing sheet. fixupSheets is run only when the book is
     * already inited, so a view added while loading waits for a later fixup.
     */
    void init(int nViewIndex) {
        m_nViewIndex = nViewIndex;
        for (int i = 0; i < m_book.getSheetCount(); ++i)
            m_book.getSheetImpl(i).createSheetViewInfo(this);

        if (m_book.isInited()) {
            fixupSheets();
        }
    }

    /**
     * Moves the view back to sheet 0, selected and first in the tab strip. When sheet 0 does not
     * exist, m_sheet stays null and no fixup or selection happens.
     */
    void resetSelection() {
        m_nFirstShownSheetTab = 0;
        m_nSheet = 0;
        m_sheet = (SheetImpl)m_book.getSheet(0);
        if (m_sheet != null) {
            fixupSheets();
            setSheetSelected(0, true);
        }
    }

    /**
     * Sets every display flag and the edit bar layout to defaults, then selects sheet 0 the same
     * way resetSelection does. Row count 4 and split row 1 match what setEditBarRows uses when the
     * bar is minimized.
     */
    public void init() {
        clear();

        m_eShowTabs = 1;
        m_isEditBarMinimized = true;
        m_bShowEditBar = m_bBorder = true;
        m_bShowEditBarCellRef = m_bScrollToLastRC = true;
        m_bAllowShortcutMenus = m_bAllowDesigner = true;
        m_bShowTypeMarkers = m_bIconic = m_bHidden = false;
        m_sheetTabRatio = .6;
        m_editBarRows = 4;

        m_editBarPositionWidth = kDefaultPositionWidth;
        m_editBarSplitXRatio   = .50;
        m_editBarSplitRow      = 1;

        m_rcWindow.set(0, 0, (int)(240 * 12 * 1.0), (int)(240 * 6 * 1.0)); // 12" X 6"

        m_nFirstShownSheetTab = 0;
        m_nSheet = 0;
        m_sheet = (SheetImpl)m_book.getSheet(0);
        if (m_sheet != null) {
            fixupSheets();
            setSheetSelected(0, true);
        }
    }

    /**
     * Removes this view's SheetViewInfo from every sheet. Nothing here clears the listener or
     * notifies anyone.
     */
    void destroy() {
        for (int i = 0; i < m_book.getSheetCount(); ++i)
            m_book.getSheetImpl(i).destroySheetViewInfo(this);
    }

    public boolean isAllowDesigner() {
        return m_bAllowDesigner;
    }

    public boolean isAllowShortcutMenus() {
        return m_bAllowShortcutMenus;
    }

    public boolean isBorder() {
        return m_bBorder;
    }

    public boolean isScrollToLastRC() {
        return m_bScrollToLastRC;
    }

    /**
     * Indices at or beyond the sheet count answer false without touching any view info. Negative
     * indices are passed through to getSheetViewInfo.
     */
    public boolean isSheetSelected(int nSheet) {
        return nSheet < m_book.getSheetCount() && getSheetViewInfo(nSheet).isSelected();
    }

    public boolean isShowEditBar() {
        return m_bShowEditBar;
    }

    public boolean isShowEditBarCellRef() {
        return m_bShowEditBarCellRef;
    }

    public boolean isShowTypeMarkers() {
        return m_bShowTypeMarkers;
    }

    public void setAllowDesigner(boolean bAllowDesigner) {
        m_bAllowDesigner = bAllowDesigner;
        modified();
    }

    public void setAllowShortcutMenus(boolean bAllowShortcutMenus) {
        m_bAllowShortcutMenus = bAllowShortcutMenus;
        modified();
    }

    public void setBorder(boolean bBorder) {
        m_bBorder = bBorder;
        modified();
    }

    /**
     * Makes a sheet active. If that sheet was not selected, every other sheet is deselected so
     * that only it is selected, through setOneSheetSelected, which does not notify each sheet. A
     * notification is then sent with type 2 and detail 2048. If the sheet was already selected,
     * any grouped selection is left as it is.
     */
    public void setActiveSheet(int nSheetNum) {
        m_nSheet = nSheetNum;
        m_sheet = (SheetImpl)m_book.getSheet(nSheetNum);

        // The new active sheet must be selected.
        if (!isSheetSelected(nSheetNum))
            setOneSheetSelected(nSheetNum);

           // The sheet selection and/or configuration was potentially changed.
        modified(2, 2048);
    }

    /**
     * Notifies only on a real change, using the single flag 262144.
     */
    public void setFirstShownSheetTab(int nSheetNum) {
        if (nSheetNum != m_nFirstShownSheetTab) {
            m_nFirstShownSheetTab = nSheetNum;
            modified(262144);
        }
    }

    /**
     * Walks from the last sheet down, selecting nSheetNum and deselecting the rest. Each call to
     * setSheetSelected acts only when the state really changes and calls modified on each change.
     * Per-sheet notifications and the clearing of drawing selections are turned off.
     */
    public void setOneSheetSelected(int nSheetNum) {
        for (int i = m_book.getSheetCount(); i-- > 0; ) {
            // Notify none and leave drawing selections alone
            setSheetSelected(i, i == nSheetNum, false, false);
        }
    }

    public void setScrollToLastRC(boolean bScrollToLastRC) {
        m_bScrollToLastRC = bScrollToLastRC;
        modified();
    }

    public void setSheetSelected(int nSheetNum, boolean bSelected) {
        setSheetSelected(nSheetNum, bSelected, true);
    }

    public void setSheetSelected(int nSheetNum, boolean bSelected, boolean bNotify) {
        setSheetSelected(nSheetNum, bSelected, bNotify, true);
    }

    /**
     * Does nothing when the sheet already has the requested state. After a change, if the flag
     * allows and at least two sheets are now selected, drawing selections on every selected sheet
     * are cleared. For example, selecting sheet 2 while sheet 0 is selected gives a count of 2, so
     * both sheets lose their drawing selections.
     */
    public void setSheetSelected(int nSheetNum, boolean bSelected, boolean bNotify, boolean clearDrawingsSelections) {
        if (bSelected != isSheetSelected(nSheetNum)) {
            // The sheet o' interest has changed.
            getSheetViewInfo(nSheetNum).setSelected(bSelected, bNotify);
            // Clear the drawing selections of all selected sheets if more than 1 sheet is selected.

            if (clearDrawingsSelections && getSelectedSheetCount() > 1)
                clearDrawingSelections();

            modified();
        }
    }

    /**
     * Compares exactly with !=, so only a different double triggers modified.
     */
    public void setSheetTabRatio(double ratio) {
        if (ratio != m_sheetTabRatio) {
            m_sheetTabRatio = ratio;
            modified();
        }
    }

    public void setShowEditBar(boolean bShow) {
        if (m_bShowEditBar != bShow) {
            m_bShowEditBar = bShow;
            modified();
        }
    }

    public void setShowEditBarCellRef(boolean bShowCellRef) {
        m_bShowEditBarCellRef = bShowCellRef;
        modified();
    }

    public void setShowTabs(short eShowTabs) {
        m_eShowTabs = eShowTabs;
        modified();
    }

    public void setShowTypeMarkers(boolean bShowTypeMarkers) {
        m_bShowTypeMarkers = bShowTypeMarkers;
        modified();
    }

    // Return the index of a visible sheet nearest nSheet.  The returned sheet
    // index should normally be the same as nSheet but in the case where the
    // nSheet sheet is hidden the nearest visible sheet is returned, bounded
    // by 0 and the max sheet number.
    private int findNearestVisibleSheet(int nSheetNum) {
        if (nSheetNum >= m_book.getSheetCount())
            nSheetNum = m_book.getSheetCount() - 1;

        if (m_book.getSheet(nSheetNum).getHiddenState() != 0) {
            // Are visible sheets available beyond this sheet?
            while (nSheetNum < m_book.getSheetCount() - 1 && m_book.getSheet(++nSheetNum).getHiddenState() != 0) {
            }

            // No more sheets down the line; try up the line.
            while (m_book.getSheet(nSheetNum).getHiddenState() != 0) {
                assert nSheetNum > 0;
                --nSheetNum;
            }
        }
        return nSheetNum;
    }

    /**
     * Called after loading, after sheet changes and from setSheetsSelected. It makes sure each
     * sheet has a view info for this view and deselects hidden sheets. It then resolves the active
     * sheet, makes sure it is selected and copies its selection to the other selected sheets. It
     * finishes by notifying.
     */
    void fixupSheets() {
        // Make sure every sheet has a view info for this view and set any
        // hidden sheets to be unselected.
        for (int i = m_book.getSheetCount(); i-- > 0; ) {
            SheetImpl pS = m_book.getSheetImpl(i);
            SheetViewInfo pSVI = pS.getSheetViewInfo(this);
            // A view info found for this view that belongs to another BookViewInfo is replaced
            // rather than reused.
            if (pSVI == null || pSVI.getBookViewInfo() != this)
                pSVI = pS.createSheetViewInfo(this);
            if (pS.getHiddenState() != 0)  // Test to see if it is "hidden".
            {
                pSVI.setSelected(false, false);
            }
        }

        // If necessary replace the active sheet with what we're sure is
        // actually an active sheet.
        if (m_sheet != null) {
            // The active sheet stays only if the object is still in the book and visible. Its
            // index is then refreshed, since sheets may have been inserted or removed before it.
            // Otherwise m_sheet is cleared so the fallback below chooses a sheet.
            int nSheet = -1;
            for (int i = m_book.getSheetCount(); nSheet < 0 && i-- > 0;) {
                SheetImpl pS = m_book.getSheetImpl(i);
                if (pS == m_sheet && pS.getHiddenState() == 0) {    // Test to see if it is "hidden".
                    nSheet = i;
                }
            }
            if (nSheet < 0)
                m_sheet = null;
            else
                m_nSheet = nSheet;
        }

        // Trace, with four sheets and m_nSheet 2 where sheet 2 is now hidden. The first loop finds
        // no selected sheet at index 2 or above. The second loop scans 1 and then 0, and picks 0
        // if it is selected. If no sheet is selected, the same two scans look for a visible sheet
        // instead.
        if (m_sheet == null) {
            // The active sheet is either no longer valid or not currently
            // selected.  So choose the next selected sheet at or after the
            // active sheet index.  If none exist, choose the nearest selected
            // sheet below it, from the highest to the lowest.
            int nSheet = -1;
            for (int i = m_nSheet;nSheet < 0 && i < m_book.getSheetCount(); ++i) {
                if (getSheetViewInfo(i).isSelected()) {
                    nSheet = i;
                }
            }
            // Math.min keeps the downward scan in range when m_nSheet is beyond the last sheet,
            // for example after sheets were deleted.
            for (int i = Math.min(m_nSheet, m_book.getSheetCount()); nSheet < 0 && i-- > 0;) {
                if (getSheetViewInfo(i).isSelected())
                    nSheet = i;
            }
            // Nothing was selected so we take the next visible sheet at or
            // after the active sheet index.  If none exist, go to nearer
            // sheets from the highest to the lowest.
            for (int i = m_nSheet; nSheet < 0 && i < m_book.getSheetCount(); ++i) {
                if (m_book.getSheetImpl(i).getHiddenState() == 0)    // Test to see if it is "hidden".
                    nSheet = i;
            }
            for (int i = Math.min(m_nSheet, m_book.getSheetCount()); nSheet < 0 && i-- > 0;) {
                if (m_book.getSheetImpl(i).getHiddenState() == 0)    // Test to see if it is "hidden".
                    nSheet = i;
            }
            // If no sheet qualified, for instance when every sheet is hidden, index 0 is used.
            m_nSheet = Math.max(nSheet, 0);
            m_sheet = m_book.getSheetImpl(m_nSheet);
        }

        if (!isSheetSelected(m_nSheet))
            setOneSheetSelected(m_nSheet);

        propagateSelection();
        modified();
    }

    // Notify the listener that this object has changed
    void modified() {
        // Sends the flags 2 and 262144 together, which are the values setActiveSheet and
        // setFirstShownSheetTab send separately.
        modified(262146);
    }

    void modified(int grfChangeType) {
        modified(grfChangeType, 0);
    }

    //----------------------------------------------------------------;
    //
    //  modified
    //
    //  notifies listener of change in viewinfo
    //
    //----------------------------------------------------------------;
    void modified(int nType, int nDetail) {
        // Nothing is sent while the book is still initialising or is an undo copy. A listener that
        // has been collected is skipped quietly.
        if (m_book.isInited() && !m_book.isUndoCopy()) {
            BookListener bl = getBookListener();
            if (bl != null)
                bl.modified(nType, nDetail);
        }
    }


    public int getActiveSheetIndex() {
        return m_nSheet;
    }

    public SheetImpl getActiveSheet() {
        return m_sheet;
    }

    public SheetViewInfo getActiveSheetViewInfo() {
        // Fails with a NullPointerException when no active sheet is resolved, as after the Direct
        // setters and before fixupSheets.
        return m_sheet.getSheetViewInfo(this);
    }

    /**
     * The sheet ID argument is stored as the first shown tab, and nothing is notified.
     */
    void saveViewInfo(int x1, int y1, int x2, int y2, int nSheetID) {
        m_rcWindow.set(x1, y1, x2, y2);
        m_nFirstShownSheetTab = nSheetID;
    }

    /**
     * Sets the index and the object with no validation or notification. An index with no sheet
     * leaves m_sheet as whatever getSheet returns for it.
     */
    void fixupActiveSheet(int sh) {
        m_nSheet = sh;
        m_sheet  = (SheetImpl)m_book.getSheet(sh);
    }

    public BookImpl getBook() {
        return m_book;
    }

    SheetViewInfo getSheetViewInfo(int nSheet) {
        return m_book.getSheetViewInfo(this, nSheet);
    }

    /**
     * Used where a notification must not be sent, unlike setSheetTabRatio.
     */
    void setSheetTabRatioNoNotify(double ratio) {
        m_sheetTabRatio = ratio;
    }
    public boolean[] getSheetsSelected() {
        boolean[] aBool = new boolean[m_book.getSheetCount()];
        for (int i = m_book.getSheetCount(); i-- > 0; ) {
            aBool[i] = getSheetViewInfo(i).isSelected();
        }

        return aBool;
    }

    /**
     * Selection flags are applied without per-sheet notification. Sheets past the end of the array
     * are deselected, and fixupSheets then chooses a valid active sheet. For example, with 3
     * sheets and {true, false}, sheet 2 is deselected and sheet 0 becomes the candidate. Entries
     * beyond the sheet count are ignored, and the debug block asserts that they are false.
     */
    public void setSheetsSelected(final boolean [] aBool) {
        int max = Math.min(aBool.length, m_book.getSheetCount());
        for (int i = max; i-- > 0; )
            getSheetViewInfo(i).setSelected(aBool[i], false);

        for (int i = aBool.length; i < m_book.getSheetCount(); ++i)
            getSheetViewInfo(i).setSelected(false, false);

        fixupSheets();
        assert new Debug.AssertBlock() {
            protected void run() {
                for (int i = m_book.getSheetCount(); i < aBool.length; ++i)
                    assert !aBool[i];
            }
        }.result();
    }

    //
    // visual states for BookViewImpl
    //
    void setF1WindowInfoDirect(
        int       editBarRows,
        int       editBarPositionWidth,
        double    editBarSplitXRatio,
        int       editBarSplitRow,
        Reader    reader)
    {
        // The auditor assertion checks that the reader is one allowed to make this direct call.
        // These setters skip modified, because they run while the file is being loaded.
        assert Reader.Auditor.verify(reader, BookViewInfo.class);
        m_editBarRows           = editBarRows;
        m_editBarPositionWidth  = editBarPositionWidth;
        m_editBarSplitXRatio    = editBarSplitXRatio;
        m_editBarSplitRow       = editBarSplitRow;
    }

    void setF1WindowInfoDirect(
            boolean bScrollToLastRC,
            short eShowTabs,
            boolean bShowEditBarCellRef,
            boolean bAllowDesigner,
            boolean bBorder,
            boolean isEditBarMinimized,
            boolean bShowTypeMarkers,
            boolean bShowEditBar,
            Reader reader) {
        assert Reader.Auditor.verify(reader, BookViewInfo.class);
        m_bScrollToLastRC = bScrollToLastRC;
        m_eShowTabs       = eShowTabs;
        m_bShowEditBarCellRef = bShowEditBarCellRef;
        m_bAllowDesigner          = bAllowDesigner;
        m_bBorder                 = bBorder;
        m_isEditBarMinimized      = isEditBarMinimized;
        m_bShowTypeMarkers        = bShowTypeMarkers;
        m_bShowEditBar            = bShowEditBar;
    }

    /**
     * m_sheet is cleared so that fixupSheets resolves the object from the stored index later.
     */
    void setActiveSheetDirect(int nSheet, Reader reader) {
        assert Reader.Auditor.verify(reader, BookViewInfo.class);
        m_nSheet = nSheet;
        m_sheet = null;
    }

    public void setWindowInfoDirect(
        int     x1,
        int     y1,
        int     x2,
        int     y2,
        int     nSheet,
        int     nFirstShownSheetTab,
        double  sheetTabRatio,
        boolean bHidden,
        boolean bIconic,
        short   nShowTabs,
        Reader  reader)
    {
        // Sets window bounds, active sheet index, tab state and visibility together. It clears
        // m_sheet for the same reason setActiveSheetDirect does.
        assert Reader.Auditor.verify(reader, BookViewInfo.class);
        m_rcWindow.set(x1, y1, x2, y2);
        m_nSheet                = nSheet;
        m_sheet                 = null;
        m_nFirstShownSheetTab   = nFirstShownSheetTab;
        m_sheetTabRatio         = sheetTabRatio;
        m_bHidden               = bHidden;
        m_bIconic               = bIconic;
        m_eShowTabs             = nShowTabs;
    }

    public Rect getWindowRect() {
        // Builds a new Rect from the field instead of returning m_rcWindow itself.
        return new Rect(m_rcWindow);
    }

    public boolean isHidden() {
        return m_bHidden;
    }

    public boolean isIconic() {
        return m_bIconic;
    }

    /**
     * Same counting as getSelectedSheetCount, but visible only within the package.
     */
    int getSheetTabsSelected() {
        int cSelected = 0;
        for (int i = m_book.getSheetCount(); i-- > 0; ) {
            if (getSheetViewInfo(i).isSelected())
                ++cSelected;
        }
        return cSelected;
    }


    public boolean isUsed() {
        // A view counts as in use while its listener is still reachable through the weak
        // reference.
        return getBookListener() != null;
    }

    int getViewIndex() {
        return m_nViewIndex;
    }

    void setWindowRect(int x1, int y1, int x2, int y2) {
        m_rcWindow.set(x1, y1, x2, y2);
    }

    /**
     * Copies the active sheet's selection onto every other selected sheet, so grouped sheets share
     * one selection. Unselected sheets keep their own. m_sheet must be non-null.
     */
    void propagateSelection() {
        SheetViewInfo pSVI = m_sheet.getSheetViewInfo(this);
        for (int i = m_book.getSheetCount(); i-- > 0; ) {
            SheetViewInfo pSVI2 = getSheetViewInfo(i);
            if (pSVI2 != pSVI && pSVI2.isSelected())
                pSVI2.copySelection(pSVI);
        }
    }

    public boolean isEditBarMinimized () {
        return m_isEditBarMinimized;
    }

    /**
     * Returns true only when the state changes, and notifies only then.
     */
    public boolean setEditBarMinimized(boolean isMinimized) {
        if(m_isEditBarMinimized != isMinimized) {
            m_isEditBarMinimized = isMinimized;
            modified();
            return true;
        } else {
            return false;
        }
    }

    public int getEditBarRows() {
        return m_editBarRows;
    }

    /**
     * Asking for one row minimizes the bar, resets the split row to 1 and stores 4 rows. With more
     * rows, the split row is clamped to between 1 and rows minus 1. For example, 6 rows with a
     * split row of 8 give a split row of 5. The method notifies and returns true only when one of
     * the three values differs.
     */
    public boolean setEditBarRows(int rows) {
        assert rows >= 1;

        boolean disp1row = (rows <= 1);
        int     splitRow = 1;
        int     newRows  = 4;

        if(!disp1row) {
            splitRow = Math.max(1, Math.min(m_editBarSplitRow, rows - 1));
            newRows  = rows;
        }

        if(m_isEditBarMinimized != disp1row || m_editBarSplitRow != splitRow || m_editBarRows != newRows) {
            m_isEditBarMinimized = disp1row;
            m_editBarSplitRow    = splitRow;
            m_editBarRows        = newRows;
            modified();
            return true;
        } else {
            return false;
        }
    }

    public int getEditBarPositionWidth() {
        return m_editBarPositionWidth;
    }

    public boolean setEditBarPositionWidth(int width) {
        // A negative width is not allowed, so the method asserts width is at least 0. It notifies
        // and returns true only on a change.
        assert width >= 0;
        if(m_editBarPositionWidth != width) {
            m_editBarPositionWidth = width;
            modified();
            return true;
        } else {
            return false;
        }
    }

    public boolean resetEditBarPositionWidth() {
        return setEditBarPositionWidth(kDefaultPositionWidth);
    }

    public double getEditBarSplitXRatio() {
        return m_editBarSplitXRatio;
    }

    /**
     * The ratio is clamped to between 0.1 and 0.9 before comparing, so 0.95 is stored as 0.9. A
     * second 0.95 then reports no change.
     */
    public boolean setEditBarSplitXRatio(double ratio) {
        ratio  = Math.max(0.1, Math.min(0.9, ratio));
        if(m_editBarSplitXRatio != ratio) {
            m_editBarSplitXRatio = ratio;
            modified();
            return true;
        } else {
            return false;
        }
    }

    public boolean resetEditBarSplitX() {
        return setEditBarSplitXRatio(0.5);
    }

    public int getEditBarSplitRow() {
        return m_editBarSplitRow;
    }

    /**
     * Shifts the total row count by the same amount as the split row, keeping the number of rows
     * below the split fixed. For example, 4 rows with split 1 moved to split 3 give 6 rows.
     */
    public boolean setEditBarSplitRow(int row) {
        assert row >= 1;
        if(row != m_editBarSplitRow) {
            m_editBarRows    += (row - m_editBarSplitRow);
            m_editBarSplitRow = row;
            modified();
            return true;
        } else {
            return false;
        }
    }


    // sets resize action from EditBar
    public boolean setEditBarSizes(int rows, int row, boolean isMinimized) {
        assert rows > row;
        assert row  > 0;
        // Unlike setEditBarRows, nothing is clamped here. Callers must keep rows greater than row
        // and row greater than 0, as the asserts require.
        if(m_editBarRows != rows || m_editBarSplitRow != row || m_isEditBarMinimized != isMinimized) {
            m_editBarRows        = rows;
            m_editBarSplitRow    = row;
            m_isEditBarMinimized = isMinimized;
            modified();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Finds the first selected tab, skips the run of selected tabs, then looks for another
     * selected tab. Selections {false, true, true, false} give true, and {true, false, true} give
     * false. With nothing selected it throws F1InternalError.
     */
    boolean isContiguousSheetSelection() {
            // Make sure the selection is intact and contiguous
        int cSheet = m_book.getSheetCount();
        int i;
        // Skip to the first selected tab (provided there is one).
        for (i = 0; i < cSheet && !getSheetViewInfo(i).isSelected(); ++i)
            /* nop */ ;
        if (i == m_book.getSheetCount())
            throw new F1InternalError(null);  // Nothing selected!
        // Skip to the end of the contiguously selected tabs.
        for (;i < cSheet && getSheetViewInfo(i).isSelected(); ++i)
            /* nop */ ;
        // Skip to the next selected tab to the right (if any)
        for (;i < cSheet && !getSheetViewInfo(i).isSelected(); ++i)
            /* nop */ ;
        // Contiguous only if no further selected tab was found
        return (i >= cSheet);

    }

    /**
     * Hidden sheets are left out. Each change notifies at the sheet level, but this method does
     * not call modified itself.
     */
    void selectAllSheets() {
            // Set the selection for all visible sheets
        for (int i = 0; i < m_book.getSheetCount(); ++i) {
            if (m_book.getSheet(i).getHiddenState() == 0)
                getSheetViewInfo(i).setSelected(true, true);
        }
    }

    /**
     * Deselects every sheet except the one at the active index, with notification for each. It
     * does not select the active sheet if it was already unselected.
     */
    public void ungroupSheets() {
        for (int i = 0; i < m_book.getSheetCount(); i++) {
            if (i != getActiveSheetIndex()) getSheetViewInfo(i).setSelected(false, true);
        }
    }

    public BookView getAPI() {
        return m_api;
    }

    public static BookViewInfo fromAPI(BookView bv) {
        // The argument must be a view returned by getAPI, otherwise the cast throws
        // ClassCastException.
        return bv == null ? null : ((API) bv).getBookViewInfo();
    }

    public static BookViewInfo fromRW(RWBookView bv) {
        // The argument must come from getRWBookView, otherwise the cast throws ClassCastException.
        return bv == null ? null : ((RWBookViewImpl) bv).getBookView();
    }

    /**
     * Every public method takes the book lock before reaching the outer object and releases it in
     * a finally block, so the lock is released even when an exception is thrown.
     */
    private class API implements BookView {

        BookViewInfo getBookViewInfo() {
            return BookViewInfo.this;
        }

        public void getLock() {
            m_book.getLock();
        }

        public void releaseLock() {
            m_book.releaseLock();
        }

        public int getSelectedSheetCount() {
            getLock();
            try {
                return BookViewInfo.this.getSelectedSheetCount();
            } finally {
                releaseLock();
            }
        }

        public Sheet getActiveSheet() {
            getLock();
            try {
                return BookViewInfo.this.getActiveSheet();
            } finally {
                releaseLock();
            }
        }

        public SheetView getActiveSheetView() {
            getLock();
            try {
                return BookViewInfo.this.getActiveSheetViewInfo().getAPI();
            } finally {
                releaseLock();
            }
        }

        public Book getBook() {
            getLock();
            try {
                return m_book;
            } finally {
                releaseLock();
            }
        }

        public SheetView getSheetView(Sheet sheet) throws InvalidArgumentException {
            getLock();
            try {
                // A sheet from another book is rejected with a generic InvalidArgumentException
                // before its sheet number is used.
                if (sheet.getBook() != m_book) throw new InvalidArgumentException(InvalidArgumentException.eGeneric);
                return BookViewInfo.this.getSheetViewInfo(sheet.getSheetNumber()).getAPI();
            } finally {
                releaseLock();
            }
        }

        public SheetView getSheetView(int nSheetNumber) throws InvalidIndexException {
            getLock();
            try {
                // Checks the index against the current sheet count while the lock is held, so the
                // count cannot change between the check and the lookup.
                if (nSheetNumber < 0 || nSheetNumber >= m_book.getSheetCount())
                    throw new InvalidIndexException();
                return BookViewInfo.this.getSheetViewInfo(nSheetNumber).getAPI();
            } finally {
                releaseLock();
            }
        }

        public void selectAllSheets() {
            getLock();
            try {
                BookViewInfo.this.selectAllSheets();
            } finally {
                releaseLock();
            }
        }

        public void ungroupSheets() {
            getLock();
            try {
                BookViewInfo.this.ungroupSheets();
            } finally {
                releaseLock();
            }
        }

        public void setWindowRectangle(int x1, int y1, int x2, int y2) {
            getLock();
            try {
                BookViewInfo.this.setWindowRect(x1, y1, x2, y2);
            } finally {
                releaseLock();
            }
        }
    }

    RWBookView getRWBookView(RWBase parent) {
        // Each call creates a new adapter over this same view.
        return new RWBookViewImpl(parent);
    }

    /**
     * The read path sends values through init to setWindowInfoDirect using the reader held by
     * RWBase. The getters give the writer the current state of the outer view.
     */
    private class RWBookViewImpl extends RWBase implements RWBookView {

        RWBookViewImpl(RWBase parent) {
            super(parent);
        }

        public void init(
            int nVisibleSheet,
            int nOnScreenSheetID,
            int nWindowHeight,
            int nWindowWidth,
            int nLeftEdgeOfSheetWindow,
            int nTopEdgeOfSheetWindow,
            double dHSplitRatio,
            boolean bHidden,
            boolean bIconic,
            short eShowTabs)
        {
            BookViewInfo.this.setWindowInfoDirect(
                    nVisibleSheet, nOnScreenSheetID,
                    nWindowHeight, nWindowWidth, nLeftEdgeOfSheetWindow, nTopEdgeOfSheetWindow,
                    dHSplitRatio, bHidden, bIconic, eShowTabs, m_reader);
        }

        private BookViewInfo getBookView() {
            return BookViewInfo.this;
        }

        public int getActiveSheetIndex() {
            return BookViewInfo.this.getActiveSheetIndex();
        }

        public int getFirstShownSheetTab() {
            return BookViewInfo.this.getFirstShownSheetTab();
        }

        public boolean isIconic() {
            return BookViewInfo.this.isIconic();
        }

        public short getShowTabs() {
            return BookViewInfo.this.getShowTabs();
        }

        public double getSheetTabRatio() {
            return BookViewInfo.this.getSheetTabRatio();
        }

        public boolean isHidden() {
            return BookViewInfo.this.isHidden();
        }

        public Rect getWindowRect() {
            return BookViewInfo.this.getWindowRect();
        }
    }
}
