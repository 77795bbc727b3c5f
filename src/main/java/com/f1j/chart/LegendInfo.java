/*
 * Sizes, positions, lays out and draws a chart legend, and records its bounds, in view pixels, on
 * the legend model in twips. Drawing drives the work: draw calls checkLayout, which runs only
 * while the painter's m_bLegendNeedsLayout flag is set. Layout sizes every item, sizes and places
 * the legend, reserves room for it in the plot area, then sets each item's rectangle.
 * checkFinishLayout later re-centres the legend against the final plot rectangle when
 * m_bLegendNeedsFinishLayout asks for it. Per-item state lives in m_itemArray, which is rebuilt
 * lazily after invalidateInit. The public font methods at the end let a caller read and set each
 * item's layout font height, re-size with the current fonts, test whether the size limits are
 * exceeded, and mark an ellipsis when reduction fails.
 */
package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.Size;
import com.f1j.util.Array;
import com.f1j.util.F1Exception;

class LegendInfo extends LocationInfo {

    /**
     * When true, the next checkInit rebuilds the item list from the legend model before anything
     * reads it.
     */
    private boolean         m_bNeedsInit;

    /**
     * Widest item width and tallest item height from the last sizeItems pass; tile, positionItems
     * and sizeAuto use it as the cell size of the legend grid.
     */
    private Size            m_maxItemSize = new Size();
    /**
     * Sum of all item widths (cx) and heights (cy) from sizeItems; cx decides whether every item
     * fits in a single row.
     */
    private Size            m_totalItemSize = new Size();
    /**
     * Set during the second layoutPrimary pass in checkLayout; while true, getInnerChartSize
     * excludes the title's height and checkBounds passes false as its last argument.
     */
    private boolean         m_bAdjustForTitle;

    /**
     * One LegendItemInfo per legend model item, index for index; init grows or shrinks it to the
     * model's count.
     */
    Array                   m_itemArray;

    /**
     * The limits below are percentages of the inner chart width or height, applied by integer
     * arithmetic as inner * k / 100.
     */
    private static final short kMaxVertItemWidthSingleCol = 35;
    private static final short kMaxVertItemWidthMultiCol = 50;
    private static final short kMaxVertItemHeight = 40;

    private static final short kMaxVertLegendWidthSingleCol = 35;
    private static final short kMaxVertLegendWidthMultiCol = 50;

    private static final short kMaxHorzItemWidth = 100;
    private static final short kMaxHorzItemHeight = 40;
    private static final short kMaxHorzLegendHeight = 50;

    /**
     * Marking init as needed means the item list is first built on the first checkInit rather than
     * here.
     */
    LegendInfo(Painter painter) {
        super(painter);
        m_itemArray = new Array<>(LegendItemInfo.class);
        invalidateInit();
    }

    /**
     * Calls checkInit so the item count is current; a legend that is switched on but has no items
     * counts as not visible.
     */
    public boolean isVisible() {
        if (getLegend().isVisible()) {
            checkInit();
            return getItemCount() > 0;
        }
        return false;
    }

    /**
     * Percent-based locations are converted by the superclass and the result is stored back on the
     * legend in twips. For a manually sized legend, the stored twips size wins; the superclass
     * conversion is used only when no twips rectangle has been stored yet.
     */
    public void model2ViewSize(Location loc, int width, int height) {

        if (loc.hasPercentCoordinates()) {
            // convert the percent size and store it on the legend in twips
            super.model2ViewSize(loc, width, height);
            getLegend().setTwipsDimensions(
                    m_painter.logPixelsX2Twips(this.width), 
                    m_painter.logPixelsY2Twips(this.height));
        }

        if (!loc.isAutoSize()) {
            Rectangle rect = getLegend().getTwipsCoordinates();
            if (rect.isEmpty()) {
                super.model2ViewSize(loc, width, height);
            }
            else {
                this.width = m_painter.twips2LogPixelsX(rect.width);
                this.height = m_painter.twips2LogPixelsY(rect.height);
            }
        }
    }

    protected BackDrop getBackDrop() {
        return getLegend();
    }

    protected Label getLabel() {
        return getLegend();
    }

    protected Location getModelLocation() {
        return getLegend().getLocation();
    }

    /**
     * Adds a legend node to the image map and makes it the current node, so each item added in the
     * loop becomes its child. collapseImageMap then returns to the parent level. An item is
     * flagged selected when it intersects the legend rectangle.
     */
    void add2ImageMap(DC dc) {
        
        com.f1j.impl.paint.ImageMapElement mapElem;
        LegendItemInfo  item;
        boolean         selected;

        // add the Legend element
        mapElem = dc.getImageMap().addChild(ImageMapElement.eLegendElement);
        mapElem.setCoordinates(this);
        dc.setImageMap(mapElem);

        // add the items extents to the map
        int cnt = getItemCount();
        for (int i = 0; i < cnt; i++) {
            item = getItem(i);
            selected = intersects(item);
            item.add2ImageMap(dc, i, selected);
        }

        dc.collapseImageMap();
    }

