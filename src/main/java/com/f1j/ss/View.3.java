package com.f1j.ss;
import com.f1j.impl.drawing.theme.ColorSchemeImpl;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Rectangle;
import com.f1j.mvc.TabView;
import com.f1j.ui.mvc.Scrollbar;
import com.f1j.util.F1Exception;
import com.f1j.util.ParseConstants;
import com.f1j.util.RecursiveState;

public final class View extends TabView<com.f1j.impl.drawing.paint.DC>
   implements BookListener, ParseConstants, com.f1j.drawing.mvc.View {

    /**
     * Sets the controller of this view and hands matching controllers to the
     * drawing, pivot range, report range and matrix range views.  A controller
     * that is not a sheet controller clears the controllers of those views.
     *
     * @param newController controller to set for this sheet view.
     */
    @Override
    public void setController(com.f1j.mvc.Controller newController) {
        super.setController(newController); {
            // A controller that is not a sheet controller clears the child views' controllers;
            // missing child views are skipped.
            if (newController instanceof com.f1j.ss.Controller) {
                com.f1j.ss.Controller cont = ((com.f1j.ss.Controller)newController);
                if (hasDrawingView()) {
                    m_drawingView.setController(cont.createDrawingController());
                }
                if (hasPivotRangeView()) {
                    m_pivotRangeView.setController(cont.createPivotRangeController());
                }
                if (hasReportRangeView()) {
                    m_reportRangeView.setController(cont.createReportRangeController());
                }
                 if (hasMatrixRangeView()) {
                    m_matrixRangeView.setController(cont.createMatrixRangeController());
                }
            } else {
                if (hasDrawingView()) {
                    m_drawingView.setController(null);
                }
                if (hasPivotRangeView()) {
                    m_pivotRangeView.setController(null);
                }
                 if (hasReportRangeView()) {
                    m_reportRangeView.setController(null);
                }
                if (hasMatrixRangeView()) {
                    m_matrixRangeView.setController(null);
                }
            }
        }
     }

    public void copyAll(View view) throws F1Exception {
        // Copying is skipped onto itself, onto the same book, or when this view has no book.
        if (this != view && m_book != null && m_book != view.m_book) {
            try {
                m_book.copyAll(view.m_book);
                getBookViewInfo();
            } catch (OutOfMemoryError e) {
                // leave the book in a usable state before passing the error on
                m_book.initBook();
                throw e;
            }
        }
    }


    /* Basic drawing area borders */
    private transient Rectangle    m_tmpRectangle;
    private transient Rect         m_r;

    private transient Rect         m_scrollRowRect;
    private transient Rect         m_scrollColRect;
    private transient Rect[]       m_scrollRects;


    boolean         m_bPainterInvalid = true;         // invalidateAll() has been called

    private boolean m_bCheckScrollInvalid = true;
    public  boolean    m_bInModified;

    private  boolean   m_bInUpdateGUI;

    RecursiveState m_layingOutRCLists = new RecursiveState();

    private transient boolean  m_bSelectionInvalid;
    private transient boolean  m_bSelectionChanged;
    transient boolean  m_bLayoutChanged;

    private int    m_iScrollDirection = 0;
    private int    m_iScrollTics = 0;

    public boolean     m_bInScrollMode = false;


    private int [] m_ptScrollAnchor = new int[2];
    /**
     * -1 means no auto-scroll pane is set; getBestAutoScrollPane then falls back to the active
     * pane.
     */
    public  int            m_nAutoScrollPane = -1;

    transient EditBar    m_editBar;

    private TabModelImpl m_tabModel = new TabModelImpl();

    protected BookImpl m_book;

    private Rectangle         m_clientRect;
    private Rectangle []      m_paneRect  = new Rectangle[4];


    private void alloc() {
        m_tmpRectangle  = new Rectangle();
        m_r             = new Rect();
        m_scrollRowRect = new Rect();
        m_scrollColRect = new Rect();

        m_clientRect = new Rectangle();
        for (int i = 0; i < 4; i++) {
            m_paneRect[i] = new Rectangle();
        }
        // One rectangle per pane, four panes in all.
        m_scrollRects = new Rect[4];
        for(int i=0; i<4; i++) {
            m_scrollRects[i] = new Rect();
        }
    }

    private void init() {
        m_bSelectionInvalid = true;
        m_bLayoutChanged    = true;
        setRepaint(true);
    }

    RangeImpl getSheets(RangeImpl rng) {
        rng.beginSheetRefresh();
        try {
            rng.clearSheets();
            BookViewInfo bvi = getBookViewInfo();
            for (int ns=0; ns<m_book.getSheetCount(); ns++) {
                if (bvi.isSheetSelected(ns)) {
                    rng.add((SheetImpl)m_book.getSheet(ns));
                }
            }
            // The active sheet is added even when it is not among the selected sheets.
            rng.add(getSheet()); // ensure the active sheet is included in rng
        } finally {
            // endSheetRefresh() runs in finally so a failure while adding sheets cannot leave the
            // range in refresh state.
            rng.endSheetRefresh();
        }
        return rng;
    }

    private RangeImpl getSelection(RangeImpl rng) {
        rng.copy(getSelection(), m_book.getNullCopyInfo());
        return rng;
    }

    private RangeImpl getActiveCell(RangeImpl rng) {
        rng.clearAreas();
        Selection s = getSelection();
        rng.add(s.getActiveCellRange().getAreaConst(0));
        return rng;
    }

    RangeImpl initRange(RangeImpl rng, boolean undoOK, boolean addSheets, boolean selection, boolean activeCell) {
        // Selection and active cell are exclusive; with neither, the areas of rng are left as they
        // are.
        assert(!selection || !activeCell); // can't do both
        // An undo adapter is attached only when undo is allowed and a controller exists.
        rng.setInfo(getController() != null && undoOK ? getController().getUndoAdapter() : null, this);
        if (selection) {
            getSelection(rng);
        } else if (activeCell) {
            getActiveCell(rng);
        }
        if (addSheets) {
            getSheets(rng);
        }
        return rng;
    }

    public RangePvt getActiveCellRange() {
        return initRange(getSheetViewInfo().getSelection().getActiveCellRange(), true, true, false, false).getRangeAPI();
    }

    /** NOTE -- the Selection is returned by reference AND not cloned!
     */
    public Selection getSelection() {
        return getSheetViewInfo().getSelection();
    }

    /** NOTE -- the Selection is returned by reference AND not cloned!
     */
    public Selection getSelection(int s) {
        return getSheetViewInfo().getSelection(s);
    }

    /** copies the selection and the selected sheets into rng, creating rng if it is null
     */
    public RangeImpl getSelectedRange(RangeImpl rng) {
        if (rng == null) {
            rng = new RangeImpl(getGroup());
        }

        rng.copy(getSelection(), m_book.getNullCopyInfo());

        rng.beginSheetRefresh();
        try {
            BookViewInfo bvi = getBookViewInfo();
            for (int ns=0; ns<m_book.getSheetCount(); ns++) {
                if (bvi.isSheetSelected(ns)) {
                    rng.add((SheetImpl)m_book.getSheet(ns));
                }
            }
            rng.add(getSheet()); // ensure the active sheet is included in rng
        } finally {
            rng.endSheetRefresh();
        }
        return rng;
    }


    private com.f1j.mvc.Mouser getMouser() {
        com.f1j.mvc.Controller c = getController();
        if (c != null) {
            return c.getMouser();
        } else {
            return null;
        }
    }

    void setAutoScrollPane(int pane) {
        m_nAutoScrollPane = pane;
    }
    void resetAutoScrollPane() {
        m_nAutoScrollPane = -1;
    }

    int getBestAutoScrollPane() {
        SheetViewInfo svi = getSheetViewInfo();

        if (svi.isFrozenPanes()) {
            // With frozen panes the scrolling pane is fixed: 0 when split both ways, 1 when split
            // only in X, 2 otherwise. Without freezing, an explicitly set pane wins over the
            // active pane.
            return svi.isSplitX() ? (svi.isSplitY() ? 0 : 1) : 2;
        }
        return (m_nAutoScrollPane >= 0) ? m_nAutoScrollPane : getActivePane();
    }

    private boolean isTopPane(int pane) {return (pane == 1 || pane == 3);}
    private boolean isBottomPane(int pane) {return (pane == 0 || pane == 2);}
    private boolean isLeftPane(int pane) {return (pane == 2 || pane == 3);}
    private boolean isRightPane(int pane) {return (pane == 0 || pane == 1);}

    private boolean m_bCanScrollVert;
    private boolean m_bCanScrollHorz;

    private com.f1j.drawing.View m_drawingView;
    private com.f1j.ss.matrix.View m_matrixRangeView;
    private com.f1j.ss.pivot.View m_pivotRangeView;
    private com.f1j.ss.report.View m_reportRangeView;
    private BookViewInfo m_bookViewInfo;

    private void validateCheckScroll() {
        if (m_bCheckScrollInvalid) {
            SheetViewInfo svi = getSheetViewInfo();

            if (svi.isFrozenPanes()) {
                m_bCanScrollVert = !svi.isSplitY();
                m_bCanScrollHorz = !svi.isSplitX();
            } else {
                m_bCanScrollHorz = m_bCanScrollVert = true;
            }

            m_bCheckScrollInvalid = false;
        }
    }

    @Override
    public void invalidateCheckScroll() {
        m_bCheckScrollInvalid = true;
    }

    @Override
    public void checkScroll(com.f1j.mvc.Mouser mouser, int xPt, int yPt) {

        int nPane = getBestAutoScrollPane();

        validateCheckScroll();

        // These recomputed flags stay in place until invalidateCheckScroll() marks them stale
        // again.
        if (!m_bCanScrollVert || !m_bCanScrollHorz) {
            // With frozen panes, scrolling is also allowed when the point
            // has moved from a fixed pane into a scrolling one.
            int curPane = getActivePane();
            int yPane = getPane(xPt, yPt);

            if (!m_bCanScrollVert) {
                m_bCanScrollVert = isBottomPane(curPane) ||
                                    (isTopPane(curPane) && isBottomPane(yPane));
            }
            if (!m_bCanScrollHorz) {
                m_bCanScrollHorz = isRightPane(curPane) ||
                                    (isLeftPane(curPane) && isRightPane(yPane));
            }
        }

        Painter tt = getPainter(nPane, 0);
        if (tt == null) {
            return;
        }

        // Check X position
        if (m_bCanScrollHorz) {
            if (mouser.isScrollX()) {
                // At or before the fixed header the view scrolls back (action 1); at or past the
                // painter edge it scrolls forward (action 0). Panes with bit 0x02 clear are passed
                // as bTop, matching the pane pairs used by scroll().
                if (xPt <= tt.m_colList.m_nFixedHdrPos) {
                    scroll(false,
                            ((nPane & 0x02) == 0),
                             1, 0, true);
                } else if (xPt >= tt.m_rect.right) {
                    scroll(false,
                            ((nPane & 0x02) == 0),
                             0, 0, true);
                }
            }
        }

        // Check Y position
        if (m_bCanScrollVert) {
            if (mouser.isScrollY()) {
                if (yPt <= tt.m_rowList.m_nFixedHdrPos) {
                    scroll(true, ((nPane & 0x01) == 0),
                             1, 0, true);
                } else if (yPt >= tt.m_rect.bottom) {
                    scroll(true, ((nPane & 0x01) == 0),
                             0, 0, true);
                }
            }
        }
    }

    @Override
    protected void getMargins(Rect margins) {
        margins.bottom = margins.right = margins.left = 0;
        // Only the top margin is used, reserved for the edit bar when it exists and is shown.
        margins.top    = (m_editBar == null || !getBookViewInfo().isShowEditBar()
                            ? 0 : m_editBar.getEditBarHeight());
    }

    @Override
    public void setScrollMode(int xPt, int yPt) {
        // Calling this again while in scroll mode leaves the mode. Without any visible scrollbar
        // the mode is never entered.
        if (m_bInScrollMode) {
            endScrollMode();
        } else {
            if (m_tabModel.isShowHScrollbar() ||
                m_tabModel.isShowVScrollbar()) {
                m_bInScrollMode = true;
                getAdapter().setTimer();

                // Anchor kind 0 means both scrollbars show, 1 only the horizontal one, and 2 only
                // the vertical one.
                getAdapter().setAnchor(xPt, yPt,
                                          m_tabModel.isShowHScrollbar() ?
                                          (m_tabModel.isShowVScrollbar() ?
                                           (short) 0 : (short) 1) : (short) 2);

                // The old anchor is invalidated before its coordinates are overwritten, so its
                // previous position is repainted.
                invalidateScrollAnchor();
                m_ptScrollAnchor[0] = xPt;
                m_ptScrollAnchor[1] = yPt;

                drawScrollAnchor();
            }
        }
    }

    @Override
    public void endScrollMode() {
        getAdapter().killTimer();

        invalidateScrollAnchor();
        m_bInScrollMode = false;
    }

    @Override
    public boolean getInScrollMode() {
        return m_bInScrollMode;
    }

    public void drawScrollAnchor() {
        if (m_bInScrollMode) {
            getAdapter().drawScrollAnchor(m_ptScrollAnchor[0],
                                           m_ptScrollAnchor[1]);
        }
    }

    @Override
    public void variableScroll(int xPt, int yPt) {
        int dx = xPt - m_ptScrollAnchor[0];
        int dy = yPt - m_ptScrollAnchor[1];

        // Use positive dx and dy for comparison
        int absDx = (dx < 0) ? -dx : dx;
        int absDy = (dy < 0) ? -dy : dy;

        // See if distance exceeds dead zone
        if (Math.sqrt(dx*dx+dy*dy) > 13.0) {
            // When both scrollbars show, exactly one axis scrolls per call: vertical when absDy >
            // absDx, horizontal otherwise, so a tie goes horizontal. With one scrollbar hidden,
            // the other axis always wins.
            if ((absDx < absDy || !m_tabModel.isShowHScrollbar()) &&
                m_tabModel.isShowVScrollbar()) {
                // Y scroll
                int tics;
                int direction;

                if (absDy >= 240) {
                    // Tics grow with the vertical distance from the anchor: 12 to 23 pixels give
                    // 1, 24 to 239 give (absDy - 12) / 6 (60 gives 8), and from 240 the rate jumps
                    // to 40 plus 32 per extra pixel (241 gives 72).
                    tics = 40 + ((absDy - 240) * 32);
                } else if (absDy >= 24) {
                    tics = (absDy - 12) / 6;
                } else if (absDy >= 12) {
                    tics = 1;
                } else {
                    tics = 0;
                }

                direction = (dy < 0) ? -1 : 1;

                // The cursor changes only while the point is strictly inside the client rectangle.
                if (xPt < m_clientRect.x + m_clientRect.width &&
                    xPt > m_clientRect.x &&
                    yPt < m_clientRect.y + m_clientRect.height &&
                    yPt > m_clientRect.y) {
                    if (direction < 0) {
                        getMouser().setCursor((short) 16);
                    } else if (direction > 0) {
                        getMouser().setCursor((short) 15);
                    }
                }

                variableScroll(true, tics, direction);
            }
            if ((absDx >= absDy || !m_tabModel.isShowVScrollbar()) &&
                m_tabModel.isShowHScrollbar()) {
                // X scroll
                int tics;
                int direction;

                if (absDx >= 360) {
                    // Past 360 pixels each extra pixel adds 8 tics; below that it is one tic per
                    // 12 pixels (120 gives 10).
                    tics = 30 + ((absDx-360)*8);
                } else {
                    tics = (absDx/12);
                }

                direction = (dx < 0) ? -1 : 1;

                if (xPt < m_clientRect.x + m_clientRect.width &&
                    xPt > m_clientRect.x &&
                    yPt < m_clientRect.y + m_clientRect.height &&
                    yPt > m_clientRect.y) {
                    if (direction < 0) {
                        getMouser().setCursor((short) 17);
                    } else if (direction > 0) {
                        getMouser().setCursor((short) 18);
                    }
                }

                variableScroll(false, tics, direction);
            }
        } else {
            getMouser().setCursor(m_tabModel.isShowHScrollbar() ?
                                     (m_tabModel.isShowVScrollbar() ?
                                      (short) 19 : (short) 20) : (short) 21);
        }
    }

    private void variableScroll(boolean bVertScroll, int tics, int direction) {
        // Tics accumulate across calls in m_iScrollTics and are consumed in tens by scroll() with
        // action 8 (forward) or 9 (back).
        if (tics == 0) { // A value of 0 signals that the current rate should be
                         // discontinued (when the cursor returns to the anchor position)
            m_iScrollTics = 0;
            m_iScrollDirection = 0;
        }
        else {
            // A change of direction restarts the count at 10, so the first call in a new direction
            // always moves at least one step.
            if (direction != m_iScrollDirection) {
                m_iScrollTics = 10;
                m_iScrollDirection = direction;
            }

            m_iScrollTics += tics;

            if (m_iScrollDirection < 0) {
                scroll(bVertScroll, false,
                       9, 0, true);
            }
            else if (m_iScrollDirection > 0 ) {
                scroll(bVertScroll, false,
                       8, 0, true);
            }

            drawScrollAnchor();
        }
    }


    void scroll(boolean bVert, boolean bTop, int nAction, int nNewRC,
                boolean bLayout) {
        scroll(bVert, bTop, nAction, nNewRC, bLayout, 1);
    }

    void scroll(boolean bVert,
                boolean bTop,
                int  nAction,
                int  nNewRC,
                boolean bLayout,
                int nDist) {

        SheetImpl sheet;
        RCList list;
        int     iRC, iRCExtra;
        int     nMin1, nMax;
        int     nLastComplete;
        boolean bScrollToEnd;
        CellAxis kind = bVert ? CellAxis.ROWS : CellAxis.COLUMNS;


        assert(hasLock());

        // Chart sheets scroll only the chart in pane 3, limited to the scrollbar minimum through
        // maximum minus the visible amount.
        if (isChartSheet()) {
            Painter painter = getPainter(3,0);
            if (painter.isVisiblePane()) {
                Scrollbar scrollbar = bVert ? m_vScrollbar[0] : m_hScrollbar[0];
                painter.m_chartSheetPainter.scroll(bVert, nAction, nNewRC, nDist, scrollbar.getMinimum(), (scrollbar.getMaximum() - scrollbar.getVisibleAmount()));
            }
            return;
        }
        else if (hasMatrixRangeView()) {
            m_matrixRangeView.invalidateOverlay();
        }

        // The two passes scroll the pair of panes that share the scrolled rows or columns.
        // Vertical uses panes 2 then 0 when bTop, else 3 then 1. Horizontal uses 1 then 0 when
        // bTop, else 3 then 2.
        int nPass = bTop ? (bVert ? 2 : 1) : 3;

        for (int i = 0; i < 2; i++) {                // may have to scroll two different areas
            Painter tt = getPainter(nPass, 0);

            if (tt.isVisiblePane()) {
                list = bVert ? tt.m_rowList : tt.m_colList;

                // Pending repaint and layout run first so that the list values read below are
                // current.
                if (getAdapter().isRepaint()) {
                    updateView(); // repaint and layout need to be processed before scrolling
                }
                iRC = iRCExtra = list.getFirstRC();
                nMin1 = list.getMinRC1();
                nMax  = list.m_nMaxRC;
                nLastComplete = list.getLastCompleteRC();
                bScrollToEnd = false;
                switch(nAction) {
                  case 8:
                    if (m_bInScrollMode) {
                        nDist = 0;

                        // In scroll mode the distance comes from the accumulated tics, 10 tics per
                        // row or column. For example, 35 tics give nDist 3 and leave 5 for the
                        // next call.
                        while (m_iScrollTics >= 10) {
                            m_iScrollTics -= 10;
                            nDist++;
                        }
                    }
                    // fall through
                  case 0:
                    if (nDist == 0) {
                        nDist = 1;
                    }
                    // If the list already shows its last row or column completely, only the first
                    // one moves. Otherwise the target becomes the last visible one and the layout
                    // runs from the end.
                    if (nLastComplete >= nMax) {
                        iRC += nDist;
                    } else {
                        iRC = nLastComplete + nDist;
                        bScrollToEnd = true;
                    }
                    break;
                  case 9:
                    if (m_bInScrollMode) {
                        nDist = 0;

                        while (m_iScrollTics >= 10) {
                            m_iScrollTics -= 10;
                            nDist++;
                        }
                    }
                    // fall through
                  case 1:
                    if (nDist == 0) {
                        nDist = 1;
                    }
                    iRC -= nDist;
                    break;
                  case 2:
                    // Page forward: the first row or column after the last complete one becomes
                    // the new first.
                    iRC = nLastComplete + 1;
                    break;
                  case 3:
                    // Page back: the row or column before the current first becomes the last
                    // visible one.
                    iRC--;
                    bScrollToEnd = true;
                    break;
                  case 4:
                  case 5:
                    sheet = getSheet();
                    Scrollbar sb = bVert ? (bTop ? m_vScrollbar[1] : m_vScrollbar[0]) : (bTop ? m_hScrollbar[1] : m_hScrollbar[0]);
                    if (sb.getValueIsAdjusting()) {
                        // while dragging, skip over hidden rows or columns
                        if (nNewRC > iRC) {
                            if (sheet.isRCHidden(kind, nNewRC-1) && !sheet.isRCHidden(kind, iRC+1)) {
                                break;
                            }
                            iRC = nNewRC;
                        } else if (!sheet.isRCHidden(kind, nNewRC)) {
                            iRC = nNewRC;
                        }
                    } else {
                        iRC = nNewRC;
                    }
                    break;
                  default:
                    break;
                }

                if (m_bInScrollMode) {
                    // The anchor is invalidated so it is redrawn after the content under it moves.
                    if (iRC != iRCExtra && iRCExtra != 0) {
                         invalidateScrollAnchor();
                    }
                }

                // Clamp to the list range; hitting nMax forces a layout from the end, and hitting
                // nMin1 forces one from the start.
                if (iRC < nMin1) {
                    iRC = nMin1;
                    bScrollToEnd = false;
                } else if (iRC > nMax) {
                    iRC = nMax;
                    bScrollToEnd = true;
                }

                // The reference for "no change" depends on the layout anchor: the last complete
                // row or column when laying out from the end, else the current first. No flags are
                // set and no layout runs when it is unchanged.
                if (iRC != (bScrollToEnd ? nLastComplete : iRCExtra)) {
                    list.m_nNewRC = iRC;
                    if (bScrollToEnd) {
                        list.m_bFromEnd = true;
                    }
                    else {
                        list.m_bFromStart = true;
                    }
                    if (bLayout) {
                        scrollAndLayout(nPass);
                    }
                }
            }

            nPass = bTop ? 0 : (bVert ? 1 : 2);
        }
    }

    /**
     * Called when value of scrollbar changes by any means
     */
    @Override
    public void scrollbarChanged(Scrollbar scrollbar, int action) {
        // Intercept all scrollbars
        if (m_bInUpdateGUI      ||
            m_bInModified       ||
            m_layingOutRCLists.isSet()) {
            return;
        }

        int nPos = scrollbar.getValue();

        if (scrollbar == m_hScrollbar[0]) {
            boolean bTop;
            SheetViewInfo svi;

            svi = getSheetViewInfo();
            // Scrollbar 0 drives the bTop panes only when panes are frozen and split on that axis.
            bTop = svi.isFrozenPanes() && svi.isSplitX();
            scroll(false, bTop, action, nPos, true);
        } else if (scrollbar == m_hScrollbar[1]) {
            scroll(false, true, action, nPos, true);
        } else if (scrollbar == m_vScrollbar[0]) {
            boolean bTop;
            SheetViewInfo svi;

            svi = getSheetViewInfo();
            bTop = svi.isFrozenPanes() && svi.isSplitY();

            scroll(true, bTop, action, nPos, true);
        } else if (scrollbar == m_vScrollbar[1]) {
            scroll(true, true, action, nPos, true);
        } else {
            super.scrollbarChanged(scrollbar, action);
        }
    }

    /**
     * Called when scrollbar mouse is released
     */
    @Override
    public void scrollbarReleased(Scrollbar scrollbar) {
        invalidateScrollPos(true);
    }

    @Override
    public void onResize() {
        super.onResize();
        onMoveOrResize();
    }

    @Override
    public void onMove() {
        super.onMove();
        onMoveOrResize();
    }

    private void onMoveOrResize() {
        getLock();
        try {
            // Pixels are converted to twips at 1440 per inch; at 96 dpi an x of 100 pixels becomes
            // 1500. Width and height are converted separately and added, so each part is truncated
            // on its own.
            int left   = m_clientRect.x                  * 1440 / getScreenResolutionX();
            int top    = m_clientRect.y                  * 1440 / getScreenResolutionY();
            int right  = left + m_clientRect.width  * 1440 / getScreenResolutionX();
            int bottom = top  + m_clientRect.height * 1440 / getScreenResolutionY();
            m_bookViewInfo.setWindowRect(left, top, right, bottom);

            if (m_editBar != null) {
                m_editBar.invalidateLayout();
            }
        }
        finally {
            releaseLock();
        }
    }

    public void saveViewInfo() {
        if (m_bookViewInfo != null) {
            // Each sheet's view info for this book view is stored as its headless view info, then
            // the book's own.
            for (int i=0; i<m_book.getSheetCount(); i++) {
                SheetImpl sheetImpl = m_book.getSheetImpl(i);
                sheetImpl.setHeadlessSheetViewInfo(sheetImpl.getSheetViewInfo(m_bookViewInfo));
            }
            m_book.setHeadlessBookViewInfo(m_bookViewInfo);
        }
    }

    public SheetImpl getSheet() {
        return getBookViewInfo().getActiveSheet();
    }

    public boolean isChartSheet() {
        return getSheet().isChartSheet();
    }

    public void setSheet(Sheet sheet) {

        boolean bEditingFml = false;

        assert(hasLock());
        assert(sheet.getBook() == m_book);
        BookViewInfo bvi = getBookViewInfo(); // need to make sure bvi is initiated!
        if (getSheet() != sheet) {
            Controller cont = (Controller)getController();

            if (cont != null) {
                CellEditInfo cellEditInfo = cont.m_cellEditInfo;

                if (cellEditInfo != null && cellEditInfo.isEditingFormula()) {
                    bEditingFml = true;
                }
                cont.endEditTextbox(true);
            }
            // The sheet switches when a formula is being edited, when there is no controller, or
            // when ending the edit succeeds. Otherwise the active sheet stays as it was.
            if (bEditingFml || cont == null || cont.endEdit(true, false)) {
                m_bookViewInfo.setActiveSheet(sheet.getSheetNumber());
                m_bLayoutChanged = true;
                sheetViewInfoChanged();
            }
            // The matrix range controller is notified even when the switch was refused.
            if (hasMatrixRangeView()) {
                Controller pcont = ((Controller)getController());
                pcont.updated();
            }
        }
    }

    public void sheetViewInfoChanged() {
        m_bSelectionChanged = true;
        invalidatePainter();
        invalidateLayout();
    }

    private void bookViewInfoChanged() {
        invalidatePainter();
        sheetViewInfoChanged();
    }

    private void invalidatePainter() {
        // invalidateAll() runs only on the transition to invalid; repeated calls do nothing until
        // the flag is cleared.
        if (m_bPainterInvalid == false) {
            m_bPainterInvalid = true;
            invalidateAll();
        }
    }

    public BookViewInfo getBookViewInfo() {
        assert(hasLock());
        // The book view info is created lazily on first use, and creating it invalidates the
        // painter, selection and layout. Callers must hold the lock.
        if (m_bookViewInfo == null) {
            m_bookViewInfo = getBook().createBookViewInfo(this);
            bookViewInfoChanged();
        }
        return m_bookViewInfo;
    }

    public SheetViewInfo getSheetViewInfo(SheetImpl sheet) {
        return sheet.getSheetViewInfo(getBookViewInfo());
    }

    public SheetViewInfo getSheetViewInfo() {

        assert(hasLock());

        return getBookViewInfo().getActiveSheetViewInfo();
    }

    /**
     * @return the current theme's color scheme.
     */
    @Override
    public ColorSchemeImpl getColorScheme() {
        BookImpl book = getBook();
        ColorSchemeImpl result = book.getStyleSheetImpl().getColorScheme();
        return result;
    }

    private static class DrawingViewState {
         /**
          * The saved state holds its own BookViewInfo and SheetViewInfo filled by copyViewState,
          * not the live ones of this view.
          */
         public DrawingViewState(BookViewInfo bvi, SheetViewInfo svi, com.f1j.util.CopyInfo copyInfo) {
            m_bvi = new BookViewInfo(bvi.getBook());
            m_bvi.copyViewState(bvi, copyInfo);
            m_svi = new SheetViewInfo(m_bvi.getActiveSheet(), m_bvi);
            m_svi.copyViewState(svi, copyInfo);
        }

        public BookViewInfo m_bvi;
        public SheetViewInfo m_svi;
    }

    public Object saveViewState(com.f1j.util.CopyInfo info) {
        return new DrawingViewState(getBookViewInfo(), getSheetViewInfo(), info);
    }

    public void restoreViewState(Object o, com.f1j.util.CopyInfo info) {
            // The object must come from saveViewState; anything else throws ClassCastException.
            DrawingViewState s = (DrawingViewState) o;
            getBookViewInfo().copyViewState(s.m_bvi, info);
            getSheetViewInfo().copyViewState(s.m_svi, info);

            invalidatePainter();
            invalidateLayout();
            invalidateSelection();
            invalidateTabView();
    }

    public Painter getPainter(int pane) {
        return getPainter(pane, 123);
    }
}
