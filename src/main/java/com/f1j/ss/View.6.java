package com.f1j.ss;
import com.f1j.drawing.ClientAnchor;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Rectangle;
import com.f1j.mvc.TabView;
import com.f1j.ss.hyperlink.HyperlinkImpl;
import com.f1j.ss.hyperlink.HyperlinkList;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.ParseConstants;

public final class View extends TabView<com.f1j.impl.drawing.paint.DC> implements BookListener, ParseConstants, com.f1j.drawing.mvc.View {

  private transient Rect m_r;
  /**
   * There is one painter per pane, indexed 0-3, and pane 3 is always visible.
   */
  private Painter[]           m_painter               = { new Painter(0), new Painter(1), new Painter(2), new Painter(3) };

  private String              m_strHyperlinkText      = null;
  private String              m_strHyperlinkToolTipText = null;
  /**
   * A value of -1 means isHyperlink found no hyperlink at the last point tested.
   */
  private int                 m_iHyperlinkType        = -1;

  private int                 m_iHyperlinkRow;
  private int                 m_iHyperlinkCol;

  transient EditBar           m_editBar;

  /**
   * This is the book's modified count at the last notification sent by flushModifiedEvents.
   */
  private transient long       m_iModified;  

  private Object              m_bookModel             = null;

  protected BookImpl         m_book;

  /**
   * These are indexed by pane and read by findNearestPane and findNearestScrollingPane.
   */
  private Rectangle[] m_paneRect = new Rectangle[4];


  int getNrSheetsSelected() {
    return getBookViewInfo().getSelectedSheetCount();
  }


  public Region getRegion(String s, BasicLocaleInfo params) throws F1Exception {
    return m_book.getRegion(s, getSheet().getSheetNumber(), getActiveRow(), getActiveCol(), params);
  }


  /**
   * This method attaches view to book.
   * 
   * @param view
   *          Source view of operation.
   */
  public void attach(View view) {

    // The other view's book and current sheet are shared.
    setBook(view.m_book, view.getSheet(), false);

  }


  /**
   * This method attaches view to specified book. 
   * 
   * @param strName
   *          Name of opened book to attach view to.
   * @throws F1Exception
   *           Invalid argument passed.
   */
  public void attach(String strName) throws F1Exception {

    BookImpl book = (BookImpl)getBook().findBook(strName);

    if(book == null)
      throwF1Exception((short) 6);
    else
      attach(book);

  }


  public void attach(BookImpl book) {
    // The view attaches to the sheet that is active in the book's headless view info.
    setBook(book, book.getHeadlessBookViewInfo().getActiveSheet(), false);
  }

  /**
   * This method translates the specified position in twips from the top-left corner of the client area
   * to the corresponding row and column. If no cells are at the specified row and column, {@link TCell}
   * contains the row and column that represents a cell that is visible in the current pane but outside the visible border
   * of the view (except the parking row and colum, see below).
   * <p>
   * If the point is on the parking area, which surrounds the cell range, row and column is set to -1.
   * 
   * @param x 
   *          Horizontal position relative to client area
   * @param y 
   *          Vertical position relative to client area
   * @param cell
   *          Object to return the result in.
   */ 
  public void twipsToRC(int x, int y, TCell cell) { 

    com.f1j.impl.drawing.paint.DC devContext = getDC();
    //convert the x and y coordinates to pixels
    try {
      // There are 1440 twips to an inch and adding 720 rounds to the nearest pixel. At 96 dpi,
      // 1440 twips gives 96 pixels and 15 twips gives (1440 + 720) / 1440 = 1. The product is an
      // int, so x above about 22 million twips overflows at 96 dpi.
      x = (x * devContext.getLogPixelsX() + 720) / 1440;
      y = (y * devContext.getLogPixelsY() + 720) / 1440;
    } finally {
      release(devContext);
    }

    // Panes are searched from 3 down to 0, so where pane rectangles overlap the higher index wins.
    // If no pane contains the point, iPane ends at -1 and cell is left untouched.
    int iPane = 3;
    // find the pane that contains the point

    Painter panePainter = null;

    while (iPane >= 0) {
      // check the current pane's rectangle
      panePainter = m_painter[iPane];
      if (panePainter.getRect().contains(x, y))
        break;
      --iPane;
    }

    if (iPane < 0 || panePainter == null || !startPaint(iPane, null, 123))
      return;

    try { 

      panePainter.getCellFromPos(x, y, cell, true, true);    

      // A point at or before the fixed header position lies in the parking area, so the column is
      // reported as -1. The row check below works the same way.
      if (x <= panePainter.m_colList.m_nFixedHdrPos)
        cell.setCol(-1);

      if (y <= panePainter.m_rowList.m_nFixedHdrPos)
        cell.setRow(-1);      

    } finally {            
      endPaint(iPane);    
    }
  }