    /**
     * The pivot-fields shift is applied around the bounds check and then undone, so the painter
     * checks the legend's adjusted position.
     */
    void checkBounds() {
        adjustForPivotFields(true);
        m_painter.checkBounds(this, isAutoSize(), !m_bAdjustForTitle);
        adjustForPivotFields(false);
    }

    /**
     * Runs the full layout once per invalidation of the painter flag. The first layoutPrimary pass
     * uses the whole inner chart height. If the placed legend then overlaps a visible title, a
     * second pass runs with the title's height excluded. That pass clears the finish-layout flag
     * so checkFinishLayout will not move the legend back toward the title. Items are positioned
     * only after the final pass.
     */
    void checkLayout(DC dc) {

        checkInit();

        if (m_painter.m_bLegendNeedsLayout) {
            assert(isVisible());

            // Size and position the legend.
            m_bAdjustForTitle = false;
            layoutPrimary(dc);
            if (isAdjustForTitleIntersect()) {
                m_bAdjustForTitle = true;
                layoutPrimary(dc);
                m_painter.m_bLegendNeedsFinishLayout = false;
            }

            // Lay out the legend items and adjust the plot area 
            // if necessary.
            layoutSecondary(dc);

            // Indicate that the legend has been laid out.
            m_painter.m_bLegendNeedsLayout = false;
        }
    }

    /**
     * After the plot area has been adjusted, the legend is re-centred along one axis on the new
     * plot rectangle. Placements 0 and 2 centre in x and placements 3 and 4 centre in y. For
     * example, rect.x 100, rect.width 400 and legend width 200 give x = 100 + 100 = 200. If the
     * move makes the legend overlap the title, the old position is restored. Otherwise the model
     * is updated and every item is shifted by the same delta.
     */
    void checkFinishLayout(DC dc) {

        if (m_painter.m_bLegendNeedsFinishLayout) {

            assert(m_painter.m_bAutoLayout);
            PlotInfo plotInfo = getPlotInfo();
            Rectangle rect = plotInfo.getPlotAreaAdjusted();
            // An unchanged plot rectangle needs no re-centring, but the flag is still cleared
            // below.
            if (!plotInfo.equals(rect)) {
                int saveX = x;
                int saveY = y;
                adjustForPivotFields(true);
                switch (getLegend().getPlacement()) {
                    case 0:
                    case 2:
                        x = rect.x + (rect.width - width) / 2;
                        break;
                    case 3:
                    case 4:
                        y = rect.y + (rect.height - height) / 2;
                        break;
                    default:
                        assert(false);
                }
                adjustForPivotFields(false);

                if (isAdjustForTitleIntersect()) {
                    x = saveX;
                    y = saveY;
                }
                else {
                    view2Model();
                    int dx = x - saveX;
                    int dy = y - saveY;
                    if (dx != 0 || dy != 0) {
                        translateItems(dx, dy);
                    }
                }
            }
            m_painter.m_bLegendNeedsFinishLayout = false;
        }
    }

    /**
     * A null dc means a selection pass rather than painting. In API mode, items are checked when
     * checkAPISelection returns false, without any clip test. In GUI mode, only a visible legend
     * inside the clip is checked. With a real dc, layout and finish-layout must run before drawing
     * so that positions are current.
     */
    void draw(DC dc, SelectionInfo selInfo) {
        if (dc == null) {
            if (selInfo.isAPIMode()) {
                if (!selInfo.checkAPISelection(this)) {
                    checkInit();
                    drawItems(dc, selInfo, false);
                }
            }
            else {
                if (isVisible() && m_painter.clipIntersects(this)) {
                    checkGUISelection(selInfo);
                    drawItems(dc, selInfo, true);
                }
            }
        }
        else {
            if (isVisible()) {
                checkLayout(dc);
                checkFinishLayout(dc);
                if (m_painter.clipIntersects(this)) {
                    drawBackDrop(dc);
                    drawItems(dc, selInfo, true);
                }
            }
        }
    }

