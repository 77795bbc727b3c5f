/*
 * Builds and caches the cell Format objects for a pivot range. For each cell it works out a border
 * type for each side, a button flag, a centering flag and a value format, from the cell's area,
 * its position against the range bounds and the first data row and column, and the auto-format
 * style. These seven values fold into one mixed-radix index into an array of Formats, and a
 * missing entry is built once from the book's default format. init must run before any lookup, and
 * clear stops value format indexing and empties the cache.
 */
package com.f1j.ss.pivot;

import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.PaletteColorImpl;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.ss.BookImpl;
import com.f1j.ss.TArea;
import com.f1j.ss.styles.Border;
import com.f1j.ss.styles.BorderStyleImpl;
import com.f1j.ss.styles.SingleBorder;
import com.f1j.util.ValueFormat;

/**
 * Per-range helper: the cache indices depend on this book's value format set and the style flags
 * set by init, so an instance belongs to one PivotRangeImpl.
 */
final public class FormatFactory extends com.f1j.util.Debug
{
    /**
     * Border type codes; each is an index into s_borderStyles and s_borderColors and a base-3
     * digit in getIndex, so any new code must also raise kBorderTypes and extend both tables.
     */
    private static final int kBorderNone = 0;
    private static final int kBorderThin = 1;
    private static final int kBorderHideGridline = 2;
    private static final int kBorderTypes = 3;
    /**
     * None maps to the NONE style, while Thin and HideGridline both use THIN and differ only in
     * the colour picked from s_borderColors.
     */
    private static final BorderStyleImpl[] s_borderStyles
        = {BorderStyleImpl.NONE, BorderStyleImpl.THIN, BorderStyleImpl.THIN};
    /**
     * Colour per border type, in the same order as s_borderStyles; HideGridline draws its thin
     * line in UIColor.window.
     */
    private static final ColorImpl[] s_borderColors
        = { UIColor.windowText, new PaletteColorImpl(8), UIColor.window };

    /**
     * Button codes, used as a base-2 digit in getIndex; any code other than kButtonNone marks the
     * Format as a pivot range button.
     */
    private static final int kButtonNone = 0;
    private static final int kButtonNormal = 1;
    private static final int kButtonTypes = 2;

    private PivotRangeImpl m_pivotRange;
    private BookImpl m_book;
    /**
     * Format cache addressed by getIndex; entries stay null until first requested, and the array
     * grows when the value format set grows.
     */
    private com.f1j.ss.styles.Format[] m_formats;
    /**
     * Set in init from the row area's indentation; outline mode suppresses header centering and
     * changes several border choices to HideGridline.
     */
    private boolean m_bOutline;

    /**
     * One of the eFormat constants, chosen in init from the range's AutoFormat; every border rule
     * below branches on it.
     */
    private short m_eFormat;
    /**
     * True only when init was asked to center headers and the row area is not indented.
     */
    private boolean m_bCenterHeaders;
    private static final short eFormatNone = 0;
    private static final short eFormatClassic = 1;
    private static final short eFormatTable = 2;
    private static final short eFormatReport = 3;

    /**
     * Scratch output of a single getFormat call: reset at its start, overwritten by setRowBorders
     * and setColBorders, then read as the four border digits of the cache key.
     */
    private int m_nTopBorder;
    private int m_nLeftBorder;
    private int m_nBottomBorder;
    private int m_nRightBorder;

    /**
     * Sizes the cache for the value format set as it is now; init must still be called before
     * getFormat.
     */
    FormatFactory(PivotRangeImpl pivotRange)
    {
        m_pivotRange = pivotRange;
        m_book = m_pivotRange.getBook();
        m_formats = new com.f1j.ss.styles.Format[getRequiredFormatArraySize()];
    }

    /**
     * Must run before getFormat, since the format style and outline flag read there are set here,
     * and value format indexing is started so getIndexerIndex yields usable indices.
     */
    void init(boolean bCenterHeaders)
    {
        m_bOutline = m_pivotRange.getRowArea().isIndented();

    // value format indexer
        m_book.getStyleSheetImpl().getValueFormatSet().startIndexing(
            com.f1j.util.IdentityIndexer.getInstance());

    // determine auto format type
        AutoFormat autoFormat = m_pivotRange.getAutoFormat();
        // Report is tested first, then Table, then None; anything else is expected to be Classic,
        // which only the assertion checks.
        if (autoFormat.isReport())
        {
            m_eFormat = eFormatReport;
        }
        else if (autoFormat.isTable())
        {
            m_eFormat = eFormatTable;
        }
        else if (autoFormat.isNoneType())
        {
            m_eFormat = eFormatNone;
        }
        else
        {
            assert(autoFormat.isClassic());
            m_eFormat = eFormatClassic;
        }

        // header settings (outline not centered)
        m_bCenterHeaders = (bCenterHeaders && !m_bOutline);
    }

    /**
     * Pairs with init: stops the indexing it started and nulls every cached Format, so the next
     * lookups rebuild them.
     */
    void clear()
    {
        m_book.getStyleSheetImpl().getValueFormatSet().stopIndexing(
            com.f1j.util.IdentityIndexer.getInstance());
        java.util.Arrays.fill(m_formats, null);  // clear the existing format array
    }