  /**
   * This method translates the specified position in pixels from the top-left corner of a specific pane
   * to the corresponding row and column. If no cells are at the specified row and column, {@link TCell}
   * contains the row and column that represents a cell that is visible in the current pane but outside the visible border
   * of the view (except the parking row and colum, see below).
   * <p>
   * If the point is on the parking area, which surrounds the cell range, row and column is set to -1.
   * 
   * @param iPane 
   *          Index of the pane to specify the position.
   * @param x 
   *          Horizontal position relative to client area
   * @param y 
   *          Vertical position relative to client area
   * @param cell
   *          Object to return the result in.
   */  
  public void pixelsToRC(int iPane, int x, int y, TCell cell) { 

    // If painting cannot start, cell is left unchanged. iPane must be 0-3 because it indexes
    // m_painter.
    if (startPaint(iPane, null, 123)) {
      try { 
        Painter painter = m_painter[iPane];
        painter.getCellFromPos(x, y, cell, true, true);

        if (x <= painter.m_colList.m_nFixedHdrPos)
          cell.setCol(-1);

        if (y <= painter.m_rowList.m_nFixedHdrPos)
          cell.setRow(-1);     

      } finally {               
        endPaint(iPane);
      }     
    }
  }

  /**
   *  Returns the size in pixels of the range. If a cells merged
   *  range is specified, the size of the entire merged cells range is used.
   *  <br>0 is returned if all columns are hidden.  
   *  <br>0 (row property) is returned if all rows are hidden.  
   *  <br>Hidden rows and columns, fragments of rows and columns near edges are considered. 
   *  <br>The returned offsets are relative to the the current  active pane.
   *
   * @param row1 The first row to consider
   * @param col1 The first column to consider
   * @param row2 The last row to consider
   * @param col2 The last column to consider
   * @param pos pos.left == pos.right == the width of the range in pixels
   * <br>pos.top == pos.bottom == the height of the range in pixels
   * @return  The 0-based index of the pane the position was calculated for
   * <br>or -1 if no positioning is possible
   */
  public final int rangeToPixels(int row1, int col1, int row2, int col2, Rect pos) { 
    return rangeToPixels(getSheetViewInfo().getActivePane(), row1, col1, row2, col2, pos);
  }

  /**
   *  Returns the size in pixels of the range. If a cells merged
   *  range is specified, the size of the entire merged cells range is used.
   *  <br>0 is returned if all columns are hidden.  
   *  <br>0 (row property) is returned if all rows are hidden.  
   *  <br>Hidden rows and columns, fragments of rows and columns near edges are considered. 
   *
   * @param iPane The pane index
   * @param row1 The first row to consider
   * @param col1 The first column to consider
   * @param row2 The last row to consider
   * @param col2 The last column to consider
   * @param pos pos.left == pos.right == the width of the range in pixels
   * <br>pos.top == pos.bottom == the height of the range in pixels
   * @return  The 0-based index of the pane the position was calculated for
   * <br>or -1 if no positioning is possible
   */
  public int rangeToPixels(int iPane, int row1, int col1, int row2, int col2, Rect pos) {
    // Unlike pixelsToRC, a failure to start painting here throws an InternalError instead of
    // returning -1.
    if (!startPaint(iPane, null, 123)) {
      throw new InternalError();
    } else {
      try {  
        return m_painter[iPane].rangeToPos(row1, col1, row2, col2, pos, true, true);
      } finally {
        endPaint(iPane);
      }
    }
  }

  /**
   * convert "point" from twips to pixels
   * the values returned are relative to visible canvas origin
   */
  private void toPixels(Point point) {
    Painter painter = getPainter(getSheetViewInfo().getActivePane(), 0);
    if (painter != null) {
      // Adding 0.5 before the cast rounds positive values half up. At 96 dpi, 1440 twips becomes
      // 96 pixels. If no painter is returned, point is left unchanged.
      point.x = (int)(((double)point.x) * (double)painter.m_nDevLogPixelsX / 1440.0 + 0.5);
      point.y = (int)(((double)point.y) * (double)painter.m_nDevLogPixelsY / 1440.0 + 0.5);
    }
  }

  /**
   * convert 'point' from pixels to twips
   * the values returned are relative to the visible canvas origin
   */
  private void toTwips(Point point) {
    Painter painter = getPainter(getSheetViewInfo().getActivePane(), 59);
    if (painter != null) {
      // This is the inverse of toPixels. At 96 dpi, 96 pixels becomes 1440 twips and 1 pixel
      // becomes 15 twips.
      point.x = (int)((double)point.x * 1440.0 / (double)painter.m_nDevLogPixelsX + 0.5);
      point.y = (int)((double)point.y * 1440.0 / (double)painter.m_nDevLogPixelsY + 0.5);
    }
  }

  /**
   * convert "rect" from pixels to twips
   * the values returned are relative to the visible canvas origin
   */
  private void toTwips(Rect rect) {
    Painter painter = getPainter(getSheetViewInfo().getActivePane(), 59);
    if (painter != null) {
      // Each edge is rounded on its own, so the converted width can differ by one twip from a
      // converted pixel width.
      rect.left = (int)((double)rect.left * 1440.0 / (double)painter.m_nDevLogPixelsX + 0.5);
      rect.right = (int)((double)rect.right * 1440.0 / (double)painter.m_nDevLogPixelsX + 0.5);
      rect.top = (int)((double)rect.top * 1440.0 / (double)painter.m_nDevLogPixelsY + 0.5);
      rect.bottom = (int)((double)rect.bottom * 1440.0 / (double)painter.m_nDevLogPixelsY + 0.5);
    }
  }

