/*
 * Paints one pane of a worksheet onto a device context and maps between cell ranges and pixel
 * positions; chart sheets are passed to the inner ChartSheetPainter. init with the sheet and view
 * sets up the row and column lists and the sheet limits, init with a DC refreshes show settings
 * and resolution, and paint then lays out, draws headers and outlines, paints cells row by row in
 * four fixed/scrolling sections and draws borders from two BorderPainter grids. On screen, paint
 * ends by inverting the selection and clipboard frames. Scratch rectangles, regions and the shared
 * format buffer are fields, so calls on one instance must not overlap. The ClientPainter methods
 * let the drawing layer turn anchors into logical rectangles and back.
 */
package com.f1j.ss;

import com.f1j.data.DataRangeCollection;
import com.f1j.drawing.ClientAnchor;
import com.f1j.drawing.ClientPainter;
import com.f1j.drawing.ClientTextbox;
import com.f1j.drawing.ShapeImpl;
import com.f1j.impl.drawing.color.SchemeColor;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.paint.MFText;
import com.f1j.impl.drawing.paint.MFTextRuns;
import com.f1j.impl.drawing.paint.TextLayoutInfo;
import com.f1j.impl.paint.LRect;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.Rgn;
import com.f1j.impl.paint.Size;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.PaletteColorImpl;
import com.f1j.impl.paint.color.PresetColor;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.mvc.Adapter;
import com.f1j.ss.pivot.PivotRangeImpl;
import com.f1j.ss.pivot.PreferencesImpl;
import com.f1j.ss.styles.Border;
import com.f1j.ss.styles.BorderStyleImpl;
import com.f1j.ss.styles.Format;
import com.f1j.ss.styles.SingleBorder;
import com.f1j.ui.mvc.Scrollbar;
import com.f1j.util.CharBuffer;
import com.f1j.util.Debug;
import com.f1j.util.FormatBuffer;
import com.f1j.util.Group;
import com.f1j.util.Value;
import com.f1j.util.ValueFormat;

public class Painter implements ClientPainter {

    /**
     * Horizontal logical pixels per inch reported by the DC, before zoom; set by setRes together
     * with the vertical value below it.
     */
    int m_nDevLogPixelsX;

    int m_nDevLogPixelsY;

    /**
     * Device resolution scaled by m_nScale percent and rounded. init(sheet, ...) zeroes the
     * horizontal value so the next init(DC) sees a mismatch and calls setRes.
     */
    int m_nLogPixelsX;

    int m_nLogPixelsY;

    /**
     * Pixels per typographic point. It is 1 on screen; when printing setRes derives it from the
     * scaled resolution divided by 72, rounded, and never lets it drop below 1.
     */
    int m_nPixelsPerPointX;

    int m_nPixelsPerPointY;

    /**
     * Pixels per half point: 1 on screen, the scaled resolution divided by 144 when printing,
     * never below 1. Fills and highlight frames overhang cells by this amount.
     */
    int m_nPixelsPerHalfPointX;

    int m_nPixelsPerHalfPointY;

    BookImpl m_book;

    SheetImpl m_sheet;

    private SheetViewInfo m_sheetViewInfo;

    BookViewInfo m_bookViewInfo;

    /**
     * View that owns the pane. It may be null: the RCModel callbacks and layoutObjects check it
     * before use.
     */
    View m_view;

    PaletteImpl m_palette;

    /**
     * When true, cell fills are skipped and cell text and header text are drawn in black.
     * init(sheet, ...) resets it to false.
     */
    boolean m_bNoColor;

    /**
     * Set by invalidateObjects and cleared by layoutObjects; checkLayout acts on it only when mask
     * bit 4 is given.
     */
    private boolean m_bObjectsNeedLayout;

    /**
     * These three show flags are copied in init(DC), from the sheet's print info when
     * m_bUsePrintShowSettings is set and from the sheet view info otherwise.
     */
    private boolean m_bShowGridlines;

    private boolean m_bShowColHeading;

    private boolean m_bShowRowHeading;

    private boolean m_bUsePrintShowSettings;

    /**
     * When true, paintRow, paintSection and the row header loop in paint return early.
     */
    private boolean m_bCanceled;

    /**
     * Zoom in percent taken from the sheet view info; setRes scales the resolution by it and
     * select passes it to the DC with each font.
     */
    int m_nScale;

    /**
     * Pane bounds in pixels. setBounds mirrors its edges into m_colList and m_rowList as
     * m_nPos1/m_nPos2.
     */
    Rect m_rect;

    /** Scratch */
    private Rect m_tmpRect;

    /** Scratch */
    private Rgn m_tmpRgn;

    /** Scratch */
    private Region m_tmpSSRgn;

    /**
     * Pixel size of each row or column. setRes initializes both sizers with the scaled resolution
     * and the width of the digit '0'.
     */
    Sizer m_rowSizer;

    Sizer m_colSizer;

    /**
     * Laid-out visible rows. m_cells[i] holds, for list index i, the sheet row m_nRC and its start
     * and end pixels. Most methods here use list indexes, while the variables named *RC hold sheet
     * rows or columns.
     */
    public RCList m_rowList;

    /**
     * Laid-out visible columns, indexed the same way as m_rowList.
     */
    public RCList m_colList;

    /**
     * Device context for the current paint. init(DC) sets it and unInit clears it, so drawing
     * methods need an init(DC) first.
     */
    com.f1j.impl.drawing.paint.DC m_dc;

    /** Buffer for formatting. Sometimes in a different form than the cell text */
    private FormatBuffer m_paintBuffer;

    /**
     * Receives index and pixel ranges from RCList.getStartEndPos in checkRecalcChanges.
     */
    private StartEndPos m_sep; // scratch

    /**
     * Grid of per-edge border styles and colors for the visible cells. paint seeds it with
     * gridlines, paintRow overwrites edges with cell borders, and paintSection draws it after the
     * rows of a section.
     */
    private BorderPainter m_borderPainter = new BorderPainter();

    /**
     * Second border grid drawn over the first one: page breaks, frozen split lines, the print area
     * and the outlines from doSpecialBorders. paintSection draws it only when one of these was
     * set.
     */
    private BorderPainter m_specialBorderPainter = new BorderPainter();

    private TextLayoutInfo m_tli;

    /**
     * Pane index. Bit 0 is tested against the row split and bit 1 against the column split, as in
     * isVisiblePane and paint; the no-argument constructor uses 3, which has both bits set.
     */
    int m_nPane;

    /**
     * True when the view's active pane is this pane. paint refreshes it, and fillCell and the
     * multi-area active-cell frame depend on it.
     */
    private boolean m_bActivePane;

    /**
     * Singly linked list of saved cell values used by checkRecalcChanges. m_currentSavedValue is
     * the write cursor and m_prevSavedValue the last node written. Nodes persist across calls and
     * are overwritten in place, so a new list is only allocated where the old one runs out.
     */
    private SaveValue m_firstSavedValue;

    private SaveValue m_prevSavedValue;

    private SaveValue m_currentSavedValue;

    /**
     * Used instead of the grid code whenever isChartSheet is true.
     */
    ChartSheetPainter m_chartSheetPainter = new ChartSheetPainter();

    /**
     * Pivot preferences of the book's group, read by doSpecialBorders to decide whether pivot
     * areas are outlined.
     */
    private PreferencesImpl m_pivotPrefs;

    /**
     * Scratch area for clearPivotRangeGridlines, created on first use.
     */
    private TArea m_areaToClear;

    private Adapter m_Adapter;

    /**
     * Returns true if <code>i</code> is in the range [-32000,... 32000].
     */
    public static boolean isValidPos(int i) {
        return i >= kMinPos && i <= kMaxPos;
    }

    private static final int kMinPos = -32000;

    private static final int kMaxPos = 32000;

    // Custom border styles for print area in pagebreak mode.
    private static final SingleBorder PRINT_AREA_BORDER = new SingleBorder(BorderStyleImpl.DASHED, UIColor.windowText);

    /**
     * Medium navy border that doSpecialBorders draws around pivot areas, editable data ranges and
     * matrix ranges.
     */
    private static final SingleBorder SPECIAL_BORDER = new SingleBorder(BorderStyleImpl.MEDIUM, UIColor.navy);

    /**
     * Constructor.
     * @param nPane pane index
     */
    Painter(int nPane) {
        // Both sizers and both lists are bound to this pane index for the painter's lifetime.
        m_nPane = nPane;
        m_rowSizer = new Sizer(nPane);
        m_colSizer = new Sizer(nPane);

        // The row model mirrors a new top row into the sheet view info and updates the scrollbars,
        // but only for screen painting with a view and only when the value really differs. The
        // update is bracketed by m_layingOutRCLists.begin/end, with end in finally so the bracket
        // closes even if the update throws.
        m_rowList = new RCList(new RCList.RCModel() {
            @Override
            void setRC(int nRC) {
                super.setRC(nRC);
                if (Painter.this.m_view != null && !Painter.this.isPrinting()) {
                    SheetViewInfo svi = Painter.this.m_view.getSheetViewInfo();
                    if (svi.getTopRowInPane(Painter.this.m_nPane) != nRC) {
                        Painter.this.m_view.m_layingOutRCLists.begin();
                        try {
                            svi.setTopRowDirect(Painter.this.m_nPane, nRC);
                            Painter.this.m_view.scrollbarsChanged();
                        } finally {
                            Painter.this.m_view.m_layingOutRCLists.end();
                        }
                    }
                }
            }
        });
        // Same as the row model, applied to the pane's left column.
        m_colList = new RCList(new RCList.RCModel() {
            @Override
            void setRC(int nRC) {
                super.setRC(nRC);
                if (Painter.this.m_view != null && !Painter.this.isPrinting()) {
                    SheetViewInfo svi = Painter.this.m_view.getSheetViewInfo();
                    if ((Painter.this.m_view != null) && (svi.getLeftColInPane(Painter.this.m_nPane) != nRC)) {
                        Painter.this.m_view.m_layingOutRCLists.begin();
                        try {
                            svi.setLeftColDirect(Painter.this.m_nPane, nRC);
                            Painter.this.m_view.scrollbarsChanged();
                        } finally {
                            Painter.this.m_view.m_layingOutRCLists.end();
                        }
                    }
                }
            }
        });

        // Scratch objects are allocated once here and reused on every paint.
        m_rect = new Rect();
        m_tmpRect = new Rect();
        m_tmpRgn = new Rgn();
        m_tmpSSRgn = new Region();
        m_paintBuffer = new FormatBuffer();
        m_sep = new StartEndPos();
    }

    public com.f1j.impl.drawing.paint.DC getDC() {
        return m_dc;
    }

    //
    // Bounds
    //

    public Rect getRect() {
        return m_rect;
    }

    /** Top row for the painter. */
    int getTopRow() {
        // While the list's m_bFromStart is set, this returns its m_nNewRC instead of the rc of the
        // first laid-out cell.
        return m_rowList.m_bFromStart ? m_rowList.m_nNewRC : m_rowList.m_rc1.getRC();
    }

    /** Leftmost column for the painter. */
    int getLeftCol() {
        return m_colList.m_bFromStart ? m_colList.m_nNewRC : m_colList.m_rc1.getRC();
    }

    /**
     * Positions are copied and the layout invalidated only when an edge actually changed, so
     * repeated calls with the same rectangle keep the current layout.
     */
    void setBounds(Rectangle rect) {
        int nRight = rect.right(), nBottom = rect.bottom();
        if ((m_rect.left != rect.x) || (m_rect.right != nRight) || (m_rect.top != rect.y) || (m_rect.bottom != nBottom)) {
            m_colList.m_nPos1 = m_rect.left = rect.x;
            m_colList.m_nPos2 = m_rect.right = nRight;
            m_rowList.m_nPos1 = m_rect.top = rect.y;
            m_rowList.m_nPos2 = m_rect.bottom = nBottom;
            invalidate();
        }
    }

    /**
     * Marks the chart sheet layout and both lists for relayout. The next checkLayout rebuilds
     * them.
     */
    void invalidate() {
        m_chartSheetPainter.invalidate();
        m_rowList.invalidate();
        m_colList.invalidate();
    }

    /**
     * Pane 3 has both bits set, so isVisiblePane does not need a split for it.
     */
    Painter() {
        this(3);
    }

    public Adapter getAdapter() {
        return m_Adapter;
    }

    private Cache.Clipboard getClipboard() {
        return m_book.m_cache.m_clipboard;
    }

    /**
     * Binds the painter to a sheet and view. For chart sheets only the references, adapter and
     * palette are set. For worksheets it also initializes both lists, resets the per-point factors
     * to 1, applies the pane's minimum and maximum row and column, and lays out from the pane's
     * top row and left column.
     */
    void init(SheetImpl sheet, BookViewInfo bookViewInfo, View view, Adapter adapter, boolean bPrinting, boolean bUsePrintShowSettings) {

        m_sheet = sheet;
        m_book = sheet.m_book;
        m_bookViewInfo = bookViewInfo;
        m_sheetViewInfo = m_sheet.getSheetViewInfo(m_bookViewInfo);
        m_view = view;
        m_Adapter = adapter;

        m_palette = m_book.getPalette();

        if (!isChartSheet()) {
            // 1073741823 and 32767 are also the limits at which paintBorderFromBelow and
            // paintBorderFromRight stop searching for the next visible row or column.
            m_rowList.init(this, true, bPrinting, 1073741823, bUsePrintShowSettings);
            m_colList.init(this, false, bPrinting, 32767, bUsePrintShowSettings);
            m_bUsePrintShowSettings = bUsePrintShowSettings;
            m_nPixelsPerPointX = 1;
            m_nPixelsPerPointY = 1;
            m_nPixelsPerHalfPointX = 1;
            m_nPixelsPerHalfPointY = 1;

            m_bObjectsNeedLayout = false;
            m_bNoColor = false;
            // Limits are set before layoutFromStart, so the starting row and column are laid out
            // within the pane's bounds.
            m_colList.setMinRC(m_sheetViewInfo.getMinCol(m_nPane));
            m_rowList.setMinRC(m_sheetViewInfo.getMinRow(m_nPane));
            m_colList.setMaxRC(m_sheetViewInfo.getCompatibleMaxCol(m_nPane));
            m_rowList.setMaxRC(m_sheetViewInfo.getCompatibleMaxRow(m_nPane));
            m_colList.layoutFromStart(m_sheetViewInfo.getLeftColInPane(m_nPane));
            m_rowList.layoutFromStart(m_sheetViewInfo.getTopRowInPane(m_nPane));
            m_nScale = m_sheetViewInfo.getScale();
            m_nLogPixelsX = 0; // Invalidate res
            m_pivotPrefs = PreferencesImpl.getPreferences(m_book.getGroup());
        }
    }

    /**
     * Already constructed and possibly already initialized previously, prepare now for painting with a new DC.
     */
    void init(com.f1j.impl.drawing.paint.DC dc) {
        // Show settings follow m_bUsePrintShowSettings, while setRes picks its sizing info from
        // isPrinting; the two can differ.
        SizerInfo svi = (m_bUsePrintShowSettings) ? m_sheet.getPrintInfo() : m_sheetViewInfo;

        m_bShowGridlines = svi.isShowGridLines();
        m_bShowRowHeading = svi.isShowRowHeading(m_nPane);
        m_bShowColHeading = svi.isShowColHeading(m_nPane);

        m_dc = dc;
        // Resolution and sizers are rebuilt only when the DC's horizontal resolution differs from
        // the cached value. init(sheet, ...) zeroes the cached value to force this on the first
        // DC.
        if (m_nLogPixelsX != m_dc.getLogPixelsX())
            setRes();
    }

    /**
     * Release the DC and anything related to it.
     */
    void unInit() {
        // After this, m_dc is null until the next init(DC).
        m_dc.setFont(null); // For safety
        m_dc = null;
    }

    /**
     * Scales the DC resolution by the zoom with rounding: 96 per inch at 150% gives
     * (96*150+50)/100 = 144. When printing at 600 per inch and 100%, pixels per point =
     * (600+36)/72 = 8 and per half point = (600+72)/144 = 4. Both sizers are then rebuilt for the
     * new resolution.
     */
    void setRes() {
        if (!isChartSheet()) {
            m_nDevLogPixelsX = m_dc.getLogPixelsX();
            m_nDevLogPixelsY = m_dc.getLogPixelsY();
            m_nLogPixelsX = (m_nDevLogPixelsX * m_nScale + 50) / 100;
            m_nLogPixelsY = (m_nDevLogPixelsY * m_nScale + 50) / 100;

            m_nPixelsPerHalfPointY = 1;
            m_nPixelsPerHalfPointX = 1;
            m_nPixelsPerPointY = 1;
            m_nPixelsPerPointX = 1;
            if (isPrinting()) {
                // The ++ guards keep each factor at least 1: the point factor would be 0 below 36
                // per inch and the half-point factor below 72 per inch.
                m_nPixelsPerPointX = (m_nLogPixelsX + 36) / 72;
                if (m_nPixelsPerPointX == 0)
                    m_nPixelsPerPointX++;
                m_nPixelsPerPointY = (m_nLogPixelsY + 36) / 72;
                if (m_nPixelsPerPointY == 0)
                    m_nPixelsPerPointY++;
                m_nPixelsPerHalfPointX = (m_nLogPixelsX + 72) / 144;
                if (m_nPixelsPerHalfPointX == 0)
                    m_nPixelsPerHalfPointX++;
                m_nPixelsPerHalfPointY = (m_nLogPixelsY + 72) / 144;
                if (m_nPixelsPerHalfPointY == 0)
                    m_nPixelsPerHalfPointY++;
            }
            // The book's default font is selected so that the width of '0' can be measured for the
            // sizers.
            select(m_book.getDefaultFont());
            int charWidth = m_dc.getTextExtentX('0');
            SizerInfo si = isPrinting() ? m_sheet.getPrintInfo() : m_sheetViewInfo;
            m_rowSizer.init(m_sheet, m_sheetViewInfo, si, m_nLogPixelsX, m_nLogPixelsY, charWidth, true, isPrinting());
            m_colSizer.init(m_sheet, m_sheetViewInfo, si, m_nLogPixelsX, m_nLogPixelsY, charWidth, false, isPrinting());
        }
    }

    /**
     * The font is scaled by the zoom and sized for the scaled vertical resolution.
     */
    private void select(Font f) {
        m_dc.setFont(f, m_nScale, m_nLogPixelsY);
    }

    /**
     * Writes at the cursor, linking a new node only when the list has run out, so a list built by
     * an earlier pass is reused. The cursor then moves to the next node, which may be null.
     */
    private void saveValue(int row, int col, Cell cell) {
        if (m_currentSavedValue == null) {
            m_currentSavedValue = new SaveValue();
            if (m_prevSavedValue != null) {
                m_prevSavedValue.m_next = m_currentSavedValue;
            } else {
                m_firstSavedValue = m_currentSavedValue;
            }
        }

        // When the cell shows its formula, only its change count is kept; the compare pass then
        // detects a change by count rather than by value.
        if (m_paintInfo.isShowFormula(row, col) && cell.isFormula()) {
            m_currentSavedValue.m_nLastChangeCount = cell.getLastChangeCount();
        } else {
            m_currentSavedValue.m_value.copy(cell);
        }
        m_prevSavedValue = m_currentSavedValue;
        m_currentSavedValue = m_currentSavedValue.m_next;

    }

    /**
     * For a cell inside a merged range, this returns the range's top-left cell, which holds the
     * content. Cells outside merges, and null cells, are returned as they are.
     */
    private Cell getDataCell(int row, int col) {
        Cell c = m_sheet.getCell(row, col);
        if ((c != null) && c.getFormat().isMergedCell()) {
            TArea t = m_sheet.getMergedCell(row, col);
            c = m_sheet.getCell(t.getRow1(), t.getCol1());
        }
        return c;
    }