    /**
     * With a dc, items are clipped to the legend rectangle shrunk by m_iX18 and m_iY18 on each
     * side. The clip is saved first and restored at the end, so drawing outside the legend is
     * unaffected. Passing checkIntersects as false handles every item, whatever its position.
     */
    void drawItems(DC dc, SelectionInfo selInfo, boolean checkIntersects) {

        if (dc != null) {
            dc.saveClip();
            // The rectangle is shrunk only long enough to set the clip and is then grown back, so
            // the legend's own bounds are left as they were.
            this.grow(-m_painter.m_iX18, -m_painter.m_iY18);
            dc.clip(this);
            this.grow(+m_painter.m_iX18, +m_painter.m_iY18);
        }

        int itemCnt = getItemCount();
        for (int itemIndex = 0; itemIndex < itemCnt; itemIndex++) {
            LegendItemInfo item = getItem(itemIndex);
            boolean draw = !checkIntersects || intersects(item);
            if (draw) {
                item.draw(dc, selInfo);
            }
        }

        if (dc != null) {
            dc.restoreClip();
        }
    }

    Legend getLegend() {
        return m_painter.getLegend();
    }

    void invalidateInit() {
        m_bNeedsInit = true;
    }

    /**
     * A chart that forces auto layout makes the legend auto-sized even when its model location is
     * manual.
     */
    boolean isAutoSize() {
        return getModelLocation().isAutoSize()
            || m_painter.getChart().isForceAutoLayout();
    }

    boolean isVertical() {
        return getLegend().isVertical();
    }

    /**
     * Turning auto-size off makes the legend model take its current laid-out dimensions.
     */
    void setAutoSize(boolean bAutoSize) {
        super.setAutoSize(bAutoSize);
        if (!bAutoSize) {
            // update the legend for new dimensions
            getLegend().updateForManualSizeFromLayout();
        }
    }

    /**
     * Moves the legend by moveY by the pivot fields height, negative when bSubtract is true.
     * Callers pair a true call before a position computation with a false call after it, so the
     * net shift is undone. It does nothing for non-pivot charts.
     */
    private void adjustForPivotFields(boolean bSubtract) {
        if (m_painter.isPivotGraphInfo()) {
            int fieldsHeight = getPivotFieldsInfoForLegend().height; 
            assert(actraceSimple("Legend.adjustForPivotFields"));
            assert(actraceSimpleIndent("Legend Height=" + height));
            assert(actraceSimpleIndent("Field Height=" + fieldsHeight));
            moveY(bSubtract ? -fieldsHeight : fieldsHeight);
            assert(actraceSimpleIndent("Legend Height New=" + height));
        }
    }

    // Initialize the items if needed.
    private void checkInit() {
        // The flag is cleared only after init completes, so repeated visibility checks do not
        // rebuild the items.
        if (m_bNeedsInit) {
            init();
            m_bNeedsInit = false;
        }
    }

    // Set the position of the legend.
    private void checkPositionLegendAuto() {

        // The flag is reset first, so only the cases that centre on the plot area ask for a
        // finish-layout pass.
        m_painter.m_bLegendNeedsFinishLayout = false;
        if (m_painter.m_bAutoLayout) {
            PlotInfo plotInfo = getPlotInfo();
            int     xOfs = m_painter.m_iX144;
            int     yOfs = m_painter.m_iY144;

            adjustForPivotFields(true);
            // Placements 0, 2, 3 and 4 centre the legend on the current plot along one axis and
            // request finish layout, because the plot moves later. The other placements sit at a
            // painter corner, inset by m_iX144 and m_iY144. For example, with placement 0, plot x
            // 50, plot width 500, legend 200 x 40, painter height 600 and yOfs 10, the legend goes
            // to x = 200 and y = 550.
            switch (getLegend().getPlacement()) {
                case 0:
                    x = plotInfo.x + (plotInfo.width - width) / 2;
                    y = m_painter.height - height - yOfs;
                    m_painter.m_bLegendNeedsFinishLayout = true;
                    break;
                case 1:
                    x = m_painter.width - width - xOfs;
                    // Placement 1 goes to the top only when the legend is shorter than half the
                    // inner chart height; otherwise it is centred on the plot vertically.
                    if (isAdjustPlotDownForCornerPosition()) {
                        y = yOfs; 
                    }
                    else {
                        // center vertically
                        y = plotInfo.y + (plotInfo.height - height) / 2;
                    }
                    break;
                case 2: {
                    x = plotInfo.x + (plotInfo.width - width) / 2;

                    // The Y value for the position changes if the appearance of a title
                    // could affect placement of a top Legend.
                    TitleInfo titleInfo = m_painter.getTitleInfo();
                    // Placement 2 starts below the title's bottom edge when a title is shown.
                    y = (titleInfo.isVisible()) ? yOfs + titleInfo.bottom() : yOfs;
                    m_painter.m_bLegendNeedsFinishLayout = true;
                    break;
                }
                case 3:
                    x = m_painter.width - width - xOfs;
                    y = plotInfo.y + (plotInfo.height - height) / 2;
                    m_painter.m_bLegendNeedsFinishLayout = true;
                    break;
                case 4:
                    x = xOfs;
                    y = plotInfo.y + (plotInfo.height - height) / 2;
                    m_painter.m_bLegendNeedsFinishLayout = true;
                    break;
                case 5:
                    x = m_painter.width - width - xOfs;
                    y = yOfs;
                    break;
                case 6:
                    x = m_painter.width - width - xOfs;
                    y = m_painter.height - height - yOfs;
                    break;
                case 9:
                    x = xOfs;
                    y = m_painter.height - height - yOfs;
                    break;
                case 8:
                    x = xOfs;
                    y = yOfs;
                    break;
                default:
                    assert(false);
            }
            adjustForPivotFields(false);
        }
    }