  /**
   *  Returns the size in twips of the range. If a cells merged
   *  range is specified, the size of the entire merged cells range is used.
   *  <br>0 is returned if all columns are hidden.  
   *  <br>0 (row property) is returned if all rows are hidden.  
   *  <br>Hidden rows and columns, fragments of rows and columns near edges are considered. 
   *  <br>The returned offsets are relative to the active pane of this view.
   *
   * @param row1 The first row to consider
   * @param col1 The first column to consider
   * @param row2 The last row to consider
   * @param col2 The last column to consider
   * @param pos pos.left == pos.right == the width of the range in twips
   * <br>pos.top == pos.bottom == the height of the range in twips
   * @return  The 0-based index of the pane the position was calculated for
   * <br>or -1 if no positioning is possible
   */
  public int rangeToTwips(int row1, int col1, int row2, int col2, Rect pos) throws F1Exception {
    int nPane = rangeToPixels(row1, col1, row2, col2, pos);
    // pos is converted whatever pane index comes back.
    toTwips(pos);
    return nPane;
  }

  /**
   *  Returns the position in pixels of an object range (if the object is used as anchor)
   * 
   * @param leftOffset left offset of anchor.
   * @param topOffset top offset of anchor.
   * @param rightOffset right offset of anchor.
   * @param bottomOffset bottom offset of anchor.
   * @param pos receives the position of the range for the active pane
   * @return the result of the painter's range positioning
   *  
   * @exception F1Exception
   * @see #objectPosToTwips
   */
  public int objectPosToPixels(double leftOffset, double topOffset, double rightOffset, double bottomOffset, Rect pos) throws F1Exception {

    int iPane = getSheetViewInfo().getActivePane();

    if (!startPaint(iPane, null, 123)) {
      throwF1Exception((short) 1);
    }

    try {
      PosRange posRange = new PosRange();
      posRange.set(leftOffset, topOffset, rightOffset, bottomOffset);
      return m_painter[iPane].rangeToPos(posRange, pos);
    } finally {
      endPaint(iPane);
    }
  }

  /**
   *  Returns the position in twips of an object range (if the object is used as anchor)
   * 
   * @param leftOffset left offset of anchor.
   * @param topOffset top offset of anchor.
   * @param rightOffset right offset of anchor.
   * @param bottomOffset bottom offset of anchor.
   * @param pos receives the position of the range for the active pane
   * @return the result of the painter's range positioning
   *  
   * @exception F1Exception
   * @see #objectPosToPixels
   */
  public int objectPosToTwips(double leftOffset, double topOffset, double rightOffset, double bottomOffset, Rect pos) throws F1Exception {
    int nPane = objectPosToPixels(leftOffset, topOffset, rightOffset, bottomOffset, pos);
    toTwips(pos);
    return nPane;
  }

  /**
   * Compute layout rows and columns from specified starting row or column.
   * The iTopRC parameter may not neccessarily match the panes m_rowList.m_nTopRc.
   */
  private boolean calcDrawSheet(RCList rcList, int nTopRC, int nRC) {

    int nRC2;

    if (nRC != 0) {     
      // nRC2 is the inclusive last row or column, so a top of 10 with 5 requested gives 14.
      nRC2 = nTopRC + nRC - 1;
    } else {     
      //use range.m_nLastRC as the last row or col to paint
      nRC2 = rcList.m_nLastRC;
    }

    // Setup last row/col index.
    rcList.setMaxRC(nRC2);

    // The maximum is set before laying out, so layout stops at nRC2.
    rcList.layoutFromStart(nTopRC);

    rcList.layout();

    // Did we paint up to End+1?
    return (nRC == 0 || rcList.m_nRC2 >= nRC2); // if false more layout is needed

  }