    /**
     * With bCompare false, records formula cells of the visible rows into the saved list,
     * including a neighbour whose text flows into the first or last visible column. With bCompare
     * true, walks the list in the same order and invalidates, for each row, the horizontal span
     * whose displayed value changed. The list has no keys, so both passes must visit the same
     * cells in the same order.
     */
    void checkRecalcChanges(View view, boolean bCompare, boolean bRowPinned, boolean bColPinned) {
        if (!isChartSheet()) {
            // Nothing to do before paint info exists or when the pane has no width or height.
            if (!m_paintInfo.isInitialized() || (m_rowList.m_nPos1 >= m_rowList.m_nPos2) || (m_colList.m_nPos1 >= m_colList.m_nPos2))
                return;

            // Walks the saved values in the same order they were stored
            SaveValue value = m_firstSavedValue;
            // The compare pass reads from the list head; the save pass writes from the head,
            // reusing existing nodes.
            m_currentSavedValue = value;
            m_prevSavedValue = null;

            // Label painting occurs within areas to the left and right of
            // cells. Need to pick up and compare both in case this changed.
            m_rowList.getStartEndPos(m_sep, 0, 1073741823, bRowPinned);
            // Start and end list indexes of the visible rows; the column pass below also yields
            // the pixel span of the visible columns.
            int invalidTop = m_sep.m_nStartIndex;
            int invalidBottom = m_sep.m_nEndIndex;
            int lastRow = m_sheet.getLastRow();

            m_colList.getStartEndPos(m_sep, 0, 1073741823, bColPinned);
            int invalidStartX = m_sep.m_nStartPos;
            int invalidLimitX = m_sep.m_nEndPos;
            int colx1 = m_sep.m_nStartIndex;
            int lastColx = m_sep.m_nEndIndex;
            // Rows past the sheet's last used row end the scan, because every later row is empty
            // too.
            for (int i = invalidTop; i <= invalidBottom; i++) {
                int row = m_rowList.m_cells[i].m_nRC;
                if (row > lastRow)
                    break;
                // A negative last column means the row has no cells.
                int lastCol = m_sheet.getLastColForRow(row);
                if (lastCol < 0)
                    continue;

                // The span to repaint starts at the left edge of the visible columns and grows as
                // changes are found.
                int invalidLeft = invalidStartX;
                int invalidRight = 0;
                boolean bPaintRow = false;
                boolean bIsRight = false;
                for (int j = colx1; j <= lastColx; j++) {
                    int col1 = m_colList.m_cells[j].m_nRC;
                    int col = col1;
                    Cell cell = getDataCell(row, col1);

                    Cell rightCell, leftCell;

                    // Only at the first visible column, an empty non-merged cell is replaced by
                    // the nearest non-empty cell to its left in a non-zero-width column, kept only
                    // if its text flows right. The scan starts at most at the row's last column:
                    // with the first visible column 10 and last used column 5, it checks 5, 4, ...
                    // down to 0.
                    if (((cell == null) || (cell.isEmpty() && !cell.isExtendedCell() && !cell.getFormat().isMergedCell())) && (j == colx1)) {
                        cell = null;
                        if (col > lastCol + 1)
                            col = lastCol + 1;
                        while (--col >= 0) {
                            leftCell = getDataCell(row, col);
                            if ((leftCell == null) || (leftCell.isEmpty() && !leftCell.isExtendedCell()) || (m_colSizer.getSize(col) == 0))
                                continue;
                            if (leftCell.getFormat().doesTextFlowRight()) {
                                cell = leftCell;
                            }
                            break;
                        }
                    }
                    // Mirror case for the last visible column: scan right up to the row's last
                    // column for the nearest non-empty cell, kept only if its text flows left.
                    if (((cell == null) || (cell.isEmpty() && !cell.isExtendedCell() && !cell.getFormat().isMergedCell())) && (j == lastColx)) {
                        cell = null;
                        col = col1;
                        while (++col <= lastCol) {
                            rightCell = getDataCell(row, col);
                            if ((rightCell == null) || (rightCell.isEmpty() && !rightCell.isExtendedCell()) || (m_colSizer.getSize(col) == 0))
                                continue;
                            if (rightCell.getFormat().doesTextFlowLeft()) {
                                cell = rightCell;
                            }
                            break;
                        }
                    }

                    // cell could be the current cell or a nearby cell whose text flows into it
                    if (cell != null) {
                        // Only formula cells are saved and compared; other non-empty cells only
                        // bound the span below.
                        Cell oldCell = cell.isFormula() ? cell : null;
                        if (!bCompare) {
                            if (oldCell != null)
                                saveValue(i, j, oldCell);
                        } else {
                            Format format = cell.getFormat();
                            boolean bPaint = false;
                            if (oldCell != null) {
                                // Text on either side, or center-across alignment (6), can spill
                                // beyond the cell, so bIsRight keeps the span open to the right. A
                                // changed number repaints only its own column, and only when it is
                                // not a flowed-in neighbour (col equals col1).
                                if (m_paintInfo.isShowFormula(i, j) ? value.m_nLastChangeCount != cell.getLastChangeCount() : !value.m_value.equals(oldCell)) {
                                    if (value.m_value.isText() || oldCell.isText() || (format.getHorizontalAlignment() == 6)) {
                                        bPaint = bIsRight = true;
                                    } else if (col == col1) {
                                        bPaint = true;
                                        bIsRight = false;
                                    }
                                }
                                // The list advances only for formula cells, the same cells
                                // saveValue stored.
                                value = value.m_next;
                            }
                            // An open span starts at this column unless its text flows left, and
                            // closes after it unless its text flows right. A closed change covers
                            // exactly this column, and extends an earlier span if one already
                            // exists in the row.
                            if (bPaint) {
                                if (bIsRight) {
                                    if (!bPaintRow && !format.doesTextFlowLeft()) {
                                        invalidLeft = m_colList.m_cells[j].m_nStart;
                                    }
                                    if (!format.doesTextFlowRight()) {
                                        invalidRight = m_colList.m_cells[j].m_nEnd + 1;
                                        bIsRight = false;
                                    }
                                } else {
                                    if (!bPaintRow)
                                        invalidLeft = m_colList.m_cells[j].m_nStart;
                                    invalidRight = m_colList.m_cells[j].m_nEnd + 1;
                                }
                                bPaintRow = true;
                            } else if (!cell.isEmpty()) {
                                if (bIsRight) {
                                    invalidRight = m_colList.m_cells[j].m_nStart;
                                    bIsRight = false;
                                } else if (!bPaintRow)
                                    invalidLeft = m_colList.m_cells[j].m_nEnd + 1;
                            }
                        }
                    }
                    // Columns past the row's last used column hold nothing more to check.
                    if (col1 >= lastCol) {
                        break;
                    }
                }
                // A span still open at the end of the row runs to the right edge of the visible
                // columns.
                if (bIsRight) {
                    invalidRight = invalidLimitX + 1;
                }
                // Width and height are inclusive plus one: invalidLeft 100 and invalidRight 181
                // give width 82; the height covers m_nStart through m_nEnd plus one extra pixel.
                if (bPaintRow) {
                    int t = m_rowList.m_cells[i].m_nStart;
                    int width = invalidRight - invalidLeft + 1;
                    int height = m_rowList.m_cells[i].m_nEnd - t + 2;
                    view.invalidate(invalidLeft, t, width, height);
                }
            }
        }
    }

    /**
     * Mask bit 1 lays out rows, bit 2 columns and bit 4 drawing objects; paint passes 71, which
     * includes all three, and getClientRect passes 3. The result is true only when rows, columns
     * or the chart sheet were laid out; object layout is not reported.
     */
    boolean checkLayout(int iMask) {
        boolean bLayout = false;
        if (isChartSheet()) {
            bLayout = m_chartSheetPainter.checkLayout();
        } else {
            // setRes must have run, through init(DC), before any layout.
            assert m_nLogPixelsX != 0;
            if (m_rowList.needsLayout() && ((iMask & 1) != 0)) {
                m_rowList.layout();
                bLayout = true;
            }
            if (m_colList.needsLayout() && ((iMask & 2) != 0)) {
                m_colList.layout();
                bLayout = true;
            }
            if ((iMask & 4) != 0) {
                checkLayoutObjects();
            }
        }
        return bLayout;
    }

    /**
     * Turns a fractional offset within row or column rc into pixels: rows use 1/256ths and columns
     * 1/1024ths of the size, rounded. A 20-pixel row with offset 128 adds 20*128/256 = 10 to pt.
     */
    private int addOffset(RCList list, int rc, short offset, int pt) {
        int step = list.getSizer().getSize(rc);
        int o = (int) ((step * (double) offset / (list.m_bIsVertical ? 256.0 : 1024.0)) + 0.5);
        return (pt + o);
    }

    /**
     * long version of the addOffset above, for LRect coordinates.
     */
    private long addOffset(RCList list, int rc, short offset, long pt) {
        int step = list.getSizer().getSize(rc);
        long o = (long) ((step * (double) offset / (list.m_bIsVertical ? 256.0 : 1024.0)) + 0.5);
        return (pt + o);
    }

    /**
     * Steps back one full size from pt to the near edge of rc, then adds the offset. For a
     * 64-pixel column, pt 300 and offset 512: 300 - 64 + 32 = 268.
     */
    private int subOffset(RCList list, int rc, short offset, int pt) {
        int step = list.getSizer().getSize(rc);
        int o = (int) ((step * (double) offset / (list.m_bIsVertical ? 256.0 : 1024.0)) + 0.5);
        return (pt - step + o);
    }

    /**
     * long version of the subOffset above.
     */
    private long subOffset(RCList list, int rc, short offset, long pt) {
        int step = list.getSizer().getSize(rc);
        long o = (long) ((step * (double) offset / (list.m_bIsVertical ? 256.0 : 1024.0)) + 0.5);
        return (pt - step + o);
    }

    /**
     * Takes the whole-cell rectangle of the range, then moves each edge into its boundary cell by
     * the anchor offset. subOffset treats bottom and right as the far edge of the last row or
     * column. The returned code comes from the plain rangeToPos.
     */
    public int rangeToPos(int iRow1, short nR1, int iCol1, short nC1, int iRow2, short nR2, int iCol2, short nC2, Rect context) {
        int nIntersection = rangeToPos(iRow1, iCol1, iRow2, iCol2, context, true, true);
        context.top = addOffset(m_rowList, iRow1, nR1, context.top);
        context.bottom = subOffset(m_rowList, iRow2, nR2, context.bottom);
        context.left = addOffset(m_colList, iCol1, nC1, context.left);
        context.right = subOffset(m_colList, iCol2, nC2, context.right);
        return nIntersection;
    }

    /**
     * Same as the Rect version but keeps positions in long.
     */
    public int rangeToPos(int iRow1, short nR1, int iCol1, short nC1, int iRow2, short nR2, int iCol2, short nC2, LRect context) {
        int nIntersection = rangeToPos(iRow1, iCol1, iRow2, iCol2, context, true, true);
        context.top = addOffset(m_rowList, iRow1, nR1, context.top);
        context.bottom = subOffset(m_rowList, iRow2, nR2, context.bottom);
        context.left = addOffset(m_colList, iCol1, nC1, context.left);
        context.right = subOffset(m_colList, iCol2, nC2, context.right);
        return nIntersection;
    }

    /**
     * Unpacks a PosRange, with its rows, columns and fractional offsets, into the offset form
     * above.
     */
    public int rangeToPos(PosRange range, Rect context) {
        return rangeToPos(range.getRow1(), range.m_nR1, range.getCol1(), range.m_nC1, range.getRow2(), range.m_nR2, range.getCol2(),
                range.m_nC2, context);
    }

    int rangeToPos(PosRange range, LRect context) {
        return rangeToPos(range.getRow1(), range.m_nR1, range.getCol1(), range.m_nC1, range.getRow2(), range.m_nR2, range.getCol2(),
                range.m_nC2, context);
    }

    /**
     * Sets <code>context</code>; returns 1 if inside, 2 if possibly clipped, 0 if outside.
     */
    int rangeToPos(int iR1, int iC1, int iR2, int iC2, Rect context, boolean bRowPinned, boolean bColPinned) {
        // Returns 2 when an edge lies before the fixed header position, past the end position or
        // at or past m_nPos2, and 0 when the rectangle lies wholly before the fixed header or
        // after the end position. The outside test runs second, so 0 overrides 2. Positions from
        // calcRCLPos are long and are narrowed to int here.
        int ret = 1;

        m_rowList.calcRCLPos(iR1, iR2, bRowPinned);
        context.top = (int) (m_rowList.getRCLPos1());
        context.bottom = (int) (m_rowList.getRCLPos2());

        m_colList.calcRCLPos(iC1, iC2, bColPinned);
        context.left = (int) (m_colList.getRCLPos1());
        context.right = (int) (m_colList.getRCLPos2());

        // if the screen-space rectangle is entirely within the
        // rectangle displayed, then it's guaranteed not to
        // intersect with the unviewable part of a frame.
        if ((context.left < m_colList.m_nFixedHdrPos) || (context.right > m_colList.m_nEndPos) || (context.right >= m_colList.m_nPos2) ||
                (context.top < m_rowList.m_nFixedHdrPos) || (context.bottom > m_rowList.m_nEndPos) || (context.bottom >= m_rowList.m_nPos2))
            ret = 2;

        if ((context.right <= m_colList.m_nFixedHdrPos) || (context.left > m_colList.m_nEndPos) || (context.bottom <= m_rowList.m_nFixedHdrPos) || (context.top > m_rowList.m_nEndPos))
            ret = 0;

        // Indented by one pixel
        context.top--;
        context.left--;

        return ret;
    }

    /**
     * Same as the Rect version but without narrowing.
     */
    int rangeToPos(int iR1, int iC1, int iR2, int iC2, LRect context, boolean bRowPinned, boolean bColPinned) {
        int ret = 1;

        m_rowList.calcRCLPos(iR1, iR2, bRowPinned);
        context.top = m_rowList.getRCLPos1();
        context.bottom = m_rowList.getRCLPos2();

        m_colList.calcRCLPos(iC1, iC2, bColPinned);
        context.left = m_colList.getRCLPos1();
        context.right = m_colList.getRCLPos2();

        // if the screen-space rectangle is entirely within the
        // rectangle displayed, then it's guaranteed not to
        // intersect with the unviewable part of a frame.
        if ((context.left < m_colList.m_nFixedHdrPos) || (context.right > m_colList.m_nEndPos) || (context.right >= m_colList.m_nPos2) ||
                (context.top < m_rowList.m_nFixedHdrPos) || (context.bottom > m_rowList.m_nEndPos) || (context.bottom >= m_rowList.m_nPos2))
            ret = 2;

        if ((context.right <= m_colList.m_nFixedHdrPos) || (context.left > m_colList.m_nEndPos) || (context.bottom <= m_rowList.m_nFixedHdrPos) || (context.top > m_rowList.m_nEndPos))
            ret = 0;

        // Indented by one pixel
        context.top--;
        context.left--;

        return ret;
    }

    //
    // Other stuff
    //

    public void posToRange(PosRange rng, long left, long top, long right, long bottom) {
        // Inverse of the offset form of rangeToPos: each edge is mapped to a row or column and the
        // offset within it as computed by calcRCFromLPos, and stored in the range's m_nR/m_nC
        // fields.
        m_rowList.calcRCFromLPos(top);
        rng.setRow1(m_rowList.getRCFromLPosRC());
        rng.m_nR1 = m_rowList.getRCFromLPosOffset();
        m_rowList.calcRCFromLPos(bottom);
        rng.setRow2(m_rowList.getRCFromLPosRC());
        rng.m_nR2 = m_rowList.getRCFromLPosOffset();

        m_colList.calcRCFromLPos(left);
        rng.setCol1(m_colList.getRCFromLPosRC());
        rng.m_nC1 = m_colList.getRCFromLPosOffset();
        m_colList.calcRCFromLPos(right);
        rng.setCol2(m_colList.getRCFromLPosRC());
        rng.m_nC2 = m_colList.getRCFromLPosOffset();
    }

    /**
     * Right and bottom are taken as exclusive, so the last pixel inside the rectangle is mapped.
     */
    public void posToRange(PosRange rng, Rect t) {
        posToRange(rng, t.left, t.top, t.right - 1, t.bottom - 1);
    }

    void posToRange(PosRange rng, LRect t) {
        posToRange(rng, t.left, t.top, t.right - 1, t.bottom - 1);
    }

    // Convert a point in pixels to the closest point on the grid.
    private void pinPointToGrid(Point p) {
        p.y = (int) (m_rowList.pinPointToGrid(p.y));
        p.x = (int) (m_colList.pinPointToGrid(p.x));
    }

    /**
     * Sets the last scrollable row: the sheet's row count, raised to the view's first scroll row,
     * plus 40, raised to the bottom row of any shape anchor, then capped at the list's maximum.
     * With 100 rows and no shapes this gives 140; a shape anchored to row 500 raises it to 500.
     * The value goes into view slot (m_nPane & 1) ^ 1, slot 0 for pane 3, and the scroll position
     * is refreshed only when it changed.
     */
    void layoutObjects() {
        int iMaxRC = m_sheet.getRowCount();
        if ((m_view != null) && (iMaxRC < m_view.getFirstScrollRow(m_nPane)))
            // If screen painting, force scroll region to include at least screen
            iMaxRC = m_view.getFirstScrollRow(m_nPane);
        // Don't bother increasing scrollable region each time an object on the
        // sheet is moved down below the current scrollable region.
        iMaxRC += 40;
        if (m_sheet.hasDrawing()) {
            com.f1j.drawing.DrawingImpl dr = m_sheet.getDrawingImpl();
            int iShapes = dr.getShapeCount();
            for (int i = 0; i < iShapes; i++) {
                ShapeImpl shape = dr.getShapeImpl(i);

                // Shapes without client data and deleted shapes do not extend the range.
                if ((shape.m_cd != null) && !shape.isDeleted()) {
                    ClientDataImpl cd = (ClientDataImpl) shape.m_cd;
                    if (cd.getAnchor().getRow2() > iMaxRC)
                        iMaxRC = cd.getAnchor().getRow2();
                }
            }
        }
        if (m_view != null) {
            if (iMaxRC > m_rowList.getMaxRC())
                iMaxRC = m_rowList.getMaxRC();
            m_view.invalidateSelection();
            if (m_view.m_lastScrollRow[(m_nPane & 1) ^ 1] != iMaxRC) {
                m_view.m_lastScrollRow[(m_nPane & 1) ^ 1] = iMaxRC;
                m_view.invalidateScrollPos(false);
            }
        }
        m_bObjectsNeedLayout = false;
        // By now the view must not hold an invalid painter and no layout may be pending.
        assert (m_view == null || !m_view.m_bPainterInvalid) && !needsLayout();
    }

    /**
     * Scratch rectangles and sizes reused by paintRow: row band, cell, text position, measured
     * text, clip and drawText output.
     */
    private Rect r = new Rect();

    private Rect rCell = new Rect();

    private Rect rTextPos = new Rect();

    private Size size = new Size();

    private Size tmpSize = new Size();

    private Rect rClipRect = new Rect();

    private Rect rTextOut = new Rect();

    private final boolean isValue(Value value) {
        return (value != null && !value.isEmpty());
    }

    // m_tmpPaintValue1 is used to avoid continuous creation and destruction of a value
    // if a mergedCell exists.
    private PaintValue m_tmpPaintValue1 = new PaintValue();

    /**
     * Copies the cell and records its merged area, or null, so paintRow takes the merged path for
     * it.
     */
    private static void copy(Cell src, int row, int col, PaintValue value) {
        value.copy(src);
        value.m_mergedCell = src.getFormat().isMergedCell() ? src.m_sheet.getMergedCell(row, col) : null;
    }