    /**
     * Takes the legend's space, plus an m_iX72 or m_iY72 gap, out of the plot area on the side
     * matching the placement. It either shrinks the plot width or height, or moves the plot with
     * moveX or moveY. Placement 1 also moves the plot down when the legend was put at the top by
     * the same corner test used for positioning.
     */
    private void checkPositionPlotAuto() {

        if (m_painter.m_bAutoLayout) {
            PlotInfo plotInfo = getPlotInfo();
            int     xOfs = m_painter.m_iX72;
            int     yOfs = m_painter.m_iY72;

            adjustForPivotFields(true);
            switch (getLegend().getPlacement()) {
                case 0:
                    plotInfo.height -= height + yOfs;
                    break;
                case 2:
                    plotInfo.moveY(+height + yOfs);
                    break;
                case 3:
                case 5:
                case 6:
                    plotInfo.width -= width + xOfs;
                    break;
                case 1:
                    plotInfo.width -= width + xOfs;
                    if (isAdjustPlotDownForCornerPosition()) {
                        plotInfo.moveY(height + yOfs);
                    }
                    break;
                case 4:
                case 8:
                case 9:
                    plotInfo.moveX(+width + xOfs);
                    break;
                default:
                    assert(false);
            }
            adjustForPivotFields(false);
        }
    }

    /**
     * Fonts are reduced only under auto layout, and only when the legend model allows it.
     */
    private boolean doReduceFont() {
        return m_painter.m_bAutoLayout && getLegend().doReduceFont();
    }

    /**
     * For example, an inner height of 500, a painter y of 0 and a title bottom of 60 leave 440
     * while the title adjustment is active.
     */
    private void getInnerChartSize(Point point) {
        m_painter.getInnerSize(point);
        if (m_bAdjustForTitle) {
            point.y -= m_painter.getTitleInfo().bottom() - m_painter.y;
        }
    }

    private LegendItemInfo getItem(int i) {
        return (LegendItemInfo)m_itemArray.getObject(i);
    }

    private int getItemCount() {
        return m_itemArray.getSize();
    }

    /**
     * Returns 0 when there are no items. The maximum is passed to every item in sizeItems, so all
     * items size against the same font height.
     */
    private int getItemFontHeightLayoutMax() {
        int maxHeight = 0;
        int cnt = getItemCount();
        for (int i = 0; i < cnt; i++) {
            LegendItemInfo item = getItem(i);
            int itemHeight = item.getFontHeightLayout();
            maxHeight = Math.max(maxHeight, itemHeight);
        }
        return maxHeight;
    }

    private PlotInfo getPlotInfo() {
        return m_painter.getPlotInfo();
    }

    private PivotFieldsInfo getPivotFieldsInfoForLegend() {
        return m_painter.getPivotGraphInfo().getPivotFieldsInfoForLegend();
    }

    /**
     * Validates the legend model, then resizes the item array to the model's item count. Existing
     * LegendItemInfo objects are reused and new slots get fresh ones. Every item, old or new, is
     * then re-initialized from the model item at the same index.
     */
    private void init() {

        Legend      legend;
        LegendItem  otherItem;

        legend = getLegend();
        legend.validate();

        int oldCnt = getItemCount();
        int newCnt = legend.getItemCount();
        int i;

        if (oldCnt != newCnt) {
            m_itemArray.setSize(newCnt, true);
            for (i = oldCnt; i < newCnt; i++) {
                m_itemArray.setObject(i, new LegendItemInfo(m_painter));
            }
        }

        for (i = 0; i < newCnt; i++) {
            otherItem = legend.getItem(i);
            getItem(i).init(otherItem);
        }
    }

