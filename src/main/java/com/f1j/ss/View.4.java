package com.f1j.ss;
import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Rectangle;
import com.f1j.mvc.TabView;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.ParseConstants;

public final class View extends TabView<com.f1j.impl.drawing.paint.DC> implements BookListener, ParseConstants, com.f1j.drawing.mvc.View
{
  private transient Rectangle m_tmpRectangle;
  private transient Rect m_r;
  private TCell m_alternateSelection;
  private Painter[] m_painter = { new Painter(0), new Painter(1), new Painter(2), new Painter(3) };
  boolean m_bPainterInvalid = true;
  private transient boolean m_bSelectionInvalid;
  private transient boolean m_bNeedsSplitLayout;
  transient int[] m_lastScrollRow = new int[2];
  public boolean m_bInScrollMode = false;
  private int[] m_ptScrollAnchor = new int[2];
  transient EditBar m_editBar;
  private TabModelImpl m_tabModel = new TabModelImpl();
  private Rectangle m_clientRect;
  private BookViewInfo m_bookViewInfo;
  /**
   * All four painters are rebuilt lazily on the first call after m_bPainterInvalid is set. The
   * result is null when there is no sheet. Flag 0x40 checks the split layout. Flag 0x20 refreshes
   * the layout when needed, and 0x8 also treats a pending row-height range as a reason to refresh.
   * The caller must hold the lock.
   */
  public Painter getPainter(int pane, int flags) { assert (hasLock());

    if (this.m_bPainterInvalid) {
      SheetImpl sheet = getSheet();
      if (sheet == null) {
        return null;
      }
      SheetViewInfo sheetViewInfo = getSheetViewInfo();
      for (int i = 0; i < 4; i++) {
        Painter painter = this.m_painter[i];

        // A zero scale skips this. A changed nonzero scale invalidates the height of every row.
        if ((painter.m_nScale != 0) && (painter.m_nScale != sheetViewInfo.getScale())) {
          sheet.invalidateRowHeight(0, 1073741823);
        }
        painter.init(sheet, getBookViewInfo(), this, getAdapter(), false, false);
      }
      this.m_bPainterInvalid = false;
    }

    if ((flags & 0x40) != 0) {
      checkSplitLayout();
    }

    Painter painter = this.m_painter[pane];
    if ((flags & 0x20) != 0)
    {
      int heightUpdatePending;
      if ((flags & 0x8) != 0) {
        SheetImpl sheet = getSheet();

        // A pending range exists only while its first row is not past its last.
        heightUpdatePending = sheet.m_nUpdateHeightRow1 <= sheet.m_nUpdateHeightRow2 ? 1 : 0;
      }
      else {
        heightUpdatePending = 0;
      }
      if ((heightUpdatePending != 0) || (painter.m_nLogPixelsX == 0) || (painter.needsLayout(flags)))
      {
        // A startPaint/endPaint pair with no device context refreshes the layout. If startPaint
        // fails, the caller gets null.
        if (!startPaint(pane, null, flags)) {
          return null;
        }
        endPaint(pane);
      }
    }

    return painter; }

  public void invalidateRows(Sheet sheet, int row1, int row2, boolean flag) {
    if (getSheet() == sheet)
      invalidateRows(row1, row2, flag);
  }

  public void invalidateAll(Sheet sheet)
  {
    if (getSheet() == sheet)
      invalidateAll();
  }

  @Override
  public boolean isBorder() {
    // Without book view info, a border is shown.
    return this.m_bookViewInfo != null ? this.m_bookViewInfo.isBorder() : true;
  }