    /**
     * Paint all cells in range of [col, col2] in specified row.
     */
    private void paintRow(int row, int row2, int col, int col2, boolean bAreaRows, boolean bAreaCols) {
        // row and col..col2 are list indexes; rowRC, col1RC and iTextCol are sheet row and column
        // numbers. For each cell it finds the value whose text lands there (its own, a merged
        // range's top-left cell, or a neighbour whose text flows in), formats it into
        // m_paintBuffer, measures and aligns it, then fills and draws. One step can cover several
        // cells when text overflows. Borders go into m_borderPainter for paintSection to draw
        // later.
        int pixPerPointX = m_nPixelsPerPointX;
        int pixPerHalfPointX = m_nPixelsPerHalfPointX;
        int pixPerHalfPointY = m_nPixelsPerHalfPointY;

        r.top = m_rowList.m_cells[row].m_nStart;
        r.bottom = m_rowList.m_cells[row].m_nEnd;
        int rowRC = m_rowList.m_cells[row].m_nRC;

        PaintRow pr = m_paintInfo.m_rows[row];

        // Overflow stops at this column: the list's maximum in the scrolling part, or the last
        // fixed column in the fixed part.
        int maxLimitCol = bAreaCols ? (m_colList.getMaxRC()) : (m_colList.m_nFixedRC1 + m_colList.m_nFixedRCs - 1);

        ColorImpl clrText = PresetColor.black;

        // Set once a left neighbour's text has been taken, so a cell revisited through the step
        // back further down does not search left again.
        boolean bTextFromLeftOK = false;

        boolean bShowFormula = m_sheetViewInfo.isShowFormulas();
        boolean bFollowedHyperlink = false;

        // Per-visible-column values of this row, taken from the paint info and indexed by list
        // column.
        PaintValue[] viewValues = pr.m_values;

        cellLoop:
        for (int col1 = col; col1 <= col2; col1++) {
            if (m_bCanceled) {
                assert Debug.actrace("paintRow() canceling c=" + col1);
                return;
            }

            // rCell is the cell's pixel rectangle; rTextPos starts equal and is later moved to
            // where the text goes.
            rCell.set(m_colList.m_cells[col1].m_nStart, r.top, m_colList.m_cells[col1].m_nEnd, r.bottom);

            int col1RC = m_colList.m_cells[col1].m_nRC;
            // Column of the cell supplying the text painted here
            int iTextCol = col1RC;
            PaintValue textValue = viewValues[col1];
            rTextPos.copy(rCell);

            Format format = textValue.m_format;

            boolean bChangeBorder = true;

            // The first cell picks up the right border of the cell to its left, which is not
            // painted in this call.
            if (col1 == col) // first cell in range
                paintBorderFromLeft(row, rowRC, col1, bAreaCols);

            // Inside a merged range each cell clears its interior edges and applies the range's
            // outer borders only on sides that lie on the range's visible boundary. Where there is
            // no border but the range has a fill, the default gridline on that side is cleared
            // instead.
            if (textValue.m_mergedCell != null) {
                TArea mergedArea = textValue.m_mergedCell;
                int mRow1 = mergedArea.getRow1();
                int mCol1 = mergedArea.getCol1();
                Cell mergedCell = m_sheet.getCell(mRow1, mCol1);

                // Visible bounds of the merged range
                int firstRow;
                // Shrinks the range to its first and last visible row and column. Each loop stops
                // one short of passing the other end, so at least one row and one column remain.
                for (firstRow = mergedArea.getRow1(); firstRow < mergedArea.getRow2() && !m_rowList.isVisible(firstRow); firstRow++) {
                }
                int lastRow;
                for (lastRow = mergedArea.getRow2(); lastRow > firstRow && !m_rowList.isVisible(lastRow); lastRow--) {
                }
                int firstCol;
                for (firstCol = mergedArea.getCol1(); firstCol < mergedArea.getCol2() && !m_colList.isVisible(firstCol); firstCol++) {
                }
                int lastCol;
                for (lastCol = mergedArea.getCol2(); lastCol > firstCol && !m_colList.isVisible(lastCol); lastCol--) {
                }

                Border b = format.getBorder();
                boolean hasFill = !mergedCell.getFormat().getFill().isEmptyFill();
                if (col1RC > firstCol) {
                    // This is internal cell.
                    m_borderPainter.m_borderStylesX[row][col1] = BorderStyleImpl.NONE;
                } else if (!b.getLeft().isEmptyBorder()) {
                    m_borderPainter.setX(col1, row, b.getLeft());
                } else if (hasFill) {
                    m_borderPainter.clearDefaultX(col1, row);
                }

                if (rowRC > firstRow) {
                    // This is internal cell.
                    m_borderPainter.m_borderStylesY[row][col1] = BorderStyleImpl.NONE;
                } else if (!b.getTop().isEmptyBorder()) {
                    m_borderPainter.setY(col1, row, b.getTop());
                } else if (hasFill) {
                    m_borderPainter.clearDefaultY(col1, row);
                }

                if (col1RC < lastCol) {
                    // This is internal cell
                    m_borderPainter.m_borderStylesX[row][col1 + 1] = BorderStyleImpl.NONE;
                } else if (!b.getRight().isEmptyBorder()) {
                    m_borderPainter.setX(col1 + 1, row, b.getRight());
                } else if (hasFill) {
                    m_borderPainter.clearDefaultX(col1 + 1, row);
                }

                if (rowRC < lastRow) {
                    // This is internal cell.
                    m_borderPainter.m_borderStylesY[row + 1][col1] = BorderStyleImpl.NONE;
                } else if (!b.getBottom().isEmptyBorder()) {
                    m_borderPainter.setY(col1, row + 1, b.getBottom());
                } else if (hasFill) {
                    m_borderPainter.clearDefaultY(col1, row + 1);
                }

                if (lastRow != rowRC && row != row2 || lastCol != col1RC && col1 != col2)
                    continue; // paint only at the last visible cell of the merged range

                // From here the whole merged rectangle, computed by rangeToPos, is painted as one
                // cell with the top-left cell's value. Its borders are already set, so
                // bChangeBorder is turned off.
                col1RC = iTextCol = mergedArea.getCol1();
                int mTopRow = mergedArea.getRow1();
                rangeToPos(mergedArea.getRow1(), mergedArea.getCol1(), mergedArea.getRow2(), mergedArea.getCol2(), rCell,
                        bAreaRows, bAreaCols);
                assert col1 >= col2 - 1 || m_colList.m_cells[col1 + 1].m_nRC > mergedArea.getCol2();

                // m_tmpPaintValue1 is reused for the merged value; when formulas are shown, a
                // formula is unparsed and a matrix uses its stored command text.
                textValue = m_tmpPaintValue1;
                copy(mergedCell, mTopRow, col1RC, textValue);
                if (mergedCell.isFormula() && m_paintInfo.isShowFormula(row, col1)) {
                    textValue.setValue(m_sheet.unparse(mergedCell, mRow1, mCol1, m_sheet.m_book.getGroup().getBasicLocaleInfo()));
                } else if (mergedCell.isMatrix() && m_paintInfo.isShowFormula(row, col1)) {
                    textValue.setValue(new CharBuffer(((com.f1j.ss.matrix.Cell) mergedCell).getUnparsedCommands()));
                }
                textValue.m_bIsFormula = mergedCell.isFormula();
                textValue.m_bIsMatrix = mergedCell.isMatrix();
                // Conditional formatting of the top-left cell decides the merged range's format.
                format = textValue.m_format = m_sheet.addConditionalFormatting(mergedCell, mTopRow, col1RC, textValue.m_format);
                rTextPos.copy(rCell);
                // rTextPos keeps the full rectangle for the text, while rCell, used for the fill,
                // starts half a point in on the left and top.
                rCell.left += pixPerHalfPointX;
                rCell.top += pixPerHalfPointY;
                bChangeBorder = false;
            } else {
                // Only the first cell of the range searches left; text from cells painted earlier
                // in this call reaches later cells through the overflow loop further down.
                if (col1 == col && !isValue(textValue)) {
                    textValue = null;

                    // Find a cell to the left with text that flows right.
                    if (!bTextFromLeftOK && !bShowFormula) {
                        // Walks viewValues leftwards; after index 0 it tries pr.m_textFromLeft
                        // with column pr.m_iTextFromLeftCol once, then stops. The first merged or
                        // non-empty candidate ends the search.
                        int i = col1;
                        while (true) {
                            PaintValue candidate;
                            int candidateRC;
                            if (i-- > 0) {
                                candidate = viewValues[i];
                                candidateRC = m_colList.m_cells[i].m_nRC;
                            } else {
                                if (i != -1) {
                                    break;
                                }
                                candidate = pr.m_textFromLeft;
                                candidateRC = pr.m_iTextFromLeftCol;
                            }
                            Format candidateFormat = candidate.m_format;
                            boolean isMerged = (candidateFormat != null) ? candidateFormat.isMergedCell() : false;
                            if (!isMerged && !candidate.isValue()) {
                                continue;
                            }
                            // The candidate is used only if it is text that flows right, or a
                            // non-text value with center-across alignment (6). Its column must not
                            // start left of -30000 pixels.
                            if (!isMerged && (candidate.isText() ? candidateFormat.doesTextFlowRight()
                                    : candidateFormat.getHorizontalAlignment() == 6)) {
                                // make sure it's on screen.
                                m_colList.calcRCLPos(candidateRC, candidateRC, bAreaCols);
                                if (m_colList.getRCLPos1() >= -30000L) {
                                    rTextPos.left = (int) m_colList.getRCLPos1();
                                    rTextPos.right = (int) m_colList.getRCLPos2();
                                    textValue = candidate;
                                    iTextCol = candidateRC;
                                    bTextFromLeftOK = true;
                                }
                            }
                            break;
                        }
                    }
                }
                // A cell still without a value searches right for text flowing left, unless
                // formulas are shown.
                if (!isValue(textValue) && !bShowFormula) {
                    textValue = null;

                    // Find a cell to the right with text that flows left.
                    int i = col1;
                    // The scan takes viewValues to the right, then pr.m_textFromRight once past
                    // the last visible column.
                    PaintValue candidate;
                    Format candidateFormat;
                    boolean isMerged;
                    do {
                        i++;
                        if (i < m_colList.m_nRCs) {
                            candidate = viewValues[i];
                            iTextCol = m_colList.m_cells[i].m_nRC;
                        } else {
                            // i passes m_nRCs only after m_textFromRight was also empty, so every
                            // remaining cell of the range is painted empty and the row loop ends.
                            if (i != m_colList.m_nRCs) {
                                // Nothing found: the rest of the range is empty
                                while (true) {
                                    Format emptyFormat = viewValues[col1].m_format;
                                    fillCell(row, col1, rCell.left, rCell.top, rCell.right, rCell.bottom, emptyFormat);
                                    assert bChangeBorder;
                                    m_borderPainter.set(col1, row, emptyFormat.getBorder());
                                    if (col1 == col2) {
                                        break cellLoop;
                                    }
                                    col1++;
                                    rCell.left = m_colList.m_cells[col1].m_nStart;
                                    rCell.right = m_colList.m_cells[col1].m_nEnd;
                                }
                            }
                            candidate = pr.m_textFromRight;
                            iTextCol = pr.m_iTextFromRightCol;
                        }
                        candidateFormat = candidate.m_format;
                        isMerged = (candidateFormat != null) ? candidateFormat.isMergedCell() : false;
                    } while (!isMerged && !candidate.isValue());

                    // Accepted only as text that flows left, or as a non-text value with
                    // center-across alignment, with its right edge within 30000 pixels.
                    if (!isMerged && (candidate.isText() ? candidateFormat.doesTextFlowLeft() : candidateFormat.getHorizontalAlignment() == 6)) {
                        // make sure it's on screen.
                        m_colList.calcRCLPos(iTextCol, iTextCol, bAreaCols);
                        if (m_colList.getRCLPos2() <= 30000L) {
                            rTextPos.left = (int) m_colList.getRCLPos1();
                            rTextPos.right = (int) m_colList.getRCLPos2();
                            textValue = candidate;
                        }
                    }

                    // Cells between here and the source column are painted empty until the loop
                    // reaches the source column, which then becomes the text cell. A merged cell
                    // met on the way steps col1 back, so the outer loop's increment revisits it
                    // through the merged path.
                    while (textValue == null) // empty cell on screen
                    {
                        fillCell(row, col1, rCell.left, rCell.top, rCell.right, rCell.bottom, format);
                        assert bChangeBorder;
                        m_borderPainter.set(col1, row, format.getBorder());
                        if (col1 == col2) {
                            // reached end of range
                            break cellLoop;
                        }
                        col1++;
                        rCell.left = m_colList.m_cells[col1].m_nStart;
                        rCell.right = m_colList.m_cells[col1].m_nEnd;
                        col1RC = m_colList.m_cells[col1].m_nRC;
                        PaintValue next = viewValues[col1];
                        format = next.m_format;

                        if (format.isMergedCell()) {
                            col1--;
                            continue cellLoop;
                        }

                        if (col1RC == iTextCol) {
                            rTextPos.left = rCell.left;
                            rTextPos.right = rCell.right;
                            textValue = next;
                        }
                    }
                }
            }

            // Picks the text for the value: formula text when shown, otherwise the value formatted
            // by the cell's value format. isDateType marks value format type 8, which general
            // alignment places like text.
            boolean isDateType = false;
            Format textFormat;
            // Whether text that doesn't fit gets the overflow handling
            boolean bCheckOverflow;
            boolean bText;
            boolean bNumber;
            if (textValue != null) {
                textFormat = textValue.m_format;
                // With formulas shown, formulas get '=' and matrix cells '#' before their text.
                // Overflow checks are skipped only when the whole sheet shows formulas.
                if (m_paintInfo.isShowFormula(row, col1)) {
                    bCheckOverflow = !m_sheetViewInfo.isShowFormulas();
                    bText = true;
                    bNumber = false;
                    if (textValue.isFormula()) {
                        m_paintBuffer.resetFormat();
                        m_paintBuffer.append('=');
                        m_paintBuffer.append(textValue.m_text);
                    } else if (textValue.isMatrix()) {
                        m_paintBuffer.resetFormat();
                        m_paintBuffer.append('#');
                        m_paintBuffer.append(textValue.m_text);
                    } else {
                        ValueFormat vf = textFormat.getValueFormat();
                        isDateType = (vf.getType() == 8);
                        vf.format(m_book.getGroup(), textValue, m_paintBuffer);
                    }
                } else {
                    // For a followed hyperlink whose font still has the hyperlink color, a copy of
                    // the format using the followed-hyperlink color is created and stored on the
                    // format through setHyperlinkFollowedFormat. For other colors the format
                    // itself is stored. The text color then comes from the stored format.
                    if (bFollowedHyperlink = textValue.m_bIsFollowedHyperlink) {
                        try {
                            ColorImpl clrFG = textValue.m_format.getFont().getColor();
                            if (clrFG instanceof PaletteColorImpl
                                    ? ((PaletteColorImpl) clrFG).getPaletteIndex() == m_palette.getNearestPaletteIndex(m_palette.getRGB(32772), 8)
                                    : clrFG.equals(SchemeColor.hyperlink)) {
                                m_palette.getNearestPaletteIndex(PaletteImpl.RGB(128, 0, 128), 8);
                                if (textValue.m_format.getHyperlinkFollowedFormat() == null
                                        || !textValue.m_format.getHyperlinkFollowedFormat().getFont().getColor().equals(
                                        SchemeColor.followedHyperlink)) {
                                    Font f = textValue.m_format.getFont().clone(m_book.getNullCopyInfo());
                                    Format fmt = textValue.m_format.clone(m_book.getNullCopyInfo());
                                    f.setColor(SchemeColor.followedHyperlink);
                                    fmt.setFont(m_sheet.m_book.newFont(f));
                                    textValue.m_format.setHyperlinkFollowedFormat(m_sheet.m_book.newFormat(fmt));
                                }
                            } else {
                                textValue.m_format.setHyperlinkFollowedFormat(textValue.m_format);
                            }

                        } catch (Exception e) {
                            // not significant error just paint like normal text
                            textValue.m_format.setHyperlinkFollowedFormat(textValue.m_format);
                        }
                        if (textValue.m_format.getHyperlinkFollowedFormat() != null) {
                            clrText = textValue.m_format.getHyperlinkFollowedFormat().getFont().getColor();
                        }
                    }
                    bCheckOverflow = true;
                    bText = textValue.isText();
                    // Logical values count as numbers only under Lotus evaluation. With zero
                    // values hidden, a zero empties the buffer and is treated as text, so nothing
                    // is drawn.
                    bNumber = textValue.isNumber() || (textValue.isLogical() && m_sheet.isLotusEvaluation());
                    if (bNumber && !m_sheetViewInfo.isShowZeroValues() && textValue.isZero()) {
                        bText = true;
                        bNumber = false;
                        m_paintBuffer.resetFormat();
                    } else {
                        ValueFormat vf = textFormat.getValueFormat();
                        isDateType = (vf.getType() == 8);
                        vf.format(m_book.getGroup(), textValue, m_paintBuffer);
                    }
                }
            } else {
                textFormat = format;
                bCheckOverflow = false;
                bText = true;
                bNumber = false;
                m_paintBuffer.resetFormat();
            }

            // Only text or a fill character needs drawing; an empty buffer just fills the cell.
            if ((m_paintBuffer.getLength() != 0) || (m_paintBuffer.m_cFillChar != '\0')) {
                Font font = textFormat.getFont();
                select(font);

                // flags collects alignment, indent, reading-order and rotation bits for the DC
                // text calls.
                long flags = 0L;
                int iTextX1 = rTextPos.left;
                int iTextX2 = rTextPos.right;
                short rotation = textFormat.getOrientation();
                MFTextRuns textRuns = (textValue != null) ? textValue.m_textRuns : null;

                // Horizontal alignment flags: 1 left, 2 center, 4 right, 8 justify
                switch (textFormat.getHorizontalAlignmentAdjustedForOrientation()) {
                // General alignment: numbers go right and other non-text, non-date values are
                // centered. Text and dates follow the reading order; context order puts text left
                // when it starts with a digit, an ASCII letter or a Latin-1 letter other than the
                // division sign, or when the layout info resolves the buffer to anything but 2.
                case 0:
                    if (!bText && !isDateType) {
                        if (bNumber) {
                            flags |= 4L;
                            break;
                        }
                        flags |= 2L;
                        break;
                    }
                    switch (textFormat.getReadingOrder()) {
                    case 0: {
                        char c1 = m_paintBuffer.charAt(0);
                        // Digits, Latin letters and Latin-1 letters read left to right
                        boolean bLTR = c1 <= '9' && c1 >= '0' || c1 <= 'Z' && c1 >= 'A' || c1 <= 'z' && c1 >= 'a'
                                || c1 <= '\u00ff' && c1 >= '\u00c0' && c1 != '\u00f7'
                                || getTextLayoutInfo().resolveContextReadingOrder(m_paintBuffer) != 2;
                        flags |= bLTR ? 1L : 4L;
                        break;
                    }
                    case 1:
                        flags |= 1L;
                        break;
                    case 2:
                        flags |= 4L;
                        break;
                    default:
                        break;
                    }
                    break;
                case 1:
                    // Left and right alignment also carry the indent, encoded by
                    // DC.getIndentValue.
                    flags |= 1L | com.f1j.impl.drawing.paint.DC.getIndentValue(textFormat.getIndent());
                    break;
                case 2:
                    flags |= 2L;
                    break;
                case 3:
                    flags |= 4L | com.f1j.impl.drawing.paint.DC.getIndentValue(textFormat.getIndent());
                    break;
                case 4:
                    flags |= 2L;
                    break;
                case 5:
                    flags |= 8L;
                    break;
                case 6: {
                    // Center across selection: extend over following empty cells with the same alignment
                    int acrossCol;
                    // Center across extends over following cells that are empty and also
                    // center-across. For text in column 10 with columns 11 and 12 like that and 13
                    // not, the loop stops at 12 and the text is centered over columns 10 to 12.
                    for (acrossCol = iTextCol; acrossCol < 32767; acrossCol++) {
                        Cell cell = m_sheet.getCell(rowRC, acrossCol + 1);
                        if (isValue(cell) || (cell != null ? cell.getFormat()
                                : m_sheet.getTmpFormat(rowRC, acrossCol + 1, 1)).getHorizontalAlignment() != 6) {
                            break;
                        }
                    }
                    if (acrossCol > iTextCol) {
                        m_colList.calcRCLPos(iTextCol, acrossCol, bAreaCols);
                        iTextX1 = (int) m_colList.getRCLPos1();
                        iTextX2 = (int) m_colList.getRCLPos2();
                    }
                    flags |= 2L;
                    break;
                }
                default:
                    break;
                }

                // Explicit reading order adds a direction bit for the DC.
                switch (textFormat.getReadingOrder()) {
                case 1:
                    flags |= 0x10000000L;
                    break;
                case 2:
                    flags |= 0x20000000L;
                    break;
                default:
                    break;
                }

                if (rotation != 0)
                    flags |= com.f1j.impl.drawing.paint.DC.getRotationValue(rotation);

                // Usable width: the text span capped at 30000, plus one, minus four points of
                // padding and one space. A span with a difference of 63 on screen and a 7-pixel
                // space gives 64 - 4 - 7 = 53.
                int iAvailCellWidth = (iTextX2 - iTextX1 > 30000 ? 30000 : iTextX2 - iTextX1) + 1
                        - pixPerPointX * 4 - m_dc.getTextExtentX(' ');

                // Original length and space count let fill alignment append whole copies of the
                // text below.
                int iOriginalBufferLen = m_paintBuffer.getLength();
                int iOriginalNumSpaces = m_paintBuffer.getSpaceCharCount();

                // width of one copy of the text when repeating it to fill the cell
                int iRepeatWidth = -1;

                // General-formatted values may be shortened to fit; this stays true only until the
                // text fits once.
                boolean bIsGenParsedData = m_paintBuffer.m_bIsGeneral;

                // Measures the buffer and measures again after each change: shrinking a General
                // value that is too wide, inserting fill characters, or appending another copy for
                // fill alignment. It ends once no change is made.
                while (true) {
                    int iTextStartPos = 0;

                    size.cy = 0;
                    size.cx = 0;

                    if ((rotation == 0) && (textRuns == null)) {
                        // Measure the text fragment by fragment, recording the width of each space run.
                        for (int i = 0; i < m_paintBuffer.getSpaceCharCount(); i++) {
                            int iSpaceStartPos = m_paintBuffer.getSpacePosition(i);
                            if (iSpaceStartPos > iTextStartPos) {
                                m_dc.getTextExtent(m_paintBuffer, iTextStartPos, (iSpaceStartPos - iTextStartPos), tmpSize);
                                m_paintBuffer.setSpaceWidthOfStringBefore(i, tmpSize.cx);
                                size.cx += tmpSize.cx;
                                size.cy = tmpSize.cy;
                            } else {
                                m_paintBuffer.setSpaceWidthOfStringBefore(i, 0);
                            }

                            m_paintBuffer.setSpaceCharWidth(i, m_dc.getTextExtentX(m_paintBuffer.getSpaceChar(i)));
                            size.cx += m_paintBuffer.getSpaceCharWidth(i);

                            iTextStartPos = m_paintBuffer.getSpacePosition(i);
                        }

                        // the last fragment after the last space char
                        if (m_paintBuffer.getLength() > iTextStartPos) {
                            m_dc.getTextExtent(m_paintBuffer, iTextStartPos, m_paintBuffer.getLength() - iTextStartPos, tmpSize);
                            size.cy = tmpSize.cy;
                            size.cx += tmpSize.cx;
                        }

                        // Text too wide and not shrinkable leaves size larger than the available
                        // width, which the overflow and '#' handling below act on.
                        if (size.cx > iAvailCellWidth) {
                            if (bIsGenParsedData && m_paintBuffer.shrinkGeneralFormattedString())
                                continue;
                        } else {
                            // Once the text fits, shrinking is off, so the fill passes below
                            // cannot trigger it.
                            bIsGenParsedData = false;
                            if (textRuns == null && textFormat.getReadingOrder() == 0) {
                                int iFillCharWidth = m_dc.getTextExtentX(m_paintBuffer.m_cFillChar);
                                if (iFillCharWidth < 1)
                                    iFillCharWidth = 1;
                                int iFillCount;
                                // Inserts as many fill characters as fit into the spare width: 20
                                // spare pixels and a 6-pixel fill character insert 3. After
                                // measuring again, the spare width is used up and the count is 0.
                                if ((m_paintBuffer.m_cFillChar != '\0') && (m_paintBuffer.getLength() < 255)
                                        && (iFillCount = (iAvailCellWidth - size.cx) / iFillCharWidth) > 0) {
                                    m_paintBuffer.insertFillChar(iFillCount);
                                    continue;
                                }
                                // Fill alignment: repeat the text while it fits
                                if (textFormat.getHorizontalAlignment() == 4 && m_paintBuffer.getLength() != 0
                                        && m_paintBuffer.getLength() + iOriginalBufferLen <= 255) {
                                    // iRepeatWidth is the width of one copy from the first pass.
                                    // Each pass appends one more copy, with its space positions
                                    // shifted by the length before the append, while it still fits
                                    // and the buffer stays within 255 characters.
                                    if (iRepeatWidth == -1) {
                                        iRepeatWidth = size.cx;
                                    }
                                    if (size.cx + iRepeatWidth <= iAvailCellWidth) {
                                        m_paintBuffer.appendFromSelf(0, iOriginalBufferLen);
                                        for (int i = 0; i < iOriginalNumSpaces; i++) {
                                            m_paintBuffer.addSpaceChar(m_paintBuffer.getSpaceChar(i),
                                                    m_paintBuffer.getSpacePosition(i) + (m_paintBuffer.getLength() - iOriginalBufferLen));
                                        }
                                        continue;
                                    }
                                }
                            }
                        }
                    } else {
                        // Rotated or rich text is measured as a whole.
                        m_dc.drawText(m_paintBuffer, rTextOut, flags | 0x200L | 0x800L, textRuns);
                        // For rotated text or text runs, the bounding box from drawText, measured
                        // only, gives the size; text that is too tall or too wide is shrunk if it
                        // is General.
                        size.cx = rTextOut.getWidth();
                        size.cy = rTextOut.getHeight();
                        if ((size.cy >= rCell.getHeight() || size.cx > iAvailCellWidth) && bIsGenParsedData
                                && m_paintBuffer.shrinkGeneralFormattedString()) {
                            continue;
                        }
                    }
                    break;
                }

                // Vertical alignment 1 centers and falls through to set the bottom; 2 anchors the
                // text at the bottom; others keep it at the top. A cell 100..120 with 14-pixel
                // text centered gets top 110 - 7 = 103.
                switch (textFormat.getVerticalAlignment()) {
                case 1:
                    rTextPos.top = (rCell.top + rCell.bottom) / 2 - size.cy / 2;
                default:
                    rTextPos.bottom = rTextPos.top + size.cy;
                    break;
                case 2:
                    rTextPos.top = rTextPos.bottom - size.cy;
                    break;
                }

                int textX1;
                int textX2;
                // textX1..textX2 is the pixel extent the text occupies, used below to decide
                // overflow, '#' and which cells it covers.
                switch ((int) (flags & 7L)) {
                case 2:
                    // With center across, the occupied extent is the whole span unless the
                    // centered text is wider.
                    if (textFormat.getHorizontalAlignment() == 6) {
                        textX1 = iTextX1;
                        textX2 = iTextX2;
                        int iCenteredLeft = iTextX1 + ((iTextX2 - iTextX1 + 1) / 2 - size.cx / 2);
                        rTextPos.left = iCenteredLeft;
                        rTextPos.right = iCenteredLeft + size.cx;
                        if (rTextPos.left < textX1) {
                            textX1 = rTextPos.left;
                        }
                        if (rTextPos.right - 1 > textX2) {
                            textX2 = rTextPos.right - 1;
                        }
                        break;
                    }
                    textX1 = rTextPos.left = rTextPos.left + (rTextPos.right - rTextPos.left + 1) / 2 - size.cx / 2;
                    textX2 = rTextPos.right = rTextPos.left + size.cx;
                    // Fill alignment is centered, but its extent is the whole cell.
                    if (textFormat.getHorizontalAlignment() == 4) {
                        textX1 = rCell.left;
                        textX2 = rCell.right - 1;
                    }
                    break;
                case 4:
                    // Right alignment moves the text in by the indent in average character widths,
                    // then sits two points from the right edge.
                    if (textFormat.getHorizontalAlignment() == 3 && textFormat.getIndent() != 0) {
                        rTextPos.right -= m_dc.getAverageCharWidth() * textFormat.getIndent();
                    }
                    textX1 = rTextPos.left = rTextPos.right - size.cx - pixPerPointX * 2;
                    textX2 = (rTextPos.right = rTextPos.left + size.cx) - 1;
                    break;
                default:
                    // Left alignment moves the text in by the indent in average character widths
                    // plus two points of padding.
                    if (textFormat.getHorizontalAlignment() == 1 && textFormat.getIndent() != 0) {
                        rTextPos.left += m_dc.getAverageCharWidth() * textFormat.getIndent();
                    }
                    textX1 = rTextPos.left += pixPerPointX * 2;
                    textX2 = (rTextPos.right = rTextPos.left + size.cx) - 1;
                    break;
                }
                // Unless the followed-hyperlink color was set above, the color comes from
                // Helpers.getColorForFormatBuffer with the font color, or black when m_bNoColor is
                // set.
                if (!bFollowedHyperlink)
                    clrText = (m_bNoColor) ? PresetColor.black : com.f1j.impl.paint.Helpers.getColorForFormatBuffer(m_paintBuffer, font.getColor());

                // Text starts right of this cell: paint it empty
                while (textX1 > rCell.right) {
                    // Cells between here and where text found to the right begins are painted
                    // empty.
                    fillCell(row, col1, rCell.left, rCell.top, rCell.right, rCell.bottom, format);
                    assert bChangeBorder;
                    m_borderPainter.set(col1, row, format.getBorder());
                    if (col1 == col2)
                        break cellLoop; // reached end of range
                    col1++;
                    rCell.left = m_colList.m_cells[col1].m_nStart;
                    rCell.right = m_colList.m_cells[col1].m_nEnd;
                    col1RC = m_colList.m_cells[col1].m_nRC;
                    format = viewValues[col1].m_format;
                }

                // Text with line breaks is drawn only from its own column, through the wrapping
                // branch.
                boolean bMultiLine = bText && (m_paintBuffer.findCRLF(0) >= 0);
                if (textX2 >= rCell.left && (!bMultiLine || iTextCol == col1RC)) {
                    // Text that fits, or whose overflow is not checked, on one line with no
                    // rotation, default reading order and no runs, is drawn clipped to the cell
                    // less half a point.
                    if ((textX1 >= rCell.left && textX2 <= rCell.right || !bCheckOverflow) && !bMultiLine && rotation == 0
                            && textFormat.getReadingOrder() == 0 && textRuns == null) {
                        // Text fits into the cell
                        fillCell(row, col1, rCell.left, rCell.top, rCell.right, rCell.bottom, format);
                        m_dc.setTextColor(clrText);
                        rTextOut.set(rCell.left, rCell.top, rCell.right - pixPerHalfPointX + 1, rCell.bottom - pixPerHalfPointY + 1);
                        m_dc.textOut(m_paintBuffer, rTextPos, rTextOut);
                    } else if (!bText && (textX1 < iTextX1 || textX2 > iTextX2) && rotation == 0
                            && textFormat.getReadingOrder() == 0 && textRuns == null) {
                        // Value too wide: show a row of '#'
                        m_paintBuffer.resetFormat();
                        // Adds '#' until the string is no more than 4 pixels narrower than the
                        // cell, and drops the last one if it ends up 4 or more pixels wider. In a
                        // 40-pixel cell with 7-pixel hashes this stops at six (42 pixels); the
                        // string never exceeds 255 characters.
                        while (true) {
                            m_paintBuffer.append('#');
                            if (m_paintBuffer.getLength() == 255) {
                                break;
                            }
                            int iHashWidth = m_dc.getTextExtentX(m_paintBuffer);
                            if (iHashWidth + 4 < rCell.right - rCell.left) {
                                continue;
                            }
                            if (iHashWidth - 4 >= rCell.right - rCell.left) {
                                m_paintBuffer.deleteLastChar();
                            }
                            break;
                        }
                        fillCell(row, col1, rCell.left, rCell.top, rCell.right, rCell.bottom, format);
                        m_dc.setTextColor(clrText);
                        m_dc.textOut((rCell.left + rCell.right) / 2 - m_dc.getTextExtentX(m_paintBuffer) / 2,
                                rTextPos.top, true, rCell, m_paintBuffer);
                    } else {
                        // Wrap format, line breaks and justify alignment (5) all send the text
                        // through drawText with wrapping.
                        boolean bWrapText = textFormat.isWrap() || bMultiLine || textFormat.getHorizontalAlignment() == 5;

                        if (!bWrapText && (rotation == 0)) {
                            // Let the text overflow into following empty cells
                            rClipRect.set(rCell.left, rCell.top, rCell.right - pixPerHalfPointX + 1, rCell.bottom - pixPerHalfPointY
                                    + 1);

                            // Fills each cell the text crosses and widens the clip cell by cell
                            // while the text still extends past the current cell, the next cell is
                            // empty (or holds this same value), the limit column is not reached
                            // and the format is not merged. Vertical borders inside the covered
                            // span are cleared so they don't cut through the text.
                            int scanCol = col1RC;
                            RCListEntry entry = null;
                            int nextCol = col1 + 1;
                            while (true) {
                                fillCell(row, nextCol - 1, rCell.left, rCell.top, rCell.right, rCell.bottom, format);

                                PaintValue next = null;
                                boolean bStop = !(textX2 > rCell.right && scanCol != maxLimitCol && !textFormat.isMergedCell());
                                if (!bStop) {
                                    if (nextCol < m_colList.m_nRCs) {
                                        entry = m_colList.m_cells[nextCol];
                                        next = viewValues[nextCol];
                                    } else {
                                        next = pr.m_textFromRight;
                                    }
                                    // A merged cell or any other non-empty value stops the
                                    // overflow at the current cell.
                                    if (next != null && next != textValue && (next.m_mergedCell != null || !next.isEmpty())) {
                                        bStop = true;
                                    }
                                }

                                if (bChangeBorder) {
                                    m_borderPainter.set(nextCol - 1, row, format.getBorder());
                                }

                                if (textX1 < rCell.left) {
                                    m_borderPainter.m_borderStylesX[row][nextCol - 1] = BorderStyleImpl.NONE;
                                }

                                if (!bStop) {
                                    rClipRect.right += pixPerHalfPointX;
                                    m_borderPainter.m_borderStylesX[row][nextCol] = BorderStyleImpl.NONE;
                                }
                                if (bStop || nextCol > col2) {
                                    break;
                                }
                                rCell.left = entry.m_nStart;
                                rClipRect.right = (rCell.right = entry.m_nEnd) - pixPerHalfPointX + 1;
                                // The next covered cell's own format is used for its fill and
                                // borders.
                                format = (next != null) ? next.m_format : m_sheet.getTmpFormat(rowRC, entry.m_nRC, 0);
                                scanCol = entry.m_nRC;
                                nextCol++;
                            }

                            // Default reading order uses the DC's measured text output; explicit
                            // order draws at the left position with only the direction bits of
                            // flags.
                            m_dc.setTextColor(clrText);
                            if (textFormat.getReadingOrder() == 0) {
                                m_dc.textOut(m_paintBuffer, rTextPos, rClipRect, textRuns);
                            } else {
                                m_dc.textOut(rTextPos.left, rTextPos.top, true, rClipRect, m_paintBuffer, 0, m_paintBuffer.length(),
                                        textRuns, flags & 0x30000000L);
                            }

                            // Resumes after the last covered cell. If the range end was reached
                            // while the text still runs past the cell, the method returns without
                            // paintBorderFromRight or the type markers.
                            col1 = nextCol - 1;
                            if (nextCol > col2) {
                                if (textX2 <= rCell.right) {
                                    break cellLoop;
                                }
                                return;
                            }
                            continue cellLoop;
                        }

                        // Wrapped, rotated, bidirectional or rich text fills only its own cell and
                        // is laid out by the DC inside it, with vertical flags 0x20, 0x40 or 0x10
                        // matching the alignment.
                        fillCell(row, col1, rCell.left, rCell.top, rCell.right, rCell.bottom, format);

                        long drawFlags;
                        switch (textFormat.getVerticalAlignment()) {
                        case 1:
                            drawFlags = flags | 0x20L;
                            break;
                        case 2:
                            drawFlags = flags | 0x40L;
                            break;
                        default:
                            drawFlags = flags | 0x10L;
                            break;
                        }

                        m_dc.setTextColor(clrText);
                        // The layout rectangle is the cell with two points of padding on the left
                        // and one on the right.
                        rTextPos.copy(rCell);
                        rTextPos.left += pixPerPointX * 2;
                        rTextPos.right -= pixPerPointX;
                        if (bWrapText)
                            drawFlags |= 0x100L;

                        m_dc.drawText(m_paintBuffer, rTextPos, drawFlags, textRuns);
                    }
                } else {
                    // Text from a left cell that no longer reaches here: col1 steps back so the
                    // loop reprocesses this cell from scratch, without searching left again.
                    if (iTextCol < col1RC) {
                        col1--;
                        continue cellLoop;
                    }
                    fillCell(row, col1, rCell.left, rCell.top, rCell.right, rCell.bottom, format);
                }
            } else
                fillCell(row, col1, rCell.left, rCell.top, rCell.right, rCell.bottom, format);

            // Cells painted through the merged path already set their borders above.
            if (bChangeBorder) {
                m_borderPainter.set(col1, row, format.getBorder());
            }
        }

        // The right neighbour's left border closes the last cell of the range.
        paintBorderFromRight(row, rowRC, col2, bAreaCols);

        // Paint types
        if (m_bookViewInfo.isShowTypeMarkers()) {
            // Markers are drawn one pixel inside each cell; a merged range gets one marker around
            // its whole rectangle, drawn at its last visible cell.
            r.top++;
            r.bottom--;
            for (int c = col; c <= col2; c++) {
                rCell.set(m_colList.m_cells[c].m_nStart + 1, r.top, m_colList.m_cells[c].m_nEnd - 1, r.bottom);

                int colRC = m_colList.m_cells[c].m_nRC;
                PaintValue pv = viewValues[c];
                if (pv.m_bIsNull)
                    continue;

                if (pv.m_mergedCell != null) {
                    TArea merged = pv.m_mergedCell;
                    if (!((merged.getRow2() == rowRC) || row == row2) || !((merged.getCol2() == colRC) || c == col2))
                        continue; // paint only at the last cell of the merged range

                    rangeToPos(merged.getRow1(), merged.getCol1(), merged.getRow2(), merged.getCol2(), rCell, bAreaRows, bAreaCols);
                    rCell.left += pixPerHalfPointX;
                    rCell.top += pixPerHalfPointY;
                }
                // The pen type depends on the kind of value: formula, matrix, other non-empty
                // value, or the default for empty cells.
                int iType = 32772;
                if (pv.isFormula())
                    iType = 32770;
                else if (pv.isMatrix())
                    iType = 32777;
                else if (pv.isEmpty() == false)
                    iType = 32771;

                m_dc.setPen(1, iType);
                m_dc.moveTo(rCell.left, rCell.top);
                m_dc.lineTo(rCell.right, rCell.top);
                m_dc.lineTo(rCell.right, rCell.bottom);
                m_dc.lineTo(rCell.left, rCell.bottom);
                m_dc.lineTo(rCell.left, rCell.top);
            }
        }
    }