    private boolean isAdjustForTitleIntersect() {
        return m_painter.isAdjustTextIntersect()         // flag
            && m_painter.getTitle().isVisible()    // Title present on the chart
            && m_painter.getTitleInfo().intersects(this);     // The title intersects the legend
    }

    // Used by checkPositionLegendAuto and checkPositionPlotAuto
    private boolean isAdjustPlotDownForCornerPosition() {

        // The painter's shared point must be released after use, so the height is copied out
        // first. Example: an inner height of 400 and a legend height of 150 give 150 < 200, so the
        // result is true.
        Point pt = m_painter.getGlobalPoint();

        getInnerChartSize(pt);
        int h = pt.y;

        m_painter.releaseGlobalPoint();

        // If the legend is shorter than half the inner chart height,
        // don't center it vertically.  Put it at the top.
        return (height < h / 2);
    }

    private boolean isAllowMultiColVertical() {
        return m_painter.getChart().getExtendedFeatures().isAllowMultiColVerticalLegend();
    }

    /**
     * Sizing must come first, because auto positioning reads width and height. The resulting pixel
     * size is then stored on the model in twips before view2Model syncs the location.
     */
    private void layoutPrimary(DC dc) {
        layoutWithFontManager(dc);
        checkPositionLegendAuto();
        getLegend().setTwipsDimensions(
                dc.device2TwipsX(width), 
                dc.device2TwipsY(height));
        view2Model();
    }

    /**
     * Room in the plot is reserved before the items are placed inside the legend's final
     * rectangle.
     */
    private void layoutSecondary(DC dc) {
        checkPositionPlotAuto();
        positionItems();
    }

    /**
     * Places each item inside the legend rectangle, either in one row or in a row-major grid from
     * tile.
     */
    private void positionItems() {

        int i;

        // Determine the number of rows and columns necessary for the
        // markers and labels.
        int table_cx = m_totalItemSize.cx;
        int cnt = getItemCount();
        // A single row is used whenever the summed item widths fit the legend width.
        boolean bOneRow = (table_cx <= width);

        int ptCols, ptRows;

        if (bOneRow) {
            ptCols = cnt;
            ptRows = 1;
        }
        else {
            Point tmpPt = m_painter.getGlobalPoint();
            tile(true, width, tmpPt);
            ptCols = tmpPt.x;
            ptRows = tmpPt.y;
            m_painter.releaseGlobalPoint();
        }

        assert(ptRows > 0 && ptCols > 0);

        // Obtain the column and row sizes.
        int col_cx = m_maxItemSize.cx;
        int row_cy = m_maxItemSize.cy;
        LegendItemInfo item;

        // Leftover width is split evenly, with half a share before the first item. For example, a
        // legend width of 300 and three items totalling 240 give a spacer of 20, so the first item
        // starts at x + 10 and 20 pixels separate each pair.
        if (bOneRow) {
            // Get the coordinates of the upper-left corner of the box.
            int ptLeft = x;
            int ptTop = y;

            // Center in Y
            if (height - row_cy > 0) {
                ptTop += (height - row_cy) / 2;
            }

            // Calculate the spacing between items.
            int spacer_cx = (width - table_cx) / cnt;

            // For the first middle column, the spacing is one-half.
            int col_cx_plus = spacer_cx / 2;
            int table_left = ptLeft + col_cx_plus;
            int pt_left = table_left;

            for (i = 0; i < cnt; i++) {
                item = getItem(i);
                item.set(pt_left, ptTop, item.width, row_cy);
                pt_left += item.width + spacer_cx;
            }
        }
        else {
            int col_offset, row_offset;
            int col_cx_adjusted, row_cy_adjusted;

            // Get the column size and the offset of the elements within columns.
            if (isAutoSize()) {
                col_offset = 0;
                row_offset = 0;
                col_cx_adjusted = col_cx;
                row_cy_adjusted = row_cy;
            }
            else {
                col_cx_adjusted = width / ptCols;
                row_cy_adjusted = height / ptRows;
                col_offset = (col_cx_adjusted - col_cx) / 2;
                row_offset = (row_cy_adjusted - row_cy) / 2;
                if (col_offset < 0) {
                    row_offset = col_offset = 0;
                    col_cx = col_cx_adjusted;
                }
                if (row_offset <= 0) {
                    row_offset = 0;
                    row_cy = row_cy_adjusted = Math.max(row_cy, row_cy_adjusted);
                }
            }

            int base_x = x + col_offset;
            int base_y = y + row_offset;

            int pt_y = base_y;
            int label = 0;

            // positions integral rows
            for (int j = 0; j < ptRows; j++) {
                int pt_x = base_x;
                // positions Number in a row
                for (i = 0; i < ptCols; i++) {
                    if (label != cnt) {
                        item = getItem(label++);
                        item.set(pt_x, pt_y, col_cx, row_cy);
                    }
                    pt_x += col_cx_adjusted;
                }
                pt_y += row_cy_adjusted;
            }
        }
    }