  @Override
  public void paint(com.f1j.impl.drawing.paint.DC dc, int x, int y, int width, int height) {
    assert ((width > 0) && (height > 0) && (hasLock()));

    // Each visible pane is drawn clipped to the overlap of the request and that pane. endPaint and
    // restoreClip sit in finally blocks so every successful startPaint and saveClip is undone.
    for (int i = 0; i < 4; i++) {
      if ((!isVisiblePane(i)) || (!startPaint(i, dc, 127)))
        continue;
      Painter painter = getPainter(i, 0);
      try {
        this.m_r.set(x, y, x + width, y + height);
        if (this.m_r.intersect(painter.m_rect)) {
          dc.saveClip(this.m_r);
          try {
            painter.paint(x, y, width, height);
          } finally {
            dc.restoreClip();
          }
        }
      } finally {
        endPaint(i);
      }
    }
    // Drawn after the panes, so it ends up on top of them.
    super.paint(dc, x, y, width, height);
  }

  public void setActivePane(int pane) {
    setActivePane(pane, false);
  }

  void setActivePane(int pane, boolean bShowActiveCell)
  {
    getSheetViewInfo().setPane(pane);

    if (bShowActiveCell)
      showActiveCell();
  }

  void setActivePane(int pane, TCell cell)
  {
    SheetViewInfo sheetViewInfo = getSheetViewInfo();
    sheetViewInfo.setPane(pane);
    cell.set(sheetViewInfo.getSelection().getActiveRow(), sheetViewInfo.getSelection().getActiveCol());
  }

  public void showCell(int row, int col)
  {
    showCell(getActivePane(), row, col);
  }

  public void showCell(int pane, int row, int col)
  {
    updateView();

    for (int i = 0; i < 4; i++)
    {
      // skip the pane diagonally opposite to the given one
      if ((i == (pane ^ 0x3)) || (!isVisiblePane(i)) || (!startPaint(i, null, 127)))
        continue;
      Painter painter = getPainter(i, 0);
      try {
        boolean bScrolled = false;

        // Each pane number uses bit 0 for its row scroll group and bit 1 for its column scroll
        // group. Panes that share a bit with the target scroll on that axis. For pane 3, pane 1
        // scrolls rows, pane 2 scrolls columns, pane 3 scrolls both, and pane 0 is skipped.
        if ((i & 0x1) == (pane & 0x1)) {
          bScrolled |= painter.m_rowList.showRC(row);
        }
        if ((i & 0x2) == (pane & 0x2)) {
          bScrolled |= painter.m_colList.showRC(col);
        }

        if (bScrolled)
          scrollAndLayout(i);
      } finally {
        endPaint(i);
      }
    }
  }

  public void invalidateScrollPos(boolean bRecalcLastScroll)
  {
    invalidateOverlays();
    // Invalid painters are skipped, since the next getPainter calls init on all four.
    if ((bRecalcLastScroll) && (!this.m_bPainterInvalid)) {
      for (int i = 0; i < 4; i++) {
        RCList rowList = this.m_painter[i].m_rowList;
        this.m_painter[i].m_colList.m_bNeedToRecalcLastScrollRC = true;
        rowList.m_bNeedToRecalcLastScrollRC = true;
      } 
    }
    updateGUILater();
  }

  public void invalidateScrollAnchor()
  {
    // Repaints a 26 by 26 pixel square centred on the scroll anchor.
    if (this.m_bInScrollMode)
      invalidate(this.m_ptScrollAnchor[0] - 13, this.m_ptScrollAnchor[1] - 13, this.m_ptScrollAnchor[0] + 13, this.m_ptScrollAnchor[1] + 13);
    updateGUILater();
  }

  private boolean isShowChartSheetScrollbar()
  {
    ChartGraphicImpl chartSheetGraphic = getSheet().getChartSheetGraphic();
    // The scrollbar shows only for a chart graphic that does not size with the window.
    return (chartSheetGraphic != null) && (!chartSheetGraphic.isSizeWith());
  }

  protected Point getSplit() {
    return getSheetViewInfo().getSplit();
  }

  protected Point getSplitPixels() {
    Point split = getSplit();
    toPixels(split);
    return split;
  }