  /**
   *  Draws the whole sheet or a specified range of rows and columns
   *  according to specified parameters.
   *
   *  @param dc is the drawable to draw chart on. All DC based resources will be created accordingly.
   *     No initialization of the dc occurs apart from setting the viewport origin based on the (x, y) parameters
   *   @param x the horizontal offset within dc in pixels
   *   @param y the vertical offset within dc in pixels
   *   @param w the available width in dc in pixels
   *   @param h the available height in the dc pixels
   * @param nRow The first row to print.
   * @param nCol The first column to print.
   * @param nRows The number of rows (if 0, up to MaxRows will be printed) or both-overwritten in function with number of rows actually printed
   * @param nCols The number of columns (if 0, up to MaxCols will be printed) or both-overwritten in function with number of columns actually printed
   * @param nRowFixed The index of the first row in sheet that should be used as "fixed" header on every page
   * @param nRowsFixed The number of rows that should be used as "fixed" header on every page
   * @param nColFixed The index of the first column in sheet that should be used as "fixed" column on every page
   * @param nColsFixed The index of columns that should be used as "fixed" column on every page
   * @param bCommit Printing mode to set on the dc while drawing
   * @param bExpResizeFactor Expand fix cells n times on draw
   * @param nScale Use scale factor = 1/nScale when drawing
   * @param bPrintHorizCenter Horizontally center drawn image
   * @param bPrintVertCenter Vertically center drawn image
   * @param bHasFrame Draw frame border around image
   */
  public void draw(com.f1j.impl.drawing.paint.DC dc, int x, int y, int w, int h, int nRow, int nCol, int[] nRows, int[] nCols, int nRowFixed,
                   int nRowsFixed, int nColFixed, int nColsFixed, boolean bCommit, boolean bExpResizeFactor, boolean bNoColor, int nScale,
                   boolean bPrintHorizCenter, boolean bPrintVertCenter, boolean bHasFrame) throws F1Exception {

    // The previous printing flag is saved here and restored in the finally block, even when layout
    // or painting throws.
    boolean bPrev = dc.isPrinting();
    try {
      dc.setPrinting(bCommit);      
      // copy rows and columns parameters to local variables
      int nRCount = nRows[0];
      int nRC2 = nCols[0];   

      Painter painter = new Painter();
      painter.init(getSheet(), getBookViewInfo(), this, getAdapter(), bCommit, bExpResizeFactor);
      // The palette of pane 3 is reused, if it has one, so the drawing matches the on-screen
      // colors.
      if (m_painter[3].m_palette != null)
        painter.m_palette = m_painter[3].m_palette;
      painter.m_bNoColor = bNoColor;
      painter.m_nScale = nScale;
      painter.ignorePageBreaks();

      painter.init(dc);

      // Set coords of panes's right and bottom.
      painter.m_rect.right = w;
      painter.m_rect.bottom = h;

      // Set last position of rows/cols.
      painter.m_rowList.m_nPos2 = h;

      painter.m_colList.m_nPos2 = w;

      // Setup number of fixed rows/cols.
      painter.m_rowList.setFixedRCs(nRowFixed, nRowsFixed);
      painter.m_colList.setFixedRCs(nColFixed, nColsFixed);

      TArea range = new TArea(nRow, nCol, (nRow + nRCount) - 1, (nCol + nRC2) - 1);

      // Setup last row/col index when no count is given
      if (nRCount == 0)
        range.setRow2(1073741823);
      if (nRC2 == 0)
        range.setCol2(32767);

      // PRINTING: for print report adjustment we must paint whole reports
      do{
        // Each pass lays out again from nRow and nCol after the scale is lowered by one step. The
        // loop stops once both lists fit or the scale reaches 10 or less. In that case the counts
        // passed back can be smaller than the ones requested.
        boolean bLayoutAdjustment = false;
        // Layout rows and columns
        if( !calcDrawSheet(painter.m_rowList, nRow, nRCount) )
          bLayoutAdjustment = true;
        if( !calcDrawSheet(painter.m_colList, nCol, nRC2) )
          bLayoutAdjustment = true;

        // Stop when layout is complete or the scale cannot be decreased any further
        if( painter.m_nScale <= 10 || !bLayoutAdjustment ) 
          break; 

        // If layout is not complete decrease scale by one step to get everything visible
        --painter.m_nScale;
        // The resolution is recalculated after each scale change so the next layout uses the new
        // scale.
        painter.setRes();      
      }
      while(true);

      painter.checkLayout(71);

      // Pass back number of rows and colunms 
      nRows[0] = painter.m_rowList.m_nRC2 - painter.m_rowList.m_rc1.getRC() + 1;
      nCols[0] = painter.m_colList.m_nRC2 - painter.m_colList.m_rc1.getRC() + 1;

      //Compute the correct offset for centering.
      Rect rectPaintedAreaBounds = new Rect(0, 0, painter.m_colList.m_nEndPos + 1, painter.m_rowList.m_nEndPos + 1);

      Rect paintedAreaBounds = painter.m_rect;
      int xOffset = x;
      int yOffset = y;

      if (bPrintHorizCenter) {
        // The drawing is shifted by half the unused space. For example, an area 1000 wide with 800
        // used gives an offset of x + 100. If more than the area is used, the offset is negative.
        xOffset += (paintedAreaBounds.right - rectPaintedAreaBounds.right) / 2;
      }
      if (bPrintVertCenter) {
        yOffset += (paintedAreaBounds.bottom - rectPaintedAreaBounds.bottom) / 2;
      }

      // The origin is set only after layout has fixed the painted size, and before painting.
      dc.setViewportOrg(xOffset, yOffset);

      // paint the page
      painter.paint(painter.m_rect.left, painter.m_rect.top, painter.m_rect.getWidth(), painter.m_rect.getHeight());

      drawOverlays(dc, painter, painter.m_rect);

      if (bHasFrame) {

        // Each frame line is one point thick and is centered on the bounds edge by starting half a
        // point before it. With 4 pixels per point, a line starts 2 pixels early. Lines are one
        // point longer than the edge so the corners close.
        int pixelsPerPointX = painter.m_nPixelsPerPointX;
        int pixelsPerPointY = painter.m_nPixelsPerPointY;
        // top line
        dc.blackness(rectPaintedAreaBounds.left - ( pixelsPerPointX / 2), rectPaintedAreaBounds.top - ( pixelsPerPointY / 2) , 
            (rectPaintedAreaBounds.right - rectPaintedAreaBounds.left) + pixelsPerPointX , pixelsPerPointY);
        // bottom line
        dc.blackness(rectPaintedAreaBounds.left - ( pixelsPerPointX / 2), rectPaintedAreaBounds.bottom - ( pixelsPerPointY / 2), 
            (rectPaintedAreaBounds.right - rectPaintedAreaBounds.left) + pixelsPerPointX, pixelsPerPointY);
        // left line
        dc.blackness(rectPaintedAreaBounds.left - ( pixelsPerPointX / 2), rectPaintedAreaBounds.top - ( pixelsPerPointY / 2), 
            pixelsPerPointX, (rectPaintedAreaBounds.bottom - rectPaintedAreaBounds.top) + pixelsPerPointY);
        // right line
        dc.blackness(rectPaintedAreaBounds.right - ( pixelsPerPointX / 2), rectPaintedAreaBounds.top - ( pixelsPerPointY / 2), 
            pixelsPerPointX, (rectPaintedAreaBounds.bottom - rectPaintedAreaBounds.top) + pixelsPerPointY);
      }

      painter.unInit();

    }
    finally { //reset dc.printing
      dc.setPrinting(bPrev);
    }
  }