    /**
     * Computes the auto size into locals and stores them on the legend at the end. Pivot charts
     * widen the column to at least the fields area width. Caps on width and height are skipped
     * when font reduction will handle overflow, so doReduceFonts can detect it. For example, a
     * single vertical column of 8 items 20 high, 150 wide, in a 400 x 300 inner area is 160 high
     * and is capped to 140 wide.
     */
    private void sizeAuto(int innerCX, int innerCY) {
        int col_cx = m_maxItemSize.cx;
        if (m_painter.isPivotGraphInfo()) {
            int fieldsWidth = getPivotFieldsInfoForLegend().width; 
            assert(actraceSimple("legend field area width=" + fieldsWidth));
            col_cx = Math.max(col_cx, fieldsWidth);
        }
        int row_cy = m_maxItemSize.cy;
        int width, height;
        int maxSize;

        if (isVertical()) {
            if (isAllowMultiColVertical()) {
                Point tmpPt = m_painter.getGlobalPoint();

                // Multi-column vertical legends first take as many rows as fit in the inner
                // height. If that makes them wider than 50% of the inner width, they are re-tiled
                // against that width instead.
                tile(false, innerCY, tmpPt);
                width = tmpPt.x * col_cx;
                height = tmpPt.y * row_cy;

                maxSize = innerCX * kMaxVertItemWidthMultiCol / 100;

                if (width > maxSize && !doReduceFont()) {
                    tile(true, maxSize, tmpPt);
                    width = tmpPt.x * col_cx;
                    height = tmpPt.y * row_cy;
                }

                m_painter.releaseGlobalPoint();

                if (height > innerCY && !doReduceFont()) {
                    // limit to the inner chart height
                    height = innerCY;
                }
            }
            else // Not a multi-col chart
            {
                int cnt = getItemCount();
                width = col_cx;
                height = cnt * row_cy;

                maxSize = innerCX * kMaxVertItemWidthSingleCol / 100;
                if (width > maxSize) {
                    // limit to the maximum width
                    width = maxSize;
                }
                if (height > innerCY && !doReduceFont()) {
                    // limit to the inner chart height
                    height = innerCY;
                }
            }
        }
        else {
            // Horizontal legends use one row when all items fit the inner width, and otherwise
            // tile by width. Their height is capped at 50% of the inner height.
            int table_cx = m_totalItemSize.cx;
            if (table_cx <= innerCX) {
                width = table_cx;
                height = row_cy;
            }
            else {
                Point tmpPt = m_painter.getGlobalPoint();

                tile(true, innerCX, tmpPt);
                width = tmpPt.x * col_cx;
                height = tmpPt.y * row_cy;

                m_painter.releaseGlobalPoint();
            }

            maxSize = innerCY * kMaxHorzLegendHeight / 100;
            if (height > maxSize && !doReduceFont()) {
                height = maxSize;
            }
        }

        this.width = width;
        this.height = height;
    }

    /**
     * Sizes every item against per-item limits and records the largest and summed dimensions.
     * Auto-sized limits are percentages of the inner chart size. For example, a horizontal legend
     * in a 600 x 400 inner area allows items up to 600 x 160. A manual legend limits item width to
     * its current width.
     */
    private void sizeItems(DC dc, int innerCX, int innerCY) {

        int i;

        // Get the legend.
        Legend legend = getLegend();

        int maxItemWidth;
        int maxItemHeight;

        // Get the maximum width and height of markers and labels.
        if (isAutoSize()) {
            if (isVertical()) {
                maxItemWidth = innerCX
                        * (isAllowMultiColVertical() 
                                ? kMaxVertItemWidthMultiCol
                                : kMaxVertItemWidthSingleCol) / 100;
                maxItemHeight = innerCY * kMaxVertItemHeight / 100;
            }
            else { // horizontal
                maxItemWidth = innerCX * kMaxHorzItemWidth / 100;
                maxItemHeight = innerCY * kMaxHorzItemHeight / 100;
            }
        }
        else {
            maxItemWidth = width;
            maxItemHeight = innerCY * kMaxHorzItemHeight / 100;
        }

        LegendItemInfo item;

        int maxWidth = 0;
        int maxHeight = 0;
        int otherWidth = 0;
        int otherHeight = 0;
        int fontHeight = getItemFontHeightLayoutMax();

        boolean bKeyWide = legend.isKeyAreaWide();

        //  Size each item.

        int cnt = getItemCount();
        for (i = 0; i < cnt; i++) {

            item = getItem(i);
            item.size(dc, maxItemWidth, maxItemHeight, fontHeight, bKeyWide);

            maxWidth = Math.max(maxWidth, item.width);
            maxHeight = Math.max(maxHeight, item.height);
            otherWidth += item.width;
            otherHeight += item.height;
        }
        m_maxItemSize.cx = maxWidth;
        m_maxItemSize.cy = maxHeight;
        m_totalItemSize.cx = otherWidth;
        m_totalItemSize.cy = otherHeight;
    }