  @Override
  public Rectangle getSplittableRect()
  {
    // The right and bottom 7 pixels are kept out of the splittable area. The same margin limits
    // splits in snapToGrid and autoSplit.
    return new Rectangle(this.m_clientRect.x, this.m_clientRect.y, this.m_clientRect.width - 7, this.m_clientRect.height - 7);
  }

  @Override
  public void snapToGrid(Point point)
  {
    if (this.m_clientRect.contains(point.x, point.y)) {
      point.x = snap(point.x, true);
      point.y = snap(point.y, false);
    }

    // Flags 123 include 0x40, 0x20 and 0x8, so the split layout and any pending row heights are
    // handled before the header positions are read.
    Painter painter = getPainter(3, 123);

    // The clamp applies even to points outside the client area. It keeps a split one pixel past
    // the fixed header and 7 pixels inside the right and bottom edges.
    point.x = com.f1j.math.Math.min(com.f1j.math.Math.max(point.x, painter.m_colList.m_nFixedHdrPos + 1), this.m_clientRect.right() - 7);
    point.y = com.f1j.math.Math.min(com.f1j.math.Math.max(point.y, painter.m_rowList.m_nFixedHdrPos + 1), this.m_clientRect.bottom() - 7);
  }

  protected int snap(int lPos, boolean bCol)
  {
    RCList rcList = bCol ? getPainter(3, 0).m_colList : getPainter(3, 0).m_rowList;

    rcList.calcRCFromLPos(lPos);

    int rc = rcList.getRCFromLPosRC();

    rcList.calcRCLPos(rc, rc, true);

    // past the middle of the row or column snaps to the next one
    if (lPos > rcList.getRCLPos1() + (rcList.getRCLPos2() - rcList.getRCLPos1() + 0.5D) / 2.0D) {
      rc++;
    }

    // An index outside 0..m_nMaxRC leaves the position unsnapped.
    if ((rc < 0) | (rc > rcList.m_nMaxRC)) {
      return lPos;
    }
    rcList.calcRCLPos(rc, rc, true);
    return (int)rcList.getRCLPos1();
  }

  private void updateScrollPos()
  {
    if ((isShowing()) && (isChartSheet()))
      getPainter(0, 0).m_chartSheetPainter.updateScrollPos(this.m_hScrollbar[0], this.m_vScrollbar[0]);
  }

  /**
   * Returns 0 when there is no sheet, because getPainter returns null then.
   */
  int getFirstScrollRow(int pane)
  {
    Painter painter = getPainter(pane, 0);
    return painter != null ? painter.m_rowList.getMinRC1() : 0;
  }

  /**
   * The array holds two entries, so only panes 0 and 1 are valid here.
   */
  int getLastScrollRow(int pane) {
    return this.m_lastScrollRow[pane];
  }

  int getFirstScrollCol(int pane) {
    Painter painter = getPainter(pane, 0);
    return painter != null ? painter.m_colList.getMinRC1() : 0;
  }

  int getLastScrollCol() {
    Painter painter = getPainter(getBestAutoScrollPane(), 0);
    return painter != null ? painter.m_colList.getMaxRC() : 0;
  }

  private void checkSelection(int pane)
  {
    if (this.m_bSelectionInvalid)
      updateSelection(pane);
  }

  boolean setSelection(int value1, int value2, int value3, int value4, int value5, int value6, int value7, int value8, boolean bDontShow)
  {
    boolean bResult = getSheetViewInfo().getSelection().setSelection(value1, value2, value3, value4, value5, value6, value7, value8);
    // The active cell is scrolled into view only when the selection changed.
    if ((bResult) && (!bDontShow)) {
      showActiveCellWithoutException();
    }
    return bResult;
  }

  public void setAlternateSelection(TCell selection)
  {
    // The view is repainted under the lock only when the selection changes. Passing null clears
    // it.
    if ((selection != this.m_alternateSelection) || ((this.m_alternateSelection != null) && (!this.m_alternateSelection.equals(selection)))) {
      this.m_alternateSelection = selection;
      getLock();
      try {
        invalidate();
      } finally {
        releaseLock();
      }
    }
  }