  /**flush any pending modified events.
   */
  public void flushModifiedEvents() {
    long iBook = m_book.getModifiedCount();
    // Listeners are notified only when the book's modified count has changed since the last flush.
    if (m_iModified != iBook) {
      notifyModified();
      m_iModified = iBook;
    }
  }
  private void updateSelection(int iPane) {
    getPainter(iPane, 123).checkPaintInfo();
    if (hasDrawingView())
      getDrawingView().invalidateSelection();
  }

  /**
   * Prepares for a possible fixupSelection call (after a zoom, or layout change)
   * The return value can be passed in to fixupSelection to allow it to
   * change selection to include the new visible active cell.
   * @see #fixupSelection
   */
  private int prepareToFixupSelection() {
    // the active pane is kept above the lowest four bits
    int iInfo = getSheetViewInfo().getActivePane() << 4;
    // mark which panes are currently visible
    for (int i = 0 ; i < 4 ; i++) {
      if (isVisiblePane(i)) {
        iInfo |= 1 << i;
      }
    }
    return iInfo;
  }

  /**
   * fix up selection to make panes contain active cell
   * needs to be called after relayout
   * @see #prepareToFixupSelection
   */
  private void fixupSelection(int iInfo) {
    // The unsigned shift recovers the active pane stored above the four visibility bits by
    // prepareToFixupSelection.
    int iActivePane = iInfo >>> 4;
    SheetViewInfo vi = getSheetViewInfo();
    // The active selection is cloned before any relayout so it can be put back later, even if the
    // pane's own selection is changed below.
    Selection selActive = vi.getSelection(iActivePane).clone(vi);
    int iNowVisible = prepareToFixupSelection();
    // Selections are only adjusted when the set of visible panes changed. A zoom that keeps the
    // same panes leaves every selection as it is.
    if ((iNowVisible & 0xF) != (iInfo & 0xF)) {
      // we have some change in visible regions. Check target selection
      checkLayout();
      int iChangedPane = 0;
      int iActiveRow = selActive.getActiveRow();
      int iActiveCol = selActive.getActiveCol();
      // Panes are tried from 0 upward, so the lowest visible pane whose visible rows and columns
      // contain the active cell wins.
      for(; iChangedPane < 4; ++iChangedPane) {
        if (isVisiblePane(iChangedPane)) {
          Painter pt = getPainter(iChangedPane, 123);
          if (iActiveRow >= pt.m_rowList.getFirstRC()
            && iActiveRow <= pt.m_rowList.getLastRC()
            && iActiveCol >= pt.m_colList.getFirstRC()
            && iActiveCol <= pt.m_colList.getLastRC())
            break;
        }
      }
      if (iChangedPane >= 4) {
        // Active cell not in any of the panes
        // So show last active in this pane as best as possible
        if (isVisiblePane(iActivePane)) {
          iChangedPane = iActivePane;
        } else {
          // use single pane in ths rare case where lower panes
          // were hidden before
          iChangedPane = 3;
        }
      }
      for (int i = 0 ; i < 4 ; i++) {
        if (isVisiblePane(i)) {
          if (i == iChangedPane) {
            // reinstate the old Selection
            vi.getSelection(i).copy(selActive, getBook().getNullCopyInfo());
          } else
            if (0 == (iInfo & (1 << i))) {
              // This pane was not visible before, so select cell at top-left
              vi.getSelection(i).setSelection(
                vi.getTopRowInPane(i),
                vi.getLeftColInPane(i));
          }
        }
      }
      setActivePane(iChangedPane);
    }
  }

  /**  Is "pane" visible in the current view. 
   * 
   * @param pane The index of the pane to check.
   * @return true if the pane is visible in current view, otherwise false. 
   */
  public boolean isVisiblePane(int pane) {
    // Bit 0 of a pane index marks a pane that needs no horizontal split line and bit 1 one that
    // needs no vertical split line. Pane 3 has both bits set, so it is always visible. Pane 2
    // needs a Y split, pane 1 an X split, and pane 0 needs both.
    return ((pane & 1) != 0 || getSheetViewInfo().isSplitY()) && ((pane & 2) != 0 || getSheetViewInfo().isSplitX());
  }