    /**
    *  calculates the unique format index
    * */
    private int getIndex(int valueFormatIndex, int nTopType, int nLeftType,
        int nBottomType, int nRightType, int nButtonType,
        int nCenterType)
    {
        // Mixed-radix encoding: value format index, four base-3 border digits, a base-2 button
        // digit and a base-2 center digit. Example: index 2, borders 1,0,0,2, button 1, center 0
        // gives 2→7→21→63→191→383→766.
        int nR = valueFormatIndex;
        nR = nR*kBorderTypes + nTopType;
        nR = nR*kBorderTypes + nLeftType;
        nR = nR*kBorderTypes + nBottomType;
        nR = nR*kBorderTypes + nRightType;
        nR = nR*kButtonTypes + nButtonType;
        // The center digit is 0 or 1, so each value format owns 3*3*3*3*2*2 = 324 consecutive
        // slots.
        nR = nR*2 + nCenterType;
        return nR;
    }

    /**
     * Uses the value format's indexer index, which comes from the indexing started in init.
     */
    private int getIndex(ValueFormat valueFormat, int nTopType, int nLeftType,
        int nBottomType, int nRightType, int nButtonType,
        int nCenterType)
    {
        // Lookups stay in range only while this index is below the value format set size used for
        // the array length.
        int indexerIndex = valueFormat.getIndexerIndex();
        return getIndex(indexerIndex, nTopType, nLeftType, nBottomType,
            nRightType, nButtonType, nCenterType);
    }

    /**
     * Encoding the set size with all other digits zero gives size*324, one past the largest key
     * for any index below size; for example 5 value formats need 1620 slots.
     */
    private int getRequiredFormatArraySize()
    {
        return getIndex(m_book.getStyleSheetImpl().getValueFormatSet().size(),
            0, 0, 0, 0, 0, 0);
    }

    /**
     * returns the cached Format for the specified arguments, creating and
     * caching it on first use.
     */
    private com.f1j.ss.styles.Format getFormat(ValueFormat valueFormat, int nTopType,
        int nLeftType, int nBottomType, int nRightType, int nButtonType,
        int nCenterType)
    {
        // The value format set can grow after construction, so the required length is recomputed
        // here and existing entries are copied into the larger array before indexing.
        if (getRequiredFormatArraySize() > m_formats.length)
        {
            final com.f1j.ss.styles.Format[] ar = new com.f1j.ss.styles.Format[getRequiredFormatArraySize()];
            System.arraycopy(m_formats, 0, ar, 0, m_formats.length);
            m_formats = ar;
        }

        int index = getIndex(valueFormat, nTopType, nLeftType, nBottomType,
            nRightType, nButtonType, nCenterType);
        // A null slot means this combination has not been built yet; later calls with the same
        // arguments return the same Format object.
        com.f1j.ss.styles.Format ret = m_formats[index];
        if (ret == null)
        {
            // Make copy of the default format
            com.f1j.ss.styles.Format fmt = m_book.getDefaultFormat()
                .clone(m_book.getNullCopyInfo());
            fmt.setValueFormat(valueFormat);

            // The border is cloned too, so setting the four sides leaves the default format's
            // border unchanged.
            Border border = fmt.getBorder()
                .clone(m_book.getNullCopyInfo());
            // Each side's border type picks both the line style and the colour from the two static
            // tables.
            border.setTop(new SingleBorder(s_borderStyles[nTopType], s_borderColors[nTopType]));
            border.setLeft(new SingleBorder(s_borderStyles[nLeftType], s_borderColors[nLeftType]));
            border.setBottom(new SingleBorder(s_borderStyles[nBottomType], s_borderColors[nBottomType]));
            border.setRight(new SingleBorder(s_borderStyles[nRightType], s_borderColors[nRightType]));
            // The border stored on the Format is the one returned by the style sheet's addIfNew,
            // not necessarily the local clone.
            fmt.setBorder(m_book.getStyleSheetImpl().addIfNew(border));
            fmt.setIsPivotRangeButton(nButtonType != kButtonNone);
            // Any nonzero center digit sets horizontal alignment value 2; a zero digit keeps the
            // default format's alignment.
            if (nCenterType != 0)
            {
                fmt.setHorizontalAlignment((short)2);
            }
            // The Format registered through the book is what gets cached and returned.
            m_formats[index] = m_book.newFormat(fmt);
            ret = m_formats[index];
        }

        return ret;
    }