  public TCell getAlternateSelection()
  {
    return this.m_alternateSelection;
  }

  /**
   * This method toggles between three states. Frozen panes are unfrozen. A split is frozen at the
   * row and column under it. Otherwise the panes freeze at the active cell.
   */
  public void autoFreezePanes()
  {
    SheetViewInfo sheetViewInfo = getSheetViewInfo();

    if (sheetViewInfo.isFrozenPanes())
    {
      unfreeze();
    } else if (sheetViewInfo.isSplit()) {
      // turn the split position in pixels into a row and column
      Point clientSplit = this.m_tabModel.getClientSplit();
      Painter painter = getPainter(3, -1);
      if (clientSplit.x > 0) {
        painter.m_colList.calcRCFromLPos(clientSplit.x);
        clientSplit.x = painter.m_colList.getRCFromLPosRC();
      }
      if (clientSplit.y > 0) {
        painter.m_rowList.calcRCFromLPos(clientSplit.y);
        clientSplit.y = painter.m_rowList.getRCFromLPosRC();
      }
      setFrozen(sheetViewInfo.getTopRowInUpperPane(), sheetViewInfo.getLeftColInLeftPane(), clientSplit.y, clientSplit.x, true);
    } else {
      int activeRow = sheetViewInfo.getSelection().getActiveRow();
      int activeCol = sheetViewInfo.getSelection().getActiveCol();
      Painter painter = getPainter(3, -1);
      // freeze in the middle of the visible cells when the active cell is not fully visible or is the top left cell
      if ((activeRow < painter.m_rowList.getFirstRC()) || (activeRow > painter.m_rowList.getLastCompleteRC())
          || (activeCol < painter.m_colList.getFirstRC()) || (activeCol > painter.m_colList.getLastCompleteRC())
          || ((activeRow == sheetViewInfo.getTopRowInUpperPane()) && (activeCol == sheetViewInfo.getLeftColInLeftPane()))) {
        activeRow = painter.m_rowList.getFirstRC() + (painter.m_rowList.getLastCompleteRC() - painter.m_rowList.getFirstRC() + 1) / 2;
        activeCol = painter.m_colList.getFirstRC() + (painter.m_colList.getLastCompleteRC() - painter.m_colList.getFirstRC() + 1) / 2;
      }

      // Freezing at the top left cell would freeze nothing, so nothing is done.
      if ((activeRow != sheetViewInfo.getTopRowInUpperPane()) || (activeCol != sheetViewInfo.getLeftColInLeftPane())) {
        setFrozen(sheetViewInfo.getTopRowInUpperPane(), sheetViewInfo.getLeftColInLeftPane(), activeRow, activeCol, false);
      }
    }
  }

  public void unfreeze()
  {
    SheetViewInfo sheetViewInfo = getSheetViewInfo();
    if (sheetViewInfo.isFrozenPanes()) {
      if (sheetViewInfo.isFrozenWithoutSplit())
      {
        sheetViewInfo.clearSplit();
      }
      else
      {
        // While frozen, the split values are read as a column and a row, then turned into the
        // pixel positions of those cells.
        int splitX = sheetViewInfo.getSplitX();
        int splitY = sheetViewInfo.getSplitY();

        Painter painter = getPainter(3, -1);

        int x = splitX;
        int y = splitY;
        if (x > 0) {
          painter.m_colList.calcRCLPos(x, x, true);
          x = (int)painter.m_colList.getRCLPos1();
        }
        if (y > 0) {
          painter.m_rowList.calcRCLPos(y, y, true);
          y = (int)painter.m_rowList.getRCLPos1();
        }
        this.m_tabModel.setClientSplit(x, y);
      }
    }
  }