    /**
     * Absent cells fall back to the format from getTmpFormat.
     */
    private Format getPaintFormat(int row, int col) {
        Cell c = m_sheet.getCell(row, col);
        return (c != null) ? c.getFormat() : (m_sheet.getTmpFormat(row, col, 0));
    }

    /**
     * Copies the right border of the column left of list index c onto edge c of row i. Inside the
     * section it uses the previous list entry; at the section's first column it searches the sheet
     * leftwards for the nearest column with non-zero width, and gives up at column 0.
     */
    private void paintBorderFromLeft(int i, int rowRC, int c, boolean bAreaCols) {
        int col;
        if (c > (bAreaCols ? m_colList.m_nFixedRCsDisplayed : 0)) {
            col = m_colList.m_cells[c - 1].m_nRC;
        } else {
            // take the previous visible column
            col = m_colList.m_cells[c].m_nRC;
            do {
                if (col == 0) {
                    return;
                }
            } while (m_colSizer.getSize(--col) == 0);
        }
        Border b = getPaintFormat(rowRC, col).getBorder();
        if (!b.getRight().isEmptyBorder()) {
            m_borderPainter.m_borderStylesX[i][c] = b.getRight().getStyle();
            m_borderPainter.m_borderColorsX[i][c] = b.getRight().getColor();
        }
    }

    /**
     * Mirror of paintBorderFromLeft: copies the left border of the next column onto edge c + 1. At
     * the section's last column it searches right for the next column with non-zero width, and
     * gives up at column 32767.
     */
    private void paintBorderFromRight(int i, int rowRC, int c, boolean bAreaCols) {
        int col;
        if ((c + 1) < (bAreaCols ? m_colList.m_nRCs : m_colList.m_nFixedRCsDisplayed)) {
            col = m_colList.m_cells[c + 1].m_nRC;
        } else {
            // take the next visible column
            col = m_colList.m_cells[c].m_nRC;
            do {
                if (col == 32767) {
                    return;
                }
            } while (m_colSizer.getSize(++col) == 0);
        }
        Border b = getPaintFormat(rowRC, col).getBorder();
        if (!b.getLeft().isEmptyBorder()) {
            m_borderPainter.m_borderStylesX[i][c + 1] = b.getLeft().getStyle();
            m_borderPainter.m_borderColorsX[i][c + 1] = b.getLeft().getColor();
        }
    }

    /**
     * Copies the bottom borders of the row above, or of the nearest non-zero-height sheet row
     * above the section, onto the top edges of row i for columns c1..c2.
     */
    private void paintBorderFromAbove(int i, int c1, int c2, boolean bAreaRows) {
        int row;
        if (i > (bAreaRows ? m_rowList.m_nFixedRCsDisplayed : 0)) {
            row = m_rowList.m_cells[i - 1].m_nRC;
        } else {
            // take the previous visible row
            row = m_rowList.m_cells[i].m_nRC;
            do {
                if (row == 0) {
                    return;
                }
            } while (m_rowSizer.getSize(--row) == 0);
        }
        for (int col = c1; col <= c2; col++) {
            Border b = getPaintFormat(row, m_colList.m_cells[col].m_nRC).getBorder();
            if (!b.getBottom().isEmptyBorder()) {
                m_borderPainter.m_borderStylesY[i][col] = b.getBottom().getStyle();
                m_borderPainter.m_borderColorsY[i][col] = b.getBottom().getColor();
            }
        }
    }

    /**
     * Copies the top borders of the row below onto the bottom edges of row i. Past the section's
     * last row, hidden rows are skipped a block at a time: a zero-size info item jumps to its last
     * rc.
     */
    private void paintBorderFromBelow(int i, int c1, int c2, boolean bAreaRows) {
        int row;
        if ((i + 1) >= (bAreaRows ? m_rowList.m_nRCs : m_rowList.m_nFixedRCsDisplayed)) {
            // take the next visible row, skipping hidden blocks
            row = m_rowList.m_cells[i].m_nRC;
            while (true) {
                if (row == 1073741823) {
                    return;
                }
                RCInfoItem item = m_rowSizer.getInfoItem(++row);
                if (item.getSize() != 0) {
                    break;
                }
                row = item.getLastRC();
            }
        } else {
            row = m_rowList.m_cells[i + 1].m_nRC;
        }
        for (int col = c1; col <= c2; col++) {
            Border b = getPaintFormat(row, m_colList.m_cells[col].m_nRC).getBorder();
            if (!b.getTop().isEmptyBorder()) {
                m_borderPainter.m_borderStylesY[i + 1][col] = b.getTop().getStyle();
                m_borderPainter.m_borderColorsY[i + 1][col] = b.getTop().getColor();
            }
        }
    }