    /**
     * Sets the top border, and the bottom border on the last row, for a row-area or data cell in
     * Table and Classic styles; other styles leave the fields as reset by getFormat.
     */
    private void setRowBorders(int nRow, int nCol)
    {
        if ((m_eFormat == eFormatTable) || (m_eFormat == eFormatClassic))
        {
            TArea bounds = m_pivotRange.getBounds();
            final int firstDataRow = m_pivotRange.getFirstDataRow();
            final int firstDataColumn = m_pivotRange.getFirstDataColumn();

            // Row-header columns use their own column; data columns are clamped to the last
            // row-header column, so their offset from the range's first column is the deepest row
            // field.
            int dataLineItem;
            if (nCol < firstDataColumn)
            {
                dataLineItem = nCol;
            }
            else
            {
                dataLineItem = firstDataColumn - 1;
            }
            // The first data row always gets a thin top line; later rows look at their row line
            // item.
            if (nRow == firstDataRow)
            {
                m_nTopBorder = kBorderThin;
            }
            else if (m_pivotRange.getRowArea().getNumLineItems() > 0)
            {
                LineItem lineItem = m_pivotRange.getRowArea().getLineItem(nRow - firstDataRow);
                LineItem baseLineItem = lineItem;
                // In outline mode the border is decided by hidden detail via shouldHaveBorder, not
                // only by how many leading fields repeat the previous row.
                if (m_bOutline )
                {
                    short lineItemType = lineItem.getType();
                    // For a line item of type 0 or 14, or a block total, the preceding line item
                    // is used instead; this branch is reached only after the first data row, so
                    // that entry exists.
                    if ((lineItemType == 0) ||
                        (lineItemType == 14) ||
                        lineItem.isBlockTotal())
                    {
                        lineItem = m_pivotRange.getRowArea().getLineItem(nRow - firstDataRow - 1);
                        lineItemType = lineItem.getType();
                    }
                    // A base item of type 14 is judged by the preceding item, any other by itself;
                    // if that fails and the preceding item is not type 14, it is tried as well.
                    boolean hasTopBorder = shouldHaveBorder(baseLineItem.getType() == 14 ?
                        lineItem : baseLineItem, dataLineItem, firstDataColumn, bounds);
                    if (!hasTopBorder && lineItemType != 14)
                    {
                        hasTopBorder = shouldHaveBorder(lineItem, dataLineItem, firstDataColumn,
                            bounds);
                    }
                    // Without a border from hidden detail, type 0 and 14 items, block totals and
                    // items whose adjusted view index lies past this column get HideGridline; the
                    // rest get a thin line.
                    if (hasTopBorder)
                    {
                        m_nTopBorder = kBorderThin;
                    }
                    else if ((lineItemType == 0) ||
                            (lineItemType == 14) ||
                            lineItem.isBlockTotal() ||
                            (lineItem.getAdjustedMaxViewIndex() > (dataLineItem - bounds.getCol1() + 1)))
                    {
                        m_nTopBorder = kBorderHideGridline;
                    }
                    else
                    {
                        m_nTopBorder = kBorderThin;
                    }
                }
                else if (lineItem.isGrandTotal())
                {
                    // A grand total row always starts with a thin line in non-outline layouts.
                    m_nTopBorder = kBorderThin;
                }
                else
                {
                    // Identical is compared with the column offset. Example: first column 0, first
                    // data column 3, nCol 1: offset 1, so identical 1 gives Thin and 2 gives
                    // HideGridline; in data columns the offset is 2 and identical 2 gives None.
                    int identical = lineItem.getIdentical();
                    if (dataLineItem == (firstDataColumn - 1))
                    {
                        m_nTopBorder = (identical < (dataLineItem - bounds.getCol1()))
                            ? kBorderThin : kBorderNone;
                    }
                    else
                    {
                        m_nTopBorder = (identical <= (dataLineItem - bounds.getCol1()))
                            ? kBorderThin : kBorderHideGridline;
                    }
                    if (m_bOutline &&
                        (m_nTopBorder == kBorderThin) &&
                        (identical == 0) &&
                        lineItem.isSubtotal())
                    {
                        final LineItem nextLineItem = m_pivotRange.getRowArea()
                            .getLineItem(nRow - firstDataRow - 1);
                        final int lineItemColumn =
                            (dataLineItem - bounds.getCol1()) + 1;
                        if ((m_bOutline && (firstDataColumn <= 2)) ||
                            (nextLineItem.isIndentedData() &&
                            (nextLineItem.getAdjustedMaxViewIndex() != lineItemColumn) &&
                            (nCol < lineItemColumn)))
                        {
                            m_nTopBorder = kBorderNone;
                        }
                    }
                }
                // When the column area has fewer line items than fields, cells at or past the
                // line-item count lose their top line (HideGridline in outline mode, None
                // otherwise), even after the first-data-row rule.
                int numLineItems = m_pivotRange.getColumnArea().getNumLineItems();
                if ((numLineItems < m_pivotRange.getColumnArea().getFieldCount()) &&
                    ((nCol - firstDataColumn) >= numLineItems))
                {
                    m_nTopBorder = (m_bOutline) ? kBorderHideGridline : kBorderNone;
                }
            }
            // The last row of the range always closes with a thin bottom line.
            if (nRow == bounds.getRow2())
            {
                m_nBottomBorder = kBorderThin;
            }
        }
    }

    /**
     * Same identical-versus-offset test as setRowBorders, strict for data columns and inclusive
     * for row-header columns, but a passing line item also needs an element with hidden detail.
     */
    private boolean shouldHaveBorder(final LineItem lineItem, final int dataLineItem,
        final int firstDataColumn, final TArea bounds)
    {
        boolean shouldHaveBorder;
        final int identical = lineItem.getIdentical();
        final int lineItemColumn = dataLineItem - bounds.getCol1();
        if (dataLineItem == (firstDataColumn - 1))
        {
            shouldHaveBorder = (identical < lineItemColumn);
        }
        else
        {
            shouldHaveBorder = (identical <= lineItemColumn);
        }
        if (shouldHaveBorder)
        {
            shouldHaveBorder = lineItemHasHiddenDetail(lineItem);
        }
        return shouldHaveBorder;
    }