  /**
   * Split row and column are raised to at least the top row and left column. The notifications are
   * held until the finally block, so listeners hear of the change once.
   */
  public void setFrozen(int topRow, int leftCol, int splitRow, int splitCol, boolean bSplit)
  {
    SheetViewInfo sheetViewInfo = getSheetViewInfo();
    sheetViewInfo.beginNoNotify();
    try {
      setTopRow(topRow);
      setLeftCol(leftCol);
      if (splitRow <= topRow) splitRow = topRow;
      if (splitCol <= leftCol) splitCol = leftCol;
      getSheetViewInfo().setFrozen(splitRow, splitCol, bSplit);
      invalidateAll();
    } finally {
      sheetViewInfo.endNoNotify(true);
    }
  }

  /**
   * When panes are frozen, both axes must be requested or DataConflictException is thrown.
   */
  @Override
  public void autoSplit(boolean splitRows, boolean splitCols)
    throws DataConflictException
  {
    boolean bColFake = false;
    boolean bRowFake = false;

    SheetViewInfo sheetViewInfo = getSheetViewInfo();
    if (sheetViewInfo.isFrozenPanes())
    {
      if ((!splitRows) || (!splitCols)) {
        throw new DataConflictException(DataConflictException.eFreezePanesConflict);
      }

      if (sheetViewInfo.isFrozenWithoutSplit())
      {
        // autoFreezePanes then takes the frozen branch and unfreezes into a split.
        sheetViewInfo.allowConvertFrozenToSplit();
        autoFreezePanes();
      } else {
        int fixupState = prepareToFixupSelection();

        sheetViewInfo.clearSplit();

        fixupSelection(fixupState);
        invalidateAll();
      }

      return;
    }

    Selection selection = sheetViewInfo.getSelection();
    Point clientSplit = this.m_tabModel.getClientSplit();
    int firstRC;
    int lastRC;
    int activeRC;
    int mid;
    RCList rcList;
    // With both axes requested and a split already present, this call removes the split instead of
    // adding one.
    if ((splitRows) && (splitCols) && ((clientSplit.x > 0) || (clientSplit.y > 0)))
    {
      clientSplit.y = (clientSplit.x = 0);
    }
    else {
      if (splitCols) {
        if (sheetViewInfo.isFrozenPanes())
        {
          clientSplit.x = ((!sheetViewInfo.isFrozenWithoutSplit()) || (clientSplit.x <= 0) ? 0 : getPainter(1, 123).m_rect.left);
        }
        else if (clientSplit.x > 0)
        {
          clientSplit.x = 0;
        } else if (m_clientRect.width >= 21) {
          rcList = getPainter(3, 123).m_colList;

          firstRC = rcList.getFirstRC();
          lastRC = rcList.getLastRC();
          activeRC = selection.getActiveCol();
          rcList.calcRCLPos(activeRC, activeRC, true);

          clientSplit.x = ((int)rcList.getRCLPos1());

          // The active cell's edge is used only when it sits at least 7 pixels past the fixed
          // header and 14 before the end. Otherwise the split falls back to the middle visible
          // column, and then to the middle of the client area.
          if ((clientSplit.x < rcList.m_nFixedHdrPos + 7) || (clientSplit.x > rcList.m_nEndPos - 14))
          {
            bColFake = splitRows;

            // fall back to the middle of the visible columns
            mid = firstRC + (lastRC - firstRC + 1) / 2;
            rcList.calcRCLPos(mid, mid, true);

            clientSplit.x = ((int)rcList.getRCLPos1());
            if ((clientSplit.x < rcList.m_nFixedHdrPos + 7) || (clientSplit.x > rcList.m_nEndPos - 14))
            {
              // For a client width of 207 the split lands at x + 100.
              clientSplit.x = (m_clientRect.x + (m_clientRect.width - 7) / 2);
            }
          }
        } }
      if (splitRows) {
        if (sheetViewInfo.isFrozenPanes())
        {
          clientSplit.y = ((!sheetViewInfo.isFrozenWithoutSplit()) || (clientSplit.y <= 0) ? 0 : getPainter(2, 123).m_rect.top);
        }
        else if (clientSplit.y > 0)
        {
          clientSplit.y = 0;
        } else if (m_clientRect.height >= 21) {
          rcList = getPainter(3, 123).m_rowList;

          firstRC = rcList.getFirstRC();
          lastRC = rcList.getLastRC();
          activeRC = selection.getActiveRow();
          rcList.calcRCLPos(activeRC, activeRC, true);

          clientSplit.y = ((int)rcList.getRCLPos1());

          if ((clientSplit.y < rcList.m_nFixedHdrPos + 7) || (clientSplit.y > rcList.m_nEndPos - 14))
          {
            bRowFake = splitCols;

            // fall back to the middle of the visible rows
            mid = firstRC + (lastRC - firstRC + 1) / 2;
            rcList.calcRCLPos(mid, mid, true);

            clientSplit.y = ((int)rcList.getRCLPos1());
            if ((clientSplit.y < rcList.m_nFixedHdrPos + 7) || (clientSplit.y > rcList.m_nEndPos - 14))
            {
              clientSplit.y = (m_clientRect.y + (m_clientRect.height - 7) / 2);
            }
          }
        } }
      // When both axes were requested and only one of them fell back from the active cell, that
      // axis is dropped. If the active column gave the split but the active row was off screen, y
      // becomes 0 and only a vertical split at the active column remains.
      if (bColFake != bRowFake)
      {
        if (bColFake) {
          clientSplit.x = 0;
        }
        if (bRowFake) {
          clientSplit.y = 0;
        }
      }
    }
    this.m_tabModel.setClientSplit(clientSplit.x, clientSplit.y);
  }