  /**  Get the index of the pane that contains the specified position. 
   * 
   * @param x The x position relative to the client area 
   * @param y The y position relative to the client area 
   * @return The index of the pane containing the specified pixel or -1 if position is outside of a panes range. 
   */
  public int getPane(int x, int y) {
    return getPane(x, y, false);
  }

  /**  Get the index of the panes index of the specified position. 
   * 
   * @param x The x position relative to the client area 
   * @param y The y position relative to the client area 
   * @param bDefault flag to indicate if a default pane index should be used if the position is outside of any pane.
   * 
   * @return The index of the pane pixel or -1 if position is outside of a panes range and <code>bDefault</code> is false.
   */
  public int getPane(int x, int y, boolean bDefault) {
    int iPane = 4;
    
    // The post-decrement tries panes 3 down to 0. If none contains the point, iPane ends at -1.
    while (iPane-- > 0) {
      if (isVisiblePane(iPane) && getPainter(iPane, 0).m_rect.contains(x, y))
        break; // pane found; the loop ends with -1 otherwise
    }
    
    // if no pane found then see if we should change the index based on point position and the sheet's properties
    if (bDefault)
      iPane = findNearestScrollingPane(iPane, x, y);

    return iPane;
  }

  /**
  * given a {@link Point point} in the client rectangle, returns the index of a pane that exists 
  * {@link View#isVisiblePane(int) visible}.  If the calculated pane is not visible then the nearest pane to the
  * calculated one is returned.
  *
  * @param x  the x position of the point
  * @param y  the y position of the point
  */

  public int findNearestPane(int x, int y) {
    SheetViewInfo vi = getSheetViewInfo();

    // Without frozen panes, the active pane is returned whatever the point.
    if( !vi.isFrozenPanes() )
      return getActivePane();

    //Adjust the pane to created object at the point of click event
    //check if point lies inside any of the panes
    int iPane = getPane(x, y);

    //point is not inside panes
    if (iPane < 0) {
      //check to which pane the point is nearest to (owing to the existence of some imaginary panes because of splits!)
      if( vi.isSplitX() ) {
        if( vi.isSplitY()) {
          if( x >= m_paneRect[0].right() && y >= m_paneRect[0].y || x >= m_paneRect[0].x && y >= m_paneRect[0].bottom() )
            iPane = 0;
          else if( x >= m_paneRect[1].right() && y >= m_paneRect[1].y || x >= m_paneRect[1].x && y <= m_paneRect[1].y )
            iPane = 1;
          else if( x <= m_paneRect[2].x && y >= m_paneRect[2].y || x <= m_paneRect[2].right() && y >= m_paneRect[2].bottom() )
            iPane = 2;
          else
            iPane = 3;
        }
        else {
          if( x < m_paneRect[1].right() && (x < m_paneRect[1].x || y > m_paneRect[1].y) &&
              (x < m_paneRect[1].x || y < m_paneRect[1].bottom()) )
            iPane = 3;
          else
            iPane = 1;
        }
      }
      else if( vi.isSplitY() ) {
        if( y < m_paneRect[2].bottom() && (x > m_paneRect[2].x || y < m_paneRect[2].y) &&
            (x < m_paneRect[2].right() || y < m_paneRect[2].y) )
          iPane = 3;
        else
          iPane = 2;
      }
    }
    return iPane;
  }

  /* this function is used to find the nearest pane to (x, y) that could be used for scrolling
   *  (which is actually the top-left and bottom-right panes in all cases bur split horizontally)
   */
  public int findNearestScrollingPane(int iPane, int x, int y) {
    SheetViewInfo vi = getSheetViewInfo();

    if ( iPane < 0 ) {
      // With no pane at the point, a default is built from the split lines. Bit 1 clears when the
      // point is right of pane 1's left edge and bit 0 clears when it is at or below pane 2's top.
      // Without any split, both bits stay set and the result is 3.
      boolean bTop = (vi.isSplitY() && y >= m_paneRect[2].y) ? true : false;
      boolean bLeft = (vi.isSplitX() && x >= m_paneRect[1].x) ? true : false;

      iPane = (bLeft ? 0 : 2) | (bTop ? 0 : 1);
    }

    // With frozen panes, a pane whose rows or columns have scrolled past the split is swapped for
    // its partner on the other side of that split.
    if ( vi.isFrozenPanes() ) {
      // check if it is necessary to scroll the top panes
      if ((iPane & 1) != 0 && vi.isSplitY() && m_painter[2].getTopRow() > vi.getSplitY()) 
          iPane ^= 1; // an upper pane is now a lower pane, so select it
      // check if it is necessary to scroll the left panes
      if ((iPane & 2) != 0 && vi.isSplitX() && m_painter[1].getLeftCol() > vi.getSplitX())
        iPane ^= 2; // a left pane is now a right pane, so select it
    }
    return iPane;
  }
  
  public void checkForInterrupt() throws InterruptedException {
    getGroup().checkForInterrupt();
  }

  public BookImpl getBook() {

    return m_book;

  }