    /**
     * Returns true on the first element that is an ItemImpl with hidden detail; other AbstractItem
     * kinds and empty line items give false.
     */
    private boolean lineItemHasHiddenDetail(final LineItem lineItem)
    {
        final int numElements = lineItem.getNumElements();
        if (numElements > 0)
        {
            for (int i = 0; i < numElements; i++)
            {
                final AbstractItem ai = lineItem.getElement(i);
                if (ai instanceof ItemImpl)
                {
                    final ItemImpl item = (ItemImpl) ai;
                    if (item.hasHiddenDetail())
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sets left and right borders, and in some cases the top border, for column-area and data
     * cells in Table and Classic styles, after setRowBorders when both run.
     */
    private void setColBorders(int nRow, int nCol)
    {
        final int firstDataRow = m_pivotRange.getFirstDataRow();
        final int firstDataColumn = m_pivotRange.getFirstDataColumn();

        // In Report and Table styles a data cell on a blank row line returns here, so the borders
        // already set for it stay as they are.
        if (((m_eFormat == eFormatReport) || (m_eFormat == eFormatTable)) &&
            (m_pivotRange.getRowArea().getNumLineItems() > 0) &&
            (nRow >= firstDataRow) && (nCol >= firstDataColumn))
        {
            LineItem l = m_pivotRange.getRowArea().getLineItem(nRow-firstDataRow);
            if (l.isBlankLine())
            {
                return;
            }
        }
        if ((m_eFormat == eFormatTable) || (m_eFormat == eFormatClassic))
        {

            TArea bounds = m_pivotRange.getBounds();
            // Offset of the column from the first data column, used as the index into the column
            // area's line items.
            int lineItemNum = nCol - firstDataColumn;
            final int numLineItems = m_pivotRange.getColumnArea().getNumLineItems();
            if (nCol == firstDataColumn)
            {
                m_nLeftBorder = kBorderThin;
            }
            else if (numLineItems > 0)
            {
                // Columns past the last column line item get a thin left line only at the first
                // such column; further ones get HideGridline in outline mode and None otherwise.
                if (lineItemNum >= numLineItems)
                {
                    if (nRow == firstDataRow)
                    {
                        m_nTopBorder = kBorderThin;
                    }
                    m_nLeftBorder = (lineItemNum == numLineItems)
                        ? kBorderThin : (m_bOutline)
                        ? kBorderHideGridline : kBorderNone;
                }
                else
                {
                    // First row of the column headers: one header row per column field directly
                    // above the first data row. Example: first data row 5 and 2 column fields give
                    // 3.
                    final int header_top = firstDataRow
                        - m_pivotRange.getColumnArea().getFieldCount();
                    // Data rows are clamped to the last header row, mirroring the column clamp in
                    // setRowBorders.
                    final int dataRow = (nRow < firstDataRow)
                        ? nRow : firstDataRow - 1;
                    final LineItem lineItem = m_pivotRange.getColumnArea()
                        .getLineItem(nCol - firstDataColumn);
                    // A grand total column is boxed with thin lines on both sides.
                    if (lineItem.isGrandTotal())
                    {
                        m_nLeftBorder = kBorderThin;
                        m_nRightBorder = kBorderThin;
                    }
                    else
                    {
                        final int identical = lineItem.getIdentical();
                        // Example with header_top 3 on header row 3: offset 0, so identical 0
                        // gives Thin and 1 gives HideGridline; on data rows the offset is 1 and
                        // the test is strict, so only identical 0 gives Thin.
                        if (dataRow == (firstDataRow - 1))
                        {
                            m_nLeftBorder =
                                (identical < (dataRow - header_top)) ?
                                kBorderThin : kBorderNone;
                        }
                        else
                        {
                            m_nLeftBorder =
                                (identical <= (dataRow - header_top)) ?
                                kBorderThin : kBorderHideGridline;
                        }

                        // In row-header columns of data rows, a thin left line is dropped when
                        // that row's line item is a subtotal or its first element is not showing
                        // detail.
                        if ((nCol < firstDataColumn) &&
                            (m_nLeftBorder == kBorderThin) &&
                            (nRow >= firstDataRow))
                        {
                            LineItem l = m_pivotRange.getRowArea()
                                .getLineItem(nRow-firstDataRow);
                            if (l.isSubtotal() || !safeIsShowingDetail(l))
                            {
                                m_nLeftBorder = kBorderNone;
                            }
                        }
                    }
                }
            }
            // The last column of the range always closes with a thin right line.
            if (nCol == bounds.getCol2())
            {
                m_nRightBorder = kBorderThin;
            }
        }
    }

    /**
     * Returns false for an empty line item or a summary first element, so isShowingDetail is only
     * asked of a non-summary item.
     */
    private boolean safeIsShowingDetail(final LineItem l)
    {
        if (l.getNumElements() > 0)
        {
            final AbstractItem item = l.getElement(0);
            if (!item.isSummary())
            {
                return item.isShowingDetail();
            }
        }
        return false;
    }

    /**
     * The overloads pass null for whichever of field and value format is omitted; the main method
     * then derives them from the cell's area.
     */
    com.f1j.ss.styles.Format getFormat(int nRow, int nCol)
    {
        return getFormat(nRow, nCol, null, null);
    }

    com.f1j.ss.styles.Format getFormat(int nRow, int nCol, ValueFormat inValueFormat)
    {
        return getFormat(nRow, nCol, null, inValueFormat);
    }

    com.f1j.ss.styles.Format getFormat(int nRow, int nCol, PivotField inField)
    {
        return getFormat(nRow, nCol, inField, null);
    }

    /**
     *  returns the format for the specified arguments. If ValueFormat is
     *  not specifed (alt null) then the value format associated with the
     *  field (or dataField) is used.
     * */
    com.f1j.ss.styles.Format getFormat(int nRow, int nCol, PivotField field,
        ValueFormat valueFormat)
    {
        // Both checks are assertions only: the cell must lie in the pivot region, and an explicit
        // value format must already belong to the book's value format set.
        assert(m_pivotRange.getRegion().contains(nRow, nCol));

        assert(((valueFormat == null) ||
            m_book.getStyleSheetImpl().getValueFormatSet().containsRef(valueFormat)));

        TArea bounds = m_pivotRange.getBounds();
        final int firstDataRow = m_pivotRange.getFirstDataRow();
        final int firstDataColumn = m_pivotRange.getFirstDataColumn();
        // A null area means the cell lies in the range but in none of its areas; that cell is
        // styled only from its position against the bounds.
        final AreaImpl area = m_pivotRange.getArea(nRow, nCol);

        // initialize output
        m_nTopBorder = kBorderNone;
        // The border fields are instance state shared with the helpers, so they are reset on every
        // call before any branch can write them.
        m_nLeftBorder = kBorderNone;
        m_nBottomBorder = kBorderNone;
        m_nRightBorder = kBorderNone;
        int nButtonType = kButtonNone;
        int nCenterType = 0;

        // null field is passed in when this method is called from the Format(,) method
        if (field == null)
        {
            // With no field given, it is looked up through the cell's area; cells outside every
            // area keep a null field.
            field = (area == null) ? null :
                area.getField(nRow, nCol);
        }
        else
        {
            assert(field == m_pivotRange.getField(nRow, nCol));
        }
        // The FieldImpl cast is kept only for the page-area branch, which needs getPageItem.
        final FieldImpl impl =
            (field instanceof FieldImpl) ? (FieldImpl)field : null;

        if (area == null)
        {
            switch (m_eFormat)
            {
                case eFormatNone:
                    break;

                case eFormatReport:
                    // Report draws no outer frame: every line except the range's top row and left
                    // column becomes HideGridline.
                    if (nRow != bounds.getRow1())
                    {
                        m_nTopBorder = kBorderHideGridline;
                    }
                    if (nCol != bounds.getCol1())
                    {
                        m_nLeftBorder = kBorderHideGridline;
                    }
                    break;

                case eFormatTable:
                    if (nRow == bounds.getRow1())
                    {
                        m_nTopBorder = kBorderThin;
                    }
                    else
                    {
                        m_nTopBorder = kBorderHideGridline;
                    }
                    if (nCol == bounds.getCol1())
                    {
                        m_nLeftBorder = kBorderThin;
                    }
                    else
                    {
                        m_nLeftBorder = kBorderHideGridline;
                    }
                    break;

                case eFormatClassic:
                    // Classic also marks the top-left cell as a button when the data area holds
                    // exactly one summary.
                    if ((nRow == bounds.getRow1()) &&
                        (nCol == bounds.getCol1()) &&
                        (m_pivotRange.getDataArea().getSummaryCount() == 1))
                    {
                        nButtonType = kButtonNormal;
                    }
                    if (nRow == bounds.getRow1())
                    {
                        m_nTopBorder = kBorderThin;
                    }
                    else
                    {
                        m_nTopBorder = kBorderHideGridline;
                    }
                    if (nCol == bounds.getCol1())
                    {
                        m_nLeftBorder = kBorderThin;
                    }
                    else
                    {
                        m_nLeftBorder = kBorderHideGridline;
                    }
                    break;
            }
            // always center header row and column
            if (m_bCenterHeaders)
            {
                nCenterType = 1;
            }
        }
        else
        {
            // The existing comments name the area types: 1 row, 2 column, 3 page, 4 data; any
            // other value leaves the reset borders.
            switch (area.getType())
            {
                case 1: // row area
                    // With neither row fields nor summaries, the row area gets only a frame: thin
                    // on the first data row, the first range column and the last row, HideGridline
                    // elsewhere.
                    if ((m_pivotRange.getRowArea().getFieldCount() == 0) &&
                        ((m_pivotRange.getDataArea().getSummaryCount() == 0)))
                    {
                        switch (m_eFormat)
                        {
                            case eFormatReport:
                                break;
                            case eFormatTable:
                            case eFormatClassic:
                                m_nTopBorder = kBorderHideGridline;
                                m_nLeftBorder = kBorderHideGridline;
                                m_nBottomBorder = kBorderHideGridline;
                                if (nRow == firstDataRow)
                                {
                                    m_nTopBorder = kBorderThin;
                                }
                                if (nCol == bounds.getCol1())
                                {
                                    m_nLeftBorder = kBorderThin;
                                }
                                if (nRow == bounds.getRow2())
                                {
                                    m_nBottomBorder = kBorderThin;
                                }
                                break;
                        }
                    }
                    else if (nRow == (firstDataRow - 1))
                    {
                        // 1 -- Row/Column area button/buttons (no line items)
                        switch (m_eFormat)
                        {
                            // The row just above the first data row holds the row field buttons;
                            // Classic flags them as buttons, Table only draws their lines.
                            case eFormatReport:
                                // nothing to do
                                break;
                            case eFormatTable:
                                m_nLeftBorder = kBorderThin;
                                m_nTopBorder = kBorderThin;
                                break;
                            case eFormatClassic:
                                m_nLeftBorder = kBorderThin;
                                m_nTopBorder = kBorderThin;
                                nButtonType = kButtonNormal;
                                break;
                        }
                    }
                    else if (m_pivotRange.getRowArea().getNumLineItems() > 0)
                    {
                        // The line item is indexed by the row's offset from the first data row.
                        LineItem lineItem = m_pivotRange.getRowArea()
                            .getLineItem(nRow - firstDataRow);
						// Top and bottom borders come from setRowBorders; the switch below only
						// sets the left border.
						setRowBorders(nRow, nCol);
                        switch (m_eFormat)
                        {
                            case eFormatReport:
                                // nothing to do
                                break;
                            case eFormatTable:
                            case eFormatClassic:
                                // The first range column is always thin on the left; otherwise
                                // block totals, then blank, subtotal and grand total rows, then
                                // ordinary items each have their own rule.
                                if (nCol == bounds.getCol1())
                                {
                                    m_nLeftBorder = kBorderThin;
                                }
                                else if (lineItem.isBlockTotal())
                                {
									// Block total rows draw a thin left line only in non-outline
									// layouts from the last row-header column onward.
									m_nLeftBorder = (m_bOutline ||
										(nCol < (firstDataColumn -1)) ?
											kBorderHideGridline : kBorderThin);
                                }
                                else if (lineItem.isBlankLine() ||
                                    lineItem.isSubtotal() ||
                                    lineItem.isGrandTotal())
                                {
                                    // Blank, subtotal and grand total rows lose the left line from
                                    // the column at the adjusted view index onward, or everywhere
                                    // in outline mode.
                                    m_nLeftBorder = (m_bOutline ||
                                        (lineItem.getAdjustedMaxViewIndex() <= (nCol - bounds.getCol1())) ?
                                            kBorderHideGridline : kBorderThin);
                                }
                                else
                                {
                                    // For ordinary rows the element under this column decides:
                                    // null items, and non-summary items at or past the adjusted
                                    // view index, get HideGridline.
                                    AbstractItem item = lineItem.getElement(nCol - bounds.getCol1());
                                    m_nLeftBorder = (m_bOutline ||
                                        item.isNullItem() ||
                                        (!item.isSummary() &&
                                        (lineItem.getAdjustedMaxViewIndex() <= (nCol - bounds.getCol1())))) ?
                                            kBorderHideGridline : kBorderThin;
                                }
                                break;
                        }
                        // The row field's value format is used only for columns from the identical
                        // count up to, not including, the max view index. Example: identical 1 and
                        // max view index 3 use it for offsets 1 and 2; other offsets keep null and
                        // fall back to the default.
                        if ((valueFormat == null) &&
                            (lineItem.getIdentical() <= (nCol - bounds.getCol1()))
                             && (lineItem.getMaxViewIndex() > (nCol - bounds.getCol1())))
                        {
                            PivotField fld = m_pivotRange.getRowArea().getField(
                                nCol - bounds.getCol1());
                            if (!fld.isSummary())
                            {
                                // should we distinguish between accessor and
                                // mutator valueFormat ?
                                valueFormat = fld.getValueFormat(true);
                            }
                        }
                    }
                    else
                    {
                        // 1 -- second row (data area only)
                        switch (m_eFormat)
                        {
                            case eFormatReport:
                                // nothing to do
                                break;
                            case eFormatTable:
                            case eFormatClassic:
                                // With summaries but no row line items the data-only row is
                                // expected to be the single last row, so it is boxed top and
                                // bottom.
                                assert(nRow == firstDataRow);
                                assert(nRow == bounds.getRow2());
                                m_nTopBorder = kBorderThin;
                                m_nLeftBorder = (nCol == bounds.getCol1())
                                    ? kBorderThin : kBorderHideGridline;
                                m_nBottomBorder = kBorderThin;
                                break;
                        }
                    }
                    // always center header row and column
                    if (m_bCenterHeaders)
                    {
                        nCenterType = 1;
                    }
                    break;

                case 2: // column area

                    //  always center header row and column
                    if (m_bCenterHeaders)
                    {
                        nCenterType = 1;
                    }
                    // Column headers occupy numFields rows ending just above the first data row,
                    // and headerLineItem is the column's offset from the first data column.
                    int numFields = m_pivotRange.getColumnArea().getFieldCount();
                    int nColHeaderTop = firstDataRow - numFields;
                    int headerLineItem = nCol - firstDataColumn;
                    int numLineItems = m_pivotRange.getColumnArea().getNumLineItems();
                    int maxIndex = numLineItems -1;
                    // Without column fields or summaries the column area gets only a frame: thin
                    // at the top row, the first data column and the last column.
                    if ((numFields == 0) &&
                        (m_pivotRange.getDataArea().getSummaryCount() == 0))
                    {
                        switch (m_eFormat)
                        {
                            case eFormatReport:
                                break;
                            case eFormatTable:
                            case eFormatClassic:
                                m_nTopBorder = kBorderHideGridline;
                                m_nLeftBorder = kBorderHideGridline;
                                m_nRightBorder = kBorderHideGridline;
                                if (nRow == bounds.getRow1())
                                {
                                    m_nTopBorder = kBorderThin;
                                }
                                if (nCol == firstDataColumn)
                                {
                                    m_nLeftBorder = kBorderThin;
                                }
                                if (nCol == bounds.getCol2())
                                {
                                    m_nRightBorder = kBorderThin;
                                }
                                break;
                        }
                    }
                    else if (nRow < nColHeaderTop)
                    {
                        // 1 -- row area buttons
                        switch (m_eFormat)
                        {
                            case eFormatReport:
                                // nothing to do
                                break;
                            case eFormatTable:
                                m_nTopBorder = kBorderThin;
                                m_nLeftBorder =
                                    (nCol == firstDataColumn) ? kBorderThin :
                                    kBorderHideGridline;
                                if (nCol == bounds.getCol2())
                                {
                                    m_nRightBorder = kBorderThin;
                                }
                                break;
                            case eFormatClassic:
                                m_nTopBorder = kBorderThin;
                                // Classic marks columns at offsets below the field count as
                                // buttons in the rows above the headers.
                                if (headerLineItem < numFields)
                                {
                                    nButtonType = kButtonNormal;
                                }
                                m_nLeftBorder = (nCol == firstDataColumn)
                                    ? kBorderThin : kBorderHideGridline;
                                if (nCol == bounds.getCol2())
                                {
                                    m_nRightBorder = kBorderThin;
                                }
                                break;
                        }
                        // In both framed styles the column just past the last line item gets a
                        // thin left line when within the field count, and the last line-item
                        // column a thin right line.
                        if ((m_eFormat == eFormatTable) || (m_eFormat == eFormatClassic))
                        {
                            if (headerLineItem < numFields)
                            {
                                if (headerLineItem == numLineItems)
                                {
                                    m_nLeftBorder = kBorderThin;
                                }
                            }
                            if (headerLineItem == maxIndex)
                            {
                                m_nRightBorder = kBorderThin;
                            }
                        }
                    }
                    else if (numLineItems > 0)
                    {
                        // 1 -- data area headers
                        if (headerLineItem >= numLineItems)
                        {
                            // Columns past the last line item: rows above the last header row get
                            // a thin left line at the first data column or the first such column;
                            // in outline mode the last header row gets it at that first column
                            // only.
                            switch (m_eFormat)
                            {
                                case eFormatReport:
                                    // nothing to do
                                    break;
                                case eFormatTable:
                                    m_nTopBorder = kBorderHideGridline;
                                case eFormatClassic:
                                    // for form, no border between summary print
                                    // area and summary labels
                                    m_nTopBorder = kBorderHideGridline;
                                    if (nRow < (firstDataRow-1))
                                    {
                                        m_nLeftBorder =
                                            (nCol == firstDataColumn) ||(headerLineItem == numLineItems) ?
                                            kBorderThin : kBorderHideGridline;
                                    }
                                    else if (m_bOutline && (nRow == (firstDataRow-1)) && headerLineItem == numLineItems)
                                    {
                                            m_nLeftBorder = kBorderThin;
                                    }
                                    if (nCol == bounds.getCol2())
                                    {
                                        m_nRightBorder = kBorderThin;
                                    }
                                    break;
                            }
                        }
                        else
                        {
                            // The line item is indexed by the column's offset from the first data
                            // column.
                            LineItem lineItem = m_pivotRange.getColumnArea()
                                .getLineItem(headerLineItem);
							// Left and right borders come from setColBorders; the switch below
							// then sets the top border, overriding any top value written there.
							setColBorders(nRow, nCol);
                            switch (m_eFormat)
                            {
                                case eFormatReport:
                                    // nothing to do
                                    break;
                                case eFormatTable:
                                case eFormatClassic:
                                  // The first header row is always thin on top, and block totals
                                  // get a thin top line only on the last header row.
                                  if (nRow == nColHeaderTop)
                                  {
                                        // first row of the column headers
                                        m_nTopBorder = kBorderThin;
                                  }
                                  else if (lineItem.isBlockTotal())
                                  {
                                        m_nTopBorder = (nRow < (firstDataRow-1)) ?
                                            kBorderHideGridline : kBorderThin;
                                  }
                                  else
                                  {
                                        // Otherwise header rows at or past the adjusted view index
                                        // get HideGridline. Example: header top 2 and adjusted
                                        // index 1 make rows 3 and later HideGridline and row 2
                                        // thin.
                                        m_nTopBorder = (lineItem.getAdjustedMaxViewIndex() <= (nRow - nColHeaderTop)) ?
                                            kBorderHideGridline : kBorderThin;
                                  }
                                  break;
                            }
                            // Same rule as the row area, applied along header rows: the column
                            // field at this row's offset supplies the value format.
                            if ((valueFormat == null) &&
                                (lineItem.getIdentical() <= (nRow - nColHeaderTop)) &&
                                (lineItem.getMaxViewIndex() > (nRow - nColHeaderTop)))
                            {
                                PivotField fld = m_pivotRange.getColumnArea().getField(
                                    nRow - nColHeaderTop);
                                if (!fld.isSummary())
                                {
                                    // should we distinguish between accessor and
                                    // mutator valueFormat?
                                    valueFormat = fld.getValueFormat(true);
                                }
                            }
                        }
                        break;
                    }
                    else
                    {
                        // 1 -- column area header w/no line items (but there
                        // are fields)
                        switch (m_eFormat)
                        {
                            case eFormatReport:
                                // nothing to do
                                break;
                            case eFormatTable:
                            case eFormatClassic:
                                // With column fields but no line items, the headers get
                                // HideGridline tops and thin lines only at the first data column
                                // and the last column.
                                m_nTopBorder = kBorderHideGridline;
                                m_nLeftBorder =
                                    (nCol == firstDataColumn) ? kBorderThin :
                                    kBorderHideGridline;
                                if (nCol == bounds.getCol2())
                                {
                                    m_nRightBorder = kBorderThin;
                                }
                                break;
                        }
                        break;
                    }
                    break;

                case 3: // page area
                    // Cells inside the page area's cell block are boxed with thin lines on all
                    // four sides; those within the field labels are also buttons, and the value
                    // format lookup below is skipped.
                    if (area.containsCell(nRow, nCol))
                    {
                        m_nRightBorder = kBorderThin;
                        m_nBottomBorder = kBorderThin;
                        m_nLeftBorder = kBorderThin;
                        m_nTopBorder = kBorderThin;
                        if (area.getFieldLabels().contains(nRow, nCol))
                        {
                            nButtonType = kButtonNormal;
                        }
                        break;
                    }
                    // Other page cells take the page field's own value format when the field is a
                    // FieldImpl with a page item and no value format was given.
                    if ((valueFormat == null) &&
                        (impl != null) && (impl.getPageItem() != null))
                    {
                        // Retrieve value format without following a reference
                        // to the base field, i.e. get actual value format.
                        valueFormat = field.getValueFormat(true);
                    }
                    break;

                case 4: // data area
                    // With no summaries the data area shows only a frame, so the summary count
                    // selects between full row and column rules and the framed empty block.
                    final int nDataFields = m_pivotRange.getDataArea().getSummaryCount();
                    // The data area's top-left corner, above the data rows and left of the data
                    // columns, is styled like a cell outside every area.
                    if ((nRow < firstDataRow) && (nCol < firstDataColumn))
                    {
                        switch (m_eFormat)
                        {
                            case eFormatClassic:
                                if ((nRow == bounds.getRow1()) &&
                                    (nCol == bounds.getCol1()) &&
                                    (nDataFields == 1))
                                {
                                    nButtonType = kButtonNormal;
                                }
                                if (nRow == bounds.getRow1())
                                {
                                    m_nTopBorder = kBorderThin;
                                }
                                else
                                {
                                    m_nTopBorder = kBorderHideGridline;
                                }
                                if (nCol == bounds.getCol1())
                                {
                                    m_nLeftBorder = kBorderThin;
                                }
                                else
                                {
                                    m_nLeftBorder = kBorderHideGridline;
                                }
                                break;
                        }
                        // always center header row and column
                        if (m_bCenterHeaders)
                        {
                            nCenterType = 1;
                        }
                        break;
                    }
                    else if (nDataFields > 0)
                    {
						// Row rules run first, then column rules, so setColBorders can override
						// the top border on the first data row and sets left and right.
						setRowBorders(nRow, nCol);
						setColBorders(nRow, nCol);
                        if ((valueFormat == null) && (field != null))
                        {
                            // Data cells use the field's no-argument value format accessor, unlike
                            // the header branches, which pass true.
                            valueFormat = field.getValueFormat();
                        }
                    }
                    else
                    {
                        // An empty data area is framed in Table and Classic styles: thin on its
                        // first and last row and column, HideGridline inside.
                        switch (m_eFormat)
                        {
                            case eFormatNone:
                                break;
                            case eFormatReport:
                                //nothing to do
                                break;
                            case eFormatTable:
                            case eFormatClassic:
                                m_nTopBorder = kBorderHideGridline;
                                m_nLeftBorder = kBorderHideGridline;
                                m_nBottomBorder = kBorderHideGridline;
                                m_nRightBorder = kBorderHideGridline;
                                if (nRow == firstDataRow)
                                {
                                    m_nTopBorder = kBorderThin;
                                }
                                if (nCol == firstDataColumn)
                                {
                                    m_nLeftBorder = kBorderThin;
                                }
                                if (nRow == bounds.getRow2())
                                {
                                    m_nBottomBorder = kBorderThin;
                                }
                                if (nCol == bounds.getCol2())
                                {
                                    m_nRightBorder = kBorderThin;
                                }
                                break;
                        }
                    }
                    break;
            }
        }
        // Every path that leaves the value format null ends with the book's default, so getIndex
        // always receives a value format.
        if (valueFormat == null)
        {
            valueFormat = m_book.getDefaultValueFormat();
        }
        // The border fields hold this call's final choices; the cached lookup builds the Format on
        // first use.
        return getFormat(valueFormat, m_nTopBorder, m_nLeftBorder,
            m_nBottomBorder, m_nRightBorder, nButtonType, nCenterType);
    }

    /**
     * Reports the outline flag set by the latest init call.
     */
    boolean isOutline()
    {
        return m_bOutline;
    }
}