  /**
   * x and y are relative to the client area. A value within one pixel of the fixed header means no
   * split on that axis.
   */
  private void setSplitPixels(int x, int y)
  {
    SheetViewInfo sheetViewInfo = getSheetViewInfo();

    Painter painter = getPainter(3, 123);

    if (x <= painter.m_colList.m_nFixedHdrPos - m_clientRect.x + 1)
      x = 0;
    if (y <= painter.m_rowList.m_nFixedHdrPos - m_clientRect.y + 1)
      y = 0;
    Point splitTwips = new Point(x, y);
    toTwips(splitTwips);

    if ((splitTwips.x != sheetViewInfo.getSplitX()) || (splitTwips.y != sheetViewInfo.getSplitY()))
    {
      // The selection state is captured before the split moves and restored after it.
      int fixupState = prepareToFixupSelection();

      Point oldSplit = sheetViewInfo.getSplit();

      TCell cell = new TCell();
      // When a split newly appears on an axis, the cell under it is recorded. If none is found,
      // pane 3's leftmost column or top row is used instead.
      if ((oldSplit.x == 0) && (x != 0))
      {
        if (!getPainter(3, 123).m_colList.getRCFromPos(x + m_clientRect.x, cell, true))
        {
          cell.m_nCol = sheetViewInfo.getLeftColInPane(3);
        }
        sheetViewInfo.setSplitLeftCol(cell.m_nCol);
      }
      if ((oldSplit.y == 0) && (y != 0))
      {
        if (!getPainter(3, 123).m_rowList.getRCFromPos(y + m_clientRect.y, cell, true))
        {
          cell.m_nRow = sheetViewInfo.getTopRowInPane(3);
        }
        sheetViewInfo.setSplitTopRow(cell.m_nRow);
      }

      sheetViewInfo.setSplit(splitTwips.x, splitTwips.y);

      fixupSelection(fixupState);

      invalidateAll();
    }
  }