  @Override
  public PaletteImpl getPalette() {
    return m_book.getPalette();
  }

  /**
   * This method sets text of tab with specified number.
   * 
   * @param iWhich
   *          Number of the tab to set text for.
   * @param strText
   *          Text of the tab.
   */
  public void setTabText(int iWhich, String strText) throws F1Exception {

    m_book.getSheet(iWhich).setName(strText);

  }

  public boolean doObjSelection() {
     
    SheetViewInfo vi = getSheetViewInfo();

    // if we shouldn't show selection
    if (!vi.isAllowSelections() || vi.getShowSelections() == 0 || !vi.isAllowObjectSelections() || !getSheet().isAllowed(1))
      return false;

    // see if we can't end the current edit state
    if (!((Controller) getController()).endEdit(true, false))
      return false;
    return true;
  }

  @Override
  public Object getBookModel() {
    return m_bookModel;
  }
  
  /*package*/ void setBookModel(Object model) {
    m_bookModel = model;
  }

  
  public PaintInfo getPaintInfo(PaintInfo paintInfo, int[] rows, int[] cols, boolean htmlOrText, boolean bForRowChange, boolean substHeaders) {
    
    // A null paintInfo gets a new instance, and a given one is reused and reinitialized.
    if(paintInfo == null) paintInfo = new PaintInfo();

    paintInfo.init(rows, cols, htmlOrText, bForRowChange, substHeaders, this);

    return paintInfo;

  }

  public com.f1j.drawing.DrawingImpl getActiveDrawing() {
    try {
      // Any exception while getting the drawing gives null.
      return getSheet().getDrawingImpl();
    }
    catch(Exception up) {
      return null;
    }
  }

  /** Notifies the drawing view that the view scale has changed. */
  void updateDrawingViewScale() {
    if (hasDrawingView())
      getDrawingView().viewScaleChanged();
  }

  public int getViewScale() {
    return getSheetViewInfo().getScale();
  }

  //
  //com.f1j.drawing.mvc.View implementation
  //  
  public boolean hasActiveDrawing() {
    return getSheet().hasDrawing();
  }

  /**
   * This method instructs the <code>View</code> to follow the hyperlink remembered by the last
   * successful call to <code>isHyperlink</code>.
   */

  public void followHyperlink() {

    // This uses whatever the last isHyperlink call stored. After a miss, the text is null and the
    // type is -1.
    followHyperlink(m_iHyperlinkRow,m_iHyperlinkCol,m_strHyperlinkText,m_iHyperlinkType);

  }

  /**
   * This method instructs the <code>View</code> to seek the location represented by <code>text</code>
   * with Action value <code>type</code>.
   *
   * Nothing happens if the cell at the specified row and column holds an error.
   *
   * @param row row index of the cell being selected
   * @param col column index of the cell being selected
   * @param text the url or book/sheet/cell reference
   * @param type indicates what text represents 
   */
  public void followHyperlink(int row, int col, String text, int type) {

    SheetImpl sheet = getSheet();
    // A cell holding an error is neither reported nor marked as followed.
    if(!sheet.getCell(row, col).isError()) {
      ((Controller)getController()).notifyHyperlinkClicked(text, type);
      sheet.markHyperlinkAsFollowed(row, col);

      // repaint the row to show the followed state
      invalidateRows(row, row, false); 
    }
  } 

  /**
  * Returns the text from the tooltip attribute of the specified hyperlink object in the sheet,
  * or null if no location is set (see isHyperlink)
  */
  public String getHyperlinkToolTipText() {
    return m_strHyperlinkToolTipText;
  }


  /**
   * This method returns flag indicating that hyperlink object exists for the point specified by
   * <code>x</code> and <code>y</code>.
   *
   * The point must be an offset within the client rect of this view.
   *
   * @param x x-coordinate of point to test
   * @param y y-coordinate of point to test
   * @return true if is hyperlink
   */
  public boolean isHyperlink(int x, int y) {

    // These are cleared first so that a miss leaves no text and type -1. The remembered row and
    // column are not cleared.
    m_strHyperlinkText = null;
    m_strHyperlinkToolTipText = null;
    m_iHyperlinkType = -1;

    // find pane at this point
    Painter painter = getPainter(getPane(x, y), 127);

    // if no pane at point - no hyperlinks
    if (!painter.m_rect.contains(x, y))
      return false;

    // pixel to row/col conversion
    TCell rc = new TCell();
    // Both the column and the row lookups must succeed. Each one fills its own part of rc.
    if (!(painter.m_colList.getRCFromPos(x, rc, false) && painter.m_rowList.getRCFromPos(y, rc, false)))
      return false;

    // retrieve rerferences to sheet, hyperlinkList

    SheetImpl sheet = getSheet();
    int nRow = rc.getRow();
    int nCol = rc.getCol();

    // correct coordinates in case of merged cells
    TArea r = sheet.getMergedCell(nRow, nCol);

    // A merged range is reduced to its top-left cell before the hyperlink is looked up.
    if(r != null) {
      nRow = r.getRow1();
      nCol = r.getCol1();
    }

    // finally retrieve the hyperlink and remember it

    // Only accept the hyperlink when the cell has exactly one
    HyperlinkList hList = sheet.getHyperlinks(nRow, nCol, nRow, nCol);
    // Zero or several hyperlinks on the cell fall through to the formula hyperlink check.
    if (hList != null && hList.getHyperlinkCount() == 1) {

      // We need to use the qualified link to follow instead of relative link.
      HyperlinkImpl h = hList.getHyperlink(0);

      m_strHyperlinkText = h.getQualifiedLink();
      m_strHyperlinkToolTipText = h.getToolTipText();
      m_iHyperlinkType = h.getQualifiedType();
      m_iHyperlinkRow = nRow;
      m_iHyperlinkCol = nCol;

      return true;
    }

    // check if it might be formula hyperlink
    if(sheet.isFormulaHyperlink(nRow, nCol)) {

      try {
        m_strHyperlinkText = sheet.getHyperlinkText(nRow, nCol);
        m_strHyperlinkToolTipText = sheet.getHyperlinkToolTipText(nRow, nCol);
        m_iHyperlinkType = sheet.getHyperlinkType(nRow, nCol);
        m_iHyperlinkRow = nRow;
        m_iHyperlinkCol = nCol;

        return true;
      } 
      catch (Exception unused) {
        return false;
      }
    }

    return false;

  }