    /*
     * Returns the best tiling for the given count of rectangular tiles of
     * given dimensions, that fit into a given pixel range.
     * 
     * @param bByWidth If <code>true</code>, limit is in pixels/x direction
     * @param tileCount Where the number of columns (x) and rows (y) is returned
     */
    private void tile(
            boolean  bByWidth,
            int      limit,
            Point    tileCount) {

        int tileCX = m_maxItemSize.cx;
        int tileCY = m_maxItemSize.cy;
        int tilesPerAxis;
        int otherAxis;
        int cnt = getItemCount();

        if (bByWidth) {
            int availPixels = limit;
            int tilesPerAxis2 = availPixels / tileCX;
            if (tilesPerAxis2 > 0) {
                otherAxis =  (cnt + tilesPerAxis2 - 1) / tilesPerAxis2 ;
            }
            else {
                otherAxis = cnt;
            }
            tilesPerAxis =  (cnt + otherAxis - 1) / otherAxis ;
        }
        else {
            int availPixels = limit;
            int tilesPerAxis2 = availPixels / tileCY;
            if (tilesPerAxis2 > 0) {
                tilesPerAxis =  (cnt + tilesPerAxis2 - 1) / tilesPerAxis2 ;
            }
            else {
                tilesPerAxis = cnt;
            }
            otherAxis =  (cnt + tilesPerAxis - 1) / tilesPerAxis ;
        }
        tileCount.x = tilesPerAxis;
        tileCount.y = otherAxis;
    }

    /**
     * Shifts every item by the same delta so they follow a legend moved in checkFinishLayout.
     */
    private void translateItems(int deltaX, int deltaY) {
        for (int i = getItemCount(); i-- > 0; ) {
            getItem(i).translate(deltaX, deltaY);
        }
    }

    public void delete() {
        Legend legend = getLegend();
        legend.delete();
    }

    public Format getSelectedFormat() {
        return getLegend().getFormat();
    }

    /*
     * Returns the Legend, the object selected for these Legend Selection Info.
     */
    public Object getSelectedItem() {
        return getLegend();
    }
    
    /*
     * Returns the proxy name (based on selection type string)
     */
    public String getSelectedTip() {
        return m_painter.getRscString(1073741836);
    }

    /*
     * Returns the selection type of the legend
     */
    public short getSelectedType() {
        return 4;
    }
    
    /**
     * Pivot chart legends cannot be dragged.
     */
    public boolean isSelectionDraggable() {
        return !m_painter.getChart().isPivotGraph();
    }

    public void setSelectedFormat(Format format) throws F1Exception {
        getLegend().setFormat(format);
    }

    /**
     * Reports whether the current size breaks the limit that sizeAuto left uncapped. For
     * multi-column vertical legends the limit is a width of 50% of the inner width. For
     * single-column vertical legends it is the inner height. For horizontal legends it is a height
     * of 50% of the inner height; for example, an inner height of 300 allows 150. It always
     * returns false when fonts may not be reduced.
     */
    public boolean doReduceFonts(DC dc) {
        boolean result = false;
        if (doReduceFont()) {
            assert(!m_painter.isPivotGraphInfo());
            Point tmpPt = m_painter.getGlobalPoint();
            getInnerChartSize(tmpPt);
            int innerCX = tmpPt.x;
            int innerCY = tmpPt.y;
            m_painter.releaseGlobalPoint();
            if (isVertical()) {
                if (isAllowMultiColVertical()) {
                    int maxSize = innerCX * kMaxVertLegendWidthMultiCol / 100;
                    if (width > maxSize) {
                        // reduce font size
                        result = true;
                    }
                }
                else if (height > innerCY) {
                    // reduce font size
                    result = true;
                }
            }
            else  // horizontal
            {
                int maxSize = innerCY * kMaxHorzLegendHeight / 100;
                if (height > maxSize) {
                    // reduce font size
                    result = true;
                }
            }
        }
        return result;
    }

    public int getFontItemCount() {
        return getItemCount();
    }

    public int getFontItemHeight(int which) {
        return getItem(which).getFontHeightLayout();
    }