  /**
   * Works like setSplitPixels, but the input is in twips and is converted to pixels only for the
   * cell lookup.
   */
  void setSplitTwips(int x, int y)
  {
    SheetViewInfo sheetViewInfo = getSheetViewInfo();

    Painter painter = getPainter(3, 123);

    if (x <= painter.m_colList.m_nFixedHdrPos - m_clientRect.x + 1)
      x = 0;
    if (y <= painter.m_rowList.m_nFixedHdrPos - m_clientRect.y + 1)
      y = 0;
    if ((x != sheetViewInfo.getSplitX()) || (y != sheetViewInfo.getSplitY()))
    {
      int fixupState = prepareToFixupSelection();

      Point oldSplit = sheetViewInfo.getSplit();
      Point splitPixels = new Point(x, y);
      toPixels(splitPixels);

      TCell cell = new TCell();
      if ((oldSplit.x == 0) && (splitPixels.x != 0))
      {
        if (!getPainter(3, 123).m_colList.getRCFromPos(splitPixels.x + m_clientRect.x, cell, true))
        {
          cell.m_nCol = sheetViewInfo.getLeftColInPane(3);
        }
        sheetViewInfo.setSplitLeftCol(cell.m_nCol);
      }
      if ((oldSplit.y == 0) && (splitPixels.y != 0))
      {
        if (!getPainter(3, 123).m_rowList.getRCFromPos(splitPixels.y + m_clientRect.y, cell, true))
        {
          cell.m_nRow = sheetViewInfo.getTopRowInPane(3);
        }
        sheetViewInfo.setSplitTopRow(cell.m_nRow);
      }

      sheetViewInfo.setSplit(x, y);

      fixupSelection(fixupState);

      invalidateAll();
    }
  }

  int getTextSelectionStart() throws F1Exception {
    return getSheetViewInfo().getSelection().getTextSelectionStart(getSheet());
  }

  int getTextSelectionEnd() throws F1Exception {
    return getSheetViewInfo().getSelection().getTextSelectionEnd(getSheet());
  }

  void setTextSelection(int start, int end) throws F1Exception {
    getSheetViewInfo().getSelection().setTextSelection(getSheet(), start, end);
  }

  public void setSelection(String ref, BasicLocaleInfo info) throws F1Exception
  {
    Region region = getRegion(ref, info);

    // The sheet is switched first so the region is selected on its own sheet.
    setSheet(region.m_sheet);

    getSheetViewInfo().getSelection().setSelection(region);
  }

  public void setSelection(CalcFormula formula) throws F1Exception {
    // The formula is evaluated relative to the active cell. A result that is not a cell, area or
    // region throws F1Exception.
    CalcValue value = getBook().getCalcEngine().evaluate(formula, getSheet(), getActiveRow(), getActiveCol(), false);
    setSheet(value.getSheet());

    if (value.isCell())
      getSelection().setSelection(value.getRow1(), value.getCol1());
    else if (value.isArea())
      getSelection().setSelection(value.getRow1(), value.getCol1(), value.getRow2(), value.getCol2());
    else if (value.isRegion())
      getSelection().setSelection(value.getRegion());
    else
      throw new F1Exception((short) 2);
  }

  public void addSelection(TArea area)
  {
    getSheetViewInfo().getSelection().add(area);
  }

  public void showActiveCell() {
    showCell(getActiveRow(), getActiveCol());
  }

  void showActiveCellWithoutException() {
    assert (hasLock());
    showCell(getActiveRow(), getActiveCol());
  }

  @Override
  public void invalidateLayout() {
    super.invalidateLayout();
    this.m_bNeedsSplitLayout = true;
  }

  private void invalidateEditBar()
  {
    if (this.m_editBar != null) {
      this.m_editBar.bookViewInfoChanged();
      super.getClientRect(this.m_tmpRectangle);
      // A full repaint happens only when the client top no longer matches the edit bar height.
      if (this.m_clientRect.y != this.m_tmpRectangle.y + this.m_editBar.getEditBarHeight())
        invalidateAll();
    }
  }
}