    private Rect m_paintSection_clip = new Rect();

    /**
     * Paints one quadrant: fixed or scrolling rows crossed with fixed or scrolling columns, chosen
     * by bAreaRows/bAreaCols. Index ranges are clipped to the matching side of
     * m_nFixedRCsDisplayed, and an empty result paints nothing. The width and height parameters
     * carry right and bottom edges, as paint passes positions for them.
     */
    private void paintSection(int x, int y, int width, int height, int startRow, int endRow, int startCol, int endCol, boolean bAreaRows,
            boolean bAreaCols, boolean bSpecialBorders ) {
        if (bAreaRows) {
            if (startRow < m_rowList.m_nFixedRCsDisplayed)
                startRow = m_rowList.m_nFixedRCsDisplayed;
        } else {
            if (endRow > m_rowList.m_nFixedRCsDisplayed - 1)
                endRow = m_rowList.m_nFixedRCsDisplayed - 1;
        }
        if (bAreaCols) {
            if (startCol < m_colList.m_nFixedRCsDisplayed)
                startCol = m_colList.m_nFixedRCsDisplayed;
        } else {
            if (endCol > m_colList.m_nFixedRCsDisplayed - 1)
                endCol = m_colList.m_nFixedRCsDisplayed - 1;
        }
        if ((startRow > endRow) || (startCol > endCol))
            return;

        m_paintSection_clip.set(x, y, width + 1, height + 1);
        // When printing, the clip grows to take in border overhang. At 8 pixels per point and 4
        // per half point, the left edge moves by -8 + 2 - 8 = -14 (only with the row heading
        // hidden and startCol 0) and the right edge by -8 + 2 + 16 = +10.
        if (isPrinting()) {
            int pixPerPointX = m_nPixelsPerPointX;
            int pixPerPointY = m_nPixelsPerPointY;
            if (startCol == 0) {
                if (!isShowRowHeading()) {
                    m_paintSection_clip.left -= pixPerPointX;
                    m_paintSection_clip.left += ((pixPerPointX - m_nPixelsPerHalfPointX) / 2);
                    m_paintSection_clip.left -= pixPerPointX;
                }
            }
            if (startRow == 0) {
                if (!isShowColHeading()) {
                    m_paintSection_clip.top -= pixPerPointY;
                    m_paintSection_clip.top += ((pixPerPointY - m_nPixelsPerHalfPointY) / 2);
                    m_paintSection_clip.top -= pixPerPointY;
                }
            }
            m_paintSection_clip.right -= pixPerPointX;
            m_paintSection_clip.right += ((pixPerPointX - m_nPixelsPerHalfPointX) / 2);
            m_paintSection_clip.right += pixPerPointX * 2;
            m_paintSection_clip.bottom -= pixPerPointY;
            m_paintSection_clip.bottom += ((pixPerPointY - m_nPixelsPerHalfPointY) / 2);
            m_paintSection_clip.bottom += pixPerPointY * 2;
        }

        m_dc.saveClip();

        // A clipEx result of 2 skips the section. Otherwise rows are painted top to bottom between
        // the borders picked up from above and below, and both grids are drawn one column and row
        // further so the closing edges appear.
        if (m_dc.clipEx(m_paintSection_clip) != 2) {
            paintBorderFromAbove(startRow, startCol, endCol, bAreaRows);

            for (int rr = startRow;;) {
                paintRow(rr, endRow, startCol, endCol, bAreaRows, bAreaCols);

                if (m_bCanceled) {
                    assert Debug.actrace("paintSection() canceling rowIndex=" + rr);
                    break;
                }

                if (++rr > endRow)
                    break;
            }
            paintBorderFromBelow(endRow, startCol, endCol, bAreaRows);

            // Outlines from doSpecialBorders are added for each section, so the special grid is
            // drawn even when paint found nothing special.
            bSpecialBorders |= doSpecialBorders();

            // extend width/height of painted area by 1 to paint x border
            // after all blank cells
            m_borderPainter.paint(m_dc, startCol, startRow, endCol + 1, endRow + 1);
            if ( bSpecialBorders) {
                m_specialBorderPainter.paint(m_dc, startCol, startRow, endCol + 1, endRow + 1);
            }
        }
        m_dc.restoreClip();
    }

    /**
     * Returns whether any outline was set. Nothing is added when printing or when no rows or
     * columns are laid out. Pivot areas of the selected pivot range are outlined when the field
     * list is shown and the sheet allows operation 8192. In report design mode, editable data
     * ranges and matrix range bounds are outlined.
     */
    private boolean doSpecialBorders() {
        if ( isPrinting() || (m_rowList.m_nRCs == 0) || (m_colList.m_nRCs == 0) ) {
            return false;
        }
        boolean bSpecial = false;
        if ( m_pivotPrefs.isShowingFieldList() && m_view.getSheet().isAllowed( 8192)) {
            PivotRangeImpl pivotRange = m_view.hasPivotRangeView() ? m_view.getPivotRangeView().getSelectedPivotRange() : null;
            if (pivotRange != null) {
                int areaCount = pivotRange.getAreaCount();
                while (areaCount-- > 0) {
                    bSpecial |= doSpecialBorders(pivotRange.getArea( areaCount).getSelectionArea());
                }
            }
        }
        if ( m_book.isReportModeDesign()) {
            DataRangeCollection drc = m_sheet.getDataRangeCollection();
            if ( drc != null) {
                for ( int i = 0; i < drc.getSize(); i++) {
                    if ( drc.getDataRange( i).isEditable()) {
                        bSpecial |= doSpecialBorders(drc.getDataRange( i).getRange());
                    }
                }
            }
            int count = m_sheet.getDataRangeCount();
            for ( int i = 0; i < count; i++) {
                bSpecial |= doSpecialBorders(m_sheet.getMatrixRangeImpl(i).getBounds());
            }
        }
        return bSpecial;
    }


    /**
     * For each pivot range that hides gridlines and meets the painted rows and columns, default
     * gridlines are removed inside the range's full bounds, not only the part on screen. Explicit
     * borders stay.
     */
    private void clearPivotRangeGridlines( int row1, int col1, int row2, int col2) {
        int count = m_sheet.getPivotRangeCount();
        for ( int i = 0; i < count; i++) {
            PivotRangeImpl range = m_sheet.getPivotRangeImpl( i);
            if ( range.isHidingGridlines()) {
                TArea selection = range.getBounds();
                if ( m_areaToClear == null) {
                    m_areaToClear = new TArea();
                }
                m_areaToClear.set( row1, col1, row2, col2);
                if ( m_areaToClear.intersects( (TAreaConst) selection)) {
                    m_areaToClear.copy( (TAreaConst) selection);

                    clearGridlines( m_areaToClear);
                }
            }
        }
    }

    /**
     * Maps the area to list indexes through the visible rc arrays, then resets default-line edges
     * strictly inside it. Edges right of its first column and below its first row are cleared,
     * while its outer edges keep their gridlines. With visible columns 3, 4, 5, 6 and area columns
     * 4..5, left is 1 and right is 2: edge 2 is cleared, edges 1 and 3 stay.
     */
    private void clearGridlines( TArea clearArea) {
        int[] rows = m_rowList.m_rcs;
        int[] cols = m_colList.m_rcs;
        int numRows = m_rowList.m_nRCs;
        int numCols = m_colList.m_nRCs;

        int left;
        for ( left = 0; ( left < numCols) && ( cols[ left] < clearArea.getCol1()); left++);
        if ( left >= numCols)
            return;
        int right = left - 1;
        for ( int col = left; ( col < numCols) && ( cols[ col] <= clearArea.getCol2()); col++) {
            right++;
        }

        int top;
        for ( top = 0; ( top < numRows) && ( rows[ top] < clearArea.getRow1()); top++);

        if ( top >= numRows)
            return;
        int bottom = top - 1;
        for ( int row = top; ( row < numRows) && ( rows[ row] <= clearArea.getRow2()); row++) {
            bottom++;
        }

        for ( int iy = top; iy <= bottom; iy++) {
            BorderStyleImpl[] BV = m_borderPainter.m_borderStylesX[ iy];
            BorderStyleImpl[] BH = m_borderPainter.m_borderStylesY[ iy];

            for ( int ix = left; ix <= right; ix++) {
                if ( ix > left) {
                    if ( BV[ ix] == BorderPainter.kDefaultLine) {
                        BV[ ix] = BorderStyleImpl.NONE;
                    }
                }

                if ( iy > top) {
                    if ( BH[ ix] == BorderPainter.kDefaultLine) {
                        BH[ ix] = BorderStyleImpl.NONE;
                    }
                }
            }
        }
    }


    /**
     * Converts the selection's bounds to list indexes; -1 means that edge is not on screen, either
     * off the left or top or beyond the last entry. Vertical edges go at leftX and rightX + 1,
     * horizontal ones at topY and bottomY + 1. With visible columns 10..19 and selection columns
     * 12..15, leftX is 2, rightX is 5 and the edges are 2 and 6.
     */
    private boolean doSpecialBorders( TArea selection) {
        boolean bSpecial = false;

        int[] rows = m_rowList.m_rcs;
        int[] cols = m_colList.m_rcs;
        int numRows = m_rowList.m_nRCs;
        int numCols = m_colList.m_nRCs;

        int leftX = -1;
        int rightX = -1;
        int topY = -1;
        int bottomY = -1;

        int i = 0;
        if ( cols[ 0] <= selection.getCol1()) {
            for (; i < numCols; i++) {
                if ( cols[ i] >= selection.getCol1()) {
                    leftX = i;
                    break;
                }
            }
        }
        if ( cols[ 0] <= selection.getCol2()) {
            for (; i < numCols; i++) {
                if ( cols[ i] > selection.getCol2()) {
                    if ( i > 0) {
                        rightX = i - 1;
                    }
                    break;
                }
            }
        }

        i = 0;
        if ( rows[ 0] <= selection.getRow1()) {
            for (; i < numRows; i++) {
                if ( rows[ i] >= selection.getRow1()) {
                    topY = i;
                    break;
                }
            }
        }
        if ( rows[ 0] <= selection.getRow2()) {
            for (; i < numRows; i++) {
                if ( rows[ i] > selection.getRow2()) {
                    if ( i > 0) {
                        bottomY = i - 1;
                    }
                    break;
                }
            }
        }

        // Vertical edges need the selection to overlap the visible rows; a missing top or bottom
        // stretches them over all visible rows.
        if ( (( leftX >= 0) || ( rightX >= 0)) && ( rows[ 0] <= selection.getRow2()) && ( rows[ numRows - 1] >= selection.getRow1())) {
            bSpecial = true;
            initVBorders( m_specialBorderPainter, leftX, rightX, ((topY < 0) ? 0 : topY), ((bottomY < 0) ? (numRows - 1) : bottomY), SPECIAL_BORDER);
        }

        // Horizontal edges need the selection to overlap the visible columns; a missing left or
        // right stretches them over all visible columns.
        if ( (( topY >= 0) || ( bottomY >= 0)) && ( cols[ 0] <= selection.getCol2()) && ( cols[ numCols - 1] >= selection.getCol1())) {
            bSpecial = true;
            initHBorders( m_specialBorderPainter, topY, bottomY, ((leftX < 0) ? 0 : leftX), ((rightX < 0) ? (numCols - 1) : rightX), SPECIAL_BORDER);
        }

        return bSpecial;
    }

    /**
     * Sets the left edge leftX and the right edge rightX + 1 for rows topY..bottomY; -1 skips that
     * side.
     */
    private void initVBorders( BorderPainter bp, int leftX, int rightX, int topY, int bottomY, SingleBorder border) {
        BorderStyleImpl[] bStyles;
        ColorImpl[] bColors;

        for ( int iy = topY; iy <= bottomY; iy++) {
            bStyles = bp.m_borderStylesX[ iy];
            bColors = bp.m_borderColorsX[ iy];

            if ( leftX >= 0) {
                bStyles[ leftX] = border.getStyle();
                bColors[ leftX] = border.getColor();
            }

            if ( rightX >= 0) {
                bStyles[ rightX + 1] = border.getStyle();
                bColors[ rightX + 1] = border.getColor();
            }
        }
    }

    /**
     * Sets the top edge topY and the bottom edge bottomY + 1 across columns leftX..rightX; -1
     * skips that side.
     */
    private void initHBorders( BorderPainter bp, int topY, int bottomY, int leftX, int rightX, SingleBorder border) {
        BorderStyleImpl[] bStyles;
        ColorImpl[] bColors;

        if ( topY >= 0) {
            bStyles = bp.m_borderStylesY[ topY];
            bColors = bp.m_borderColorsY[ topY];

            for ( int ix = leftX; ix <= rightX; ix++) {
                bStyles[ ix] = border.getStyle();
                bColors[ ix] = border.getColor();
            }
        }

        if ( bottomY >= 0) {
            bStyles = bp.m_borderStylesY[ bottomY + 1];
            bColors = bp.m_borderColorsY[ bottomY + 1];

            for ( int ix = leftX; ix <= rightX; ix++) {
                bStyles[ ix] = border.getStyle();
                bColors[ ix] = border.getColor();
            }
        }
    }

    private Rect m_redraw_rect2 = new Rect();

    /** Selection and value information for the cells being painted, refreshed from the view. */
    private PaintInfo m_paintInfo = new PaintInfo();

    /** Font for the outline level numbers. */
    private static Font m_outlineFont = new Font((Group) null, "SansSerif", 140, false, false);

    /**
     * Must run after layout and before painting rows, because paintRow, fillCell and the headers
     * index m_paintInfo by list position.
     */
    void checkPaintInfo() {
        if (!isChartSheet()) {
            m_paintInfo = m_view.getPaintInfo( m_paintInfo, m_rowList.m_rcs, m_colList.m_rcs, isShowRowHeading(), isShowColHeading(), m_sheetViewInfo.isShowFormulas());
        }
    }

    /**
     * Draws an outline bracket as paired lines, a light one next to a dark one. With bVer, used
     * for summary-before-detail groups, a box wider than tall gets a top line and a right line,
     * and otherwise a bottom line and a left line. Without bVer it gets a top line and a left
     * line. Boxes 2 pixels wide or less get no horizontal line.
     */
    private void drawOutlineLines(int x, int y, int width, int height, boolean bVer) {
        if (bVer) {
            if (width > height) {
                if (width > 2) {
                    m_dc.fillWithColor(x, y, width, 1, UIColor.controlLightHighlight);
                    m_dc.fillWithColor(x, y + 1, width, 1, UIColor.controlDarkShadow);
                    y++;
                    height--;
                }
                if (height > 0) {
                    m_dc.fillWithColor(x + width - 1, y, 1, height, UIColor.controlLightHighlight);
                    m_dc.fillWithColor(x + width - 2, y, 1, height, UIColor.controlDarkShadow);
                }
            } else {
                if (width > 2) {
                    m_dc.fillWithColor(x, y + height - 1, width, 1, UIColor.controlLightHighlight);
                    m_dc.fillWithColor(x, y + height - 2, width, 1, UIColor.controlDarkShadow);
                    height--;
                }
                if (height > 0) {
                    m_dc.fillWithColor(x, y, 1, height, UIColor.controlLightHighlight);
                    m_dc.fillWithColor(x + 1, y, 1, height, UIColor.controlDarkShadow);
                }
            }
        } else {
            if (width > 2) {
                m_dc.fillWithColor(x, y, width, 1, UIColor.controlLightHighlight);
                m_dc.fillWithColor(x, y + 1, width, 1, UIColor.controlDarkShadow);
                y++;
                height--;
            }
            if (height > 0) {
                m_dc.fillWithColor(x, y, 1, height, UIColor.controlLightHighlight);
                m_dc.fillWithColor(x + 1, y, 1, height, UIColor.controlDarkShadow);
            }
        }
    }

    /**
     * Type 0 draws a small dot for entries above level 0. Other types draw a 13-pixel button and a
     * minus bar, and type 2 adds a vertical bar to make a plus. Unknown types return after the
     * button.
     */
    private void drawOutlineSymbol(int x, int y, RCListEntry entry, Format format) {
        int centerX = x + 6 - 1;
        int centerY = y + 6 - 1;

        if (entry.m_eOutlineType == 0) {
            if (entry.m_nOutlineLevel > 0) {
                m_dc.fillWithColor(centerX - 1, centerY - 1, 3, 3, UIColor.controlLightHighlight);
                m_dc.fillWithColor(centerX, centerY, 2, 2, UIColor.controlDarkShadow);
            }
        } else {
            m_paintBuffer.clear();
            drawHdr(format, m_paintBuffer, x, y, x + 13 - 1, y + 13 - 1, false, false, 0);

            // 1 draws a minus, 2 a plus
            switch (entry.m_eOutlineType) {
            case 1:
                break;
            case 2:
                m_dc.fillWithColor(centerX, centerY - 2, 2, 6, UIColor.controlText);
                break;
            default:
                return;
            }
            m_dc.fillWithColor(centerX - 2, centerY, 6, 2, UIColor.controlText);
        }
    }

    /**
     * Draws outline brackets for each level from the highest index down to 0; bHor true handles
     * rows, false columns. Summary-before-detail groups run from the summary to the last detail;
     * otherwise they run over the detail to the summary after it. Level buttons are drawn only
     * when bDrawSummary is set.
     */
    private void paintOutlines(boolean bHor, boolean bDrawSummary, int start, int end) {
        Format format = bHor ? m_sheet.getRowHeaderFormat() : m_sheet.getColHeaderFormat();
        RCList list = bHor ? m_rowList : m_colList;
        RCInfoList info = bHor ? m_sheet.m_rowInfo : m_sheet.m_colInfo;
        Font font = Painter.m_outlineFont;
        // The outline font height is divided by the zoom with rounding: at 200%, 140 twips become
        // (14000 + 100) / 200 = 70.
        if (m_nScale != 100) {
            font = new Font(m_book.getGroup(), font.getName(), ((font.getHeightTwips() * 100) + (m_nScale / 2)) / m_nScale, font.isBold(), font
                    .isItalic());
        }
        select(font);
        m_dc.setTextColor(UIColor.controlText);

        // Level buttons sit 13 pixels apart; the other coordinate centers them in the header band.
        int topIn = ((m_rowList.m_nHdrPos1 + m_rowList.m_nHdrPos2) / 2) - 6;
        int leftIn = ((m_colList.m_nHdrPos1 + m_colList.m_nHdrPos2) / 2) - 6;

        int iLevel = bHor ? m_colList.m_nOutlineLevels : m_rowList.m_nOutlineLevels;
        while (--iLevel >= 0) {
            if (bHor) {
                leftIn = (m_colList.m_nOutlinePos1 + 2) + iLevel * 13;
            } else {
                topIn = (m_rowList.m_nOutlinePos1 + 2) + iLevel * 13;
            }

            if (start <= end) {
                RCListEntry e = list.m_cells[start];
                // Starting inside a group, the code looks back for its summary; the partial group
                // at the top is drawn only if a summary at exactly this level exists.
                if (info.m_bSummaryBeforeDetail) {
                    boolean bInside = false;
                    int regionStart = e.m_nStart;
                    if (e.m_nOutlineLevel > iLevel) {
                        // Look back for the summary of the group we start inside of
                        int prev;
                        RCInfoItem item;
                        for (int rc = e.m_nRC; (prev = info.getPrevVisibleRC(rc)) >= 0; rc = item.m_nFirstRC) {
                            item = info.getInfo(prev);
                            if (item.m_nOutlineLevel <= iLevel) {
                                if (item.m_nOutlineLevel == iLevel) {
                                    bInside = true;
                                }
                                break;
                            }
                        }
                    }
                    for (int i = start; i <= end; i++) {
                        RCListEntry c = list.m_cells[i];

                        int nextLevel = c.m_nOutlineLevel;
                        int rc = info.getNextVisibleRC(c.m_nRC);
                        if (rc <= info.m_nLastRC) {
                            nextLevel = info.getOutlineLevel(rc);
                        }
                        // A group opens at a summary at this level whose next visible rc is
                        // deeper. It closes where the next visible rc is not deeper, or at the
                        // range end, and the 8-pixel end tick is drawn only when it really ends
                        // there.
                        if ((!bInside) && (c.m_nOutlineLevel == iLevel) && (nextLevel > iLevel)) {
                            bInside = true;
                            regionStart = (c.m_nStart + c.m_nEnd) / 2;
                        }
                        if (((nextLevel <= iLevel) || (i == end)) && bInside) {
                            int pixW = 0;
                            int pixH = 0;
                            int pixL = leftIn + 2;
                            int pixT = topIn + 2;
                            if (bHor) {
                                pixT = regionStart;
                                int regionEnd = c.m_nEnd;
                                if (nextLevel <= iLevel) {
                                    pixW = 8;
                                    regionEnd = c.m_nEnd - 2;
                                }
                                pixH = regionEnd - pixT + 1;
                            } else {
                                pixL = regionStart;
                                int regionEnd = c.m_nEnd;
                                if (nextLevel <= iLevel) {
                                    pixH = 8;
                                    regionEnd = c.m_nEnd - 2;
                                }
                                pixW = regionEnd - pixL + 1;
                            }
                            drawOutlineLines(pixL, pixT, pixW, pixH, true);
                            bInside = false;
                        }
                    }
                } else {
                    // A region opens at the first entry deeper than the level and closes at the
                    // next entry at this level or at the range end. bFound adds the 8-pixel start
                    // tick when a shallower rc precedes the region or it opened inside the range.
                    boolean bInside = (e.m_nOutlineLevel > iLevel);
                    int prev = info.getPrevVisibleRC(e.m_nRC);
                    boolean bFound = (prev >= 0) && (info.getOutlineLevel(prev) <= iLevel);
                    int regionStart = e.m_nStart;
                    for (int i = start; i <= end; i++) {
                        RCListEntry c = list.m_cells[i];
                        if ((!bInside) && (c.m_nOutlineLevel > iLevel)) {
                            bInside = true;
                            bFound = true;
                            regionStart = c.m_nStart;
                        }

                        if (((c.m_nOutlineLevel == iLevel) || (i == end)) && bInside) {
                            int pixW = 0;
                            int pixH = 0;
                            int pixL = leftIn + 2;
                            int pixT = topIn + 2;

                            // Look ahead for the summary following the detail
                            int nextLevel = c.m_nOutlineLevel;
                            int rc = c.m_nRC;
                            int next;
                            RCInfoItem item;
                            // Looks ahead past deeper blocks; the region is drawn only if the next
                            // visible rc outside them is at exactly this level.
                            for (; nextLevel > iLevel && (next = info.getNextVisibleRC(rc)) <= info.m_nLastRC; nextLevel = item.m_nOutlineLevel, rc = item.m_nLastRC) {
                                item = info.getInfo(next);
                            }
                            if (nextLevel == iLevel) {
                                if (bHor) {
                                    pixT = regionStart;
                                    if (bFound) {
                                        pixW = 8;
                                    }
                                    pixH = ((c.m_nOutlineLevel == iLevel) ? (c.m_nStart + c.m_nEnd) / 2 : c.m_nEnd) - pixT + 1;
                                } else {
                                    pixL = regionStart;
                                    if (bFound) {
                                        pixH = 8;
                                    }
                                    pixW = ((c.m_nOutlineLevel == iLevel) ? (c.m_nStart + c.m_nEnd) / 2 : c.m_nEnd) - pixL + 1;
                                }
                                drawOutlineLines(pixL, pixT, pixW, pixH, false);
                            }
                            bInside = false;
                        }
                    }
                }
            }

            // paint the level buttons
            if (bDrawSummary) {
                m_paintBuffer.clear();
                Helpers.formatRowNr(iLevel, m_paintBuffer);
                drawHdr(format, m_paintBuffer, leftIn, topIn, leftIn + 13 - 2, topIn + 13 - 2, false, true, 0);
            }
        }
    }