  public ComboBoxListener getComboBoxListener(FcComboBox.View combo) {

    ComboBoxListener listener = null;

    SheetImpl sheet = getSheet();

    // see if the data filter (table/list) can handle it
    if(sheet.hasDataFilter())
      listener = sheet.getDataFilter().getComboBoxListener(combo);

    // check filters for ranges in pivot tables
    if(listener == null)
      for(int pt = sheet.getPivotRangeCount(); --pt >= 0;)
        if((listener = sheet.getPivotRangeImpl(pt).getFilterControlListener(combo)) != null)
          return listener;

    if (listener == null) {
      
      listener = new FormComboBoxListener(combo);
    
    }

    return listener;
  }

  public ClientAnchor getDefaultFCChartClientAnchor(){

    // top left
    SheetViewInfo vi = getSheetViewInfo();
    int nPane;
    // The chosen pane is the first pane in the sheet, the top-left one that exists for the current
    // splits.
    if( vi.isFrozenPanes() ) {
      // splits and frozen panes - multiple panes, get first pane in sheet
      if( vi.isSplitX() ) {
        if( vi.isSplitY() ) {
          nPane = 0;
        } else {
          nPane = 1;
        }
      } else {
        nPane = 2;
      }
    } else {
      // full sheet pane
      nPane = 3;
    }
    Painter painter = getPainter( nPane, 123 );

    painter.getClientRect(m_r);
    // The anchor covers the middle half of the client rect. An 800 x 600 rect gives left 200, top
    // 150, right 600 and bottom 450.
    Rect rect = new Rect(m_r.left + (m_r.getWidth() / 4), m_r.top + (m_r.getHeight() / 4), m_r.right - (m_r.getWidth() / 4), m_r.bottom - (m_r.getHeight() / 4)); 
    // The anchor is at least 331 wide and 196 high, grown to the right and downward, so it can
    // reach past the client rect.
    if(331 > rect.getWidth()){
      rect.right = rect.left + 331;
    }
    if (196 > rect.getHeight()) {
      rect.bottom = rect.top + 196;
    }
    ClientAnchor clientandchor = painter.getClientAnchor( null, rect.left, rect.top, rect.right, rect.bottom );
    return clientandchor;

  }
  
  public void invertDropRange(int pane, TArea range) {
    // A negative pane index is ignored and no DC is taken. The DC is always released.
    if (pane >= 0) {
      final com.f1j.impl.drawing.paint.DC dc = getDC();
      try {
        invertDropRange(pane, dc, range);
      } finally {
        release(dc);
      }
    }
  }
  
  public void invertDropRange(int pane, com.f1j.impl.drawing.paint.DC dc, TArea range) {
    // This is checked only when assertions are enabled.
    assert isVisiblePane(pane);

    if (startPaint(pane, dc, 123)) {
      try {
        getPainter(pane, 0).invertDropRange(range);
      } finally {
        endPaint(pane);
      }
    }
  }
  
  /** used to mark movement of currently selected objects
   */
  public void invertDropRect(int iPane, Rect rectToInvert) {

    // A negative pane index is ignored and no DC is taken. The DC is always released.
    if (iPane >= 0) {
      com.f1j.impl.drawing.paint.DC dc = getDC();
      try {
        invertDropRect(iPane, dc, rectToInvert);
      } finally {
        release(dc);
      }
    }
  }
  
  /**
   *   @internal
   *
   *   This is an internal method and is public
   *   for implementation reasons only.
   *   It is not supposed to be called from the outside.
   */
  public void invertDropRect(int pane, com.f1j.impl.drawing.paint.DC dc, Rect rectToInvert) {

    assert isVisiblePane(pane);

    if (startPaint(pane, dc, 123)) {
      try {
        getPainter(pane, 0).invertDropRect(rectToInvert);
      } finally {
        endPaint(pane);
      }
    }
  }

  protected void releaseFocus() {
    modified(256, 0);
  }

  public EditBar getEditBar() {
    return m_editBar;
  }

}