    /**
     * Delegates to the item's initFontHeightLayout; dc is not used.
     */
    public void initFontItem(DC dc, int which) {
        getItem(which).initFontHeightLayout();
    }

    /**
     * Re-sizes the items with their current layout fonts; only auto-sized legends also recompute
     * the legend's own size.
     */
    public void layoutWithCurrentFonts(DC dc) {
        Point tmpPt = m_painter.getGlobalPoint();
        getInnerChartSize(tmpPt);
        int innerCX = tmpPt.x;
        int innerCY = tmpPt.y;
        m_painter.releaseGlobalPoint();
        sizeItems(dc, innerCX, innerCY);
        if (isAutoSize()) {
            sizeAuto(innerCX, innerCY);
        }
    }

    /**
     * Gives up on shrinking fonts. It trims the legend to the whole rows that fit and flags an
     * ellipsis on the last item that still shows.
     */
    public void reduceFontFailed(DC dc) {
        assert(!m_painter.isPivotGraphInfo());
        Point tmpPt = m_painter.getGlobalPoint();
        getInnerChartSize(tmpPt);
        int innerCX = tmpPt.x;
        int innerCY = tmpPt.y;
        m_painter.releaseGlobalPoint();

        int col_cx = m_maxItemSize.cx;
        int row_cy = m_maxItemSize.cy;
        int maxSize;

        if (isVertical()) {
            // Multi-column: the width comes from tiling at 50% of the inner width. The ellipsis
            // goes on item min(rows * columns, count) - 1; for example, 2 columns, 3 fitting rows
            // and 10 items put it on index 5. If no row fits, the height is left as it was and the
            // last item of the first row gets the ellipsis.
            if (isAllowMultiColVertical()) {
                maxSize = innerCX * kMaxVertLegendWidthMultiCol / 100;

                // Find the tiling most likely for legend with too many elem for max size.
                Point tmpPt2 = m_painter.getGlobalPoint(); 
                tile(true, maxSize, tmpPt2);
                width = tmpPt2.x * col_cx;

                int maxPaintElem = Math.min(getItemCount(), innerCY / row_cy);
                if (maxPaintElem > 0) {
                    height = maxPaintElem * row_cy;
                    maxPaintElem = Math.min(maxPaintElem * tmpPt2.x, getItemCount()) - 1;
                    getItem(maxPaintElem).setDisplayElipse(true);  // show an ... for this elem
                }
                else {
                    // none fit, so just show the ellipsis
                    getItem(tmpPt2.x - 1).setDisplayElipse(true);
                }
                m_painter.releaseGlobalPoint();
            }
            else {
                // Single column: for example, an inner height of 100 and rows 30 high fit 3 rows,
                // so the height becomes 90 and item 2 gets the ellipsis. If no row fits, item 0
                // gets it.
                int maxPaintElem = Math.min(getItemCount(), innerCY / row_cy);
                if (maxPaintElem > 0) {
                    height = maxPaintElem * row_cy;
                    maxPaintElem = maxPaintElem - 1;  // show an ellipsis on the last item that fits
                }
                else {
                    // none fit, so just show the ellipsis
                    maxPaintElem = 0;
                }
                getItem(maxPaintElem).setDisplayElipse(true);
            }
        }
        else {
            // Horizontal: the rows that fit in 50% of the inner height set the height, and tiling
            // by the current width gives the columns used to find the last visible item. If no row
            // fits, the height is set to that limit, and a multi-row legend marks the last item of
            // the first row.
            maxSize = innerCY * kMaxHorzLegendHeight / 100;

            // Find the tiling most likely for legend too many elem for max size.
            int maxPaintElem = Math.min(getItemCount(), maxSize / row_cy);
            if (maxPaintElem > 0) {
                height = maxPaintElem * row_cy;
                Point tmpPt2 = m_painter.getGlobalPoint();
                tile(true, width, tmpPt2);
                getItem(Math.min(maxPaintElem * tmpPt2.x, getItemCount()) - 1).setDisplayElipse(true);  // show an ... for this elem
                m_painter.releaseGlobalPoint();
            }
            else {
                height = maxSize;

                // Find the tiling most likely for legend too many elem for available space.
                boolean bOneRow = (m_totalItemSize.cx <= width);
                if (!bOneRow) {
                    Point tmpPt2 = m_painter.getGlobalPoint();
                    tile(true, width, tmpPt2);
                    getItem(tmpPt2.x - 1).setDisplayElipse(true);
                    m_painter.releaseGlobalPoint();
                }
            }
        }
    }

    public void setFontItemHeight(int which, int height) {
        getItem(which).setFontHeightLayout(height);
    }

}