    /**
     * Paints the dirty rectangle x, y, width, height. It lays out, refreshes paint info, paints
     * outline strips, the corner, column and row headers, trims the visible index range to the
     * dirty area, fills the background, seeds both border grids and paints the four sections. On
     * screen it ends by inverting the selection and clipboard frames.
     */
    void paint(int x, int y, int width, int height) {
        if (isChartSheet()) {
            m_chartSheetPainter.paint(x, y, width, height);
        } else {
            checkLayout(71);
            checkPaintInfo();
            m_bActivePane = (m_view.getActivePane() == m_nPane);

            int right = x + width;
            int bottom = y + height;
            // On screen, the area past the last visible column and row is filled with the sheet's
            // extra color.
            if (!isPrinting()) {
                // Paint our extra areas
                if (m_colList.m_nEndPos + 1 < m_rect.right) {
                    m_dc.fillWithColor(m_colList.m_nEndPos + 1, m_rect.top, m_rect.right - m_colList.m_nEndPos, m_rect.bottom - m_rect.top
                            + 1, ColorImpl.createCompatiblePaletteColor(m_sheetViewInfo.getExtraColor()));
                }
                if (m_rowList.m_nEndPos + 1 < m_rect.bottom) {
                    m_dc.fillWithColor(m_rect.left, m_rowList.m_nEndPos + 1, m_colList.m_nEndPos - m_rect.left + 3, m_rect.bottom - m_rowList.m_nEndPos, ColorImpl.createCompatiblePaletteColor(m_sheetViewInfo.getExtraColor()));
                }
            }

            // Outline symbols are drawn only when there are outline levels, the dirty area reaches
            // the outline strip and this pane has the matching bit.
            boolean bDrawSymbolsX = (m_colList.m_nOutlineLevels > 0) && (x < m_colList.m_nOutlinePos2) && ((m_nPane & 2) != 0);
            boolean bDrawSymbolsY = (m_rowList.m_nOutlineLevels > 0) && (y < m_rowList.m_nOutlinePos2) && ((m_nPane & 1) != 0);

            boolean bDrawHdrX = isShowRowHeading() && (x <= m_colList.m_nHdrPos2);
            boolean bDrawHdrY = isShowColHeading() && (y <= m_rowList.m_nHdrPos2);

            // Index ranges of the rows and columns to paint
            int rcTop = 0;
            int rcLeft = 0;
            int rcBottom = m_rowList.m_nRCs - 1;
            int rcRight = m_colList.m_nRCs - 1;

            // The grids need one more edge than cells in each direction: m_nRCs + 1 edges.
            m_borderPainter.allocBorders(rcRight + 2, rcBottom + 2);
            m_specialBorderPainter.allocBorders(rcRight + 2, rcBottom + 2);

            // Trims the index ranges to rows and columns that meet the dirty rectangle. With rows
            // ending at 20, 40 and 60 and y = 45, rcTop becomes 2.
            for (; rcTop <= rcBottom && y > m_rowList.m_cells[rcTop].m_nEnd; rcTop++) {
            }
            for (; rcBottom >= rcTop && bottom <= m_rowList.m_cells[rcBottom].m_nStart; rcBottom--) {
            }
            for (; rcLeft <= rcRight && x > m_colList.m_cells[rcLeft].m_nEnd; rcLeft++) {
            }
            for (; rcRight >= rcLeft && right <= m_colList.m_cells[rcRight].m_nStart; rcRight--) {
            }

            int pixPerPointX = m_nPixelsPerPointX;
            int pixPerPointY = m_nPixelsPerPointY;

            int hdrBottom = m_rowList.m_nHdrPos2;
            int hdrRight = m_colList.m_nHdrPos2;

            // The outline strips get a control-colored face with a shadow line toward the grid and
            // below the header.
            if (bDrawSymbolsX) {
                // outline area
                m_dc.fillWithColor(m_colList.m_nOutlinePos1, m_rowList.m_nOutlinePos1, (m_colList.m_nOutlinePos2 - m_colList.m_nOutlinePos1 -1),
                        (m_rowList.m_nPos2 - m_rowList.m_nOutlinePos1 + 1), UIColor.control);
                m_dc.fillWithColor(m_colList.m_nOutlinePos2 - 1, m_rowList.m_nOutlinePos1, 1, (m_rowList.m_nPos2 - m_rowList.m_nOutlinePos1 + 1),
                        UIColor.controlShadow);
                // header area
                m_dc.fillWithColor(m_colList.m_nOutlinePos1, m_rowList.m_nHdrPos2, m_colList.m_nOutlinePos2 - m_colList.m_nOutlinePos1, 1,
                        UIColor.controlShadow);
            }
            if (bDrawSymbolsY) {
                // outline area
                m_dc.fillWithColor(m_colList.m_nOutlinePos2, m_rowList.m_nOutlinePos1, m_colList.m_nPos2 - m_colList.m_nOutlinePos2 + 1,
                        (m_rowList.m_nOutlinePos2 - m_rowList.m_nOutlinePos1 - 1), UIColor.control);
                m_dc.fillWithColor(m_colList.m_nOutlinePos1, m_rowList.m_nOutlinePos2 - 1, m_colList.m_nPos2 - m_colList.m_nOutlinePos1 + 1,
                        1, UIColor.controlShadow);
                // header area
                m_dc.fillWithColor(m_colList.m_nHdrPos2, m_rowList.m_nOutlinePos1, 1, m_rowList.m_nOutlinePos2 - m_rowList.m_nOutlinePos1,
                        UIColor.controlShadow);
            }

            // The top-left corner is drawn only when both headings are shown, with the sheet's own
            // text if it has any.
            if (bDrawHdrX && bDrawHdrY) { // top left corner header
                m_paintBuffer.clear();
                Format format = m_sheet.getTopLeftHeaderFormat();
                String text = m_sheet.getTopLeftText();
                if (text != null) {
                    m_paintBuffer.init(text);
                    Font font = format.getFont();
                    select(font);
                    m_dc.setTextColor((m_bNoColor) ? PresetColor.black : font.getColor());
                }
                drawHdr(format, m_paintBuffer, m_colList.m_nHdrPos1, m_rowList.m_nHdrPos1, hdrRight, hdrBottom, true, false, m_paintInfo.getTopLeftHdrSelectionFlags());
            }

            // Half the difference between a point and a half point; this is 0 on screen, and when
            // printing it shifts every header edge but the first.
            int deltaX = (pixPerPointX - m_nPixelsPerHalfPointX) / 2;
            int deltaY = (pixPerPointY - m_nPixelsPerHalfPointY) / 2;

            if (bDrawSymbolsY) {
                paintOutlines(false, bDrawHdrX, rcLeft, rcRight);
            }
            if (bDrawSymbolsX) {
                paintOutlines(true, bDrawHdrY, rcTop, rcBottom);
            }
            Format format;
            // Column headers use the column's own text or, when it has none, the formatted column
            // number.
            if (bDrawHdrY | bDrawSymbolsY) {
                format = m_sheet.getColHeaderFormat();
                if (bDrawHdrY) {
                    Font font = format.getFont();
                    select(font);
                    m_dc.setTextColor((m_bNoColor) ? PresetColor.black : font.getColor());
                }
                for (int i = rcLeft; i <= rcRight; i++) {
                    RCListEntry e = m_colList.m_cells[i];
                    m_redraw_rect2.set(e.m_nStart, m_rowList.m_nHdrPos1, e.m_nEnd, m_rowList.m_nHdrPos2);
                    int rightEdge = e.m_nEnd + deltaX;
                    if (i != 0) {
                        m_redraw_rect2.left += deltaX;
                    }
                    if (bDrawHdrY) {
                        String headerText = m_sheet.getColText(e.m_nRC);
                        if (headerText != null) {
                            m_paintBuffer.init(headerText);
                        } else {
                            m_paintBuffer.clear();
                            Helpers.formatColNr(e.m_nRC, m_paintBuffer);
                        }
                        drawHdr(format, m_paintBuffer, m_redraw_rect2.left, m_redraw_rect2.top, rightEdge, hdrBottom, true, (headerText == null), m_paintInfo.getColHdrSelectionFlags(i));
                    }
                    if (bDrawSymbolsY) {
                        drawOutlineSymbol((m_redraw_rect2.left + m_redraw_rect2.right) / 2 - 6, (m_rowList.m_nOutlinePos1 + 2) + e.m_nOutlineLevel * 13, e, format);
                    }
                }
            }
            // Row headers use the row's own text or the formatted row number.
            if (bDrawHdrX | bDrawSymbolsX) {
                format = m_sheet.getRowHeaderFormat();
                ColorImpl clr = PresetColor.black;
                if (bDrawHdrX) {
                    Font font = format.getFont();
                    select(font);
                    clr = ((m_bNoColor) ? PresetColor.black : font.getColor());
                    m_dc.setTextColor(clr);
                }
                for (int i = rcTop; i <= rcBottom; i++) {
                    if (m_bCanceled) {
                        assert Debug.actrace("redraw row grid canceling i=" + i);
                        return;
                    }

                    RCListEntry e = m_rowList.m_cells[i];
                    m_redraw_rect2.set(m_colList.m_nHdrPos1, e.m_nStart, m_colList.m_nHdrPos2, e.m_nEnd);
                    int bottomEdge = e.m_nEnd + deltaY;
                    if (i != 0) {
                        m_redraw_rect2.top += deltaY;
                    }
                    if (bDrawHdrX) {
                        String rowHdr = m_sheet.getRowText(e.m_nRC);
                        if (rowHdr != null) {
                            m_paintBuffer.init(rowHdr);
                        } else {
                            m_paintBuffer.clear();
                            Helpers.formatRowNr(e.m_nRC, m_paintBuffer);
                        }

                        // Rows hidden by the data filter get blue header text; the header color is
                        // restored afterwards.
                        boolean bHidden = !m_bNoColor && m_sheet.hasDataFilter() && m_sheet.getDataFilter().isHidden( e.m_nRC);
                        if ( bHidden) {
                            m_dc.setTextColor( UIColor.blue);
                        }
                        drawHdr(format, m_paintBuffer, m_redraw_rect2.left, m_redraw_rect2.top, hdrRight, bottomEdge, true, (rowHdr == null), m_paintInfo.getRowHdrSelectionFlags(i));
                        if ( bHidden) {
                            m_dc.setTextColor( clr);
                        }
                    }
                    if (bDrawSymbolsX) {
                        drawOutlineSymbol((m_colList.m_nOutlinePos1 + 2) + e.m_nOutlineLevel * 13, (m_redraw_rect2.top + m_redraw_rect2.bottom) / 2 - 6, e, format);
                    }
                }
            }
            // No cell rows or columns meet the dirty area, so headers were all there was to paint.
            if ((rcLeft > rcRight) || (rcTop > rcBottom))
                return;

            int startXpos = m_colList.m_cells[rcLeft].m_nStart;
            int endXpos = m_colList.m_cells[rcRight].m_nEnd;
            int startYpos = m_rowList.m_cells[rcTop].m_nStart;
            int endYpos = m_rowList.m_cells[rcBottom].m_nEnd;

            // On screen the background is always filled; when printing only with colors on and a
            // back color other than 65.
            if (!isPrinting() || (!m_bNoColor && (m_sheetViewInfo.getBackColor() != 65))) {
                m_dc.fillWithColor(startXpos, startYpos, endXpos - startXpos + 1, endYpos - startYpos + 1, ColorImpl.createCompatiblePaletteColor(m_sheetViewInfo.getBackColor()));
            }
            // In frozen panes, the split line is at edge 0 for a pane without the matching bit and
            // at the edge after the last cell for one with it.
            boolean bDrawGridlines = getShowGridlines();
            int splitXCol = -1, splitYRow = -1;
            if (m_sheetViewInfo.isFrozenPanes()) {
                if (m_sheetViewInfo.isSplitX()) {
                    splitXCol = ((m_nPane & 2) == 0) ? 0 : m_colList.m_nRCs;
                }
                if (m_sheetViewInfo.isSplitY()) {
                    splitYRow = ((m_nPane & 1) == 0) ? 0 : m_rowList.m_nRCs;
                }
            }

            // With gridlines off, default edges start as NONE. Cell borders still override them.
            UIColor clrGridLine = (isPrinting() ? UIColor.gray : UIColor.lightGray);
            BorderStyleImpl bsDefLine = (bDrawGridlines ? BorderPainter.kDefaultLine : BorderStyleImpl.NONE);
            BorderStyleImpl bsSpecLine = BorderPainter.kDefaultLine;
            boolean bDrawSpecial = false;

            // Init vertical borders
            int maxRow = m_sheetViewInfo.getCompatibleMaxRow();
            // Edge j lies at the end pixel of column j - 1, or one pixel before column 0 for j =
            // 0. On screen the special grid gets a dashed line after page-break columns below the
            // limit and the default line at the split.
            int maxCol = m_sheetViewInfo.getCompatibleMaxCol();
            for (int j = rcLeft; j <= rcRight + 1; j++) {
                RCListEntry e = (j > 0) ? m_colList.m_cells[j - 1] : null;
                m_borderPainter.initY(j, rcTop, rcBottom, (j == 0) ? m_colList.m_cells[0].m_nStart - 1 : e.m_nEnd, bsDefLine, clrGridLine);

                boolean bCustomLine = ((j > 0) && (e.m_nRC < maxCol) && e.m_bIsPageBreak && !isPrinting());
                boolean bSplitBorder = (j == splitXCol);
                bDrawSpecial |= (bCustomLine | bSplitBorder);

                // Page breaks are dashed, split borders use the default line style.
                m_specialBorderPainter.initY(j, rcTop, rcBottom, (j == 0) ? m_colList.m_cells[0].m_nStart - 1 : e.m_nEnd, bCustomLine ? BorderStyleImpl.DASHED : (bSplitBorder ? bsSpecLine : BorderStyleImpl.NONE),
                        UIColor.windowText);
            }

            // Init horizontal borders
            for (int j = rcTop; j <= rcBottom + 1; j++) {
                // Same seeding for horizontal edges, using rows and the row limit.
                RCListEntry e = (j > 0) ? m_rowList.m_cells[j - 1] : null;
                m_borderPainter.initX(j, rcLeft, rcRight, (j == 0) ? m_rowList.m_cells[0].m_nStart - 1 : e.m_nEnd, bsDefLine, clrGridLine);

                boolean bCustomLine = ((j > 0) && (e.m_nRC < maxRow) && e.m_bIsPageBreak && !isPrinting());
                boolean bSplitBorder = (j == splitYRow);
                bDrawSpecial |= (bCustomLine | bSplitBorder);

                m_specialBorderPainter.initX(j, rcLeft, rcRight, (j == 0) ? m_rowList.m_cells[0].m_nStart - 1 : e.m_nEnd, bCustomLine ? BorderStyleImpl.DASHED : (bSplitBorder ? bsSpecLine : BorderStyleImpl.NONE),
                        UIColor.windowText);

            }

            // The print area adds to the special grid; the four calls after the pivot step paint
            // fixed rows with fixed columns, fixed rows with scrolling columns, scrolling rows
            // with fixed columns, and scrolling rows with scrolling columns.
            bDrawSpecial |= drawPrintArea( rcTop, rcLeft, rcBottom, rcRight);

            clearPivotRangeGridlines( m_rowList.m_cells[rcTop].m_nRC, m_colList.m_cells[rcLeft].m_nRC, m_rowList.m_cells[rcBottom].m_nRC, m_colList.m_cells[rcRight].m_nRC);

            // fixed and scrolling sections
            paintSection(hdrRight + 1, hdrBottom + 1, m_colList.m_nFixedHdrPos, m_rowList.m_nFixedHdrPos, rcTop, rcBottom, rcLeft, rcRight, false, false, bDrawSpecial);
            paintSection(m_colList.m_nFixedHdrPos + 1, hdrBottom + 1, m_colList.m_nEndPos, m_rowList.m_nFixedHdrPos, rcTop, rcBottom, rcLeft, rcRight, false, true, bDrawSpecial);
            paintSection(hdrRight + 1, m_rowList.m_nFixedHdrPos + 1, m_colList.m_nFixedHdrPos, m_rowList.m_nEndPos, rcTop, rcBottom, rcLeft, rcRight, true, false, bDrawSpecial);
            paintSection(m_colList.m_nFixedHdrPos + 1, m_rowList.m_nFixedHdrPos + 1, m_colList.m_nEndPos, m_rowList.m_nEndPos, rcTop, rcBottom, rcLeft, rcRight, true, true, bDrawSpecial);

            if (!isPrinting()) {
                // The selection frame is inverted after all cells are painted, so it lies over
                // their content.
                Selection sel = m_view.getSelection();
                if (sel.isShowableSelection()) {
                    if (sel.getAreaCount() == 1) // Draw the rectangular selection frame
                    {
                        TAreaConst area = sel.getAreaConst(0);
                        // The frame is a ring 3 pixels wide outside the cell rectangle. When fill
                        // range is allowed, a square from right - 2, bottom - 2 to right + 5,
                        // bottom + 5 is cut out and the same square shrunk by one pixel on each
                        // side is put back as the fill handle. Header bands are subtracted so the
                        // inversion never covers headings.
                        if (getLRect(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), m_tmpRect, true, true)) {
                            int rIXOR = m_tmpRect.right;
                            int bIYOR = m_tmpRect.bottom;
                            m_tmpRect.inflate(3, 3);
                            m_tmpRgn.setRectRgn(m_tmpRect);
                            m_tmpRect.inflate(-3, -3);
                            m_tmpRgn.subtract(m_tmpRect);
                            if (m_sheetViewInfo.isAllowFillRange()) {
                                // fill handle at the lower right corner
                                m_tmpRect.set(rIXOR - 2, bIYOR - 2, rIXOR + 5, bIYOR + 5);
                                m_tmpRgn.subtract(m_tmpRect);
                                m_tmpRect.inflate(-1, -1);
                                m_tmpRgn.add(m_tmpRect);
                            }
                            // Keep the row- or col-heading clear
                            m_tmpRgn.subtract(m_colList.m_nHdrPos1, m_rowList.m_nHdrPos1, m_colList.m_nPos2 + 1, m_rowList.m_nHdrPos2 + 1);
                            m_tmpRgn.subtract(m_colList.m_nHdrPos1, m_rowList.m_nHdrPos1, m_colList.m_nHdrPos2 + 1, m_rowList.m_nPos2 + 1);
                            m_dc.setSolidFill();

                            m_dc.invert(m_tmpRgn);
                        }
                    } else if ((sel.getAreaCount() > 0) && m_bActivePane) { // Only frame the active cell in a multi-range selection
                        // In a multi-area selection only the active cell gets a one-pixel ring,
                        // and only in the active pane.
                        TCellConst curr = sel.getActiveCellConst();
                        if (getLRect(curr.getRow(), curr.getCol(), curr.getRow(), curr.getCol(), m_tmpRect, true, true)) {
                            m_tmpRgn.setRectRgn(m_tmpRect);
                            // inset by one pixel
                            m_tmpRect.inflate(-1, -1);
                            m_tmpRgn.subtract(m_tmpRect);
                            m_dc.invert(m_tmpRgn);
                        }
                    }
                }

                // Frame around a pending cut or copy range
                Cache.Clipboard clipboard = getClipboard();
                // Shown when the clipboard state is non-negative and refers to this sheet. An XOR
                // frame uses a pen width of 1440 divided by the DC resolution, times 2 (30 at 96
                // per inch), with the rectangle first intersected with a fixed box around the
                // pane.
                if (clipboard != null && clipboard.getState() >= 0 && clipboard.getSheet() == m_sheet && getLRect(
                        clipboard.getRow1(), clipboard.getCol1(), clipboard.getRow2(), clipboard.getCol2(), m_tmpRect, true, true)) {
                    m_tmpRect.inflate(2, 2);
                    m_tmpRect.left++;
                    m_tmpRect.top++;
                    m_dc.setPen(3, 1440 / m_dc.getLogPixelsX() * 2, 32768);
                    m_dc.setXORMode();
                    m_tmpRect.intersect(-5000, -5000, 10000, 10000);
                    m_dc.frameRect(m_tmpRect.left, m_tmpRect.top, m_tmpRect.getWidth(), m_tmpRect.getHeight());
                    m_dc.setPaintMode();
                    // With state bit 1 set, a 2-pixel ring just inside the frame is also inverted,
                    // again keeping the headers clear.
                    if ((clipboard.getState() & 1) != 0) {
                        m_tmpRect.left--;
                        m_tmpRect.top--;
                        m_tmpRgn.setRectRgn(m_tmpRect);
                        m_tmpRect.inflate(-2, -2);
                        m_tmpRgn.subtract(m_tmpRect);
                        // Keep the row- or col-heading clear
                        m_tmpRgn.subtract(m_colList.m_nHdrPos1, m_rowList.m_nHdrPos1, m_colList.m_nPos2 + 1, m_rowList.m_nHdrPos2 + 1);
                        m_tmpRgn.subtract(m_colList.m_nHdrPos1, m_rowList.m_nHdrPos1, m_colList.m_nHdrPos2 + 1, m_rowList.m_nPos2 + 1);
                        m_dc.setSolidFill();
                        m_dc.invert(m_tmpRgn);
                    }
                }
            }
        }
    }

    /**
     * Screen only. Each print area is converted from sheet rows and columns to painter indexes by
     * subtracting the top row and left column. Dashed edges are then added at its first row, one
     * past its last row, its first column and one past its last column, where those fall in the
     * painted range. With top row 10 and print rows 12..20, the edges are at indexes 2 and 11, the
     * second only if rcBottom is at least 11.
     */
    private boolean drawPrintArea(int rcTop, int rcLeft, int rcBottom, int rcRight) {
        boolean bSpecial = false;
        if (isPrinting()) {
            return bSpecial;
        }

        TArea rect = new TArea( rcTop, rcLeft, rcBottom, rcRight);

        Region printArea = new Region();
        m_sheet.getPrintArea( printArea);
        for ( int i = 0; i < printArea.getAreaCount(); i++) {
            TArea pArea = printArea.getArea(i);

            // convert to painter indexes
            pArea.setRow1( pArea.getRow1() - getTopRow());
            pArea.setRow2( pArea.getRow2() - getTopRow());
            pArea.setCol1( pArea.getCol1() - getLeftCol());
            pArea.setCol2( pArea.getCol2() - getLeftCol());

            TAreaConst intersection = pArea.getIntersection( rect);
            if ( intersection != null) {
                int row1 = pArea.getRow1();
                if ( ( row1 >= 0) && ( row1 <= rcBottom)) {
                    bSpecial = true;
                    drawPrintAreaY( row1, intersection.getCol1(), intersection.getCol2());
                }
                int row2 = pArea.getRow2() + 1;
                if ( ( row2 >= 0) && ( row2 <= rcBottom)) {
                    bSpecial = true;
                    drawPrintAreaY( row2, intersection.getCol1(), intersection.getCol2());
                }

                int col1 = pArea.getCol1();
                if ( ( col1 >= 0) && ( col1 <= rcRight)) {
                    bSpecial = true;
                    drawPrintAreaX( col1, intersection.getRow1(), intersection.getRow2());
                }
                int col2 = pArea.getCol2() + 1;
                if ( ( col2 >= 0) && ( col2 <= rcRight)) {
                    bSpecial = true;
                    drawPrintAreaX( col2, intersection.getRow1(), intersection.getRow2());
                }
            }
        }
        return bSpecial;
    }

    /**
     * Sets the print-area border on vertical edge col for rows row1..row2.
     */
    private void drawPrintAreaX( int col, int row1, int row2) {
        for ( int i = row1; i <= row2; i++) {
            m_specialBorderPainter.setX( col, i, PRINT_AREA_BORDER);
        }
    }

    /**
     * Sets the print-area border on horizontal edge row for columns col1..col2.
     */
    private void drawPrintAreaY( int row, int col1, int col2) {
        for ( int i = col1; i <= col2; i++) {
            m_specialBorderPainter.setY( i, row, PRINT_AREA_BORDER);
        }
    }

    private Rect m_drawHdr_r = new Rect();

    private static final int kIBarEndSize = 10;

    /**
     * Paints one header cell or outline button inside left..right, top..bottom inclusive. With
     * bFill and a format fill it uses that fill; otherwise on screen it draws one-pixel lines at
     * the right and bottom and a control-colored face, and when printing black lines one point
     * thick. r and b keep the outer edges for the selection inversion, while right and bottom
     * shrink past the lines before the text goes in.
     */
    private void drawHdr(Format fmt, CharBuffer pbHdr, int left, int top, int right, int bottom, boolean bFill, boolean bPrintNum, int nSelectionFlag) {
        boolean bSelected = (nSelectionFlag != 0);

        int r = right; // These positions are from the outside edge of the header
        int b = bottom;

        if (bFill && (!fmt.getFill().isEmptyFill()) && (!m_bNoColor)) {
            fillCell(left, top, right, bottom, fmt, bSelected);
        } else if (!isPrinting()) {
            // Normal hdr painting
            UIColor gridLineColor = bSelected ? UIColor.textHighlight : UIColor.controlShadow;
            m_dc.fillWithColor(left, bottom, (right - left + 1), 1, gridLineColor);
            m_dc.fillWithColor(right, top, 1, (bottom - top), gridLineColor);

            right--;
            bottom--;
            m_dc.fillWithColor(left, top, (right - left + 1), (bottom - top + 1), bSelected ? UIColor.pickerHighlight : UIColor.control);
        } else {
            int pixPerPointX = m_nPixelsPerPointX;
            int pixPerPointY = m_nPixelsPerPointY;

            m_dc.fillWithColor(left, bottom -pixPerPointY +1, (right - left + 1), pixPerPointY, UIColor.black);
            m_dc.fillWithColor(right -pixPerPointX +1, top, pixPerPointX, (bottom - top -pixPerPointY +1), UIColor.black);

            // We move right and bottom so we can draw the gridline later
            right -= pixPerPointX;
            bottom -= pixPerPointY;
        }

        if (bFill) {
            fmt.getBorder().draw(m_dc, left, top, right, bottom, true, true);
        }

        if (pbHdr.getLength() > 0) {
            assert (fmt != null);

            // Alignment codes 0, 2, 4 and 6 center header text and 3 right-aligns it; all others
            // are left-aligned.
            long pxFlags = 1L;
            switch (fmt.getHorizontalAlignment()) {
            case 0:
            case 2:
            case 4:
            case 6:
                pxFlags = 2L;
                break;
            case 3:
                pxFlags = 4L;
                break;
            default:
                break;
            }

            long textFlags;
            switch (fmt.getVerticalAlignment()) {
            case 1:
                textFlags = pxFlags | 0x20L;
                break;
            case 2:
                textFlags = pxFlags | 0x40L;
                break;
            default:
                textFlags = pxFlags | 0x10L;
                break;
            }

            // Row and column numbers always get reading-order flag 0x10000000; custom header text
            // follows the format's reading order.
            if (bPrintNum) {
                textFlags |= 0x10000000L;
            } else {
                switch (fmt.getReadingOrder()) {
                case 1:
                    textFlags |= 0x10000000L;
                    break;
                case 2:
                    textFlags |= 0x20000000L;
                    break;
                default:
                    break;
                }
            }

            if (fmt.isWrap() || (pbHdr.findCRLF(0) != -1))
                textFlags |= 0x100L;

            m_drawHdr_r.set(left + 1, top + 1, right, bottom);
            m_dc.drawText(pbHdr, m_drawHdr_r, textFlags);
        }

        // Selection flag bit 2 inverts the header extended one pixel beyond its outer edges on
        // every side.
        if ((nSelectionFlag & 2) != 0) {
            m_dc.setPen(32769);
            m_dc.setFill(UIColor.white);
            m_dc.invert(left - 1, top - 1, (r - left + 3), (b - top + 3));
        }
    }

    /**
     * Paints a cell from left/top/right/bottom, with half point overhangs, and its selection highlighting.
     */
    private void fillCell(int row, int col, int left, int top, int right, int bottom, Format format) {
        // The fill starts half a point left of and above the cell: at 1 pixel per half point, a
        // cell from 100 to 163 fills from 99.
        int vLeft = left - m_nPixelsPerHalfPointX;
        int vTop = top - m_nPixelsPerHalfPointY;
        //
        // Fill
        //
        if ((!format.getFill().isEmptyFill()) && (!m_bNoColor)) {
            // A filled cell outside a merge removes the default gridlines on all four edges;
            // merged cells get this from paintRow's merged path.
            if (!format.isMergedCell()) {
                // a filled cell hides the default gridlines around it
                m_borderPainter.clearDefaultX(col, row);
                m_borderPainter.clearDefaultY(col, row);
                m_borderPainter.clearDefaultX(col + 1, row);
                m_borderPainter.clearDefaultY(col, row + 1);
            }
            m_dc.setFill(format.getFill().getBrush(m_book.getStyleSheetImpl()));
            m_dc.patCopy(vLeft, vTop, (right - vLeft + 1), (bottom - vTop + 1));
        }
        //
        // Selection highlighting
        //
        if (!isPrinting()) {
            // Selection flag bits 4, 2, 0x10 and 8 each keep one side (left, top, right, bottom)
            // flush; a cleared bit insets that side by 2 pixels in a single-area selection or 1
            // otherwise, with one more on the left and top. Bit 0x20 paints a 35% gray; an empty
            // cell on back color 65 gets solid cellHighlight, and anything else a 35% highlight.
            int nSelectionFlags = m_paintInfo.getSelectionFlags(row, col, m_bActivePane);
            if (nSelectionFlags != 0) {
                boolean bSpecialHighlighting = ((nSelectionFlags & 0x20) != 0);
                int edgeAdjust = bSpecialHighlighting ? 0 : -1;
                int inset = (!bSpecialHighlighting && (m_paintInfo.m_nSelectionAreas != 1)) ? 1 : 2;
                int vvLeft = vLeft + ((nSelectionFlags & 4) == 0 ? inset + 1 : 0);
                int vvTop = vTop + ((nSelectionFlags & 2) == 0 ? inset + 1 : 0);
                int vvWidth = right - vvLeft - ((nSelectionFlags & 0x10) != 0 ? edgeAdjust : inset);
                int vvHeight = bottom - vvTop - ((nSelectionFlags & 8) != 0 ? edgeAdjust : inset);
                if (bSpecialHighlighting) {
                    float orgOpacity = m_dc.setOpacity(0.35f);
                    m_dc.fillWithColor(vvLeft, vvTop, vvWidth, vvHeight, UIColor.gray);
                    m_dc.setOpacity(orgOpacity);
                } else if (format.getFill().isEmptyFill() && m_sheetViewInfo.getBackColor() == 65) {
                    m_dc.fillWithColor(vvLeft, vvTop, vvWidth, vvHeight, UIColor.cellHighlight);
                } else {
                    float orgOpacity = m_dc.setOpacity(0.35f);
                    m_dc.fillWithColor(vvLeft, vvTop, vvWidth, vvHeight, UIColor.highlightBase);
                    m_dc.setOpacity(orgOpacity);
                }
            }
            // Pivot button cells are drawn as a raised button: a control-colored face with pen
            // 32780 on the top and left and pen 32782 on the bottom and right.
            if (format.isPivotRangeButton() && m_paintInfo.isPivotRangeCell( row, col)) {
                m_dc.setFill(UIColor.control);
                m_dc.fillRect(vLeft, vTop, right - vLeft + 1, bottom - vTop + 1);

                m_dc.setPen(32780);
                m_dc.drawLine(vLeft, vTop, right - 1, vTop);
                m_dc.drawLine(vLeft, vTop, vLeft, bottom - 1);
                m_dc.setPen(32782);
                m_dc.drawLine(vLeft, bottom - 1, right - 1, bottom - 1);
                m_dc.drawLine(right - 1, vTop, right - 1, bottom - 1);
            }
        }
    }

    /**
     * Fills a header rectangle with the format's fill or the sheet background color.
     */
    private void fillCell(int x1, int y1, int x2, int y2, Format cp, boolean bSelectedHdr) {
        // Header fill: the format's fill when it has one, otherwise the sheet background; nothing
        // is painted when m_bNoColor is set.
        int width = x2 - x1 + 1;
        int height = y2 - y1 + 1;

        if (!m_bNoColor) {
            if (!cp.getFill().isEmptyFill()) {
                m_dc.setFill(cp.getFill().getBrush(m_book.getStyleSheetImpl()));
                m_dc.patCopy(x1, y1, width, height);
            } else {
                m_dc.fillWithColor(x1, y1, width, height, ColorImpl.createCompatiblePaletteColor(m_sheetViewInfo.getBackColor()));
            }
        }
    }

    //
    // Window related
    //
    /** True if any rows or columns are visible. */
    boolean isVisiblePane() {
        // A pane with bit 0 clear needs a row split and one with bit 1 clear a column split; pane
        // 3 is visible as soon as view info exists.
        return (m_sheetViewInfo != null) && (((m_nPane & 1) != 0) || m_sheetViewInfo.isSplitY()) && (((m_nPane & 2) != 0) || m_sheetViewInfo.isSplitX());
    }

    boolean needsLayout() {
        return isVisiblePane() && (m_rowList.needsLayout() || m_colList.needsLayout() || getObjectsNeedLayout());
    }

    /**
     * The mask bits match checkLayout: 1 rows, 2 columns, 4 objects.
     */
    boolean needsLayout(int nIndexRowCol) {
        return isVisiblePane() &&
        (((m_rowList.needsLayout() && ((nIndexRowCol & 1) != 0)) ||
        (m_colList.needsLayout() && ((nIndexRowCol & 2) != 0)) ||
        (getObjectsNeedLayout() && ((nIndexRowCol & 4) != 0))));
    }

    private void checkLayoutObjects() {
        if (getObjectsNeedLayout())
            layoutObjects();
    }

    void invalidateObjects() {
        m_bObjectsNeedLayout = true;
    }

    private boolean getObjectsNeedLayout() {
        return m_bObjectsNeedLayout;
    }

    /**
     * Both lists stop honoring page breaks; paint marks special edges from the entries'
     * m_bIsPageBreak flags.
     */
    void ignorePageBreaks() {
        m_colList.m_bIgnorePageBreaks = true;
        m_rowList.m_bIgnorePageBreaks = true;
    }

    private boolean getShowGridlines() {
        return m_bShowGridlines;
    }

    private boolean isShowRowHeading() {
        return m_bShowRowHeading;
    }

    private boolean isShowColHeading() {
        return m_bShowColHeading;
    }

    /**
     * The row list's printing flag, set from bPrinting in init, decides printing for the whole
     * painter.
     */
    private boolean isPrinting() {
        return m_rowList.isPrinting();
    }

    /**
     * Gives the interior one pixel inside each edge of the range and always returns true, even
     * when the range is off screen.
     */
    boolean getLRect(int row1, int col1, int row2, int col2, Rect cellRect, boolean bRowPinned, boolean bColPinned) {
        m_rowList.calcRCLPos(row1, row2, bRowPinned);
        m_colList.calcRCLPos(col1, col2, bColPinned);

        cellRect.set((int) m_colList.getRCLPos1() + 1, (int) m_rowList.getRCLPos1() + 1, (int) m_colList.getRCLPos2() - 1,
                (int) m_rowList.getRCLPos2() - 1);
        return true;
    }

    /**
     * Succeeds only when both lists can place the range; cellRect is left unchanged otherwise.
     */
    boolean getRect(int r1, int c1, int r2, int c2, Rect cellRect, boolean bRowPinned, boolean bColPinned) {
        if (m_rowList.getRCPos(r1, r2, bRowPinned) && m_colList.getRCPos(c1, c2, bColPinned)) {
            cellRect.set(m_colList.m_nRCPosRet1, m_rowList.m_nRCPosRet1, m_colList.m_nRCPosRet2, m_rowList.m_nRCPosRet2);
            return true;
        }
        return false;
    }

    /**
     * Sets <code>p</code> to the cell at the given position.
     * @param px x position
     * @param py y position
     */
    public void getCellFromPos(int px, int py, TCell p, boolean bRowPinned, boolean bColPinned) {
        // Each list fills in its own coordinate of p.
        m_rowList.getRCFromPos(py, p, bRowPinned);
        m_colList.getRCFromPos(px, p, bColPinned);
    }

    //
    // Thickness of rows and columns
    //
    public Sizer getRowSizer() {
        return m_rowSizer;
    }

    public Sizer getColSizer() {
        return m_colSizer;
    }

    /** Lazily created text layout info for the book's group. */
    private TextLayoutInfo getTextLayoutInfo() {
        // Created on first use from the book's group and kept afterwards.
        if (m_tli == null) {
            m_tli = TextLayoutInfo.getTextLayoutInfo(m_book.getGroup());
        }
        return m_tli;
    }

    //
    // ClientPainter interface
    //
    @Override
    public boolean isInDrawingClient(int x, int y) {
        // True only for points right of the row header and below the column header, up to the
        // lists' end positions.
        assert (!m_view.m_bPainterInvalid);
        return isChartSheet() ? m_chartSheetPainter.isInDrawingClient(x, y) : ((x > m_colList.m_nHdrPos2) && (x <= m_colList.m_nEndPos) &&
                (y > m_rowList.m_nHdrPos2) && (y <= m_rowList.m_nEndPos));
    }

    /**
     * Works on a copy of the given anchor, or a new one when it is null, and sets its cell range
     * and offsets from the pixel rectangle.
     */
    @Override
    public ClientAnchor getClientAnchor(ClientAnchor anchor, long x1, long y1, long x2, long y2) {
        assert !m_view.m_bPainterInvalid;
        assert x1 <= x2;
        assert y1 <= y2;

        if (isChartSheet()) {
            return m_chartSheetPainter.getClientAnchor(anchor, x1, y1, x2, y2);
        }

        ClientAnchorImpl ca = (anchor == null) ? new ClientAnchorImpl() : (ClientAnchorImpl) anchor.clone(m_book.getNullCopyInfo());
        posToRange(ca, x1, y1, x2, y2);
        return ca;
    }

    /**
     * For worksheets, moves the anchor so its top-left lands on the first selection area's
     * top-left cell; the same anchor object is returned, and chart sheets return it untouched.
     */
    @Override
    public ClientAnchor getClientAnchorForEditPaste(ClientAnchor anchor) {
        assert (m_view.getClientView().canEditPasteShapes());
        if (!isChartSheet()) {
            Selection viewSel = m_view.getSelection();
            ClientAnchorImpl ca = (ClientAnchorImpl) anchor;
            TAreaConst c1 = viewSel.getAreaConst(0);
            // move the anchor to the top left of the selection
            ca.add(c1.getRow1() - ca.getRow1(), c1.getCol1() - ca.getCol1());
        }
        return anchor;
    }

    /**
     * Gives the logical rectangle of the active cell; chart sheets get an all-zero rectangle.
     */
    @Override
    public void getCurrentRect(LRect rect) {
        assert (m_view.getClientView().canEditPasteShapes());
        if (isChartSheet()) {
            rect.set(0L, 0L, 0L, 0L);
        } else {
            Selection viewSel = m_view.getSelection();
            PosRange pr = new PosRange();
            pr.set(viewSel.getActiveCellConst());
            rangeToPos(pr, rect);
        }
    }

    /**
     * Determines whether <code>ca</code> is in the current view. When it isn't and <code>linespacing</code> is not zero, the
     * anchor rectangle grown by <code>slop</code> is tested with room for any rotation.
     */
    @Override
    public boolean isInView(ClientAnchor ca, int slop, double linespacing) {
        // A cheap row and column overlap test comes first. If it fails and linespacing is
        // non-zero, the pixel rectangle grown by slop is padded to a square whose side equals its
        // diagonal. A 300 by 400 box gives side 501, hx = 101 and hy = 51, and the padded box is
        // tested against the pane.
        assert (!m_view.m_bPainterInvalid);
        if (isChartSheet()) {
            return m_chartSheetPainter.isInView(ca, slop, linespacing);
        }

        ClientAnchorImpl anchor = (ClientAnchorImpl) ca;

        boolean bIsInView = ((anchor.getRow1() <= m_rowList.getLastRC()) && (anchor.getRow2() >= m_rowList.getFirstNonFixedRC()) &&
                (anchor.getCol1() <= m_colList.getLastRC()) && (anchor.getCol2() >= m_colList.getFirstNonFixedRC()));

        if (!bIsInView && (linespacing != 0.0)) {
            m_colList.calcRCLPos(anchor.getCol1(), anchor.getCol2() + 1, true);
            long left = m_colList.getRCLPos1() - slop;
            long right = m_colList.getRCLPos2() + slop;

            m_rowList.calcRCLPos(anchor.getRow1(), anchor.getRow2() + 1, true);
            long top = m_rowList.getRCLPos1() - slop;
            long bottom = m_rowList.getRCLPos2() + slop;

            long ow = right - left, oh = bottom - top;
            // diagonal length covers any rotation
            long w = (long) Math.sqrt((double) ow * ow + (double) oh * oh) + 1L;
            long hx = (w - ow) / 2L + 1L, hy = (w - oh) / 2L + 1L;

            bIsInView = ((left - hx <= m_rect.right) && (right + hx >= m_rect.left) && (top - hy <= m_rect.bottom) && (bottom + hy >= m_rect.top));
        }
        return bIsInView;
    }

    /**
     * This is the unclipped <code>LRect</code> in logical coordinates.
     * @param rect rect
     */
    @Override
    public void getRect(ClientAnchor anchor, LRect rect) {
        // Chart sheets return the page rectangle; worksheets convert the anchor's range with its
        // offsets.
        assert (!m_view.m_bPainterInvalid);
        if (isChartSheet()) {
            m_chartSheetPainter.getRect(anchor, rect);
        } else {
            rangeToPos((ClientAnchorImpl) anchor, rect);
        }
    }

    /**
     * This is the client window rectangle.
     * @param rect rect
     */
    @Override
    public void getClientRect(Rect rect) {
        // Rows and columns are laid out first (mask 3), so the header edges are current.
        assert (!m_view.m_bPainterInvalid);
        if (isChartSheet()) {
            m_chartSheetPainter.getClientRect(rect);
        } else {
            checkLayout(3);
            rect.top = m_rowList.m_nHdrPos2 + 1;
            rect.bottom = m_rowList.m_nPos2;
            rect.left = m_colList.m_nHdrPos2 + 1;
            rect.right = m_colList.m_nPos2;
        }
    }

    /**
     * This is the clipping rectangle for the drawings area; the same as the client rectangle.
     * @param rect rect
     */
    @Override
    public void getDrawingClipRect(Rect rect) {
        getClientRect(rect);
    }

    /**
     * Gets the cell area clip rectangle; the same as the client rectangle.
     * @param rect rect
     */
    public void getCellAreaClipRect(Rect rect) {
        getClientRect(rect);
    }

    /**
     * Returns logical coordinates of the whole document.
     * @param rect rect
     */
    @Override
    public void getDocBounds(LRect rect) {
        // Covers the lists' minimum to maximum rows and columns, in long logical positions.
        assert (!m_view.m_bPainterInvalid);
        if (isChartSheet()) {
            m_chartSheetPainter.getDocBounds(rect);
        } else {
            m_colList.calcRCLPos(m_colList.m_nMinRC, m_colList.m_nMaxRC, true);
            rect.left = m_colList.getRCLPos1();
            rect.right = m_colList.getRCLPos2();
            m_rowList.calcRCLPos(m_rowList.m_nMinRC, m_rowList.m_nMaxRC, true);
            rect.top = m_rowList.getRCLPos1();
            rect.bottom = m_rowList.getRCLPos2();
        }
    }

    /**
     * @param rect Integer rect
     */
    @Override
    public void getDocBounds(Rect rect) {
        // Same as the LRect version, with each position clamped into int range.
        assert (!m_view.m_bPainterInvalid);
        if (isChartSheet()) {
            m_chartSheetPainter.getDocBounds(rect);
        } else {
            m_colList.calcRCLPos(m_colList.m_nMinRC, m_colList.m_nMaxRC, true);
            rect.left = (int) Math.max(m_colList.getRCLPos1(), Integer.MIN_VALUE); // positions are long, clamp to int
            rect.right = (int) Math.min(m_colList.getRCLPos2(), Integer.MAX_VALUE);
            m_rowList.calcRCLPos(m_rowList.m_nMinRC, m_rowList.m_nMaxRC, true);
            rect.top = (int) Math.max(m_rowList.getRCLPos1(), Integer.MIN_VALUE);
            rect.bottom = (int) Math.min(m_rowList.getRCLPos2(), Integer.MAX_VALUE);
        }
    }

    /**
     * Return the nearest column edge to the given x position in logical coordinates.
     * @param x x position in logical coordinates
     * @return the snapped x position
     */
    public int snapX(int x) {
        // Snaps to the column's first edge when the offset from calcRCFromLPos is below half the
        // column's size, rounded, and to its second edge otherwise. For a 64-pixel column, offsets
        // below 32 snap to the first edge.
        m_colList.calcRCFromLPos(x);
        int rc = m_colList.getRCFromLPosRC();
        m_colList.calcRCLPos(rc, rc, true);
        return (int) ((m_colList.getRCFromLPosOffset() < Math.round(m_colList.getSizer().getSize(rc) / 2.0)) ? m_colList.getRCLPos1()
                : m_colList.getRCLPos2());
    }

    /**
     * Return the nearest row edge to the given y position in logical coordinates.
     * @param y y position in logical coordinates
     * @return the snapped y position
     */
    public int snapY(int y) {
        // Row counterpart of snapX.
        m_rowList.calcRCFromLPos(y);
        int rc = m_rowList.getRCFromLPosRC();
        m_rowList.calcRCLPos(rc, rc, true);
        return (int) ((m_rowList.getRCFromLPosOffset() < Math.round(m_rowList.getSizer().getSize(rc) / 2.0)) ? m_rowList.getRCLPos1()
                : m_rowList.getRCLPos2());
    }

    @Override
    public int snapToGridX(int p) {
        return snapX(p);
    }

    @Override
    public int snapToGridY(int p) {
        return snapY(p);
    }

    @Override
    public void snapToGrid(Rect rect) {
    }

    //
    // Text
    //

    /**
     * Paints MFText in a client rectangle, without antialiasing.
     */
    @Override
    public void paintTextbox(com.f1j.impl.drawing.paint.DC dc, ClientTextbox ctb, Rect clientRect) {
        // Antialiasing is turned off for the text and restored in finally, even if drawing throws.
        short oldAA = dc.getAntialiasing();
        try {
            dc.setAntialiasing((short) 0);
            MFText mft = ((ClientTextboxImpl) ctb).getMFText();
            dc.drawText(mft.getCharBuffer(), clientRect, mft.getStyle());
        } finally {
            dc.setAntialiasing(oldAA);
        }
    }

    /**
     * A range with no columns draws a vertical bar 4 pixels wide at its left edge with 20-pixel
     * crossbars at both ends. A range with no rows draws a horizontal bar along its top with end
     * bars. Any other range gets a 4-pixel ring straddling its rectangle. The region is inverted
     * with a black and white fill.
     */
    public void invertDropRange(TArea dest) {
        if (dest.getNrCols() <= 0) { // vertical insertion bar
            assert (dest.getNrRows() > 0);
            rangeToPos(dest.getRow1(), dest.getCol1(), dest.getRow2(), dest.getCol1(), m_tmpRect, true, true);
            m_tmpRgn.setRectRgn(m_tmpRect.left - 2, m_tmpRect.top - 2, m_tmpRect.left + 2, m_tmpRect.bottom + 2);
            m_tmpRgn.add(m_tmpRect.left - 10, m_tmpRect.top - 2, m_tmpRect.left + 10, m_tmpRect.top + 2);
            m_tmpRgn.add(m_tmpRect.left - 10, m_tmpRect.bottom - 2, m_tmpRect.left + 10, m_tmpRect.bottom + 2);
        } else if (dest.getNrRows() <= 0) { // horizontal insertion bar
            rangeToPos(dest.getRow1(), dest.getCol1(), dest.getRow1(), dest.getCol2(), m_tmpRect, true, true);
            m_tmpRgn.setRectRgn(m_tmpRect.left - 2, m_tmpRect.top - 2, m_tmpRect.right + 2, m_tmpRect.top + 2);
            m_tmpRgn.add(m_tmpRect.left - 2, m_tmpRect.top - 10, m_tmpRect.left + 2, m_tmpRect.top + 10);
            m_tmpRgn.add(m_tmpRect.right - 2, m_tmpRect.top - 10, m_tmpRect.right + 2, m_tmpRect.top + 10);
        } else {
            rangeToPos(dest.getRow1(), dest.getCol1(), dest.getRow2(), dest.getCol2(), m_tmpRect, true, true);
            m_tmpRgn.setRectRgn(m_tmpRect.left - 2, m_tmpRect.top - 2, m_tmpRect.right + 2, m_tmpRect.bottom + 2);
            m_tmpRgn.subtract(m_tmpRect.left + 2, m_tmpRect.top + 2, m_tmpRect.right - 2, m_tmpRect.bottom - 2);
        }
        m_dc.setFill(2, UIColor.black, UIColor.white);
        m_dc.invert(m_tmpRgn);
    }

    /**
     * Same shapes as invertDropRange, built directly from a pixel rectangle.
     */
    public void invertDropRect(Rect dest) {
        m_tmpRect.set(dest.left, dest.top, dest.right, dest.bottom);
        if (m_tmpRect.getWidth() <= 0) { // vertical insertion bar
            assert (m_tmpRect.getHeight() > 0);
            m_tmpRgn.setRectRgn(m_tmpRect.left - 2, m_tmpRect.top - 2, m_tmpRect.left + 2, m_tmpRect.bottom + 2);
            m_tmpRgn.add(m_tmpRect.left - 10, m_tmpRect.top - 2, m_tmpRect.left + 10, m_tmpRect.top + 2);
            m_tmpRgn.add(m_tmpRect.left - 10, m_tmpRect.bottom - 2, m_tmpRect.left + 10, m_tmpRect.bottom + 2);
        } else if (dest.getHeight() <= 0) { // horizontal insertion bar
            m_tmpRgn.setRectRgn(m_tmpRect.left - 2, m_tmpRect.top - 2, m_tmpRect.right + 2, m_tmpRect.top + 2);
            m_tmpRgn.add(m_tmpRect.left - 2, m_tmpRect.top - 10, m_tmpRect.left + 2, m_tmpRect.top + 10);
            m_tmpRgn.add(m_tmpRect.right - 2, m_tmpRect.top - 10, m_tmpRect.right + 2, m_tmpRect.top + 10);
        } else {
            m_tmpRgn.setRectRgn(m_tmpRect.left - 2, m_tmpRect.top - 2, m_tmpRect.right + 2, m_tmpRect.bottom + 2);
            m_tmpRgn.subtract(m_tmpRect.left + 2, m_tmpRect.top + 2, m_tmpRect.right - 2, m_tmpRect.bottom - 2);
        }
        m_dc.setFill(2, UIColor.black, UIColor.white);
        m_dc.invert(m_tmpRgn);
    }

    // **********************************************
    // ** Chart sheet methods
    // **********************************************
    private boolean isChartSheet() {
        // The sheet decides whether the chart sheet path is taken everywhere in this class.
        return m_sheet.isChartSheet();
    }

    /**
     * Lays out and paints a chart sheet's page. m_docRect is the page plus a quarter-inch margin
     * on each side. It either follows the pane or takes the chart's twip size scaled by the zoom;
     * it is centered when it fits and otherwise placed by stored scroll positions.
     */
    public class ChartSheetPainter {

        /**
         * Page rectangle including the margins, in pane pixels.
         */
        private Rectangle m_docRect;

        /**
         * Margin width and height in device pixels, set in layout.
         */
        private int m_nChartXOffset;

        private int m_nChartYOffset;

        /**
         * True until layout runs with a DC present; invalidate sets it again.
         */
        private boolean m_bNeedsLayout;

        protected ChartSheetPainter() {
            m_docRect = new Rectangle();
            m_bNeedsLayout = true;
        }

        /**
         * Layout needs the DC to convert twips, so it waits until a DC is present.
         */
        protected boolean checkLayout() {
            boolean bLayout = false;
            if ((m_dc != null) && m_bNeedsLayout) {
                layout();
                m_bNeedsLayout = false;
                bLayout = true;
            }
            return bLayout;
        }

        /**
         * Also invalidates the view's overlays, which depend on the page position.
         */
        protected void invalidate() {
            m_bNeedsLayout = true;
            if (m_view != null) {
                m_view.invalidateOverlays();
            }
        }

        protected void layout() {
            ChartGraphicImpl chartGraphic = m_sheet.getChartSheetGraphic();

            if (chartGraphic != null) {
                // create 1/4 inch offset
                m_nChartXOffset = m_dc.twips2DeviceX(360);
                m_nChartYOffset = m_dc.twips2DeviceY(360);

                // A scale of -1 means no scale has been set yet; layout picks a fitting scale and
                // notifies the view afterwards.
                boolean hasNullScale = (m_sheetViewInfo.getScale() == -1);

                // Size-with-window: the zoom is reset and the page is the pane grown by the
                // margins.
                if (chartGraphic.isSizeWith()) {
                    m_sheetViewInfo.resetChartSheetScale();

                    m_docRect.set(m_rect);
                    m_docRect.grow(m_nChartXOffset, m_nChartYOffset);
                } else {
                    int left = m_rect.left, top = m_rect.top;
                    int width = m_rect.getWidth();
                    int height = m_rect.getHeight();

                    Rectangle twipRect = chartGraphic.getTwipsCoordinates();

                    if (hasNullScale) {
                        // first time chart sheet creation, get best scaling factor
                        Point ssize = new Point(width, height);
                        m_sheetViewInfo.scaleChartSheet((short) Rectangle.getAspectDimensions(ssize,
                                m_dc.twips2DeviceY(twipRect.width), m_dc.twips2DeviceX(twipRect.height)));
                    }

                    // adjust for window scaling
                    int chartWidth = m_dc.twips2DeviceX((twipRect.width * m_sheetViewInfo.getScale()) / 100);
                    int chartHeight = m_dc.twips2DeviceY((twipRect.height * m_sheetViewInfo.getScale()) / 100);

                    // size for offsets
                    int winWidth = chartWidth + m_nChartXOffset * 2;
                    int winHeight = chartHeight + m_nChartYOffset * 2;

                    int newL, newT;
                    int dl = (width - winWidth) / 2, dt = (height - winHeight) / 2;

                    // A page that fits is centered and its scroll position reset to 0. Otherwise
                    // the stored position is used, first initialized by centering the chart
                    // without margins: pane 1010, chart 1000 and margin 24 give position 24 - 5 =
                    // 19.
                    if (dl >= 0) {
                        newL = left + dl;
                        m_sheetViewInfo.setChartSheetHPosDirect(0, false);
                    } else {
                        int xChartSheetHPos = m_sheetViewInfo.getChartSheetHPos();
                        if (xChartSheetHPos == -1) {
                            int dx = (width - chartWidth) / 2;
                            xChartSheetHPos = (dx >= 0) ? m_nChartXOffset - dx : m_nChartXOffset;
                            m_sheetViewInfo.setChartSheetHPosDirect(xChartSheetHPos, false);
                        }
                        newL = left - xChartSheetHPos;
                    }

                    if (dt >= 0) {
                        newT = top + dt;
                        m_sheetViewInfo.setChartSheetVPosDirect(0);
                    } else {
                        int xChartSheetVPos = m_sheetViewInfo.getChartSheetVPos();
                        if (xChartSheetVPos == -1) {
                            int dy = (height - chartHeight) / 2;
                            xChartSheetVPos = (dy >= 0) ? m_nChartYOffset - dy : m_nChartYOffset;
                            m_sheetViewInfo.setChartSheetVPosDirect(xChartSheetVPos);
                        }
                        newT = top - xChartSheetVPos;
                    }

                    m_docRect.setBounds(newL, newT, winWidth, winHeight);
                }

                if (hasNullScale) {
                    m_view.updateDrawingViewScale();
                }
            }
        }

        private LRect m_tmpLRect = new LRect();

        /**
         * Fills the pane with the shadow color, then the page without its margins with the window
         * color.
         */
        protected void paint(int x, int y, int width, int height) {
            checkLayout();

            m_dc.fillWithColor(m_rect.left, m_rect.top, m_rect.getWidth(), m_rect.getHeight(), UIColor.controlShadow);

            getRect(null, m_tmpLRect);
            m_dc.fillWithColor((int) m_tmpLRect.left, (int) m_tmpLRect.top, (int) m_tmpLRect.getWidth(), (int) m_tmpLRect.getHeight(), UIColor.window);
        }

        /**
         * Types 0 and 1 move forward and back by lineUnit times half the margin (3 units with a
         * 24-pixel margin move 36 pixels), and type 4 jumps to pos. The result is bounded to
         * min..max, stored, and followed by relayout and repaint.
         */
        void scroll(boolean vScroll, int nType, int pos, int lineUnit, int min, int max) {
            assert Debug.actraceSimple("scroll: vertical=" + vScroll + " type=" + nType + " pos=" + pos + " unit=" + lineUnit);

            int newPos = -1;
            switch (nType) {
            case 0:
                newPos = vScroll ? (m_sheetViewInfo.getChartSheetVPos() + lineUnit * (m_nChartYOffset / 2)) : (m_sheetViewInfo
                        .getChartSheetHPos() + lineUnit * (m_nChartXOffset / 2));
                break;
            case 1:
                newPos = vScroll ? (m_sheetViewInfo.getChartSheetVPos() - lineUnit * (m_nChartYOffset / 2)) : (m_sheetViewInfo
                        .getChartSheetHPos() - lineUnit * (m_nChartXOffset / 2));
                break;
            case 4:
                newPos = pos;
                break;
            default:
                assert Debug.actraceSimple("ChartPainter.scroll not handled");
                break;
            }

            if (newPos != -1) {
                newPos = com.f1j.math.Math.bound(min, newPos, max);
                if (vScroll) {
                    m_sheetViewInfo.setChartSheetVPosDirect(newPos);
                } else {
                    m_sheetViewInfo.setChartSheetHPosDirect(newPos, false);
                }
                invalidate();
                m_view.invalidate(m_rect);
            }
        }

        /**
         * The scrollbars range over the page rectangle's width and height, with the pane size as
         * the visible part.
         */
        void updateScrollPos(Scrollbar hScroll, Scrollbar vScroll) {
            hScroll.setValues(m_sheetViewInfo.getChartSheetHPos(), m_rect.getWidth(), 0, m_docRect.width);
            vScroll.setValues(m_sheetViewInfo.getChartSheetVPos(), m_rect.getHeight(), 0, m_docRect.height);
        }

        public boolean isInDrawingClient(int x, int y) {
            return m_rect.contains(x, y);
        }

        /**
         * The given positions are ignored; a new empty anchor is returned.
         */
        public ClientAnchor getClientAnchor(ClientAnchor ps, long x1, long y1, long x2, long y2) {
            return new ClientAnchorImpl();
        }

        public boolean isInView(ClientAnchor ca, int slop, double linespacing) {
            return true;
        }

        /**
         * Shrinks m_docRect by the margins, copies it into rect and grows it back, so rect
         * receives the page without margins; the anchor is ignored.
         */
        public void getRect(ClientAnchor ca, LRect rect) {
            m_docRect.grow(-m_nChartXOffset, -m_nChartYOffset);
            rect.set(m_docRect);
            m_docRect.grow(m_nChartXOffset, m_nChartYOffset);
        }

        public void getClientRect(Rect rect) {
            rect.copy(m_rect);
        }

        public void getDocBounds(LRect rect) {
            rect.set(m_docRect);
        }

        public void getDocBounds(Rect rect) {
            rect.set(m_docRect);
        }
    }
}
