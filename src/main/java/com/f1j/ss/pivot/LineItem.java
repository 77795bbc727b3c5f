/*
 * Models one line of a pivot table's row or column area: an ordered run of elements (field items,
 * summaries or null items), a type (data, one subtotal function, grand total or blank line) and a
 * set of option flag bits. The constructor that takes a type sets the total flags from that type.
 * compare orders lines so that data lines and subtotals come first in element order, then block
 * totals, then grand totals. populateCells writes one line into the sheet, either as element
 * values through drawElements or as a single total title cell. On read, RWLineItemImpl fills
 * elements and counts, and finishRead must then run to derive maxViewIndex from them.
 */
package com.f1j.ss.pivot;

import com.obvivio.util.Debug;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.IndexArray;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;
import com.f1j.util.RscBase;
import com.f1j.util.SharedIndexObj;
import com.f1j.util.ValueFormat;

/**
 * A shared-index object, so copies are made by sharedNewInstance, which keeps only the type and an
 * empty element list, followed by sharedCopy, which fills in counts, flags and elements.
 */
public class LineItem extends SharedIndexObj {
    /**
     * Equals the number of eType constants, 0 through 14; kNumSortTypes below likewise equals the
     * eSortType constants 0 through 4.
     */
    static final int kNumTypes = 15;
    static final int kNumSortTypes = 5;
    /**
     * Count of leading elements. Data drawing starts at this index, a subtotal's label is placed
     * at this index, and it is read and written as the repeated items count.
     */
    private int m_identical;
    /**
     * Number of leading elements that take part in ordering, matching and drawing; finishRead
     * recomputes it after a read.
     */
    private int m_maxViewIndex;
    /**
     * Bit set built from the k...Mask constants and changed only through setOptionFlag or
     * setOptionFlags.
     */
    private int m_optionFlags;
    /**
     * Index of this line's summary in the data area; it is set only when several data fields share
     * the area, or through the RW interface.
     */
    private int m_summaryIndex;
    /**
     * One slot per view position; a slot holds an ItemImpl, a Summary or a null item.
     */
    private final AbstractItem.Array m_elements;
    /**
     * Reused buffer that is reinitialised with each title before it is passed to the sheet.
     */
    private CharBuffer m_cb = new CharBuffer();
    /**
     * Heads of two singly linked chains built by insert: m_nextSubGT for subtotals and grand
     * totals, m_nextBlock for block totals.
     */
    private LineItem m_nextSubGT;
    private LineItem m_nextBlock;
    private boolean m_hasBeenProcessed;
    private boolean m_isIndentedData;
    /**
     * Starts at -1 in the main constructor, as m_dataFieldOffset does.
     */
    private int m_partialIndex;
    private boolean m_isAccumulateData;
    private boolean m_eliminateAfterLayout;
    private boolean m_hasCalcItem;
    private int m_dataFieldOffset;
    /**
     * Position of the data-field summary received through RWLineItemImpl.setElement; -1 means
     * none, and finishRead swaps it into the element list.
     */
    private int m_summaryElementIndex = -1;
    public static final short eTypeData = 0;
    public static final short eTypeDefault = 1;
    public static final short eTypeSum = 2;
    public static final short eTypeCountA = 3;
    public static final short eTypeAverage = 4;
    public static final short eTypeMax = 5;
    public static final short eTypeMin = 6;
    public static final short eTypeProduct = 7;
    public static final short eTypeCount = 8;
    public static final short eTypeStdev = 9;
    public static final short eTypeStdevP = 10;
    public static final short eTypeVar = 11;
    public static final short eTypeVarP = 12;
    public static final short eTypeGrandTotal = 13;
    public static final short eTypeBlankLine = 14;
    /**
     * Fixed at construction; it is one of the eType constants.
     */
    private final short m_type;
    static final short eSortTypeData = 0;
    static final short eSortTypeSubtotal = 1;
    static final short eSortTypeBlankLine = 2;
    static final short eSortTypeBlock = 3;
    static final short eSortTypeGrand = 4;
    /**
     * Zero when built by the three-argument constructor.
     */
    private long m_hash;
    public static final int kMultiDataNameMask = 1;
    /**
     * Index i maps to type i + 2, so 0 gives eTypeSum and 10 gives eTypeVarP.
     */
    private static final short[] convertFieldSubtotalArray = {2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
    /**
     * Bit 0 plus bits 9 to 14 are used as flags; each setter below sets or clears exactly one of
     * these bits.
     */
    public static final int kSubtotalMask = 512;
    public static final int kBlockTotalMask = 1024;
    public static final int kGrandTotalMask = 2048;
    public static final int kMultiDataInAreaMask = 4096;
    public static final int kBlankLineMask = 8192;
    public static final int kHidingDetailsMask = 16384;
    private static final int kSubtotalIndexOffset = 2;

    /**
     * Builds a line with hash 0 and no total flags set.
     */
    LineItem(int identical, short type, int maxViewIndex) {
        this(identical, type, maxViewIndex, 0L);
    }

    /**
     * Builds a line and sets its total flags from the type. When multiDataInArea is false,
     * summaryIndex is ignored and m_summaryIndex stays 0.
     */
    LineItem(long hash, boolean indentedData, boolean blockTotal, short type, int maxViewIndex, boolean multiDataInArea, int summaryIndex) {
        this(0, type, maxViewIndex, hash);
        setHasMultiDataInArea(multiDataInArea);
        if (multiDataInArea) {
            setSummaryIndex(summaryIndex);
        }
        setIsIndentedData(indentedData);
        // For example, type eTypeSum (2) with blockTotal false sets only kSubtotalMask, giving
        // flags 512, or 4608 when multiDataInArea also adds 4096.
        switch (type) {
            case 0:
                return;
            // A grand total that is not a block total also gets the subtotal bit, but isSubtotal
            // still reports false because the grand total bit is set.
            case 13:
                setIsGrandTotal(true);
                if (blockTotal) {
                    return;
                }
                setIsSubtotal(true);
                return;
            case 14:
                setIsBlankLine(true);
                return;
            default:
                if (blockTotal) {
                    setIsBlockTotal(true);
                    return;
                } else {
                    setIsSubtotal(true);
                    return;
                }
        }
    }

    /**
     * Copy constructor used by sharedNewInstance; counts, flags and elements arrive later through
     * sharedCopy.
     */
    private LineItem(LineItem lineItem, CopyInfo copyInfo) {
        super(lineItem, copyInfo);
        this.m_type = lineItem.m_type;
        this.m_elements = new AbstractItem.Array();
    }

    @Override
    public Mutable sharedNewInstance(CopyInfo copyInfo) {
        return new LineItem(this, copyInfo);
    }

    /**
     * Pre-allocates room for maxViewIndex elements. No elements are added here, so getNumElements
     * is 0 until addElement is called.
     */
    private LineItem(int identical, short type, int maxViewIndex, long hash) {
        this.m_elements = new AbstractItem.Array();
        this.m_elements.preAllocate(maxViewIndex);
        this.m_identical = identical;
        this.m_maxViewIndex = maxViewIndex;
        this.m_type = type;
        this.m_hash = hash;
        this.m_nextSubGT = null;
        this.m_nextBlock = null;
        this.m_hasBeenProcessed = false;
        this.m_isIndentedData = false;
        this.m_partialIndex = -1;
        this.m_dataFieldOffset = -1;
    }

    /**
     * Copies counts, flags and the summary index from the source line and copies its element list
     * with shallowCopy. The type is not copied here, because it is final and set in the copy
     * constructor.
     */
    @Override
    public void sharedCopy(Const c, CopyInfo copyInfo) {
        LineItem lineItem = (LineItem) c;
        this.m_identical = lineItem.m_identical;
        this.m_maxViewIndex = lineItem.m_maxViewIndex;
        this.m_optionFlags = lineItem.m_optionFlags;
        this.m_summaryIndex = lineItem.m_summaryIndex;
        super.sharedCopy(c, copyInfo);
        this.m_elements.shallowCopy(lineItem.m_elements, copyInfo);
    }

    /**
     * index must lie between 0 and 10, otherwise the array access throws
     * ArrayIndexOutOfBoundsException.
     */
    static short convertFieldSubtotal(int index) {
        return convertFieldSubtotalArray[index];
    }

    final boolean hasBeenProcessed() {
        return this.m_hasBeenProcessed;
    }

    final void setHasBeenProcessed() {
        this.m_hasBeenProcessed = true;
    }

    final boolean isIndentedData() {
        return this.m_isIndentedData;
    }

    final void setIsIndentedData(boolean indentedData) {
        this.m_isIndentedData = indentedData;
    }

    boolean getHasCalcItem() {
        return this.m_hasCalcItem;
    }

    void setHasCalcItem(boolean hasCalcItem) {
        this.m_hasCalcItem = hasCalcItem;
    }

    boolean isEliminateAfterLayout() {
        return this.m_eliminateAfterLayout;
    }

    void setIsEliminateAfterLayout(boolean eliminateAfterLayout) {
        this.m_eliminateAfterLayout = eliminateAfterLayout;
    }

    int getPartialIndex() {
        return this.m_partialIndex;
    }

    void setPartialIndex(int partialIndex) {
        this.m_partialIndex = partialIndex;
    }

    boolean isAccumulateData() {
        return this.m_isAccumulateData;
    }

    void setIsAccumulateData(boolean accumulateData) {
        this.m_isAccumulateData = accumulateData;
    }

    final LineItem getNextSubGT() {
        return this.m_nextSubGT;
    }

    final LineItem getNextBlock() {
        return this.m_nextBlock;
    }

    /**
     * Links lineItem directly after this line in the chain chosen by its block-total flag. Calling
     * a.insert(b) and then a.insert(c) gives the order a, c, b.
     */
    final void insert(LineItem lineItem) {
        assert lineItem != this.m_nextSubGT || lineItem != this.m_nextBlock;
        if (lineItem.isBlockTotal()) {
            lineItem.m_nextBlock = this.m_nextBlock;
            this.m_nextBlock = lineItem;
        } else {
            lineItem.m_nextSubGT = this.m_nextSubGT;
            this.m_nextSubGT = lineItem;
        }
    }

    /**
     * True only for eTypeData (0); every total and blank line has another type.
     */
    final boolean isData() {
        return this.m_type == 0;
    }

    final void setSummaryIndex(int summaryIndex) {
        this.m_summaryIndex = summaryIndex;
    }

    final void setDataFieldOffset(int dataFieldOffset) {
        this.m_dataFieldOffset = dataFieldOffset;
    }

    final void setHasMultiDataName(boolean set) {
        setOptionFlag(set, kMultiDataNameMask);
    }

    final void setIsSubtotal(boolean set) {
        setOptionFlag(set, kSubtotalMask);
    }

    final void setIsBlockTotal(boolean set) {
        setOptionFlag(set, kBlockTotalMask);
    }

    final void setIsGrandTotal(boolean set) {
        setOptionFlag(set, kGrandTotalMask);
    }

    final void setHasMultiDataInArea(boolean set) {
        setOptionFlag(set, kMultiDataInAreaMask);
    }

    final void setIsBlankLine(boolean set) {
        setOptionFlag(set, kBlankLineMask);
    }

    final void setIsHidingDetails(boolean set) {
        setOptionFlag(set, kHidingDetailsMask);
    }

    final void setOptionFlags(int optionFlags) {
        this.m_optionFlags = optionFlags;
    }

    final int getSummaryIndex() {
        return this.m_summaryIndex;
    }

    final int getDataFieldOffset() {
        return this.m_dataFieldOffset;
    }

    final boolean hasMultiDataName() {
        return isOptionFlagSet(kMultiDataNameMask);
    }

    /**
     * The grand total bit overrides the subtotal bit, so grand totals built with both bits set do
     * not count as subtotals.
     */
    final boolean isSubtotal() {
        return isOptionFlagSet(kSubtotalMask) && !isOptionFlagSet(kGrandTotalMask);
    }

    final boolean isBlockTotal() {
        return isOptionFlagSet(kBlockTotalMask);
    }

    final boolean isGrandTotal() {
        return isOptionFlagSet(kGrandTotalMask);
    }

    final boolean hasMultiDataInArea() {
        return isOptionFlagSet(kMultiDataInAreaMask);
    }

    final boolean isBlankLine() {
        return isOptionFlagSet(kBlankLineMask);
    }

    final boolean isHidingDetails() {
        return isOptionFlagSet(kHidingDetailsMask);
    }

    final int getOptionFlags() {
        return this.m_optionFlags;
    }

    void setIdentical(int identical) {
        this.m_identical = identical;
    }

    int getIdentical() {
        return this.m_identical;
    }

    void setMaxViewIndex(int maxViewIndex) {
        this.m_maxViewIndex = maxViewIndex;
    }

    int getMaxViewIndex() {
        return this.m_maxViewIndex;
    }

    /**
     * A grand-total type reports 0 instead of its stored count.
     */
    int getAdjustedMaxViewIndex() {
        return this.m_type == 13 ? 0 : this.m_maxViewIndex;
    }

    /**
     * Maps a line type to its eSortType: data gives 0, blank line gives 2, grand total gives 4,
     * and any other type gives 3 when blockTotal is set or 1 when it is not.
     */
    static short getSortType(short type, boolean blockTotal) {
        switch (type) {
            case 0:
                return eSortTypeData;
            case 13:
                return (short) 4;
            case 14:
                return (short) 2;
            default:
                return blockTotal ? (short) 3 : (short) 1;
        }
    }

    short getSortType() {
        return getSortType(this.m_type, isBlockTotal());
    }

    private void setOptionFlag(boolean set, int mask) {
        if (set) {
            this.m_optionFlags |= mask;
        } else {
            // mask ^ -1 equals ~mask, so only the bits in mask are cleared.
            this.m_optionFlags &= mask ^ (-1);
        }
    }

    boolean isOptionFlagSet(int mask) {
        return (this.m_optionFlags & mask) != 0;
    }

    /**
     * Tie-break between two totals; no path returns 0. Indented-data lines come before the others
     * and are ordered by ascending maxViewIndex. The remaining lines are compared by view depth,
     * then sort type, then type, then summary index.
     */
    private int compareTotals(LineItem lineItem) {
        // When both maxViewIndex values are equal the result is 1, not 0.
        if (this.m_isIndentedData && lineItem.m_isIndentedData) {
            return getMaxViewIndex() - lineItem.getMaxViewIndex() < 0 ? -1 : 1;
        }
        if (this.m_isIndentedData) {
            return -1;
        }
        if (lineItem.m_isIndentedData) {
            return 1;
        }
        // deeper totals come first
        int viewDiff = getMaxViewIndex() - lineItem.getMaxViewIndex();
        if (viewDiff < 0) {
            return 1;
        }
        if (viewDiff > 0) {
            return -1;
        }
        int sortDiff = getSortType() - lineItem.getSortType();
        if (sortDiff < 0) {
            return -1;
        }
        if (sortDiff > 0) {
            return 1;
        }
        int typeDiff = getType() - lineItem.getType();
        if (typeDiff < 0) {
            return -1;
        }
        if (typeDiff > 0) {
            return 1;
        }
        // Lines reach this point only if depth, sort type and type all match, which happens only
        // when several data fields share the area and the summary index then tells them apart.
        assert hasMultiDataInArea();
        int summaryDiff = getSummaryIndex() - lineItem.getSummaryIndex();
        assert summaryDiff != 0;
        if (summaryDiff < 0) {
            return -1;
        }
        return 1;
    }

    /**
     * Orders lines for layout, grand totals last and block totals just before them; no path
     * returns 0, including comparing a line with itself.
     */
    @Override
    public int compare(Const c) {
        LineItem lineItem = (LineItem) c;
        if (isGrandTotal() && lineItem.isGrandTotal()) {
            return compareTotals(lineItem);
        }
        if (isGrandTotal()) {
            return 1;
        }
        if (lineItem.isGrandTotal()) {
            return -1;
        }
        if (isBlockTotal() && lineItem.isBlockTotal()) {
            // Block totals are ordered by the legacy index of their last viewed element, then by
            // type, then by summary index.
            int i = this.m_elements.get(getMaxViewIndex() - 1).getLegacyNewIndex()
                    - lineItem.m_elements.get(lineItem.getMaxViewIndex() - 1).getLegacyNewIndex();
            if (i < 0) {
                return -1;
            }
            if (i > 0) {
                return 1;
            }
            int typeDiff = getType() - lineItem.getType();
            if (typeDiff < 0) {
                return -1;
            }
            if (typeDiff > 0) {
                return 1;
            }
            if (getSummaryIndex() < lineItem.getSummaryIndex()) {
                return -1;
            }
            return 1;
        }
        if (isBlockTotal()) {
            return 1;
        }
        if (lineItem.isBlockTotal()) {
            return -1;
        }
        // Both lines are expected to hold the same number of elements, so the loop below can index
        // either one.
        int numElements = this.m_elements.getSize();
        assert numElements == lineItem.m_elements.getSize();
        // With several data fields in the area, a subtotal lying at or before the data field
        // limits the compare to its own depth. Otherwise the shallower depth is used; for example,
        // depths 2 and 3 compare only 2 elements.
        if (hasMultiDataInArea()) {
            if (isSubtotal() && getMaxViewIndex() <= getDataFieldOffset()) {
                numElements = getMaxViewIndex();
            } else if (lineItem.isSubtotal() && lineItem.getMaxViewIndex() <= lineItem.getDataFieldOffset()) {
                numElements = lineItem.getMaxViewIndex();
            } else {
                numElements = com.f1j.math.Math.min(getMaxViewIndex(), lineItem.getMaxViewIndex());
            }
        }
        // The first position where the legacy indices differ decides the order; for example [2,5]
        // against [2,7] returns -1 at position 1.
        for (int i = 0; i < numElements; i++) {
            AbstractItem element = this.m_elements.get(i);
            AbstractItem otherElement = lineItem.m_elements.get(i);
            // Positions where both elements are null items are skipped.
            if (!element.isNullItem() || !otherElement.isNullItem()) {
                // Block totals were already handled above, so at this point a null element sorts
                // before a non-null one.
                if (element.isNullItem()) {
                    return isBlockTotal() ? 1 : -1;
                }
                if (otherElement.isNullItem()) {
                    return lineItem.isBlockTotal() ? -1 : 1;
                }
                int indexDiff = element.getLegacyNewIndex() - otherElement.getLegacyNewIndex();
                if (indexDiff < 0) {
                    return -1;
                }
                if (indexDiff > 0) {
                    return 1;
                }
            }
        }
        return compareTotals(lineItem);
    }

    /**
     * Writes elements in the index range [start, end) into the cells of line lineIndex inside
     * tArea and clears every other cell of that line.
     */
    private void drawElements(int lineIndex, PivotRangeImpl pivotRangeImpl, SheetImpl sheetImpl, TArea tArea, boolean vertical, int start, int end) {
        FormatFactory formatFactory = pivotRangeImpl.getFormatFactory();
        // A horizontal line is the single row row1 + lineIndex across all columns, and a vertical
        // line is the single column col1 + lineIndex across all rows.
        int row1 = tArea.getRow1() + (vertical ? 0 : lineIndex);
        int row2 = vertical ? tArea.getRow2() : row1;
        int col1 = tArea.getCol1() + (vertical ? lineIndex : 0);
        int col2 = vertical ? col1 : tArea.getCol2();
        int row = row1;
        while (row <= row2) {
            int col = col1;
            while (col <= col2) {
                // Offset along the line, which is also the element index for the cell.
                int index = vertical ? row - row1 : col - col1;
                if (index >= start && index < end) {
                    // cells beyond the sheet limits are skipped
                    if (row <= 65535 && col <= 255) {
                        AbstractItem element = getElement(index);
                        if (element.isNullItem()) {
                            sheetImpl.setTextAndFormat(row, col, null, pivotRangeImpl.getFormatFactory().getFormat(row, col), false);
                        } else if (element.isSummary()) {
                            sheetImpl.setTextAndFormat(row, col, ((Summary) element).getName(), pivotRangeImpl.getFormatFactory().getFormat(row, col), false);
                        } else {
                            assert element instanceof ItemImpl;
                            ItemImpl itemImpl = (ItemImpl) element;
                            // An alias overrides the cached value, so the cell gets the item's
                            // name as text.
                            if (itemImpl.hasAlias()) {
                                sheetImpl.setTextAndFormat(row, col, itemImpl.getName(), pivotRangeImpl.getFormatFactory().getFormat(row, col), false);
                            } else {
                                CacheItem cacheItem = itemImpl.getCacheItem();
                                // Date-time items get a standard format chosen by the value's
                                // fraction, but only when the field still uses the book's default
                                // format. For example 0.5 gets format 19, 3.0 gets format 14 and
                                // 3.5 gets format 22.
                                if (cacheItem instanceof CacheDateTime) {
                                    double valueAsDouble = cacheItem.getValueAsDouble();
                                    if (valueAsDouble < 1.0d) {
                                        ValueFormat valueFormat = itemImpl.getField().getValueFormat();
                                        if (valueFormat == pivotRangeImpl.getBook().getDefaultValueFormat()) {
                                            valueFormat = pivotRangeImpl.getBook().getStyleSheetImpl().getStandardValueFormat(19);
                                        }
                                        sheetImpl.setNumberAndFormat(row, col, cacheItem.getValueAsDouble(), pivotRangeImpl.getFormatFactory().getFormat(row, col, valueFormat), false);
                                    } else if (Math.IEEEremainder(valueAsDouble, 1.0d) == 0.0d) {
                                        ValueFormat valueFormat2 = itemImpl.getField().getValueFormat();
                                        if (valueFormat2 == pivotRangeImpl.getBook().getDefaultValueFormat()) {
                                            valueFormat2 = pivotRangeImpl.getBook().getStyleSheetImpl().getStandardValueFormat(14);
                                        }
                                        sheetImpl.setNumberAndFormat(row, col, cacheItem.getValueAsDouble(), pivotRangeImpl.getFormatFactory().getFormat(row, col, valueFormat2), false);
                                    } else {
                                        ValueFormat valueFormat3 = itemImpl.getField().getValueFormat();
                                        if (valueFormat3 == pivotRangeImpl.getBook().getDefaultValueFormat()) {
                                            valueFormat3 = pivotRangeImpl.getBook().getStyleSheetImpl().getStandardValueFormat(22);
                                        }
                                        sheetImpl.setNumberAndFormat(row, col, cacheItem.getValueAsDouble(), pivotRangeImpl.getFormatFactory().getFormat(row, col, valueFormat3), false);
                                    }
                                } else if (cacheItem.isNumeric()) {
                                    // Numbers other than date-times keep the field's own value
                                    // format.
                                    sheetImpl.setNumberAndFormat(row, col, cacheItem.getValueAsDouble(), pivotRangeImpl.getFormatFactory().getFormat(row, col, itemImpl.getField().getValueFormat()), false);
                                } else {
                                    sheetImpl.setTextAndFormat(row, col, element.getName(), pivotRangeImpl.getFormatFactory().getFormat(row, col), false);
                                }
                            }
                        }
                    }
                } else {
                    // Cells outside [start, end) are cleared with null text and this line's
                    // format, without the sheet-limit check used above.
                    sheetImpl.setTextAndFormat(row, col, null, formatFactory.getFormat(row, col), false);
                }
                col++;
            }
            row++;
        }
    }

    /**
     * Fills line lineIndex of tArea in one of three ways: element values for data lines, one label
     * cell for subtotals and block totals, or one title cell for grand totals. All other cells of
     * the line are cleared.
     */
    void populateCells(int lineIndex, PivotRangeImpl pivotRangeImpl, TArea tArea, boolean vertical) {
        SheetImpl sheetImpl = pivotRangeImpl.getSheet();
        FormatFactory formatFactory = pivotRangeImpl.getFormatFactory();
        // A line marked for elimination writes nothing; only grand totals are expected to carry
        // that mark.
        if (isEliminateAfterLayout()) {
            assert isGrandTotal();
        } else if (!isGrandTotal() && (!isData() || getMaxViewIndex() != 0)) {
            if (!isSubtotal() && !isBlockTotal()) {
                if (isBlankLine()) {
                    int row1 = tArea.getRow1() + (vertical ? 0 : lineIndex);
                    int row2 = vertical ? tArea.getRow2() : row1;
                    int col1 = tArea.getCol1() + (vertical ? lineIndex : 0);
                    int col2 = vertical ? col1 : tArea.getCol2();
                    for (int row = row1; row <= row2; row++) {
                        for (int col = col1; col <= col2; col++) {
                            sheetImpl.setTextAndFormat(row, col, null, formatFactory.getFormat(row, col), false);
                        }
                    }
                } else {
                    // Draws the viewed elements after the identical prefix.
                    drawElements(lineIndex, pivotRangeImpl, sheetImpl, tArea, vertical, getIdentical(), getMaxViewIndex());
                    if (hasMultiDataInArea()) {
                        // With several data fields in the area, a second pass draws every element
                        // from identical to the end. It rewrites the first range and clears only
                        // the cells outside the wider range.
                        drawElements(lineIndex, pivotRangeImpl, sheetImpl, tArea, vertical, getIdentical(), getNumElements());
                    }
                }
            } else {
                // A block total labels its last viewed element; a subtotal labels the element at
                // the identical count.
                int labelIndex = isBlockTotal() ? getMaxViewIndex() - 1 : getIdentical();
                AbstractItem element = getElement(labelIndex);
                int row1 = tArea.getRow1() + (vertical ? 0 : lineIndex);
                int row2 = vertical ? tArea.getRow2() : row1;
                int col1 = tArea.getCol1() + (vertical ? lineIndex : 0);
                int col2 = vertical ? col1 : tArea.getCol2();
                for (int row = row1; row <= row2; row++) {
                    for (int col = col1; col <= col2; col++) {
                        // Only the label cell gets a title; the other cells of the line are
                        // cleared.
                        if (vertical ? row - row1 == labelIndex : col - col1 == labelIndex) {
                            if (row <= 65535 && col <= 255) {
                                String title;
                                // With several data fields, the title includes a summary name
                                // unless the label already follows a summary element on a subtotal
                                // line.
                                if (hasMultiDataInArea()) {
                                    Summary summary = pivotRangeImpl.getDataArea().getSummary(getSummaryIndex());
                                    boolean hasSummaryBefore = false;
                                    // Looks for any Summary element before the label position;
                                    // only subtotal lines make this check.
                                    if (isSubtotal()) {
                                        for (int i = 0; i < labelIndex; i++) {
                                            if (getElement(i) instanceof Summary) {
                                                hasSummaryBefore = true;
                                                break;
                                            }
                                        }
                                    }
                                    // When the summary already appears earlier on the line, the
                                    // title names only the item and the subtotal function. The
                                    // field's subtotal alias is used first when the field has one.
                                    if (hasSummaryBefore) {
                                        if (getType() == 1) {
                                            title = ((ItemImpl) element).getField().getSubtotalAlias();
                                            if (title == null) {
                                                title = RscBase.formatString(pivotRangeImpl.getDefaultSTTitle(),
                                                        element.getName().toString());
                                            }
                                        } else {
                                            title = ((ItemImpl) element).getField().getSubtotalAlias();
                                            if (title == null) {
                                                title = RscBase.formatString(pivotRangeImpl.getMultiDataSTTitle(),
                                                        element.getName().toString(),
                                                        pivotRangeImpl.getSubtotalString(getType() - 2));
                                            }
                                        }
                                    } else if (getType() == 1) {
                                        title = RscBase.formatString(pivotRangeImpl.getMultiDataSTTitle(),
                                                element.getName().toString(), summary.getName(true).toString());
                                    } else {
                                        // Subtotal function names are indexed by type - 2, so
                                        // eTypeAverage (4) uses index 2.
                                        String summaryTitle = RscBase.formatString(pivotRangeImpl.getSummaryString((short) (this.m_type - 2)),
                                                summary.getBase().getCacheField().getName().toString());
                                        title = RscBase.formatString(pivotRangeImpl.getMultiDataSTTitle(),
                                                element.getName().toString(), summaryTitle);
                                    }
                                } else {
                                    // With one data field, eTypeDefault (1) uses the field's
                                    // subtotal alias or the default title; every other type uses
                                    // the custom title with the item name and the function name.
                                    switch (getType()) {
                                        case 1:
                                            title = ((ItemImpl) element).getField().getSubtotalAlias();
                                            if (title == null) {
                                                title = RscBase.formatString(pivotRangeImpl.getDefaultSTTitle(),
                                                        element.getName().toString());
                                            }
                                            break;
                                        default:
                                            title = RscBase.formatString(pivotRangeImpl.getCustomSTTitle(),
                                                    element.getName().toString(), pivotRangeImpl.getSubtotalString(getType() - 2));
                                            break;
                                    }
                                }
                                // The title is formatted into m_cb before being written.
                                this.m_cb.init(title);
                                sheetImpl.setTextAndFormat(row, col, this.m_cb, formatFactory.getFormat(row, col), false);
                            }
                        } else {
                            sheetImpl.setTextAndFormat(row, col, null, formatFactory.getFormat(row, col), false);
                        }
                    }
                }
            }
        } else {
            // Grand-total branch: the title is written into the first cell inside sheet limits and
            // the rest of the line is cleared.
            int row1 = tArea.getRow1() + (vertical ? 0 : lineIndex);
            int row2 = vertical ? tArea.getRow2() : row1;
            int col1 = tArea.getCol1() + (vertical ? lineIndex : 0);
            int col2 = vertical ? col1 : tArea.getCol2();
            for (int row = row1; row <= row2; row++) {
                for (int col = col1; col <= col2; col++) {
                    if (row <= 65535 && col <= 255) {
                        // the grand total title goes into the first cell of the line
                        if (vertical ? row - row1 == 0 : col - col1 == 0) {
                            String title;
                            if (hasMultiDataInArea()) {
                                Summary summary = pivotRangeImpl.getDataArea().getSummary(getSummaryIndex());
                                title = RscBase.formatString(pivotRangeImpl.getMultiDataGTTitle(), summary.getName(true).toString());
                            } else if (isData()) {
                                title = pivotRangeImpl.getEmptyAreaGTTitle();
                            } else {
                                title = pivotRangeImpl.getDefaultGTTitle();
                            }
                            this.m_cb.init(title);
                            sheetImpl.setTextAndFormat(row, col, this.m_cb, formatFactory.getFormat(row, col), false);
                        } else {
                            sheetImpl.setTextAndFormat(row, col, null, formatFactory.getFormat(row, col), false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Index array of LineItem whose typed view is refreshed whenever the base class replaces its
     * backing array.
     */
    public static class Array extends IndexArray {
        private LineItem[] m_lineItems;

        public Array() {
            super(LineItem.class);
        }

        @Override
        protected Mutable sharedNewInstance(CopyInfo copyInfo) {
            return new Array();
        }

        /**
         * The backing array is cast once here so that get avoids a cast on each call.
         */
        @Override
        protected void setObjects(Object[] objects) {
            super.setObjects(objects);
            this.m_lineItems = (LineItem[]) objects;
        }

        LineItem get(int index) {
            return this.m_lineItems[index];
        }
    }

    /**
     * Plain array of elements with a typed view of its backing store.
     */
    public static class Record extends com.f1j.util.Array {
        private AbstractItem[] m_elements;

        public Record() {
            super(AbstractItem.class);
        }

        @Override
        public Mutable newInstance(CopyInfo copyInfo) {
            return new Record();
        }

        @Override
        protected void setObjects(Object[] objects) {
            super.setObjects(objects);
            this.m_elements = (AbstractItem[]) objects;
        }

        AbstractItem get(int index) {
            return this.m_elements[index];
        }

        /**
         * Copies every slot from a record of equal size, from the last index down to 0.
         */
        void makeCopy(Record record) {
            assert record.getSize() == getSize();
            int size = getSize();
            while (--size >= 0) {
                setObject(size, record.getObject(size));
            }
        }
    }

    /**
     * Fills a slot during reading; the slot must still hold a null item.
     */
    private void setElement(int index, AbstractItem abstractItem) {
        assert getElement(index).isNullItem() : "We should only replace null items";
        this.m_elements.setObject(index, abstractItem);
    }

    /**
     * Prints the element names and line properties only when assertions are enabled, and returns
     * true so it can be called inside an assert.
     */
    boolean dumpElements() {
        assert new Debug.AssertBlock() {
            @Override
            protected void run() {
                int numElements = LineItem.this.getNumElements();
                for (int i = 0; i < numElements; i++) {
                    AbstractItem element = LineItem.this.getElement(i);
                    if (i > 0) {
                        System.out.print("\t");
                    }
                    if (element == null) {
                        System.out.print("null");
                    } else {
                        CharBuffer name = element.getName();
                        if (name == null) {
                            System.out.print("null");
                        } else {
                            System.out.print(name.toString());
                        }
                    }
                }
                System.out.print(", sortType=" + LineItem.this.getSortType());
                System.out.print(", maxViewIndex=" + LineItem.this.getMaxViewIndex());
                System.out.print(", totalType=" + LineItem.this.getType());
                System.out.println(", identical=" + LineItem.this.m_identical);
            }
        }.result();
        return true;
    }

    int getNumElements() {
        return this.m_elements.getSize();
    }

    void addElement(AbstractItem abstractItem) {
        this.m_elements.add(abstractItem);
    }

    AbstractItem getElement(int index) {
        return this.m_elements.get(index);
    }

    long getHash() {
        return this.m_hash;
    }

    short getType() {
        return this.m_type;
    }

    /**
     * A data line that is marked as accumulating data does not count as having data.
     */
    boolean hasData() {
        return isData() && !isAccumulateData();
    }

    /**
     * Checks whether this line's first maxViewIndex elements match the items in array, using the
     * summary for data positions. A null entry in array matches any item. For subtotals, the
     * summary must also match.
     */
    boolean matchElements(Summary summary, ItemImpl.Array array, boolean useDataFieldSummary) {
        int i;
        for (i = 0; i < this.m_maxViewIndex; i++) {
            AbstractItem element = getElement(i);
            boolean mismatch;
            // Past the end of array, a Summary slot must be this summary and any other slot must
            // be a null item.
            if (i >= array.getSize()) {
                mismatch = element instanceof Summary ? element != summary : !element.isNullItem();
            } else {
                // Within array, an item must be the same object as the array entry, and any
                // non-item slot must be this summary.
                mismatch = element instanceof ItemImpl ? array.get(i) != null && element != array.get(i) : element != summary;
            }
            if (mismatch) {
                break;
            }
        }
        // After a full prefix match, a subtotal is also checked against its summary.
        if (i == this.m_maxViewIndex && isSubtotal()) {
            // Either compares the data field's summary at this line's summary index, or uses the
            // first Summary element after the prefix. If no such element exists, the result falls
            // through to true.
            if (useDataFieldSummary) {
                return summary.getPivotRange().getDataField().getSummary(getSummaryIndex()) == summary;
            }
            for (int j = this.m_maxViewIndex; j < getNumElements(); j++) {
                if (getElement(j).isSummary()) {
                    return getElement(j) == summary;
                }
            }
        }
        return i == this.m_maxViewIndex;
    }

    /**
     * Runs after all RW setElement calls, because it uses m_summaryElementIndex and the elements
     * they set. It derives maxViewIndex from the line kind and the read elements.
     */
    void finishRead(RCArea area) {
        int maxViewIndex = 0;
        // For totals and blank lines, the count is identical plus 1 when any elements exist; for
        // example identical 2 with 4 elements gives 3.
        if (isGrandTotal() || isSubtotal() || isBlankLine()) {
            maxViewIndex = getIdentical() + (getNumElements() > 0 ? 1 : 0);
        } else if (isBlockTotal()) {
            maxViewIndex = getNumElements();
        } else {
            DataArea.DataField dataField = area.getPivotRange().getDataField();
            // dataFieldIndex stays -1 when the data field belongs to another area, so it never
            // matches an index and the max below has no effect.
            int dataFieldIndex = dataField.getArea() != area ? -1 : dataField.getArea().getDataFieldIndex();
            for (int index = getIdentical(); index < getNumElements(); index++) {
                maxViewIndex = index + 1;
                AbstractItem element = getElement(index);
                // At the data-field position, the stored summary position replaces the read
                // element with the data field's summary.
                if (index == dataFieldIndex) {
                    if (this.m_summaryElementIndex >= 0) {
                        this.m_elements.setObject(dataFieldIndex, dataField.getSummary(this.m_summaryElementIndex));
                    }
                } else {
                    // A collapsed element ends the run, but the count still reaches past the data
                    // field. For example, a collapse at index 1 with data field index 3 gives
                    // max(2, 4) = 4.
                    if (!element.isShowingDetail()) {
                        maxViewIndex = Math.max(maxViewIndex, dataFieldIndex + 1);
                        break;
                    }
                    // An element of an indented field is counted and then ends the run.
                    if (((FieldImpl) area.getField(index)).isIndented()) {
                        break;
                    }
                }
            }
        }
        setMaxViewIndex(maxViewIndex);
    }

    /**
     * Wraps this line so it can be read and written through the RWLineItem interface.
     */
    RWLineItem getRWLineItem(RWBase base, RWRCArea area) {
        return new RWLineItemImpl(base, area);
    }

    /**
     * Adapter that maps RWLineItem calls onto this line: the repeated items count maps to
     * identical, and the data field index maps to summaryIndex.
     */
    private class RWLineItemImpl extends RWBase implements RWLineItem {
        private final RWRCArea m_area;

        private RWLineItemImpl(RWBase base, RWRCArea area) {
            super(base);
            this.m_area = area;
        }

        @Override
        public int getType() {
            return LineItem.this.getType();
        }

        @Override
        public void setRepeatedItemsCount(int count) {
            LineItem.this.setIdentical(count);
        }

        @Override
        public int getRepeatedItemsCount() {
            return LineItem.this.getIdentical();
        }

        @Override
        public void setDataFieldIndex(int index) {
            LineItem.this.setSummaryIndex(index);
        }

        @Override
        public int getDataFieldIndex() {
            return LineItem.this.getSummaryIndex();
        }

        // -5 marks a block total element
        @Override
        public void setElement(int index, int position) {
            if (position == -5) {
                LineItem.this.setIsBlockTotal(true);
                return;
            }
            // Field positions are resolved through the area's field at this element index.
            PivotField field = PivotField.fromRW(this.m_area.getField(index));
            // The data field's position is only stored at this point; finishRead places the
            // summary later.
            if (field.isDataField()) {
                LineItem.this.m_summaryElementIndex = position;
            } else {
                LineItem.this.setElement(index, field.getAbstractItem(position));
            }
        }

        @Override
        public int getElement(int index) {
            int position;
            // On non-data lines the data-field slot has no item position to report, so it reports
            // -1.
            if (!PivotField.fromRW(this.m_area.getField(index)).isDataField() || LineItem.this.isData()) {
                assert LineItem.this.getElement(index) != null;
                position = LineItem.this.getElement(index).getPosition();
            } else {
                position = -1;
            }
            // A block total reports -5 in place of -1.
            return (position == -1 && LineItem.this.isBlockTotal()) ? -5 : position;
        }
    }
}
