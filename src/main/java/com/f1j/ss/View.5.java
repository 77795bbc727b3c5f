package com.f1j.ss;
import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Rectangle;
import com.f1j.mvc.TabView;
import com.f1j.util.ParseConstants;

/**
 * A view of a Book. This encapsulates the internal implementation of how a book
 * is displayed.
 */
public final class View extends TabView<com.f1j.impl.drawing.paint.DC>
        implements BookListener, ParseConstants, com.f1j.drawing.mvc.View {

    private transient Rectangle m_tmpRectangle;

    /**
     * This is a shared scratch rectangle, overwritten by each invalidate and scroll helper.
     */
    private transient com.f1j.impl.paint.Rect m_r;

    private transient com.f1j.impl.paint.Rect m_scrollRowRect;

    private transient com.f1j.impl.paint.Rect m_scrollColRect;

    private transient com.f1j.impl.paint.Rect[] m_scrollRects;

    private final boolean m_bUndoCopy;
    private Painter[] m_painter = { new Painter(0), new Painter(1), new Painter(2), new Painter(3) };
    private com.f1j.impl.drawing.paint.DC m_dc;
    /**
     * This starts as true, so invalidation requests made before the painters are first set up fall
     * back to a full repaint.
     */
    boolean m_bPainterInvalid = true;
    private transient boolean m_bSelectionInvalid;
    private transient boolean m_bNeedsSplitLayout;
    transient EditBar m_editBar;

    private TabModelImpl m_tabModel = new TabModelImpl();
    protected BookImpl m_book;
    private Rectangle m_clientRect;
    /**
     * Indexed like m_painter: 3 is top-left, 1 is top-right, 2 is bottom-left and 0 is
     * bottom-right.
     */
    private Rectangle[] m_paneRect = new Rectangle[4];
    private com.f1j.ss.report.View m_reportRangeView;
    transient boolean m_bShowSelections;
    private BookViewInfo m_bookViewInfo;

    /**
     * Set the view's layout dimensions.
     */
    @Override
    public void layoutView() {
        getClientRect(m_clientRect);
        checkDrawingView();
        checkReportRangeView();
        Controller controller = (Controller) this.getController();
        BookViewInfo bookViewInfo = getBookViewInfo();

        // Laying out the client area of this <code>View</code> includes laying
        // out the edit bar, which is a component, so successfully laying out the
        // client happens in two parts.
        boolean bLayoutEditBar = ((controller != null) && (m_clientRect.width > 0)
                && (m_clientRect.height > 0) && bookViewInfo.isShowEditBar());
        int nEditBarHeight = 0;
        if (bLayoutEditBar) {
            // Create it if it hasn't been already
            if (m_editBar == null) {
                // Provide it with an appropriately configured controller
                add(m_editBar = new EditBar(controller), false);
                EditBarController c2 = controller.createEditBarController();
                m_editBar.setController(c2);
                // Let the GUI adapter know about it
                m_editBar.getAdapter().init(m_editBar, c2);
            }
            // Lay out the edit bar in its prescribed bounds
            nEditBarHeight = m_editBar.getEditBarHeight();
            getOuterRect(m_tmpRectangle);
            m_editBar.setBounds(m_tmpRectangle.x, m_tmpRectangle.y,
                    m_tmpRectangle.width, nEditBarHeight);
        }

        // We need to call <code>super.layoutView</code> after we lay out
        // <code>m_editBar</code> since the new client rectangle depends on how
        // much the editbar is going to use.
        super.layoutView();

        // m_clientRect is read again because super.layoutView may have changed it.
        super.getClientRect(m_clientRect);

        // Lay out the edit bar in its prescribed bounds.
        if (m_editBar != null) {
            getOuterRect(m_tmpRectangle);
            m_editBar.setBounds(m_tmpRectangle.x, m_tmpRectangle.y,
                    m_tmpRectangle.width, nEditBarHeight);
        }

        checkSplitLayout();
    }

    private void checkSplitLayout() {
        if (m_bNeedsSplitLayout) {
            boolean bNeedsSplitLayout = isInvalidRCListForSplitLayout();
            layoutSplit();
            // The flag is computed before layoutSplit runs, because layoutSplit invalidates pane
            // 3's row and column lists. Checking afterwards would see that self-made invalid state
            // instead of what was pending on entry. If any list still needed layout, the split
            // layout is repeated on the next layoutView.
            m_bNeedsSplitLayout = bNeedsSplitLayout;
        }
    }

    private boolean isInvalidRCListForSplitLayout() {
        boolean isInvalid = false;
        SheetViewInfo sheetViewInfo = getSheetViewInfo();
        if (sheetViewInfo.isFrozenPanes()) {
            // Check the column and row lists of the panes whose layout
            // depends on the split positions.
            Painter rcList = getPainter(3, 0);
            isInvalid = rcList.m_rowList.needsLayout()
                    || rcList.m_colList.needsLayout();
            if (!isInvalid && sheetViewInfo.isSplitX()) {
                rcList = getPainter(1, 0);
                isInvalid = rcList.m_colList.needsLayout()
                        || rcList.m_rowList.needsLayout();
            }
            if (!isInvalid && sheetViewInfo.isSplitY()) {
                rcList = getPainter(2, 0);
                isInvalid = rcList.m_colList.needsLayout()
                        || rcList.m_rowList.needsLayout();
            }
            if (!isInvalid && sheetViewInfo.isSplitX() && sheetViewInfo.isSplitY()) {
                rcList = getPainter(0, 0);
                isInvalid = rcList.m_colList.needsLayout()
                        || rcList.m_rowList.needsLayout();
            }
        }
        return isInvalid;
    }

    /**
     * Sets the bounds on the panes.
     */
    private void layoutSplit() {
        SheetViewInfo sheetViewInfo = getSheetViewInfo();
        Point split;
        if (sheetViewInfo.isFrozenPanes()) {
            split = sheetViewInfo.getSplit();
            if (split.x > 0) {
                // With frozen panes, getSplit is taken as an offset from the first column or row
                // in the left or upper pane. Adding that first column or row turns it into an
                // absolute index, which lines 159-160 convert to a pixel position.
                split.x += sheetViewInfo.getLeftColInLeftPane();
            }
            if (split.y > 0) {
                split.y += sheetViewInfo.getTopRowInUpperPane();
            }
        } else {
            split = m_tabModel.getClientSplit();
        }

        // The panes are separated by a 7 pixel splitter gap. Frozen panes have no gap, so SW is 0
        // for them. For example, with a client x of 0, a width of 500 and a split.x of 200, pane 3
        // is 200 wide and pane 1 starts at 207 with width 293.
        int SW = 7; // split width

        if (sheetViewInfo.isFrozenPanes()) {
            SW = 0;
            Painter rcList = getPainter(3, 59);
            rcList.setBounds(m_clientRect);

            rcList.m_colList.invalidate();
            rcList.m_rowList.invalidate();

            if (split.x > 0) {
                rcList.m_colList.checkLayout();
                rcList.m_colList.calcRCLPos(split.x, split.x, true);
                split.x = (int) rcList.m_colList.getRCLPos1();
            }

            if (split.y > 0) {
                rcList.m_rowList.checkLayout();
                rcList.m_rowList.calcRCLPos(split.y, split.y, true);
                split.y = (int) rcList.m_rowList.getRCLPos1();
            }
        }

        // Pane indices by quadrant: 3 is top-left, 1 is top-right, 2 is bottom-left and 0 is
        // bottom-right. A vertical split alone uses panes 3 and 1, and a horizontal split alone
        // uses panes 3 and 2. With no split, pane 3 takes the whole client area. Unused panes get
        // empty rectangles.
        if (split.x > 0) {
            if (split.y > 0) {
                m_paneRect[2].x = m_paneRect[3].x = m_clientRect.x;
                m_paneRect[2].width = m_paneRect[3].width = split.x - m_clientRect.x;

                m_paneRect[0].x = m_paneRect[1].x = split.x + SW;
                m_paneRect[0].width = m_paneRect[1].width = m_clientRect.right() - split.x - SW;

                m_paneRect[1].y = m_paneRect[3].y = m_clientRect.y;
                m_paneRect[1].height = m_paneRect[3].height = split.y - m_clientRect.y;

                m_paneRect[0].y = m_paneRect[2].y = split.y + SW;
                m_paneRect[0].height = m_paneRect[2].height = m_clientRect.bottom() - split.y - SW;
            } else {
                m_paneRect[3].x = m_clientRect.x;
                m_paneRect[3].width = split.x - m_clientRect.x;

                m_paneRect[1].x = split.x + SW;
                m_paneRect[1].width = m_clientRect.right() - split.x - SW;

                m_paneRect[1].y = m_paneRect[3].y = m_clientRect.y;
                m_paneRect[1].height = m_paneRect[3].height = m_clientRect.height;

                m_paneRect[0].clear();
                m_paneRect[2].clear();
            }
        } else if (split.y > 0) {
            m_paneRect[2].x = m_paneRect[3].x = m_clientRect.x;
            m_paneRect[2].width = m_paneRect[3].width = m_clientRect.width;

            m_paneRect[3].y = m_clientRect.y;
            m_paneRect[3].height = split.y - m_clientRect.y;

            m_paneRect[2].y = split.y + SW;
            m_paneRect[2].height = m_clientRect.bottom() - split.y - SW;

            m_paneRect[0].clear();
            m_paneRect[1].clear();
        } else {
            m_paneRect[3].setBounds(m_clientRect);
            for (int nPane = 0; nPane < 3; nPane++) {
                m_paneRect[nPane].clear();
            }
        }

        // getPainter may return null. Those panes keep only their m_paneRect entry.
        for (int nPane = 0; nPane < 4; nPane++) {
            Painter painter = getPainter(nPane, 0);
            if (painter != null) {
                painter.setBounds(m_paneRect[nPane]);
            }
        }
    }


    /**
     * Indicate that display of the selected cell has changed.
     */
    public void invalidateEdit() {
        if (m_controller != null) {
            ((Controller) m_controller).invalidateEdit();
        }
    }

    /**
     * Invalidate all cached information forcing it to be refreshed. This
     * invalidates all the layout info and forces a repaint.
     */
    public void invalidateAll() {
        // A view with m_bUndoCopy set ignores invalidateAll.
        if (!m_bUndoCopy) {
            invalidateSelection();
            invalidateScrollPos(true);
            invalidateScrollAnchor();
            invalidateLayout();
            invalidateTabs();
            for (int i = 0; i < 4; i++) {
                m_painter[i].invalidate();
            }
            invalidateOverlays();
            invalidate(m_clientRect);
        }
    }

    /**
     * If view is shown and laid out return painter, else return null.
     */
    private Painter getPainterForInvalidating(int pane) {
        // This returns null when the view is hidden or repainting is off. It also returns null
        // when painters are invalid or layout is pending; in that case the whole view is
        // invalidated first, so callers can skip precise invalidation.
        if (isShowing() && isRepaint()) {
            if (m_bPainterInvalid || needsLayout()) {
                invalidate();
                return null;
            } else {
                return getPainter(pane, 0);
            }
        }
        return null;
    }

    /**
     * Invalidate one or more rows.
     */
    private void invalidateRows(int row, int row2, boolean bCalc) {
        if (isShowing()) {
            for (int i = 0; i < 4; i++) {
                // Each pane is handled in up to two passes: first with bFixedPass set, then
                // without it. The second pass runs only when the pane displays fixed rows.
                boolean bFixedPass = true;
                Painter painter = getPainterForInvalidating(i);
                while ((painter != null) && painter.isVisiblePane()) {
                    if (painter.m_rowList.getRCPos(row, row2, bFixedPass)) {
                        int y, y2;
                        // The rows are padded by 5 pixels above and below. The top is kept below
                        // the column header, and the bottom stays within the pane.
                        y = painter.m_rowList.m_nRCPosRet1 - 5;
                        if (y < painter.m_rowList.m_nHdrPos2 + 1) {
                            y = painter.m_rowList.m_nHdrPos2 + 1;
                        }

                        y2 = painter.m_rowList.m_nRCPosRet2 + 5;
                        if (y2 > painter.m_rowList.m_nPos2) {
                            y2 = painter.m_rowList.m_nPos2;
                        }

                        // When bCalc is set, x starts at 0 so the row header is repainted too.
                        // Otherwise x starts just right of the row header.
                        int x = 0;
                        if (!bCalc) {
                            x = painter.m_colList.m_nHdrPos2 + 1;
                        }

                        invalidate(x, y,
                                painter.m_colList.m_nEndPos + 2 - x, y2 - y);
                    }

                    if (!bFixedPass || (painter.m_rowList.m_nFixedRCsDisplayed == 0)) {
                        break;
                    }

                    bFixedPass = false;
                }
            }

            int activeRow = getActiveRow();
            // A changed active row also needs the edit display refreshed.
            if ((activeRow >= row) && (activeRow <= row2)) {
                invalidateEdit();
            }
        }
    }

    final void invalidateRange(TArea range) {
        invalidateRange(range.getRow1(), range.getCol1(), range.getRow2(),
                range.getCol2(), true, true);
    }

    /**
     * Invalidate the range r1c1:r2c2. This invalidates the range on all panes.
     */
    void invalidateRange(int r1, int c1, int r2, int c2,
                         boolean clipToData, boolean bCalc) {
        for (int i = 0; i < 4; i++) {
            Painter painter = getPainterForInvalidating(i);
            if (painter == null || !painter.isVisiblePane()) {
                continue;
            }

            if (painter.getRect(r1, c1, r2, c2, m_r, clipToData, bCalc)) {
                // The cell rectangle is padded by 5 pixels on each side. Only the left and top are
                // clamped, to keep the headers from being repainted.
                m_r.left -= 5;
                if (m_r.left < painter.m_colList.m_nHdrPos2 + 1) {
                    m_r.left = painter.m_colList.m_nHdrPos2 + 1;
                }
                m_r.top -= 5;
                if (m_r.top < (painter.m_rowList.m_nHdrPos2 + 1)) {
                    m_r.top = painter.m_rowList.m_nHdrPos2 + 1;
                }
                m_r.right += 5;
                m_r.bottom += 5;
                invalidate(m_r);
            }
        }
    }

    /**
     * Invalidate a range of column headers.
     */
    void invalidateColHdr(int col, int col2) {
        for (int i = 0; i < 4; i++) {
            Painter p = getPainterForInvalidating(i);
            // The pane's first row is used only to get the columns' x extent. The vertical extent
            // is then replaced by the column header band, with 2 pixels of horizontal padding.
            if ((p != null) && p.isVisiblePane()
                    && p.getRect(p.m_rowList.m_rc1.getRC(), col,
                    p.m_rowList.m_rc1.getRC(), col2, m_r, true, true)) {
                m_r.top = p.m_rowList.m_nHdrPos1;
                m_r.bottom = p.m_rowList.m_nHdrPos2 + 1;
                m_r.left -= 2;
                m_r.right += 2;
                invalidate(m_r);
            }
        }
    }

    /**
     * Invalidate a range of row headers.
     */
    void invalidateRowHdr(int row, int row2) {
        for (int i = 0; i < 4; i++) {
            Painter p = getPainterForInvalidating(i);
            // The pane's first column is used only to get the rows' y extent. The horizontal
            // extent is then replaced by the row header band, with 2 pixels of vertical padding.
            if ((p != null) && p.isVisiblePane()
                    && p.getRect(row, p.m_colList.m_rc1.getRC(), row2,
                    p.m_colList.m_rc1.getRC(), m_r, true, true)) {
                m_r.top -= 2;
                m_r.bottom += 2;
                m_r.left = p.m_colList.m_nHdrPos1;
                m_r.right = p.m_colList.m_nHdrPos2 + 1;
                invalidate(m_r);
            }
        }
    }

    /**
     * Invalidate the top left header corner on all panes.
     */
    void invalidateTopLeftHdr() {
        for (int i = 0; i < 4; i++) {
            Painter painter = getPainterForInvalidating(i);
            if ((painter != null) && painter.isVisiblePane()) {
                m_r.set(painter.m_colList.m_nHdrPos1,
                        painter.m_rowList.m_nHdrPos1,
                        painter.m_colList.m_nHdrPos2 + 1,
                        painter.m_rowList.m_nHdrPos2 + 1);
                invalidate(m_r);
            }
        }
    }

    private void checkRecalcChanges(boolean bResetPaintInfo) {
        if (isRepaint()) {
            for (int i = 0; i < 4; i++) {
                Painter p = getPainterForInvalidating(i);
                if ((p == null) || !p.isVisiblePane()) {
                    continue;
                }

                // Check the scrolling area and, where shown, the fixed rows
                // and columns.
                p.checkRecalcChanges(this, bResetPaintInfo, true, true);
                if (p.m_rowList.m_nFixedRCsDisplayed != 0) {
                    p.checkRecalcChanges(this, bResetPaintInfo, false, true);
                }
                if (p.m_colList.m_nFixedRCsDisplayed != 0) {
                    p.checkRecalcChanges(this, bResetPaintInfo, true, false);
                }
                if ((p.m_rowList.m_nFixedRCsDisplayed != 0)
                        && (p.m_colList.m_nFixedRCsDisplayed != 0)) {
                    p.checkRecalcChanges(this, bResetPaintInfo, false, false);
                }
            }
        }
    }

    private void scrollWindow(com.f1j.impl.drawing.paint.DC dc, int scrollx, int scrolly,
                              com.f1j.impl.paint.Rect winrc) {
        invalidateScrollAnchor();
        // While the report range view's banding guide is showing, the pixel copy is skipped and
        // the whole client area is repainted instead.
        if (hasReportRangeView() && m_reportRangeView.isBandingGuideShowing()) {
            invalidate(m_clientRect);
        } else {
            // copyArea runs under a clip of winrc. The clip is restored right after, so later
            // painting is not clipped.
            dc.saveClip(winrc);
            dc.copyArea(winrc.left, winrc.top, winrc.getWidth(),
                    winrc.getHeight(), scrollx, scrolly);
            dc.restoreClip();
        }
    }

    /**
     * Scroll the pane contents and invalidate the uncovered areas.
     */
    @Override
    protected void scrollWindow(int nPane, int scrollx, int scrolly,
                                com.f1j.impl.paint.Rect winrc) {
        super.scrollWindow(nPane, scrollx, scrolly, winrc);

        // Nothing is copied when neither offset is nonzero or when startPaint fails. endPaint is
        // reached only after a successful startPaint.
        if (((scrollx | scrolly) != 0) && startPaint(nPane, null, 0)) {
            Painter painter = m_painter[nPane];
            int rect_cnt = 0;

            try {
                // winrc is modified in place. It is widened by one pixel on the right and bottom,
                // then clamped to the pane's row and column extents.
                winrc.right++;
                winrc.bottom++;
                if (winrc.right > painter.m_colList.m_nPos2) {
                    winrc.right = painter.m_colList.m_nPos2;
                }
                if (winrc.top < painter.m_rowList.m_nPos1) {
                    winrc.top = painter.m_rowList.m_nPos1;
                }
                if (winrc.bottom > painter.m_rowList.m_nPos2) {
                    winrc.bottom = painter.m_rowList.m_nPos2;
                }

                scrollWindow(m_dc, scrollx, scrolly, winrc);

                // Inverted mouse feedback is shifted by the same offset as the copied pixels.
                com.f1j.mvc.Mouser mouser = getMouser();
                if (mouser != null) {
                    mouser.offsetInvert(scrollx, scrolly);
                }

                // m_scrollRects needs at least four entries. Scrolling in both directions uses two
                // header strips plus one row strip and one column strip.
                if ((scrollx != 0) && (scrolly != 0)) {
                    // invalidate the row headers and column headers when
                    // scrolling in both directions
                    m_scrollRects[0].set(0, winrc.top,
                            painter.m_colList.m_nFixedHdrPos + 1, winrc.bottom);
                    ++rect_cnt;

                    m_scrollRects[1].set(winrc.left, 0, winrc.right,
                            painter.m_rowList.m_nFixedHdrPos + 1);
                    ++rect_cnt;
                }

                m_scrollRowRect.copy(winrc);
                m_scrollColRect.copy(winrc);

                // Scrolling by a positive amount exposes the leading edge, and a negative amount
                // exposes the trailing edge. The exposed strip reaches to the start of the nearby
                // column or row, shifted by the scroll amount, plus 4 pixels. winrc is shrunk to
                // the part that was copied.
                if (scrollx != 0) {
                    if (scrollx > 0) {
                        m_scrollColRect.right = winrc.left = painter.m_colList.startOfRC(winrc.left, 5)
                                + scrollx + 4;
                    } else {
                        m_scrollColRect.left = winrc.right = painter.m_colList.startOfRC(winrc.right, -2)
                                + scrollx - 4;
                    }
                }

                if (scrolly != 0) {
                    if (scrolly > 0) {
                        m_scrollRowRect.bottom = winrc.top = painter.m_rowList.startOfRC(winrc.top, 2)
                                + scrolly + 4;
                    } else {
                        m_scrollRowRect.top = winrc.bottom = painter.m_rowList.startOfRC(winrc.bottom, -2)
                                + scrolly - 4;
                    }
                }

                // When both directions scroll, the column strip is trimmed to end where the row
                // strip begins, so the corner is invalidated only once.
                if (scrollx != 0) {
                    if (scrolly != 0) {
                        if (scrolly > 0) {
                            m_scrollColRect.top = m_scrollRowRect.bottom;
                        } else {
                            m_scrollColRect.bottom = m_scrollRowRect.top;
                        }
                        m_scrollRects[rect_cnt++].copy(m_scrollRowRect);

                        m_scrollRects[rect_cnt++].copy(m_scrollColRect);
                    } else {
                        m_scrollRects[rect_cnt++].copy(m_scrollColRect);
                    }
                } else if (scrolly != 0) {
                    m_scrollRects[rect_cnt++].copy(m_scrollRowRect);
                }

                if (!getSheetViewInfo().isSplit()) {
                    // the selection was moved along with the scrolled area
                    validateSelection();
                }

                for (int i = 0; i < rect_cnt; i++) {
                    invalidate(m_scrollRects[i]);
                }

            } finally {
                endPaint(nPane);
            }
        }
    }

    private void scrollAndLayout(int nPane) {
        if (!isRepaint()) {
            return;
        }

        Painter painter = m_painter[nPane];
        // With a view-wide layout pending, scrolling is skipped and everything is repainted.
        if (m_bNeedsLayout) {
            invalidateOverlays();
            invalidate(m_clientRect);
            return;
        }

        // The starting area is the pane's content extent plus 4 pixels, clamped to the pane.
        m_r.set(painter.m_colList.m_nPos1, painter.m_rowList.m_nPos1,
                painter.m_colList.m_nEndPos + 4,
                painter.m_rowList.m_nEndPos + 4);
        if (m_r.right > painter.m_colList.m_nPos2) {
            m_r.right = painter.m_colList.m_nPos2;
        }

        if (m_r.bottom > painter.m_rowList.m_nPos2) {
            m_r.bottom = painter.m_rowList.m_nPos2;
        }

        int dx = 0;
        int dy = 0;
        boolean scrolledRows = false;
        boolean scrolledColumns = false;
        boolean needsRowLayout = painter.m_rowList.needsLayout();
        int[] scrollForward = new int[1];
        int[] rcl2 = new int[2];
        if (needsRowLayout) {
            // scroll fills two out-parameters: scrollForward[0] with the pixel delta and rcl2 with
            // the new extent of m_r. The row results are copied out here before the column call
            // reuses the same arrays.
            scrolledRows = painter.m_rowList.scroll(scrollForward, rcl2);
            dy = scrollForward[0];
            m_r.top = rcl2[0];
            m_r.bottom = rcl2[1];
        }
        boolean needsColLayout = painter.m_colList.needsLayout();
        if (needsColLayout) {
            scrolledColumns = painter.m_colList.scroll(scrollForward, rcl2);
            dx = scrollForward[0];
            m_r.left = rcl2[0];
            m_r.right = rcl2[1];
        }

        boolean scrolledall = false;
        painter.checkPaintInfo();

        // If layout is still pending after checkPaintInfo, the whole client area is repainted.
        if (m_bNeedsLayout || painter.m_rowList.needsLayout()
                || painter.m_colList.needsLayout()) {
            invalidate(m_clientRect);
        } else {
            if (needsRowLayout || needsColLayout) {
                painter.layoutObjects();
            }

            // A pixel copy is only used when every direction that needed layout could scroll. If
            // rows and columns both changed but only one could scroll, the whole client area is
            // repainted. If only one direction changed and could not scroll, only m_r is
            // repainted.
            if (needsRowLayout) {
                if (needsColLayout) {
                    scrolledall |= (scrolledRows && scrolledColumns);
                    if (scrolledall) {
                        scrollWindow(nPane, dx, dy, m_r);
                    } else {
                        invalidate(m_clientRect);
                    }
                } else {
                    scrolledall |= scrolledRows;
                    if (scrolledall) {
                        scrollWindow(nPane, dx, dy, m_r);
                    } else {
                        invalidate(m_r);
                    }
                }
            } else if (needsColLayout) {
                scrolledall |= scrolledColumns;
                if (scrolledall) {
                    scrollWindow(nPane, dx, dy, m_r);
                } else {
                    invalidate(m_r);
                }
            }

            // Only the active pane's scrolling moves the in-cell editor.
            if (needsColLayout || needsRowLayout) {
                Controller controller = (Controller) this.getController();
                if ((controller != null)
                        && (nPane == getSheetViewInfo().getActivePane())) {
                    controller.moveInCellEdit();
                }
            }
        }

        // Overlays are repainted whenever the pane was not moved by a pixel copy.
        if (!scrolledall) {
            invalidateOverlays();
        }
    }

    /**
     * Sets the book for this <code>View</code>.
     */
    private void setBook(BookImpl book, SheetImpl sheet, boolean bForceBookInfoChange) {
        // The caller must hold the lock. When the book changes, m_book must already be non-null,
        // because its listener is removed before anything else.
        assert hasLock();

        Book oldBook = m_book;
        SheetImpl oldSheet = getSheet();

        // If the book has changed, we need to make sure we're listening for
        // notifications from it.
        boolean bookChanged = (book != oldBook);
        if (bookChanged) {
            oldBook.removeBookListener(this);
            setModel(book);
            // The edit bar's model is changed while holding the edit bar's own lock.
            if (m_editBar != null) {
                m_editBar.getLock();
                m_editBar.setModel(book);
                m_editBar.releaseLock();
            }
        }

        if (sheet != oldSheet) {
            if (bookChanged) {
                book.addBookListener(this);
                m_book = book;
            }

            for (int i = 0; i < 4; i++) {
                m_painter[i].m_book = book;
                m_painter[i].m_palette = book.getPalette();
                m_painter[i].m_sheet = sheet;
            }

            sheetViewInfoChanged();

            // The book view info will need to be restored appropriately
            if (bookChanged || bForceBookInfoChange) {
                if (bookChanged) {
                    // A new book discards the cached book view info so that bookViewInfoChanged
                    // rebuilds it.
                    m_bookViewInfo = null;
                }
                bookViewInfoChanged();
            }
        }
    }

    private void updateShowSelections() {
        boolean bWasShowSelections = m_bShowSelections;
        m_bShowSelections = false;
        SheetViewInfo sheetViewInfo = getSheetViewInfo();
        // A ShowSelections value of 2 shows selections only while the view is active. A value of 0
        // never shows them, and any other value always shows them.
        if (sheetViewInfo.getShowSelections() == 2) {
            m_bShowSelections = isActive();
        } else {
            m_bShowSelections = (sheetViewInfo.getShowSelections() != 0);
        }

        // Paint info is refreshed only on a real change, and only for visible panes.
        if (bWasShowSelections != m_bShowSelections) {
            m_bSelectionInvalid = true;
            for (int nPane = 0; nPane < 4; ++nPane) {
                if (isVisiblePane(nPane)) {
                    getPainter(nPane, 123).checkPaintInfo();
                }
            }
            updateGUILater();
        }
    }

    /**
     * Invalidates the selection.
     */
    public void invalidateSelection() {
        invalidateEdit();
        m_bSelectionInvalid = true;
        if (hasDrawingView()) {
            getDrawingView().invalidateSelection();
        }
        if (hasMatrixRangeView()) {
            getMatrixRangeView().invalidateSelection();
        }
        updateGUILater();
    }

    private void validateSelection() {
        m_bSelectionInvalid = false;
    }

    private boolean needsLayout() {
        // These are true when the view-level flag or any of the four panes needs layout.
        return (m_bNeedsLayout || m_painter[0].needsLayout()
                || m_painter[1].needsLayout()
                || m_painter[2].needsLayout()
                || m_painter[3].needsLayout());
    }

    private boolean needsRowLayout() {
        return (m_bNeedsLayout || m_painter[0].m_rowList.needsLayout()
                || m_painter[1].m_rowList.needsLayout()
                || m_painter[2].m_rowList.needsLayout()
                || m_painter[3].m_rowList.needsLayout());
    }

    private boolean needsColLayout() {
        return (m_bNeedsLayout || m_painter[0].m_colList.needsLayout()
                || m_painter[1].m_colList.needsLayout()
                || m_painter[2].m_colList.needsLayout()
                || m_painter[3].m_colList.needsLayout());
    }

    /**
     * Gets the number of the active pane.
     *
     * @return the number of the active pane
     */
    public int getActivePane() {
        return getSheetViewInfo().getActivePane();
    }

    public int getActiveRow() {
        return getSheetViewInfo().getSelection().getActiveCellConst().getRow();
    }

    public int getActiveCol() {
        return getSheetViewInfo().getSelection().getActiveCellConst().getCol();
    }

    /**
     * Determines whether <code>this</code> <code>View</code> is on a sheet type
     * that can have a virtual number of rows.
     */
    static boolean isVirtualRows() {
        // This always returns false.
        return false;
    }
}
