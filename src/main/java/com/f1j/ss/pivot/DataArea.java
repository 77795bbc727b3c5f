/*
 * Maintains the value region of a pivot table: the ordered list of summaries, an Accumulator of
 * per-cell results, and the layout of the data cells plus, in the classic layout, a top-left label
 * block. Moving fields in or out adds or removes summaries and shows or hides the nested
 * DataField, the pseudo-field whose items are the summaries and which can sit in the row or column
 * area. accumulate and accumulateTotals fill the accumulator, and fillCalcItems and checkCalcField
 * add formula entries to it. populateCells needs updateLayout to have run, since it reads
 * m_dataLayout; it reads values back through getComputedValue, applies each summary's calculation
 * type and writes numbers, text, errors and formats into the sheet. Calc-item scanning shares
 * m_workItems and the calc-line-item flags with findItemEntry, and totals propagation shares
 * m_origRowLI and m_origColLI across its recursion.
 */
package com.f1j.ss.pivot;

import com.obvivio.util.Debug;
import com.f1j.ss.Cell;
import com.f1j.ss.Constants;
import com.f1j.ss.Entry;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.ss.TAreaConst;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;
import com.f1j.util.RscBase;
import com.f1j.util.SharedConst;
import com.f1j.util.Value;

public class DataArea extends AreaImpl implements Constants
{
    /**
     * Shared logger; getLogger creates it on the first call and returns the same instance
     * afterwards, so callers go through getLogger because the field stays null until that first
     * call.
     */
    public static Logger s_logger;

    public static Logger getLogger()
    {
        return (s_logger == null) ? s_logger = new Logger() : s_logger;
    }

    public static final int eAreaTypeNormal = 0;
    public static final int eAreaTypeRowAreaVector = 1;
    public static final int eAreaTypeColAreaVector = 2;
    public static final int eAreaTypeFieldVector = 3;

    /**
     * Status codes of getComputedValue. Most calculation types in populateCells leave a cell blank
     * on eTotalsConflict, while eNoDataCase still lets an empty value be written through
     * putValueInCell.
     */
    private static final int eNormalValue = 0;
    private static final int eNoDataCase = 1;
    private static final int eTotalsConflict = 2;

    /**
     * Indexes accepted by getLayoutInfo: eLayoutData selects the data cells, which updateLayout
     * always sets, and eLayoutTopLeft the classic top-left block, which exists only while
     * getLayoutInfoCount returns 2.
     */
    static final int eLayoutData = 0;
    static final int eLayoutTopLeft = 1;

    // values used when a totals type cannot be computed, indexed by line item type
    private static Value [] conflictValues = new Value[13];
    /**
     * Fills conflictValues so a total whose function the accumulator cannot compute still gets a
     * value: line item types 2 and 5 to 8 map to a zero, 4 and 9 to 12 to an error value, and 3 to
     * a null entry. Indexes 0 and 1 stay null; every reading path in getComputedValue indexes with
     * a line item type other than 1.
     */
    static
    {
        // One zero Value and one error Value are shared by several slots; every reader copies from
        // them into its own Value, so the shared instances are not written to.
        Value zero = new Value();
        zero.setValue(0);

        Value v = new Value();
        v.setError((short)2);

        conflictValues[2] = zero;
        conflictValues[3] = null;
        conflictValues[4] = v;
        conflictValues[5] = zero;
        conflictValues[6] = zero;
        conflictValues[7] = zero;
        conflictValues[8] = zero;
        conflictValues[9] = v;
        conflictValues[10] = v;
        conflictValues[11] = v;
        conflictValues[12] = v;
    }

    /**
     * Creates the accumulator bound to the owning range and the scratch rectangle that
     * populateCells and getRules overwrite on each use.
     */
    DataArea(PivotRangeImpl pivotRange)
    {
        super(pivotRange, 1073741892);

        m_accumulator = new Accumulator(getPivotRange());
        m_tmpArea = new TArea();
    }

    protected Mutable sharedNewInstance(CopyInfo info)
    {
        // The copy belongs to the destination copy of the range, so it gets its own new
        // accumulator; sharedCopy then brings over the summaries.
        PivotRangeImpl dst = (PivotRangeImpl) getPivotRange().getDstCopy(info);

        return new DataArea(dst);
    }

    protected void sharedCopy(Const src, CopyInfo info)
    {
        // Copies the source's summary list with the same CopyInfo first, then lets AreaImpl copy
        // its own state.
        DataArea dataAreaSrc = (DataArea) src;

        m_summaries.copy(dataAreaSrc.m_summaries, info);

        super.sharedCopy(src, info);
    }

    protected void onSetDstCopy(SharedConst src, CopyInfo info, boolean deep)
    {
        DataArea dataAreaSrc = (DataArea) src;

        // Hands the source summary list to m_summaries.setDstCopy with the same CopyInfo; the deep
        // flag is not used here.
        m_summaries.setDstCopy(dataAreaSrc.m_summaries, info);
    }

    /**
     * Reports the flag that findItemEntry sets when a relative item reference has offset 0, that
     * is, refers to its own item; fillCalcItems clears it before each cell it checks.
     */
    boolean isCurrentFormulasCircular()
    {
        return m_isFormulaChainCircular;
    }

    void setIsCurrentFormulasCircular(boolean value)
    {
        m_isFormulaChainCircular = value;
    }

    void updateLayout() throws F1Exception
    {
        // The base layout runs first; then the selection, whole range and layouts are derived from
        // the range's current bounds.
        super.updateLayout();

        PivotRangeImpl range = getPivotRange();

        TArea whole = range.getBounds();

        // The selection runs from the first data row and column to the bottom-right of the range
        // bounds; it must be set before createLayoutInfo reads getSelectionArea on the next
        // statement.
        setSelectionArea(range.getFirstDataRow(), range.getFirstDataColumn(), whole.getRow2(), whole.getCol2());
        setWholeRange(whole.getRow1(), whole.getCol1(), whole.getRow2(), whole.getCol2());

        m_dataLayout = createLayoutInfo(getSelectionArea(), false, 0, 0, 0, false);

        int nrSums = getSummaryCount();

        boolean nasa = range.wantsClassicLayout();

        if (nasa) {
            int nrColFields = range.getColumnArea().getFieldCount();
            int nrRowFields = range.getRowArea().getFieldCount();
            // Extra rows of the classic top-left block below its first row: one per column field,
            // minus one when row fields exist. Example: 2 column fields and 1 row field give 1, so
            // the block covers two rows; no column fields give 0, a single row.
            int height = (nrColFields == 0 ? 0 : nrColFields - (nrRowFields == 0 ? 0 : 1));

            m_topLeftLayout = createLayoutInfo(
                    whole.getRow1(), whole.getCol1(),
                    whole.getRow1() + height, range.getFirstDataColumn() - 1, false,
                    0, 0, 0, false);

            // With exactly one summary the corner cell is labelled, and populateCells later writes
            // that summary's name into the same cell.
            if (nrSums == 1) {
                addLabel(whole.getRow1(), whole.getCol1());
            }
        }
        else {
            m_topLeftLayout = null;
        }

        int nrColFields = range.getColumnArea().getFieldCount();
        int nrRowFields = range.getRowArea().getFieldCount();
        // m_topLeftArea, which getRules uses, exists when there are fewer than two summaries or
        // any column fields. It spans from the range's top-left corner to the column before the
        // first data column, and down to two rows above the first data row when row fields exist,
        // one otherwise. Example: first data row 5 with row fields gives a bottom row of 3.
        if (nrSums < 2 || nrColFields > 0) {
            if (m_topLeftArea == null) {
                m_topLeftArea = new TArea();
            }
            m_topLeftArea.setRow1(whole.getRow1());
            m_topLeftArea.setCol1(whole.getCol1());
            m_topLeftArea.setRow2(range.getFirstDataRow() - (nrRowFields > 0 ? 2 : 1));
            m_topLeftArea.setCol2(range.getFirstDataColumn() - 1);
        }
        else
            m_topLeftArea = null;
    }

    LayoutInfo getLayoutInfo(int ndx)
    {
        // Index 1 is only valid while the classic top-left layout exists; otherwise the data
        // layout is the only one.
        assert (ndx == eLayoutData || ndx == eLayoutTopLeft) && ndx < getLayoutInfoCount();

        return ndx == eLayoutTopLeft ? m_topLeftLayout : m_dataLayout;
    }

    int getLayoutInfoCount()
    {
        return m_topLeftLayout == null ? 1 : 2;
    }

    /**
     * Maps a sheet cell to the field that supplies it. In the top-left block that is the single
     * summary; in the data cells it is the single summary or, with several, the one the data
     * field's row or column area assigns to that cell. Outside both, in the non-classic layout,
     * the summary whose index equals the column's offset within the column area's selection is
     * returned; example: selection starting at column 3 and col 5 give summary 2. Anything else
     * yields null.
     */
    PivotField getField(int row, int col)
    {
        // preset to null by default
        PivotField ret = null;

        int nrSums = getSummaryCount();
        if (m_topLeftLayout != null && m_topLeftLayout.getCellArea().contains(row, col)) {
            if (nrSums == 1) {
                DataField f = getDataField();
                assert f.getSummaryCount() == 1;

                ret = f.getSummary(0);
            }
        }
        else if (m_dataLayout.getCellArea().contains(row, col)) {
            if (nrSums == 1) {
                ret = getSummary(0);
            }
            else if (nrSums > 1) {
                AreaImpl df = getDataField().getArea();
                assert df instanceof RCArea;
                ret = ((RCArea) df).getSummary(row, col);
            }
        }
        else if (!getPivotRange().wantsClassicLayout()) {
            PivotRangeImpl pr = getPivotRange();

            int s = col - pr.getColumnArea().getSelectionArea().getCol1();
            Summary sum = getSummary(s);
            if (sum != null)
                ret = sum;
        }

        return ret;
    }

    // AreaImpl override: take care of some special cases
    void addField(PivotField field) throws F1Exception
    {
        // Marks the field as shown in the data area only after AreaImpl has added it to its field
        // list.
        super.addField(field);
        field.setInDataArea(true);
    }

    // AreaImpl override: take care of some special cases
    void insertField(AreaImpl from, PivotField field, int index, boolean pcc) throws F1Exception
    {
        // Puts field into the data area at index, where -1 means the end: an existing summary is
        // moved, and any other field is taken from its old area and wrapped in a new summary.
        // While the cache holds item formulas, a field already in another area or already the base
        // of a summary is rejected with eTwiceEnteredFieldsAndCalcItems.
        assert index >= -1;

        PivotRangeImpl pr = getPivotRange();
        if (pr.getCache().getItemFormulaCount() > 0) {
            // make sure we are not modifying an already visible field
            AreaImpl fieldArea = field.getArea();
            if (fieldArea != null && fieldArea != from)
                throw new InvalidArgumentException(InvalidArgumentException.eTwiceEnteredFieldsAndCalcItems);

            for (int i = 0; i < getSummaryCount(); i++) {
                if (field == getSummary(i).getBase()) {
                    throw new InvalidArgumentException(InvalidArgumentException.eTwiceEnteredFieldsAndCalcItems);
                }
            }
        }

        // the data field itself is not added as a summary
        if (field.isDataField())
            return;

        // adjust index if needed
        if (index > m_summaries.getSize() || index < 0)
            index = m_summaries.getSize();

        // find/create summary
        Summary summary;
        if (field.isSummary()) {
            // move existing summary
            summary = (Summary) field;
        }
        else {
            // A field taken from another area is removed there without fixup; dragging within this
            // area keeps it in place.
            if (from != null) {
                assert from.getFieldIndex(field) >= 0;
                if (from != this) {
                    from.removeField(field, false);
                }
            }
            summary = createSummary((FieldImpl) field);

            // Show the DataField
            if (getSummaryCount() == 2) {
                pr.getDataDefaultArea().insertField(null, getDataField(), pr.getDataDefaultIndex());
            }
        }

        // createSummary appends, so a new summary is found at the end here and is only moved when
        // a smaller index was asked for.
        int oldndx = getSummaryIndex(summary);
        assert oldndx >= 0;

        if (oldndx != index) {
            // The summary is removed before the insert, so an index equal to the old size has to
            // drop by one. Example: with 3 summaries, moving summary 0 to index 3 gives 2; after
            // removal the list has 2 entries and inserting at 2 appends it.
            if (index == m_summaries.getSize())
                index--;

            m_summaries.remove(summary);
            m_summaries.insert(summary, index);
        }

        field.setInDataArea(true);
        if (pcc)
            field.fixupPivot();

        pr.invalidate();
    }

    // AreaImpl override: take care of some special cases
    void removeField(PivotField field, boolean pcc) throws F1Exception
    {
        // A summary is removed through removeSummary, which also drops its base field once no
        // other summary uses it.
        if (field.isSummary()) {
            assert m_summaries.find(field) >= 0;

            removeSummary((Summary) field);
        }
        else {
            // A plain field leaves the area and takes every summary built on it with it.
            super.removeField(field, false);
            field.setInDataArea(false);
            boolean needfixup = false;
            // Runs backwards so removing an entry does not shift entries still to be visited.
            for (int i = getSummaryCount(); --i >= 0; ) {
                Summary s = m_summaries.get(i);
                if (s.getBase() == field) {
                    needfixup = true;
                    m_summaries.remove(s);
                }
            }

            // if only one summary is left, remove the datafield
            if (needfixup && m_summaries.getSize() == 1) {
                DataField df = getDataField();
                AreaImpl a = df.getArea();

                a.removeField(df, true);
            }
        }

        if (pcc) field.fixupPivot();
    }

    boolean iterationIntersects(TAreaConst area)
    {
        // Iteration over the data area only touches field-title ranges, as decided by
        // isFieldTitle.
        return isFieldTitle(area);
    }

    boolean iterationConflicts(TAreaConst area)
    {
        // A range conflicts when it touches the top-left header rectangle, computed here with the
        // same bounds as m_topLeftArea in updateLayout, even when that field is null.
        PivotRangeImpl pr = getPivotRange();

        return area.intersects(new TArea(
                pr.getBounds().getRow1(), pr.getBounds().getCol1(),
                pr.getFirstDataRow() - (pr.getRowArea().getFieldCount() > 0 ? 2 : 1), pr.getFirstDataColumn() - 1));
    }

    boolean canIterate(TAreaConst area)
    {
        return false;
    }

    boolean isFieldTitle(TAreaConst area)
    {
        // In the classic layout a title is only the single corner cell of the range and only with
        // exactly one summary; otherwise any range inside the column area's selection counts,
        // where the summaries are read one per column.
        PivotRangeImpl pr = getPivotRange();

        if (pr.wantsClassicLayout()) {
            return getSummaryCount() == 1
                    && area.getRow1() == getPivotRange().getBounds().getRow1()
                    && area.getCol1() == getPivotRange().getBounds().getCol1()
                    && area.getNrRows() == 1 && area.getNrCols() == 1;
        }

        return pr.getColumnArea().getSelectionArea().contains(area);
    }

    int getFirstFieldIndex(TAreaConst area)
    {
        assert isFieldTitle(area);

        if (getPivotRange().wantsClassicLayout())
            return 0;

        // Converts the first column to a summary index, clamped at 0. Example: column area
        // selection starting at column 4 and a range starting at column 3 give 0.
        return Math.max(0, area.getCol1() - getPivotRange().getColumnArea().getSelectionArea().getCol1());
    }

    int getLastFieldIndex(TAreaConst area)
    {
        assert isFieldTitle(area);

        if (getPivotRange().wantsClassicLayout())
            return 0;

        // Converts the last column to a summary index, clamped at the last summary. Example:
        // selection starting at column 4, range ending at column 9 and 3 summaries give min(2, 5)
        // = 2.
        return Math.min(getSummaryCount() - 1, area.getCol2() - getPivotRange().getColumnArea().getSelectionArea().getCol1());
    }

    // AreaImpl override: don't return the datafield.
    PivotField getField(int ndx)
    {
        assert ndx >= 0;
        // Indexes the summary list directly, so indexes here agree with getSummary and
        // getFieldCount counts summaries only.
        return m_summaries.get(ndx);
    }

    // AreaImpl override
    int getFieldCount()
    {
        return m_summaries.getSize();
    }

    final DataField getDataField()
    {
        return getPivotRange().getDataField();
    }

    Summary createSummary(FieldImpl base) throws F1Exception
    {
        // Fields whose cache field holds any string or date get summary function 1, all others 0;
        // the calculation type is 0 and the name is generated.
        CacheField cf = base.getCacheField();

        return createSummary(
                base,
                // default summary function depends on whether the field holds strings or dates
                (cf.hasString() || cf.hasDate()) ? (short)1 : (short)0,
                0, null);
    }

    CharBuffer getUniqueSummaryName(FieldImpl base, short function, CharBuffer name)
    {
        // Without a requested name, one is formatted from the range's text for the function and
        // the base field's name.
        if (name == null)
            name = new CharBuffer(RscBase.formatString(getPivotRange().getSummaryString(function), base.getName().toString()));

        // The base name is kept in the area's shared buffer while name is rebuilt with a numeric
        // suffix on each try.
        CharBuffer cb = getCB();
        cb.copy(name);

        // The first try uses the name as is; each later try appends the counter. Example: if the
        // name is taken, name2 is tried next, then name3, until findByName returns -1. A caller's
        // buffer passed as name is changed in place.
        for (int num = 1, ndx = 0; ndx != -1; num++) {
            if (num > 1) {
                name.copy(cb);
                name.append(num);
            }
            ndx = m_summaries.findByName(name);
        }

        // it returns the newly generated name
        return name;
    }

    /**
     * Makes sure the base field is in this area, gives the summary a name no other summary has,
     * and appends it; callers wanting another position move it afterwards, as insertField does.
     */
    Summary createSummary(FieldImpl base, short function, int calcType, CharBuffer sumFldName) throws F1Exception
    {
        // Try to find the field in this pivotRange or add it
        if (getFieldIndex(base) < 0) {
            addField(base);
        }
        sumFldName = getUniqueSummaryName(base, function, sumFldName);
        Summary summary = new Summary(base, function, calcType, sumFldName);
        addSummary(summary);
        return summary;
    }

    private void addSummary(Summary summary)
    {
        m_summaries.add(summary);
    }

    /**
     * Removes summary and notifies it. Its base field is removed through removeField only when no
     * remaining summary uses it, and that call finds no further summaries for the field and runs
     * its fixupPivot. When exactly one summary is left afterwards the data field leaves its area;
     * with none left it is not touched here.
     */
    void removeSummary(Summary summary) throws F1Exception
    {
        m_summaries.remove(summary);
        summary.doSummaryRemovedNotification();

        // Remove the base field if no other summary uses it
        FieldImpl fld = summary.getBase();
        for (int i = 0, cnt = getSummaryCount(); i < cnt; i++) {
            if (getSummary(i).getBase() == fld) {
                fld = null;
                break;
            }
        }
        if (fld != null) {
            removeField(fld, true);
        }

        // if only one summary is left, remove datafield too
        if (m_summaries.getSize() == 1) {
            DataField df = getDataField();
            AreaImpl tr = df.getArea();

            tr.removeField(df, true);
        }
    }

    /**
     *  Get a summary field of this summary collection
     *  @return Summary
     *  @param index summary index
     */
    Summary getSummary(int index)
    {
        return m_summaries.getObject(index);
    }

    /**
     *  Get summary field index
     *  @param field a summary field
     *  @return integer
     *  summary index, -1 if summary field is not found
     */
    int getSummaryIndex(PivotField field)
    {
        return m_summaries.find(field);
    }

    /**
     *  Get the number of summary fields
     *  @return integer
     *  the number of summary fields
     */
    int getSummaryCount()
    {
        return m_summaries.getSize();
    }

    /**
     *  Get summary field index
     *  @param itemText name of a summary field
     *  @return integer
     *  summary index, -1 if summary is not found
     */
    int getSummary(CharBuffer itemText)
    {
        return m_summaries.findByName(itemText);
    }

    /**
     *  Find the index of a summary field from the specified underlying field
     *
     *  A summary is returned that uses the desired field.
     *  May be multiple indices are valid; the last one is returned.
     *
     *  If no summary is found, -1 is returned.
     *  Index is an index in the m_summaries collection.
     *  @param fieldName Source name of field
     */
    int getSummaryByUnderlyingFieldName(CharBuffer fieldName)
    {
        // The Group for the name comparison comes from the range of the last summary's base and is
        // reused for the others; with no summaries the loop never runs and -1 is returned.
        int res = -1;
        Group group = null;
        int nr = getSummaryCount();

        while (nr-- > 0) {
            Summary summary = getSummary(nr);
            FieldImpl base = summary.getBase();
            if (group == null)
                group = summary.getBase().getPivotRange().getGroup();

            if (base.getName().compare(group, fieldName, true) == 0) {
                res = nr;
                break;
            }
        }

        return res;
    }

    /**
     *  Move a summary field inside this summary collection
     *  @param from index of the summary field
     *  @param to new index for the summary field
     */
    void moveSummary(int from, int to)
    {
        assert from >= 0: "Moving a summary that's not in the collection.";

        // to is a position after removal. Example: in [A, B, C], moving 0 to 2 removes A to give
        // [B, C] and inserting at 2 gives [B, C, A].
        if (from != to) {
            Summary fld = getSummary(from);
            m_summaries.remove(fld);
            m_summaries.insert(fld, to);
        }
    }

    Summary findSummary(String name)
    {
        // Reuses the buffer returned by getCB, so its contents are overwritten by the lookup; a
        // name that no summary has yields null.
        CharBuffer nameBuffer = getCB();

        nameBuffer.init(name);

        int index = getSummary(nameBuffer);
        if (index == -1)
            return null;

        return getSummary(index);
    }

    /**
     * Restores the summaries' new-index mapping to identity, as init and DataField.resetIndexes
     * also do.
     */
    void resetIndexes()
    {
        m_summaries.setNewIndexToIdentity();
    }

    final void init() throws DataConflictException
    {
        // Identity index mapping plus an accumulator reset with no column area; the overload below
        // passes the given column area instead.
        m_summaries.setNewIndexToIdentity();
        m_accumulator.reset(null);
    }

    final void init(RCArea column) throws DataConflictException
    {
        m_summaries.setNewIndexToIdentity();
        m_accumulator.reset(column);
    }

    boolean isDataArea()
    {
        return true;
    }

    short getType()
    {
        return 4;
    }

    boolean containsCell(int row, int col)
    {
        // Top-left label cells belong to the data area in addition to the cells the base class
        // reports.
        return isTopLeft(row, col) || super.containsCell(row, col);
    }

    boolean isTopLeft(int row, int col)
    {
        return m_topLeftLayout != null && m_topLeftLayout.getCellArea().contains(row, col);
    }

    /**
     * Writes every data cell and the top-left block. Per-summary display settings are gathered
     * into arrays first so the cell loop can switch summaries by index. The current summary starts
     * at 0 and changes only when a row or column line item carries its own summary
     * (hasMultiDataInArea), so a choice made by one line item stays in force until another
     * switches it.
     */
    void populateCells()
    {
        PivotRangeImpl pivotRange = getPivotRange();
        FormatFactory factory = pivotRange.getFormatFactory();

        int summaryCount = getSummaryCount();
        if (summaryCount > 0) {
            // Set the values from the accumulator in the cells
            SheetImpl p_Sheet = getSheet();
            Value value;
            // The two work Values are created on first use and reused; value is the same object as
            // m_workValue, which putValueInCell reads.
            if (m_workValue == null) {
                m_workValue = new Value();
                m_workValue2 = new Value();
            }
            value = m_workValue;

            int rowSize, colSize, nrRows, nrCols;
            RCArea rows = pivotRange.getRowArea();
            RCArea cols = pivotRange.getColumnArea();

            // eliminated line items are not filled
            rowSize = rows.getNumLineItemsExcludingEliminated();
            colSize = cols.getNumLineItemsExcludingEliminated();

            nrRows = rows.getNumLineItems();
            nrCols = cols.getNumLineItems();

            TArea area = m_dataLayout.getCellArea();

            int summaryIndex;
            int i, j, a, nTokenRow, nTokenCol;
            boolean value_found;
            Summary execSummaryField;
            FieldImpl displaySummaryField;
            AreaImpl displayFieldVectorArea;
            int calcType;
            int displayFieldVectorIndex, displayItemVectorIndex;
            ItemImpl displayItemVectorItem;
            LineItem rowLI, colLI, prevLI;

            int[] calcTypes = new int[summaryCount];
            FieldImpl[] displaySummaryFields = new FieldImpl[summaryCount];
            AreaImpl[] displayFieldVectorAreas = new AreaImpl[summaryCount];
            int[] displayItemVectorIndexes = new int[summaryCount];
            ItemImpl[] displayItemVectorItems = new ItemImpl[summaryCount];
            int[] displayFieldVectorIndexes = new int[summaryCount];

            // Calculation types 1 to 4 need the display field, its area and its position in that
            // area; types 1 to 3 also need the base item and its index, where -1 asks for the
            // previous item and -2 for the next.
            for (summaryIndex = 0; summaryIndex < summaryCount; summaryIndex++) {
                execSummaryField = getSummary(summaryIndex);
                calcTypes[summaryIndex] = calcType = execSummaryField.getCalculationType();
                // calculation types that refer to a display field
                if (calcType == 1 || calcType == 3 || calcType == 2 || calcType == 4) {
                    displaySummaryFields[summaryIndex] = execSummaryField.getDisplayField();
                    displayFieldVectorAreas[summaryIndex] = displaySummaryFields[summaryIndex].getArea();
                    if (displayFieldVectorAreas[summaryIndex] instanceof RCArea) {
                        displayFieldVectorIndexes[summaryIndex] = displayFieldVectorAreas[summaryIndex].getFieldIndex(displaySummaryFields[summaryIndex]);
                    }
                    if (calcType != 4) {
                        displayItemVectorIndexes[summaryIndex] = execSummaryField.getDisplayItemIndex();
                        displayItemVectorItems[summaryIndex] = execSummaryField.getDisplayItem();
                    }
                }
            }

            // Cells use summary 0 until a line item with its own summary switches the current one.
            summaryIndex = 0;
            execSummaryField = getSummary(0);
            calcType = calcTypes[0];
            displaySummaryField = displaySummaryFields[0];
            displayFieldVectorArea = displayFieldVectorAreas[0];
            displayItemVectorIndex = displayItemVectorIndexes[0];
            displayItemVectorItem = displayItemVectorItems[0];
            displayFieldVectorIndex = displayFieldVectorIndexes[0];

            // iterate the rows.
            for (i = 0; i < rowSize; i++) {
                nTokenRow = area.getRow1() + i;
                // Rows past index 65535 and, below, columns past 255 get no cell at all, while i
                // and j keep counting line items.
                if (nTokenRow > 65535)
                    continue;

                rowLI = rows.getLineItem(i);
                if (rowLI.isEliminateAfterLayout())
                    continue;

                // A row line item with partial index -1 has no accumulator slot; every cell in it
                // only gets a format from the else branch at the bottom.
                int rowPartialIndex = rowLI.getPartialIndex();
                if (rowPartialIndex != -1 && rowLI.hasMultiDataInArea()) {
                    summaryIndex = rowLI.getSummaryIndex();
                    execSummaryField = getSummary(summaryIndex);
                    calcType = calcTypes[summaryIndex];
                    displaySummaryField = displaySummaryFields[summaryIndex];
                    displayFieldVectorArea = displayFieldVectorAreas[summaryIndex];
                    displayFieldVectorIndex = displayFieldVectorIndexes[summaryIndex];
                    displayItemVectorIndex = displayItemVectorIndexes[summaryIndex];
                    displayItemVectorItem = displayItemVectorItems[summaryIndex];
                }

                for (j = 0; j < colSize; j++) {
                    nTokenCol = area.getCol1() + j;
                    if (nTokenCol > 255)
                        continue;

                    colLI = cols.getLineItem(j);
                    if (colLI.isEliminateAfterLayout())
                        continue;

                    if (rowPartialIndex != -1 && colLI.getPartialIndex() != -1) {
                        if (colLI.hasMultiDataInArea()) {
                            summaryIndex = colLI.getSummaryIndex();
                            execSummaryField = getSummary(summaryIndex);
                            calcType = calcTypes[summaryIndex];
                            displaySummaryField = displaySummaryFields[summaryIndex];
                            displayFieldVectorArea = displayFieldVectorAreas[summaryIndex];
                            displayFieldVectorIndex = displayFieldVectorIndexes[summaryIndex];
                            displayItemVectorIndex = displayItemVectorIndexes[summaryIndex];
                            displayItemVectorItem = displayItemVectorItems[summaryIndex];
                        }

                        // Any break out of the switch before value_found is set leaves a blank
                        // cell carrying the summary's format.
                        value_found = false;
                        switch (calcType) {
                            case 0:
                                // Plain value: any result except a totals conflict is written, so
                                // an empty value still reaches putValueInCell, which writes the
                                // null string or zero.
                                if (getComputedValue(i, j, value) != eTotalsConflict)
                                    value_found = true;
                                break;
                            case 1:
                            case 2:
                            case 3:
                            {
                                // 1: difference from, 2: percent of, 3: percent difference from the base item
                                int result = getComputedValue(i, j, value);
                                // On a totals conflict the cell stays blank unless the column is a
                                // block total while the row area holds the data field, or the row
                                // is a block total while the column area holds it; in those cases
                                // the empty value continues through the base-item logic.
                                if (result == eTotalsConflict && (!colLI.isBlockTotal() || !rows.hasDataField()) &&
                                    (!rowLI.isBlockTotal() || !cols.hasDataField()))
                                    break;

                                // Base field in the row area. Rows the comparison cannot apply to
                                // stay blank: rows that are neither data with data nor a (top)
                                // subtotal deeper than the display field, and, for types 1 and 3
                                // with a previous or next base, subtotals no deeper than the
                                // display field or the data field's position.
                                if (displayFieldVectorArea == rows) {
                                    if (!rows.isLineItemDataWithDataExcludeTopSubtotals(rowLI) &&
                                        (!rowLI.isSubtotal() && !rows.isLineItemTopSubtotals(rowLI) ||
                                        rowLI.getMaxViewIndex() <= displayFieldVectorIndex) ||
                                        rowLI.isSubtotal() && (calcType == 1 || calcType == 3) &&
                                        (displayItemVectorIndex == -1 || displayItemVectorIndex == -2) &&
                                        (rowLI.getMaxViewIndex() <= displayFieldVectorIndex ||
                                        rowLI.getMaxViewIndex() <= rows.getDataFieldOffset()))
                                        break;

                                    // the current row is the base item itself
                                    if (displayItemVectorIndex != -1 && displayItemVectorIndex != -2 &&
                                        rowLI.getElement(displayFieldVectorIndex) == displayItemVectorItem ||
                                        (displayItemVectorIndex == -1 || displayItemVectorIndex == -2) && calcType == 2 &&
                                        rowLI.isSubtotal() && rowLI.hasMultiDataInArea() &&
                                        rowLI.getMaxViewIndex() - 1 < rows.getDataFieldOffset()) {
                                        if (calcType == 2) {
                                            if (value.isNumber()) {
                                                if (value.m_nNumber == 0)
                                                    value.setError((short)2);
                                                else
                                                    value.m_nNumber = 1;
                                            }
                                            else if (!value.isError()) {
                                                if (result != eNoDataCase)
                                                    break;
                                                value.setError((short)2);
                                            }
                                            value_found = true;
                                        }
                                        break;
                                    }

                                    int fieldVectorRow;
                                    if (displayItemVectorIndex == -1) {
                                        // previous item wanted
                                        for (fieldVectorRow = i; fieldVectorRow-- > 0;) {
                                            prevLI = rows.getLineItem(fieldVectorRow);
                                            if (prevLI.getMaxViewIndex() == rowLI.getMaxViewIndex() &&
                                                prevLI.isData() == rowLI.isData() &&
                                                prevLI.getSummaryIndex() == rowLI.getSummaryIndex() &&
                                                !prevLI.isBlankLine() &&
                                                prevLI.isIndentedData() == rowLI.isIndentedData() &&
                                                prevLI.getType() == rowLI.getType()) {
                                                a = prevLI.getMaxViewIndex();
                                                while (a-- > 0) {
                                                    if (rows.getField(a) != displaySummaryField &&
                                                        prevLI.getElement(a) != rowLI.getElement(a))
                                                        break;
                                                }

                                                if (a < 0)
                                                    break;
                                            }
                                        }

                                        // not found
                                        if (fieldVectorRow < 0) {
                                            fieldVectorRow = rowSize;

                                            if (calcType == 2 && rowLI.isSubtotal() &&
                                                rowLI.hasMultiDataInArea() &&
                                                rowLI.getMaxViewIndex() - 1 > rows.getDataFieldOffset()) {
                                                if (value.isNumber() || value.isError()) {
                                                    if (value.isNumber()) {
                                                        if (value.m_nNumber == 0)
                                                            value.setError((short)2);
                                                        else
                                                            value.m_nNumber = 1;
                                                    }
                                                    value_found = true;
                                                }

                                                break;
                                            }
                                        }
                                    }
                                    else if (displayItemVectorIndex == -2) {
                                        // next item wanted
                                        for (fieldVectorRow = i + 1; fieldVectorRow < rowSize; fieldVectorRow++) {
                                            prevLI = rows.getLineItem(fieldVectorRow);
                                            if (prevLI.getMaxViewIndex() == rowLI.getMaxViewIndex() &&
                                                prevLI.isData() == rowLI.isData() &&
                                                prevLI.getSummaryIndex() == rowLI.getSummaryIndex() &&
                                                !prevLI.isBlankLine() &&
                                                prevLI.isIndentedData() == rowLI.isIndentedData() &&
                                                prevLI.getType() == rowLI.getType()) {
                                                a = prevLI.getMaxViewIndex();
                                                while (a-- > 0) {
                                                    if (rows.getField(a) != displaySummaryField &&
                                                        prevLI.getElement(a) != rowLI.getElement(a))
                                                        break;
                                                }

                                                if (a < 0)
                                                    break;
                                            }
                                        }

                                        // not found
                                        if (fieldVectorRow == rowSize && calcType == 2 && rowLI.isSubtotal() &&
                                            rowLI.hasMultiDataInArea() &&
                                            rowLI.getMaxViewIndex() - 1 > rows.getDataFieldOffset()) {
                                            if (value.isNumber() || value.isError()) {
                                                if (value.isNumber()) {
                                                    if (value.m_nNumber == 0)
                                                        value.setError((short)2);
                                                    else
                                                        value.m_nNumber = 1;
                                                }
                                                value_found = true;
                                            }

                                            break;
                                        }
                                    }
                                    else {
                                        // a fixed base item wanted
                                        for (fieldVectorRow = 0; fieldVectorRow < rowSize; fieldVectorRow++) {
                                            prevLI = rows.getLineItem(fieldVectorRow);
                                            if (prevLI.getMaxViewIndex() == rowLI.getMaxViewIndex() &&
                                                prevLI.isData() == rowLI.isData() &&
                                                prevLI.getSummaryIndex() == rowLI.getSummaryIndex() &&
                                                !prevLI.isBlankLine() &&
                                                prevLI.isIndentedData() == rowLI.isIndentedData() &&
                                                prevLI.getType() == rowLI.getType()) {
                                                a = prevLI.getMaxViewIndex();
                                                while (a-- > 0) {
                                                    if (rows.getField(a) == displaySummaryField) {
                                                        if (prevLI.getElement(a) != displayItemVectorItem)
                                                            break;
                                                    }
                                                    else if (prevLI.getElement(a) != rowLI.getElement(a))
                                                        break;
                                                }
                                                if (a < 0)
                                                    break;
                                            }
                                        }
                                    }

                                    // A base row was found, and its value is read into
                                    // m_workValue2 at the same column. Type 2 divides (example: 30
                                    // over 120 gives 0.25); type 3 gives the difference over the
                                    // base (150 and 120 give 0.25); either sets an error when the
                                    // base is not a normal non-zero number.
                                    if (fieldVectorRow < rowSize) {
                                        if (calcType == 2) {
                                            if (!value.isError()) {
                                                if (getComputedValue(fieldVectorRow, j, m_workValue2) == eNormalValue &&
                                                    m_workValue2.isNumber() && m_workValue2.m_nNumber != 0) {
                                                    if (value.isEmpty())
                                                        value.setValue(0.0);
                                                    value.m_nNumber /= m_workValue2.m_nNumber;
                                                }
                                                else {
                                                    value.setError((short)2);
                                                }
                                            }
                                        }
                                        else if (calcType == 3) {
                                            if (!value.isError()) {
                                                if (getComputedValue(fieldVectorRow, j, m_workValue2) == eNormalValue &&
                                                    m_workValue2.isNumber() && m_workValue2.m_nNumber != 0) {
                                                    if (m_workValue2.isError())
                                                        value.copy(m_workValue2);
                                                    else {
                                                        if (!value.isNumber())
                                                            value.setValue(0.0);
                                                        value.m_nNumber -= m_workValue2.m_nNumber;
                                                        value.m_nNumber /= m_workValue2.m_nNumber;
                                                    }
                                                }
                                                else {
                                                    value.setError((short)2);
                                                }
                                            }
                                        }
                                        else {
                                            // Type 1 subtracts the base, where a missing or empty
                                            // base counts as 0. Example: 150 and 120 give 30; an
                                            // empty value and 120 give -120, except on block
                                            // totals, which stay blank.
                                            if (result == eTotalsConflict)
                                                break;

                                            if (getComputedValue(fieldVectorRow, j, m_workValue2) != eNormalValue || m_workValue2.isEmpty())
                                                m_workValue2.setValue(0.0);

                                            if (value.isEmpty()) {
                                                if (rowLI.isBlockTotal())
                                                    break;

                                                value.setValue(-m_workValue2.m_nNumber);
                                            }
                                            else if (!value.isError()) {
                                                if (m_workValue2.isError())
                                                    value.copy(m_workValue2);
                                                else {
                                                    if (!value.isNumber())
                                                        value.setValue(0.0);
                                                    value.m_nNumber -= m_workValue2.m_nNumber;
                                                }
                                            }
                                        }
                                    }
                                    else if (calcType == 2 && (displayItemVectorIndex == -2 || displayItemVectorIndex == -1)) {
                                        if (rowLI.isSubtotal() && !colLI.isData() && !colLI.isBlockTotal() &&
                                            rowLI.getType() != 1 && !m_accumulator.isSummaryTypeSupported(rowLI.getType() - 2) &&
                                            (value.isNumber() || value.isError())) {
                                            value.setError((short)2);
                                        }
                                        else if (rowLI.isData() || (rowLI.isSubtotal() && (!colLI.isBlockTotal() || value.isNumber())))
                                            value.setValue(1.0);
                                    }
                                    else if (displayItemVectorIndex != -2 && displayItemVectorIndex != -1)
                                        value.setError((short)7);
                                    else
                                        value.setEmpty();
                                }
                                else if (displayFieldVectorArea == cols) {
                                    // Base field in the column area: the same rules as the row
                                    // branch, with base line items searched among the column line
                                    // items and base values read at (i, fieldVectorCol).
                                    if (!cols.isLineItemDataWithDataExcludeTopSubtotals(colLI) &&
                                        (!colLI.isSubtotal() && !cols.isLineItemTopSubtotals(colLI) ||
                                        colLI.getMaxViewIndex() <= displayFieldVectorIndex) ||
                                        colLI.isSubtotal() && (calcType == 1 || calcType == 3) &&
                                        (displayItemVectorIndex == -1 || displayItemVectorIndex == -2) &&
                                        (colLI.getMaxViewIndex() <= displayFieldVectorIndex ||
                                        colLI.getMaxViewIndex() <= cols.getDataFieldOffset()))
                                        break;

                                    // the current column is the base item itself
                                    if (displayItemVectorIndex != -1 && displayItemVectorIndex != -2 &&
                                        colLI.getElement(displayFieldVectorIndex) == displayItemVectorItem ||
                                        (displayItemVectorIndex == -1 || displayItemVectorIndex == -2) && calcType == 2 &&
                                        colLI.isSubtotal() && colLI.hasMultiDataInArea() &&
                                        colLI.getMaxViewIndex() - 1 < cols.getDataFieldOffset()) {
                                        if (calcType == 2) {
                                            if (value.isNumber()) {
                                                if (value.m_nNumber == 0)
                                                    value.setError((short)2);
                                                else
                                                    value.m_nNumber = 1;
                                            }
                                            else if (!value.isError()) {
                                                if (result != eNoDataCase)
                                                    break;
                                                value.setError((short)2);
                                            }
                                            value_found = true;
                                        }
                                        break;
                                    }

                                    int fieldVectorCol;
                                    if (displayItemVectorIndex == -1) {
                                        // previous item wanted
                                        for (fieldVectorCol = j; fieldVectorCol-- > 0;) {
                                            prevLI = cols.getLineItem(fieldVectorCol);
                                            if (prevLI.getMaxViewIndex() == colLI.getMaxViewIndex() &&
                                                prevLI.isData() == colLI.isData() &&
                                                prevLI.getSummaryIndex() == colLI.getSummaryIndex() &&
                                                !prevLI.isBlankLine() &&
                                                prevLI.isIndentedData() == colLI.isIndentedData() &&
                                                prevLI.getType() == colLI.getType()) {
                                                a = prevLI.getMaxViewIndex();
                                                while (a-- > 0) {
                                                    if (cols.getField(a) != displaySummaryField &&
                                                        prevLI.getElement(a) != colLI.getElement(a))
                                                        break;
                                                }

                                                if (a < 0)
                                                    break;
                                            }
                                        }

                                        // not found
                                        if (fieldVectorCol < 0) {
                                            fieldVectorCol = colSize;

                                            if (calcType == 2 && colLI.isSubtotal() &&
                                                colLI.hasMultiDataInArea() &&
                                                colLI.getMaxViewIndex() - 1 > cols.getDataFieldOffset()) {
                                                if (value.isNumber() || value.isError()) {
                                                    if (value.isNumber()) {
                                                        if (value.m_nNumber == 0)
                                                            value.setError((short)2);
                                                        else
                                                            value.m_nNumber = 1;
                                                    }
                                                    value_found = true;
                                                }

                                                break;
                                            }
                                        }
                                    }
                                    else if (displayItemVectorIndex == -2) {
                                        // next item wanted
                                        for (fieldVectorCol = j + 1; fieldVectorCol < colSize; fieldVectorCol++) {
                                            prevLI = cols.getLineItem(fieldVectorCol);
                                            if (prevLI.getMaxViewIndex() == colLI.getMaxViewIndex() &&
                                                prevLI.isData() == colLI.isData() &&
                                                prevLI.getSummaryIndex() == colLI.getSummaryIndex() &&
                                                !prevLI.isBlankLine() &&
                                                prevLI.isIndentedData() == colLI.isIndentedData() &&
                                                prevLI.getType() == colLI.getType()) {
                                                a = prevLI.getMaxViewIndex();
                                                while (a-- > 0) {
                                                    if (cols.getField(a) != displaySummaryField &&
                                                        prevLI.getElement(a) != colLI.getElement(a))
                                                        break;
                                                }

                                                if (a < 0)
                                                    break;
                                            }
                                        }

                                        // not found
                                        if (fieldVectorCol == colSize && calcType == 2 && colLI.isSubtotal() &&
                                            colLI.hasMultiDataInArea() &&
                                            colLI.getMaxViewIndex() - 1 > cols.getDataFieldOffset()) {
                                            if (value.isNumber() || value.isError()) {
                                                if (value.isNumber()) {
                                                    if (value.m_nNumber == 0)
                                                        value.setError((short)2);
                                                    else
                                                        value.m_nNumber = 1;
                                                }
                                                value_found = true;
                                            }

                                            break;
                                        }
                                    }
                                    else {
                                        // a fixed base item wanted
                                        for (fieldVectorCol = 0; fieldVectorCol < colSize; fieldVectorCol++) {
                                            prevLI = cols.getLineItem(fieldVectorCol);
                                            if (prevLI.getMaxViewIndex() == colLI.getMaxViewIndex() &&
                                                prevLI.isData() == colLI.isData() &&
                                                prevLI.getSummaryIndex() == colLI.getSummaryIndex() &&
                                                !prevLI.isBlankLine() &&
                                                prevLI.isIndentedData() == colLI.isIndentedData() &&
                                                prevLI.getType() == colLI.getType()) {
                                                a = prevLI.getMaxViewIndex();
                                                while (a-- > 0) {
                                                    if (cols.getField(a) == displaySummaryField) {
                                                        if (prevLI.getElement(a) != displayItemVectorItem)
                                                            break;
                                                    }
                                                    else if (prevLI.getElement(a) != colLI.getElement(a))
                                                        break;
                                                }
                                                if (a < 0)
                                                    break;
                                            }
                                        }
                                    }

                                    if (fieldVectorCol < colSize) {
                                        if (calcType == 2) {
                                            if (!value.isError()) {
                                                if (getComputedValue(i, fieldVectorCol, m_workValue2) == eNormalValue &&
                                                    m_workValue2.isNumber() && m_workValue2.m_nNumber != 0) {
                                                    if (value.isEmpty())
                                                        value.setValue(0.0);
                                                    value.m_nNumber /= m_workValue2.m_nNumber;
                                                }
                                                else {
                                                    value.setError((short)2);
                                                }
                                            }
                                        }
                                        else if (calcType == 3) {
                                            if (!value.isError()) {
                                                if (getComputedValue(i, fieldVectorCol, m_workValue2) == eNormalValue &&
                                                    m_workValue2.isNumber() && m_workValue2.m_nNumber != 0) {
                                                    if (m_workValue2.isError())
                                                        value.copy(m_workValue2);
                                                    else {
                                                        if (!value.isNumber())
                                                            value.setValue(0.0);
                                                        value.m_nNumber -= m_workValue2.m_nNumber;
                                                        value.m_nNumber /= m_workValue2.m_nNumber;
                                                    }
                                                }
                                                else {
                                                    value.setError((short)2);
                                                }
                                            }
                                        }
                                        else {
                                            if (result == eTotalsConflict)
                                                break;

                                            if (getComputedValue(i, fieldVectorCol, m_workValue2) != eNormalValue || m_workValue2.isEmpty())
                                                m_workValue2.setValue(0.0);

                                            if (value.isEmpty()) {
                                                if (colLI.isBlockTotal())
                                                    break;

                                                value.setValue(-m_workValue2.m_nNumber);
                                            }
                                            else if (!value.isError()) {
                                                if (m_workValue2.isError())
                                                    value.copy(m_workValue2);
                                                else {
                                                    if (!value.isNumber())
                                                        value.setValue(0.0);
                                                    value.m_nNumber -= m_workValue2.m_nNumber;
                                                }
                                            }
                                        }
                                    }
                                    else if (calcType == 2 && (displayItemVectorIndex == -2 || displayItemVectorIndex == -1)) {
                                        if (colLI.isSubtotal() && !rowLI.isData() && !rowLI.isBlockTotal() &&
                                            colLI.getType() != 1 && !m_accumulator.isSummaryTypeSupported(colLI.getType() - 2) &&
                                            (value.isNumber() || value.isError())) {
                                            value.setError((short)2);
                                        }
                                        else if (colLI.isData() || (colLI.isSubtotal() && (!rowLI.isBlockTotal() || value.isNumber())))
                                            value.setValue(1.0);
                                    }
                                    else if (displayItemVectorIndex != -2 && displayItemVectorIndex != -1)
                                        value.setError((short)7);
                                    else
                                        value.setEmpty();
                                }
                                else {
                                    // A display field in neither the row nor the column area gives
                                    // error 7.
                                    value.setError((short)7);
                                }

                                // Every path reaching this point writes value, including empty and
                                // error values.
                                value_found = true;
                                break;
                            }
                            case 4:
                            {
                                // running total: add the value of the previous cell of the same block
                                int result = getComputedValue(i, j, value);
                                // Running total: an empty value counts as 0 so the sum starts from
                                // zero.
                                if (value.isEmpty())
                                    value.setValue(0.0);

                                if (displayFieldVectorArea == rows) {
                                    // Rows shallower than the display field, rows that are neither
                                    // data with data nor deep enough (top) subtotals, and
                                    // block-total columns with a totals conflict are left blank.
                                    if ((rowLI.getMaxViewIndex() - 1 < displayFieldVectorIndex) ||
                                        (!rows.isLineItemDataWithDataExcludeTopSubtotals(rowLI) &&
                                        (!rowLI.isSubtotal() && !rows.isLineItemTopSubtotals(rowLI) ||
                                        rowLI.getMaxViewIndex() <= displayFieldVectorIndex)) ||
                                        (colLI.isBlockTotal() && (result == eTotalsConflict)))
                                        break;

                                    // Adding the previous cell only applies when the row is deeper
                                    // than the display field's level and, if the rows hold the
                                    // data field, deeper than its position, or when the row sits
                                    // exactly at the display field's level and the data field is
                                    // not placed after it.
                                    if ((rowLI.getMaxViewIndex() - 1 > displayFieldVectorIndex) &&
                                        (!rows.hasDataField() || rowLI.getMaxViewIndex() > rows.getDataFieldOffset()) ||
                                        ((rowLI.getMaxViewIndex() - 1 == displayFieldVectorIndex) &&
                                        (!rows.hasDataField() || displayFieldVectorIndex >= rows.getDataFieldOffset()))) {
                                        // find previous row in the same block
                                        int fieldVectorRow;
                                        // Matches the nearest earlier row of the same depth and
                                        // kind, data with data or subtotal with subtotal, ignoring
                                        // both the display field's level and the data field's
                                        // level when comparing elements.
                                        for (fieldVectorRow = i; fieldVectorRow-- > 0;) {
                                            prevLI = rows.getLineItem(fieldVectorRow);
                                            if (prevLI.getMaxViewIndex() == rowLI.getMaxViewIndex() &&
                                                ((prevLI.isData() && rowLI.isData() &&
                                                prevLI.getSummaryIndex() == rowLI.getSummaryIndex() &&
                                                !prevLI.isBlankLine() &&
                                                prevLI.isIndentedData() == rowLI.isIndentedData() &&
                                                prevLI.getType() == rowLI.getType()) ||
                                                (prevLI.isSubtotal() && rowLI.isSubtotal() &&
                                                prevLI.getSummaryIndex() == rowLI.getSummaryIndex() &&
                                                prevLI.getType() == rowLI.getType()))) {
                                                a = prevLI.getMaxViewIndex();
                                                while (a-- > 0) {
                                                    if (rows.getField(a) != displaySummaryField &&
                                                        !rows.getField(a).isDataField() &&
                                                        prevLI.getElement(a) != rowLI.getElement(a))
                                                        break;
                                                }

                                                if (a < 0)
                                                    break;
                                            }
                                        }
                                        // Reads the previous row's cell as already written on the
                                        // sheet, so the result depends on rows being written top
                                        // to bottom. Example: Jan 10, Feb 20, Mar 5 in one block
                                        // give 10, 30 and 35; an error in the previous cell
                                        // replaces the value.
                                        if (fieldVectorRow >= 0) {
                                            Cell cell = p_Sheet.getCell(area.getRow1() + fieldVectorRow, area.getCol1() + j);
                                            if (cell != null) {
                                                if (cell.isError())
                                                    value.copy(cell);
                                                else if (cell.isNumber())
                                                    value.m_nNumber += cell.m_nNumber;
                                            }
                                        }
                                    }
                                }
                                else if (displayFieldVectorArea == cols) {
                                    // Columns mirror the row rules; the previous column's cell in
                                    // the same sheet row was written earlier in this row, so it
                                    // already holds its running total.
                                    if ((colLI.getMaxViewIndex() - 1 < displayFieldVectorIndex) ||
                                        (!cols.isLineItemDataWithDataExcludeTopSubtotals(colLI) &&
                                        (!colLI.isSubtotal() && !cols.isLineItemTopSubtotals(colLI) ||
                                        colLI.getMaxViewIndex() <= displayFieldVectorIndex)) ||
                                        (rowLI.isBlockTotal() && (result == eTotalsConflict)))
                                        break;

                                    if ((colLI.getMaxViewIndex() - 1 > displayFieldVectorIndex) &&
                                        (!cols.hasDataField() || colLI.getMaxViewIndex() > cols.getDataFieldOffset()) ||
                                        ((colLI.getMaxViewIndex() - 1 == displayFieldVectorIndex) &&
                                        (!cols.hasDataField() || displayFieldVectorIndex >= cols.getDataFieldOffset()))) {
                                        // find previous column in the same block
                                        int fieldVectorCol;
                                        for (fieldVectorCol = j; fieldVectorCol-- > 0;) {
                                            prevLI = cols.getLineItem(fieldVectorCol);
                                            if (prevLI.getMaxViewIndex() == colLI.getMaxViewIndex() &&
                                                ((prevLI.isData() && colLI.isData() &&
                                                prevLI.getSummaryIndex() == colLI.getSummaryIndex() &&
                                                !prevLI.isBlankLine() &&
                                                prevLI.isIndentedData() == colLI.isIndentedData() &&
                                                prevLI.getType() == colLI.getType()) ||
                                                (prevLI.isSubtotal() && colLI.isSubtotal() &&
                                                prevLI.getSummaryIndex() == colLI.getSummaryIndex() &&
                                                prevLI.getType() == colLI.getType()))) {
                                                a = prevLI.getMaxViewIndex();
                                                while (a-- > 0) {
                                                    if (cols.getField(a) != displaySummaryField &&
                                                        !cols.getField(a).isDataField() &&
                                                        prevLI.getElement(a) != colLI.getElement(a))
                                                        break;
                                                }

                                                if (a < 0)
                                                    break;
                                            }
                                        }
                                        if (fieldVectorCol >= 0) {
                                            Cell cell = p_Sheet.getCell(nTokenRow, area.getCol1() + fieldVectorCol);
                                            if (cell != null) {
                                                if (cell.isError())
                                                    value.copy(cell);
                                                else if (cell.isNumber())
                                                    value.m_nNumber += cell.m_nNumber;
                                            }
                                        }
                                    }
                                }
                                else {
                                    value.setError((short)7);
                                }

                                value_found = true;
                                break;
                            }
                            case 5:
                                // Divides by the value in the last column line item of the same
                                // row, or, when the column area holds the data field, the column
                                // for this summary among the trailing per-summary columns.
                                // Example: nrCols 10, 3 summaries and summary 1 give column 10 + 1
                                // - 3 = 8; 30 over 120 gives 0.25.
                                if (getComputedValue(i, j, value) == eTotalsConflict && !colLI.isData() && !rowLI.isData())
                                    break;
                                if (value.isEmpty())
                                    value.setValue(0.0);
                                if (value.isNumber()) {
                                    int denominatorColumn = nrCols - 1;
                                    if (cols.hasDataField())
                                        denominatorColumn = nrCols + summaryIndex - getSummaryCount();

                                    if (getComputedValue(i, denominatorColumn, m_workValue2) == eTotalsConflict)
                                        break;

                                    computePercentOf(value, m_workValue2);
                                }
                                value_found = true;
                                break;

                            case 6:
                                // Same as type 5 along the other axis: the denominator is the last
                                // row line item of the same column, or this summary's trailing row
                                // when the row area holds the data field.
                                if (getComputedValue(i, j, value) == eTotalsConflict && !colLI.isData() && !rowLI.isData())
                                    break;
                                if (value.isEmpty())
                                    value.setValue(0.0);
                                if (value.isNumber()) {
                                    int denominatorRow = nrRows - 1;
                                    if (rows.hasDataField())
                                        denominatorRow = nrRows + summaryIndex - getSummaryCount();

                                    if (getComputedValue(denominatorRow, j, m_workValue2) == eTotalsConflict)
                                        break;

                                    computePercentOf(value, m_workValue2);
                                }
                                value_found = true;
                                break;

                            case 7:
                                // The denominator is the cell where the last row and last column
                                // meet; only the area holding the data field has its index shifted
                                // to this summary's trailing line item.
                                if (getComputedValue(i, j, value) == eTotalsConflict && !colLI.isData() && !rowLI.isData())
                                    break;
                                if (value.isEmpty())
                                    value.setValue(0.0);
                                if (value.isNumber()) {
                                    int denominatorRow = nrRows - 1;
                                    int denominatorColumn = nrCols - 1;
                                    if (cols.hasDataField())
                                        denominatorColumn = nrCols + summaryIndex - getSummaryCount();
                                    else if (rows.hasDataField())
                                        denominatorRow = nrRows + summaryIndex - getSummaryCount();

                                    if (getComputedValue(denominatorRow, denominatorColumn, m_workValue2) == eTotalsConflict)
                                        break;

                                    computePercentOf(value, m_workValue2);
                                }
                                value_found = true;
                                break;

                            case 8:
                                // index: value * grand total / (row total * column total)
                                if (getComputedValue(i, j, value) == eTotalsConflict &&
                                    (colLI.isBlockTotal() && rowLI.isSubtotal() ||
                                    rowLI.isBlockTotal() && colLI.isSubtotal() ||
                                    rowLI.isBlockTotal() && colLI.isBlockTotal()))
                                    break;
                                if (value.isEmpty())
                                    value.setValue(0.0);
                                if (value.isNumber()) {
                                    int denominatorRow = nrRows - 1;
                                    int denominatorColumn = nrCols - 1;
                                    if (cols.hasDataField())
                                        denominatorColumn = nrCols + summaryIndex - getSummaryCount();
                                    else if (rows.hasDataField())
                                        denominatorRow = nrRows + summaryIndex - getSummaryCount();

                                    if (getComputedValue(denominatorRow, denominatorColumn, m_workValue2) != eNormalValue)
                                        break;

                                    if (m_workValue2.isError()) {
                                        value.copy(m_workValue2);
                                    }
                                    else if (m_workValue2.isNumber()) {
                                        value.m_nNumber *= m_workValue2.m_nNumber;

                                        if (getComputedValue(i, denominatorColumn, m_workValue2) != eTotalsConflict) {
                                            if (m_workValue2.isError()) {
                                                value.copy(m_workValue2);
                                            }
                                            else if (m_workValue2.isNumber()) {
                                                computePercentOf(value, m_workValue2);

                                                if (value.isNumber() &&
                                                    getComputedValue(denominatorRow, j, m_workValue2) != eTotalsConflict) {
                                                    if (m_workValue2.isError())
                                                        value.copy(m_workValue2);
                                                    else if (m_workValue2.isNumber())
                                                        computePercentOf(value, m_workValue2);
                                                    else
                                                        value.setError((short)2);
                                                }
                                            }
                                            else {
                                                value.setError((short)2);
                                            }
                                        }
                                    }
                                }
                                value_found = true;
                                break;

                            default:
                                break;
                        }

                        // Writes the computed value with the current summary's formats, or, when
                        // nothing was found, clears the cell but still applies the summary's
                        // format.
                        if (value_found)
                            putValueInCell(factory, nTokenRow, nTokenCol, execSummaryField);
                        else
                            p_Sheet.setTextAndFormat(
                                nTokenRow, nTokenCol, null,
                                factory.getFormat(nTokenRow, nTokenCol, execSummaryField), false);
                    }
                    else
                        p_Sheet.setTextAndFormat(nTokenRow, nTokenCol, null, factory.getFormat(nTokenRow, nTokenCol), false);
                }
            }
            // Columns past colSize are not written by the loop and are handed to the range's
            // populate instead. Example: data columns 2 to 11 with colSize 8 pass columns 10 to
            // 11.
            if (colSize < nrCols) {
                m_tmpArea.copy(area);
                m_tmpArea.setCol1(area.getCol1() + colSize);
                pivotRange.populate(m_tmpArea);
            }
        }
        else {
            // Without summaries the whole data rectangle is handed to the range's populate.
            pivotRange.populate(m_dataLayout.getCellArea());
        }

        // Top-left block: every cell gets its format and the corner cell gets the name of the
        // single summary; with several summaries all its cells are cleared.
        if (m_topLeftLayout != null) {
            TArea area = m_topLeftLayout.getCellArea();
            int nr = summaryCount;
            Summary summary = nr == 1 ? getSummary(0) : null;

            int r1 = area.getRow1(), c1 = area.getCol1(), r2 = area.getRow2(), c2 = area.getCol2();

            for (int r = r1; r <= r2; r++) {
                for (int c = c1; c <= c2; c++) {
                    com.f1j.ss.styles.Format fmt = factory.getFormat(r, c);
                    CharBuffer txt = (summary != null) && (r == r1) && (c == c1) ? summary.getName() : null;

                    getSheet().setTextAndFormat(r, c, txt, fmt, false);
                }
            }
        }
    }

    /**
     * Divides value in place by denominator: an error denominator is copied over value, and a zero
     * or non-number denominator gives error 2. Example: 30 and 120 give 0.25. value must already
     * be a number.
     */
    private static void computePercentOf(Value value, Value denominator)
    {
        if (denominator.isError()) {
            value.copy(denominator);
        }
        else if (denominator.isNumber() && denominator.m_nNumber != 0) {
            value.m_nNumber /= denominator.m_nNumber;
        }
        else {
            value.setError((short)2);
        }
    }

    /**
     *  Get a value from the accumulator
     *  @param rndx Row index into the row area
     *  @param cndx Column index into the column area
     *  @param ret Output value
     *  @return int <ul>
     *  <li/> eNormalValue - value was put into 'ret'
     *  <li/> eNoDataCase - no value available
     *  <li/> eTotalsConflict - the totals cannot be combined
     *  </ul>
     */
    private int getComputedValue(int rndx, int cndx, Value ret)
    {
        PivotRangeImpl pivotRange = getPivotRange();
        RCArea rowArea = pivotRange.getRowArea();
        RCArea colArea = pivotRange.getColumnArea();

        LineItem rowItem = rowArea.getLineItem(rndx);
        int rowIndex = rowItem.getPartialIndex();
        // A line item counts as a total for any subtotal, block total, top subtotal or grand
        // total, and also when it is a data item in an area without fields while there is one
        // summary.
        boolean rowHasSubtotal =
            rowItem.isBlockTotal() || rowItem.isSubtotal() ||
            rowArea.isLineItemTopSubtotals(rowItem) ||
            rowItem.isGrandTotal() ||
            (rowItem.isData() && (rowArea.getFieldCount() == 0 && getSummaryCount() == 1));

        LineItem colItem = colArea.getLineItem(cndx);
        int colIndex = colItem.getPartialIndex();
        boolean colHasSubtotal =
            colItem.isBlockTotal() || colItem.isSubtotal() ||
            colArea.isLineItemTopSubtotals(colItem) ||
            colItem.isGrandTotal() ||
            (colItem.isData() && (colArea.getFieldCount() == 0 && getSummaryCount() == 1));

        // invalid value by default
        ret.setEmpty();

        // Both sides are totals: pick the cache field index of the summary's base (legacyNewIndex)
        // and the summary function (valueType). A line item type of 1 defers to the summary's own
        // function; any other type t selects function t - 2.
        if (rowHasSubtotal && colHasSubtotal) {
            // the area holding the data field, if any
            RCArea area = rowArea.hasDataField() ? rowArea :
                    (colArea.hasDataField() ? colArea : null);
            // the item in the area with the data field and the item in the other area
            LineItem rowItem2 = rowArea.hasDataField() ? rowItem :
                    (colArea.hasDataField() ? colItem : null);
            LineItem colItem2 = rowArea.hasDataField() ? colItem :
                    (colArea.hasDataField() ? rowItem : null);

            Summary dataField = getSummary(area != null ? rowItem2.getSummaryIndex() : 0);
            int legacyNewIndex;
            int valueType;

            // At least one side is a total only by being a grand total, top subtotal or lone data
            // item, not a subtotal or block total.
            if (!rowItem.isBlockTotal() && !rowItem.isSubtotal() ||
                !colItem.isBlockTotal() && !colItem.isSubtotal()) {
                if (!rowItem.isBlockTotal() && !rowItem.isSubtotal() &&
                    !colItem.isBlockTotal() && !colItem.isSubtotal()) {
                    // Neither side is a subtotal or block total, so the summary's own function
                    // applies.
                    legacyNewIndex = dataField.getBase().getCacheField().getLegacyNewIndex();
                    valueType = dataField.getType();
                }
                else {
                    CacheField field = dataField.getBase().getCacheField();
                    legacyNewIndex = field.getLegacyNewIndex();
                    // leaf is the side that is not a subtotal or block total; the other side
                    // decides the function.
                    LineItem leaf = !rowItem.isSubtotal() && !rowItem.isBlockTotal() ? rowItem : colItem;

                    // Calculated-field bases always use function 0 here.
                    if (dataField.getBase().isCalcField()) {
                        valueType = 0;
                    }
                    else if (leaf == rowItem2) {
                        if (field.isCalculatedField())
                            valueType = 2;
                        else
                            valueType = (rowItem2 == rowItem ? colItem : rowItem).getType();

                        if (valueType == 1)
                            valueType = dataField.getType();
                        else
                            valueType -= 2;
                    }
                    else if (area == null) {
                        if (!rowItem.isSubtotal() && !colItem.isSubtotal()) {
                            if (!rowItem.isBlockTotal() && !colItem.isBlockTotal())
                                valueType = dataField.getType();
                            else
                                valueType = (rowItem.isBlockTotal() ? rowItem.getType() : colItem.getType()) - 2;
                        }
                        else if (rowItem.getType() != 1 && colItem.getType() != 1) {
                            valueType = (rowItem.isGrandTotal() ? colItem.getType() : rowItem.getType()) - 2;
                        }
                        else {
                            valueType = dataField.getType();
                        }
                    }
                    else {
                        valueType = (!rowItem.isBlockTotal() && !rowItem.isSubtotal() ? colItem : rowItem).getType();
                        if (valueType == 1) {
                            valueType = dataField.getType();
                        }
                        else {
                            valueType -= 2;
                            // A total function the accumulator cannot compute yields the fixed
                            // conflictValues entry for that line item type, reported as a normal
                            // value.
                            if (!m_accumulator.isSummaryTypeSupported(valueType)) {
                                ret.copy(conflictValues[valueType + 2]);
                                return eNormalValue;
                            }
                        }
                    }
                }
            }
            else if (dataField.getBase().isCalcField()) {
                // Both sides are subtotals or block totals and the base is a calc field:
                // combinations where a block total or a subtotal with its own function meets
                // another block total or typed subtotal return eTotalsConflict.
                legacyNewIndex = dataField.getBase().getCacheField().getLegacyNewIndex();
                valueType = 0;
                if (rowItem2 == null) {
                    if (rowItem.getType() != 1 && colItem.getType() != 1)
                        return eTotalsConflict;
                }
                else if (rowItem2.isBlockTotal() && (colItem2.isBlockTotal() || colItem2.getType() != 1) ||
                    rowItem2.isSubtotal() && rowItem2.getType() != 1 &&
                    (colItem2.isBlockTotal() || colItem2.isSubtotal() && colItem2.getType() != 1)) {
                    return eTotalsConflict;
                }
            }
            else if (rowItem2 == null) {
                // No data field anywhere: two typed totals must agree. Example: row type 4 and
                // column type 4 give function 2, while types 4 and 5 conflict.
                legacyNewIndex = getSummary(0).getBase().getCacheField().getLegacyNewIndex();
                if (rowItem.getType() != 1 && colItem.getType() != 1) {
                    valueType = rowItem.getType() - 2;
                    if (valueType != colItem.getType() - 2)
                        return eTotalsConflict;
                }
                else if (rowItem.getType() == 1 && colItem.getType() == 1) {
                    valueType = getSummary(0).getType();
                }
                else {
                    // One side typed, the other default: the typed side's function is used, and,
                    // except for block-total and subtotal pairs, functions above 1 yield the
                    // conflict placeholder value.
                    valueType = (rowItem.getType() == 1 ? colItem.getType() : rowItem.getType()) - 2;
                    if ((!rowItem.isBlockTotal() || !colItem.isSubtotal()) &&
                        (!colItem.isBlockTotal() || !rowItem.isSubtotal()) && valueType > 1) {
                        ret.copy(conflictValues[valueType + 2]);
                        return eNormalValue;
                    }
                }
            }
            else {
                CacheField field = dataField.getBase().getCacheField();
                legacyNewIndex = field.getLegacyNewIndex();
                // A block total on the data-field side takes its function from whichever side is
                // typed; differing typed functions conflict, and calc-field bases give no data.
                if (rowItem2.isBlockTotal()) {
                    short rowType = rowItem.getType();
                    short colType = colItem.getType();
                    if (dataField.getBase().isCalcField())
                        return eNoDataCase;

                    if (rowType == 1) {
                        valueType = colType - 2;
                    }
                    else if (colType == 1) {
                        valueType = rowType - 2;
                    }
                    else {
                        valueType = rowType - 2;
                        if (valueType != colType - 2)
                            return eTotalsConflict;
                    }
                }
                else {
                    // Otherwise a typed item on the non-data side wins; it conflicts with a
                    // differently typed data-side item unless the cache field is calculated. Only
                    // the data side typed: unsupported functions give the placeholder value.
                    short type = rowItem2.getType();
                    if (colItem2.getType() != 1) {
                        valueType = colItem2.getType() - 2;
                        if (!field.isCalculatedField() && type != 1 && valueType != type - 2)
                            return eTotalsConflict;
                    }
                    else if (type != 1) {
                        valueType = type - 2;
                        if (!m_accumulator.isSummaryTypeSupported(valueType)) {
                            ret.copy(conflictValues[type]);
                            return eNormalValue;
                        }
                    }
                    else {
                        valueType = dataField.getType();
                    }
                }
            }

            m_accumulator.getValue(ret, rowIndex, colIndex, legacyNewIndex, valueType, true);
        }
        else if (!rowHasSubtotal && !colHasSubtotal) {
            // Both sides are leaves: a value exists only when each is data with data, an
            // accumulating data item, or a data item in a field-less area. The summary is the only
            // one, or the one at the data field's slot of whichever area holds it.
            if ((rowArea.isLineItemDataWithDataExcludeTopSubtotals(rowItem) ||
                (rowItem.isData() && rowItem.isAccumulateData()) ||
                (rowItem.isData() && rowArea.getFieldCount() == 0)) &&
                (colArea.isLineItemDataWithDataExcludeTopSubtotals(colItem) ||
                (colItem.isData() && colItem.isAccumulateData()) ||
                (colItem.isData() && colArea.getFieldCount() == 0))) {
                getValue(ret, rowIndex, colIndex,
                    getSummaryCount() == 1 ? getSummary(0) :
                    (rowArea.hasDataField() ?
                        (Summary)rowItem.getElement(rowArea.getDataFieldOffset()) :
                        (Summary)colItem.getElement(colArea.getDataFieldOffset())));
            }
        }
        else // one leaf item and one total item
        {
            // the area of the total item and the other area
            RCArea area = rowHasSubtotal ? rowArea : colArea;
            // One leaf and one total: the summary comes from the data field's slot on the total
            // side, on the leaf side, or else summary 0.
            RCArea otherArea = rowHasSubtotal ? colArea : rowArea;
            LineItem totalItem = rowHasSubtotal ? rowItem : colItem;
            LineItem otherItem = rowHasSubtotal ? colItem : rowItem;

            int legacyNewIndex;
            int valueType;
            if (area.hasDataField()) {
                Summary dataField = (Summary)totalItem.getElement(area.getDataFieldOffset());
                legacyNewIndex = dataField.getBase().getCacheField().getLegacyNewIndex();
                // On the total side, types 13 and 1 and indented data items use the summary's own
                // function; other types t select t - 2.
                if (totalItem.getType() != 13 && totalItem.getType() != 1 && !totalItem.isIndentedData())
                    valueType = totalItem.getType() - 2;
                else
                    valueType = dataField.getType();

                // Calc-field summaries cannot be aggregated by block totals or typed subtotals.
                if (dataField.getBase().isCalcField() &&
                    (totalItem.isBlockTotal() || (totalItem.isSubtotal() && totalItem.getType() != 1)))
                    return eTotalsConflict;
            }
            else if (otherArea.hasDataField()) {
                Summary dataField = (Summary)otherItem.getElement(otherArea.getDataFieldOffset());
                legacyNewIndex = dataField.getBase().getCacheField().getLegacyNewIndex();
                if (!totalItem.isSubtotal() && !totalItem.isBlockTotal()) {
                    valueType = dataField.getType();
                }
                else {
                    valueType = totalItem.getType();
                    if (valueType == 1) {
                        valueType = dataField.getType();
                    }
                    else {
                        if (dataField.getBase().isCalcField())
                            return eTotalsConflict;
                        valueType -= 2;
                    }
                }
            }
            else  // No datafield in row area or column area
            {
                Summary dataField = getSummary(0);
                CacheField field = dataField.getBase().getCacheField();
                legacyNewIndex = field.getLegacyNewIndex();
                // subtotal or block total
                if ((totalItem.isSubtotal() && totalItem.getType() != 1) || totalItem.isBlockTotal()) {
                    if (dataField.getBase().isCalcField())
                        return eTotalsConflict;
                    valueType = totalItem.getType();
                    if (valueType == 1)
                        valueType = field.allItemsAreNumbers() ? 0 : 1;
                    else
                        valueType -= 2;
                }
                else
                    valueType = dataField.getType();
            }

            m_accumulator.getValue(ret, rowIndex, colIndex, legacyNewIndex, valueType, true);
        }

        // An accumulator lookup that left ret empty is reported as eNoDataCase.
        return ret.isEmpty() ? eNoDataCase : eNormalValue;
    }

    /**
     *  Get a value from the accumulator
     *  @param value Output value
     *  @param rndx row index
     *  @param cndx column index
     *  @param s summary that should be applied to the value
     */
    void getValue(Value value, int rndx, int cndx, Summary s)
    {
        // Direct lookup with the summary's own base field index and function; no total rules
        // apply.
        int bfldndx = s.getBase().getCacheField().getLegacyNewIndex();
        short vtype = s.getType();

        m_accumulator.getValue(value, rndx, cndx, bfldndx, vtype, false);
    }

    double getSortValue(int rndx, int cndx, int summaryIndex, int baseIndex, boolean desc)
    {
        return m_accumulator.computeSortValues(rndx, cndx, summaryIndex, baseIndex, desc);
    }

    private void putValueInCell(FormatFactory factory, int row, int col, Summary summary)
    {
        // Numbers take the summary's value format; every other case takes the cell's plain format.
        if (m_workValue.isNumber()) {
            com.f1j.ss.styles.Format fmt =
                factory.getFormat(row, col, summary, summary.getValueFormat());

            getSheet().setNumberAndFormat(row, col, m_workValue.m_nNumber, fmt, false);
        }
        else {
            com.f1j.ss.styles.Format fmt;
            fmt = factory.getFormat(row, col);

            if (m_workValue.isEmpty()) {
                // Empty values become 0 unless the range displays a null string.
                if (!getPivotRange().displayNullString()) {
                    getSheet().setNumberAndFormat(row, col, 0.0, fmt, false);
                }
                else {
                    // No configured null string means the text written is null, which clears the
                    // cell.
                    boolean setasstring = getPivotRange().getNullString() == null;

                    // a null string that reads as an integer is stored as a number
                    if (!setasstring) {
                        try {
                            // A null string that parses as an integer is stored as a number.
                            // Example: "12" becomes 12; "1.5" or "n/a" fails parseInt and is
                            // written as text.
                            int number = Integer.parseInt(getPivotRange().getNullString().toString());
                            getSheet().setNumberAndFormat(row, col, number, fmt, false);
                        }
                        catch (NumberFormatException e) {
                            setasstring = true;
                        }
                    }
                    if (setasstring)
                        getSheet().setTextAndFormat(row, col, getPivotRange().getNullString(), fmt, false);
                }
            }
            else {
                CharBuffer buf = getPivotRange().getErrorString();

                // A value that is neither number, empty nor error is turned into error 3 so it is
                // written as an error.
                if (!m_workValue.isError()) {
                    // neither number, empty nor error: store as an error
                    m_workValue.setError((short)3);
                }

                if (getPivotRange().displayErrorString()) {
                    // An empty error string is treated as null and clears the cell.
                    if (buf != null && buf.isEmpty())
                        buf = null;

                    getSheet().setTextAndFormat(row, col, buf, fmt, false);
                }
                else
                    getSheet().setErrorAndFormat(row, col, (short)m_workValue.m_nNumber, fmt, false);
            }
        }
    }

    void accumulate(LineItem rowItem, LineItem colItem, int record)
    {
        // Records one source record at the cell given by the two line items' partial indexes; a
        // null column item means the vector case, column 0.
        if (getSummaryCount() == 0)
            return;

        int rndx = rowItem.getPartialIndex();
        int cndx = (colItem == null ? 0 : colItem.getPartialIndex());
        m_accumulator.accumulate(rndx, cndx, record);
    }

    void accumulateTotals(LineItem rowItem, LineItem colItem)
    {
        if (getSummaryCount() == 0)
            return;

        // Line items without an accumulator slot have nothing to propagate.
        if (rowItem.getPartialIndex() == -1 || colItem.getPartialIndex() == -1)
            return;

        // Skips propagation when a line item's own summary has a legacy new index above 0.
        if (rowItem.hasMultiDataInArea() && getSummary(rowItem.getSummaryIndex()).getLegacyNewIndex() > 0 ||
            colItem.hasMultiDataInArea() && getSummary(colItem.getSummaryIndex()).getLegacyNewIndex() > 0) {
            return;
        }
        // The originating pair is kept in fields so the recursive walk can skip the source cell;
        // the source cell's child array is then added into every reachable total cell.
        m_origRowLI = rowItem;
        m_origColLI = colItem;
        double[] ardata = m_accumulator.getChildArray(rowItem.getPartialIndex(), colItem.getPartialIndex());
        int valuesnumberInChildArray = m_accumulator.getChildIndex(rowItem.getPartialIndex(), colItem.getPartialIndex());
        processRow(m_origRowLI, ardata, valuesnumberInChildArray);
    }

    /**
     * Walks the row chain through getNextSubGT and getNextBlock recursively, so recursion depth
     * grows with chain length; each row with a slot walks the column chain starting at the
     * original column item.
     */
    private void processRow(LineItem rowLI, double[] ardata, int valuesnumberInChildArray)
    {
        if (rowLI.getPartialIndex() != -1) {
            processCol(rowLI, m_origColLI, ardata, valuesnumberInChildArray);
        }

        if (rowLI.getNextSubGT() != null) {
            processRow(rowLI.getNextSubGT(), ardata, valuesnumberInChildArray);
        }

        if (rowLI.getNextBlock() != null) {
            processRow(rowLI.getNextBlock(), ardata, valuesnumberInChildArray);
        }
    }

    private void processCol(LineItem rowLI, LineItem colLI, double[] ardata, int valuesnumberInChildArray)
    {
        // skip the original cell
        if (rowLI != m_origRowLI || colLI != m_origColLI) {
            if (!getPivotRange().getRowArea().isLineItemDataWithDataExcludeTopSubtotals(rowLI) ||
                !getPivotRange().getColumnArea().isLineItemDataWithDataExcludeTopSubtotals(colLI)) {
                int rndx = rowLI.getPartialIndex();
                int cndx = colLI.getPartialIndex();
                // output into accumulator
                if (cndx != -1) {
                    m_accumulator.accumulate(
                        m_accumulator.getChildArray(rndx, cndx),
                        m_accumulator.getChildIndex(rndx, cndx),
                        ardata, valuesnumberInChildArray);
                }
            }
        }

        if (colLI.getNextSubGT() != null)
            processCol(rowLI, colLI.getNextSubGT(), ardata, valuesnumberInChildArray);

        if (colLI.getNextBlock() != null)
            processCol(rowLI, colLI.getNextBlock(), ardata, valuesnumberInChildArray);
    }

    // Vector based accumulation
    void accumulateTotals(LineItem item)
    {
        if (getSummaryCount() == 0) {
            return;
        }

        if (item.getPartialIndex() == -1) {
            return;
        }

        if (item.hasMultiDataInArea() && getSummary(item.getSummaryIndex()).getLegacyNewIndex() > 0)
            return;
        m_origRowLI = item;
        double[] ardata = m_accumulator.getChildArray(m_origRowLI.getPartialIndex(), 0);
        int valuesnumberInChildArray = m_accumulator.getChildIndex(m_origRowLI.getPartialIndex(), 0);

        processVectorCell(m_origRowLI, ardata, valuesnumberInChildArray);
    }

    private void processVectorCell(LineItem item, double[] ardata, int valuesnumberInChildArray)
    {
        // skip the original cell
        if (item != m_origRowLI && !getPivotRange().getRowArea().isLineItemDataWithDataExcludeTopSubtotals(item)) {
            // output into accumulator
            int rowIndex = item.getPartialIndex();
            if (rowIndex != -1) {
                m_accumulator.accumulate(
                    m_accumulator.getChildArray(rowIndex, 0),
                    m_accumulator.getChildIndex(rowIndex, 0),
                    ardata, valuesnumberInChildArray);
            }
        }

        if (item.getNextSubGT() != null) {
            processVectorCell(item.getNextSubGT(), ardata, valuesnumberInChildArray);
        }

        if (item.getNextBlock() != null) {
            processVectorCell(item.getNextBlock(), ardata, valuesnumberInChildArray);
        }
    }

    /**
     *  Dump of the internal accumulator
     */
    void dumpAccumulator()
    {
        m_accumulator.dumpTable();
    }

    /**
     *  Set the whole summary collection to be used/ not to be used,
     *  depending on the pivotRangeImpl type
     *  @param pivotRange Current pivotRange
     */
    void setUsed(PivotRangeImpl pivotRange)
    {
        // Passes the range to every summary; DataField.setUsed itself does nothing.
        for (int i = 0; i < m_summaries.getSize(); i++)
            m_summaries.get(i).setUsed(pivotRange);
    }

    boolean checkLocked(int row, int col, int trow, int tcol)
        throws DataConflictException
    {
        // Throws unless the cell shares a row or column with (trow, tcol), lies outside the data
        // selection and inside the top-left block; only such cells may be edited, and then true is
        // returned.
        boolean b = row != trow && col != tcol;
        if (!b) {
            b = getSelectionArea().contains(row, col) ||
                    m_topLeftLayout == null ||
                    !m_topLeftLayout.getCellArea().contains(row, col);
        }

        if (b)
            throw new DataConflictException(DataConflictException.eCannotChangeThisPart);

        return true;
    }

    boolean onEntry(int row, int col, Entry e)
        throws F1Exception
    {
        // Only the top-left block accepts entries, and only with one summary: the typed text,
        // rendered with the range's group, becomes summary 0's name.
        assert m_topLeftLayout != null && m_topLeftLayout.getCellArea().contains(row, col);

        // topleft has just one summary
        CharBuffer cb = getCB();
        e.getValue().getText(cb, getPivotRange().getGroup());
        m_summaries.get(0).getFieldAPI().setName(cb.toString());

        return true;
    }

    /**
     *  find if the same field is used more than one time in the DataArea
     *  @return bool true: Field is used more than one time
     *  false: all fields are different
     */
    boolean hasFieldUsedMoreThanOnce()
    {
        // Compares each pair of summaries once and stops at the first pair sharing a base field.
        int count = getSummaryCount();

        for (int i = 0; i < count; i++) {
            Summary s = getSummary(i);

            // stop at first match
            for (int j = i + 1; j < count; j++) {
                if (s.getBase() == getSummary(j).getBase()) {
                    return true;
                }
            }
        }

        return false;
    }

    // find the coordinates of an item
    long findItemEntry(int iRow, int iCol, PTName nm, int nDim)
    {
        // Locates the cell that a named item reference points to and packs it as row in the high
        // 32 bits and column in the low 32. Example: row 3 and column 5 give 12884901893. Returns
        // -1 for a self reference or unknown item and -2 when no line item matches.
        CacheField cfld = nm.getField();
        FieldImpl fld = getPivotRange().getField(cfld.getLegacyNewIndex());

        boolean isRowDim;
        int fldndx;
        // nDim 2 forces the search into the column area; otherwise the row area is tried first.
        if (nDim == 2) {
            fldndx = -1;
        }
        else {
            fldndx = getPivotRange().getRowArea().getFieldIndex(fld);
        }
        isRowDim = fldndx >= 0;

        if (!isRowDim)
            fldndx = getPivotRange().getColumnArea().getFieldIndex(fld);

        RCArea cp = isRowDim ? getPivotRange().getRowArea() : getPivotRange().getColumnArea();
        ItemImpl calcItem;
        if (!nm.isItemIndex()) {
            calcItem = fld.getIndirectItem(nm.getItem().getLegacyNewIndex());
        }
        else {
            if (nm.isIndexRelative()) {
                int nOffs = nm.getItemIndex();
                // A relative offset of 0 points at the item itself, so the data area and the range
                // are flagged as circular and -1 is returned.
                if (nOffs == 0) {
                    getPivotRange().getDataArea().setIsCurrentFormulasCircular(true);
                    getPivotRange().setCircularReferenceError(true);
                    return -1;
                }
                else {
                    // A relative reference counts visible data items from the item this row or
                    // column line item holds for the field.
                    int ndx = isRowDim ? iRow : iCol;
                    LineItem li = cp.getLineItem(ndx);
                    ItemImpl it = (ItemImpl) li.getElement(fldndx);

                    calcItem = fld.getVisibleDataItemByRelativeIndex(it, nOffs);
                }
            }
            else
                calcItem = fld.getVisibleItemByIndex(nm.getItemIndex());
        }

        if (calcItem == null)
            return -1;

        int lineIndex = isRowDim ? iRow : iCol;
        LineItem base = cp.getLineItem(lineIndex);

        int ndx, i;
        // Builds the wanted element tuple: the current line item's elements with the referenced
        // field's slot replaced by the target item. m_workItems exists only while fillCalcItems
        // runs and is null otherwise.
        for (i = 0; i < base.getMaxViewIndex(); i++)
            m_workItems[i] = base.getElement(i);

        m_workItems[fldndx] = calcItem;
        int mxcnt = cp.getNumLineItems();
        int beyond = base.getMaxViewIndex();
        // Scans for a line item of the same depth that is not a total or blank and whose elements
        // match the tuple at every level.
        for (ndx = 0; ndx < mxcnt; ndx++) {
            base = cp.getLineItem(ndx);
            if (base.getMaxViewIndex() == beyond && !base.isBlockTotal() && !base.isBlockTotal() &&
                !base.isGrandTotal() && !base.isBlankLine()) {
                i = 0;
                while (i < beyond && base.getElement(i) == m_workItems[i]) {
                    i++;
                }
                if (i == beyond)
                    break;
            }
        }

        if (ndx == mxcnt)
            return -2;

        // For a row-area field the match replaces iRow and iCol is kept; for a column-area field
        // the match replaces iCol, except that nDim 2 puts the match in the row half.
        int crow = (isRowDim || nDim == 2 ? ndx : iRow);
        int ccol = (isRowDim || nDim == 2 ? iCol : ndx);

        return ((long)crow << 32) | (long)ccol;
    }

    /**
     * Mark which line items of the area contain a calculated item
     */
    private void getFormIndexes(RCArea area, boolean[] calcExp)
    {
        // Sets a flag per line item telling whether any of its elements is a calc item; calcExp
        // must hold at least getNumLineItems entries.
        if (area == null)
            return;

        int itemCount = area.getNumLineItems();
        int i, j, count;

        for (j = 0; j < itemCount; j++) {
            calcExp[j] = false;

            LineItem li = area.getLineItem(j);
            for (i = 0, count = li.getMaxViewIndex(); i < count; i++) {
                AbstractItem ai = li.getElement(i);
                if (ai instanceof ItemImpl) {
                    if (((ItemImpl)ai).isCalcItem()) {
                        calcExp[j] = true;
                    }
                }
            }
        }
    }

    private Rule getNextFormulaIndex(int rowIndex, int colIndex, int axis)
    {
        // The rules evaluator is fetched from the cache on first need and reused afterwards.
        if (m_rulesEvaluator == null) {
            m_rulesEvaluator = getPivotRange().getCache().getForulaRulesEvaluator(getPivotRange());
        }

        // Axis 0 looks up a rule for the row and column pair and skips when neither line item
        // holds a calc item; axes 1 and 2 use one area, passing the index as row for axis 1 and as
        // column otherwise.
        if (axis == 0) {
            // look for entry in both row and column area
            if (!m_isRowCalcLIs[rowIndex] && !m_isColCalcLIs[colIndex])
                return null;

            return m_rulesEvaluator.getForLineItems(
                rowIndex,
                colIndex);
        }
        else {
            if (!m_isRowCalcLIs[rowIndex])
                return null;

            return m_rulesEvaluator.getForLineItems(
                (axis == 1 ? rowIndex : -1),
                (axis == 1 ? -1 : rowIndex));
        }
    }

    // fills m_isRowCalcLIs and m_isColCalcLIs, iterates over all items
    void fillCalcItems(RCArea shownAxis)
    {
        // Does nothing without summaries or without item formulas in the cache.
        if (getSummaryCount() == 0 || getPivotRange().getCache().getItemFormulaCount() == 0)
            // nothing to do
            return;

        // Without shownAxis the full row-by-column grid is scanned; with it, only that area, where
        // the inner index runs over the area's fields instead of column line items.
        RCArea rowArea = (shownAxis == null) ? getPivotRange().getRowArea() : shownAxis;
        RCArea colArea = (shownAxis == null) ? getPivotRange().getColumnArea() : null;

        int rowCount = rowArea.getNumLineItems();
        int colCount = ((shownAxis == null) ? colArea.getNumLineItems() : shownAxis.getFieldCount());
        int rfldcnt = rowArea.getFieldCount();
        int cfldcnt = (shownAxis == null) ? colArea.getFieldCount() : 0;
        // m_workItems must hold one element per field of the deeper area, since findItemEntry
        // copies a whole line item into it.
        int size = (rfldcnt > cfldcnt) ? rfldcnt : cfldcnt;

        m_workItems = new AbstractItem[size];

        m_isRowCalcLIs = new boolean[rowCount];
        getFormIndexes(rowArea, m_isRowCalcLIs);
        boolean hasCalcFields = false;

        // hasCalcFields becomes true when any column line item holds a calc item, so rows without
        // one are still checked against those columns.
        m_isColCalcLIs = new boolean[colCount];
        if (colArea != null) {
            getFormIndexes(colArea, m_isColCalcLIs);

            for (int i = 0; i < colCount; i++) {
                if (m_isColCalcLIs[i]) {
                    hasCalcFields = true;
                    break;
                }
            }
        }

        for (int rndx = 0; rndx < rowCount; rndx++) {
            LineItem rowItem = rowArea.getLineItem(rndx);

            // Totals, blank lines and grand totals are skipped, except a grand total in an area
            // whose only field is the data field.
            if (rowItem.isBlockTotal() || rowItem.isSubtotal() || rowItem.isBlankLine() ||
                (rowItem.isGrandTotal() && (rowArea.getFieldCount() > 1 ||
                (rowArea.getFieldCount() == 1 && rowArea.getField(0).isDataField() == false))))

                continue;

            if (!m_isRowCalcLIs[rndx] && !hasCalcFields)
                continue;

            // Data items without data get no formula entries.
            if (rowItem.isData() && !rowArea.isLineItemDataWithData(rowItem))
                continue;

            for (int cndx = 0; cndx < colCount; cndx++) {
                if (shownAxis == null) {
                    LineItem colItem = colArea.getLineItem(cndx);
                    if (colItem.isBlockTotal() || colItem.isSubtotal() || colItem.isBlankLine() ||
                        (colItem.isGrandTotal() && (colArea.getFieldCount() > 1 || (colArea.getFieldCount() == 1 && colArea.getField(0).isDataField() == false))))
                        continue;

                    if (!m_isRowCalcLIs[rndx] && !m_isColCalcLIs[cndx])
                        continue;

                    // find both rowItem and colItem in an itementry
                    setIsCurrentFormulasCircular(false);
                    checkForItemFormula(rndx, cndx, -1, null, 0);
                }
                else {
                    PivotField fld = rowArea.getField(cndx);

                    // In single-area mode only non-data fields with auto show enabled are checked,
                    // with axis 1 for a row area and 2 otherwise.
                    if (fld.isDataField() == false && m_isRowCalcLIs[rndx]) {
                        FieldImpl pd = (FieldImpl) fld;
                        if (pd.wantAutoShow()) {
                            setIsCurrentFormulasCircular(false);
                            checkForItemFormula(rndx, cndx, -1, pd, shownAxis.isRow() ? 1 : 2);
                        }
                    }
                }
            }
        }
        // The work arrays are dropped after the scan, so findItemEntry and getNextFormulaIndex
        // only work while fillCalcItems runs.
        m_workItems = null;
        m_isRowCalcLIs = null;
        m_isColCalcLIs = null;
    }

    void checkForItemFormula(int rndx, int cndx, int ndx, FieldImpl fld, int axis)
    {
        Rule f;
        // Stores a rule in the accumulator only when one applies to the cell.
        if ((f = getNextFormulaIndex(rndx, cndx, axis)) != null) {
            m_accumulator.setCalcItemEntry(rndx, cndx, f, ndx, fld, axis);
        }
    }


    // get rules for this cellrange
    void getRules(RangeImpl retObjs, TAreaConst area)
    {
        PivotRangeImpl pivotRange = getPivotRange();

        // A range covering the whole top-left rectangle gets a full rule; one that only overlaps
        // gets a partial rule with bounds relative to that rectangle. Example: top-left rows 0 to
        // 3 and columns 0 to 1 with a range of rows 2 to 10 and column 0 give start row 2, start
        // column 0 and end column 0, while the end row stays unset because the overlap reaches row
        // 3.
        if (m_topLeftArea != null) {
            if (area.contains(m_topLeftArea)) {
                retObjs.addRule(Rule.createTopLeftRule(pivotRange, false));
            }
            else if (area.intersects(m_topLeftArea)) {
                Rule rule = Rule.createTopLeftRule(pivotRange, true);

                // partial range
                m_tmpArea.copy(area);
                m_tmpArea.intersect(m_topLeftArea);

                // partial bounds are relative to the top left area
                rule.setPartialRow1(m_tmpArea.getRow1() - m_topLeftArea.getRow1());
                rule.setPartialCol1(m_tmpArea.getCol1() - m_topLeftArea.getCol1());

                if (m_tmpArea.getRow2() < m_topLeftArea.getRow2()) {
                    rule.setPartialRow2(m_tmpArea.getRow2() - m_topLeftArea.getRow1());
                }
                if (m_tmpArea.getCol2() < m_topLeftArea.getCol2()) {
                    rule.setPartialCol2(m_tmpArea.getCol2() - m_topLeftArea.getCol1());
                }

                retObjs.addRule(rule);
            }
        }

        // The data items rule is added only when the range covers the whole selection; a partial
        // overlap adds none.
        if (getSummaryCount() > 0) {
            TArea selArea = getSelectionArea();

            if (area.contains(selArea)) {
                retObjs.addRule(Rule.createDataItemsRule(pivotRange, false, false));
            }
            else if (area.intersects(selArea)) {
                // partial range: no rule
            }
        }
    }

    /**
     *  Calls fixupAfterRefresh of all summary fields
     */
    void fixupAfterRefresh()
    {
        // Forwards the refresh fixup to each summary in order.
        for (int i = 0; i < getSummaryCount(); i++) {
            getSummary(i).fixupAfterRefresh();
        }
    }

    boolean hasCalcFields()
    {
        for (int i = 0; i < getSummaryCount(); i++) {
            if (getSummary(i).getBase().isCalcField())
                return true;
        }

        return false;
    }

    /**
     * Evaluates a calc-field formula for one grid cell. The summary is the row line item's own
     * summary if it is a calc field, else the column line item's, else summary 0 when it is the
     * only summary and a calc field.
     */
    void checkCalcField(int rndx, int cndx)
    {
        LineItem rowItem = getPivotRange().getRowArea().getLineItem(rndx);
        LineItem colItem = getPivotRange().getColumnArea().getLineItem(cndx);

        if (rowItem.getPartialIndex() == -1 || colItem.getPartialIndex() == -1)
            // nothing to do
            return;

        Summary summary;

        if (!(getSummaryCount() == 1 && getSummary(0).getBase().isCalcField()) &&
            !(rowItem.hasMultiDataInArea() && getSummary(rowItem.getSummaryIndex()).getBase().isCalcField()) &&
            !(colItem.hasMultiDataInArea() && getSummary(colItem.getSummaryIndex()).getBase().isCalcField())) {
            return;
        }

        if (rowItem.hasMultiDataInArea() && getSummary(rowItem.getSummaryIndex()).getBase().isCalcField())
            summary = getSummary(rowItem.getSummaryIndex());
        else if (colItem.hasMultiDataInArea() && getSummary(colItem.getSummaryIndex()).getBase().isCalcField())
            summary = getSummary(colItem.getSummaryIndex());
        else
            summary = getSummary(0);

        // The cache field of a calc-field base is a CalcField, whose formula is evaluated into the
        // accumulator at (rndx, cndx).
        m_accumulator.calculateFieldEntry(rndx, cndx, ((CalcField)(summary.getBase().getCacheField())).getFormula(), null, 0);
    }

    void checkCalcField(int ndx, RCArea area, int axis)
    {
        // Single-area version: results go to accumulator entry (ndx, 0) and line items without a
        // slot are skipped.
        LineItem rowItem = area.getLineItem(ndx);

        if (rowItem.getPartialIndex() == -1)
            // nothing to do
            return;

        Summary summary;

        if (getSummaryCount() == 0) {
            return;
        }

        // A data area gets a single pass with summary 0; other areas evaluate the summary named by
        // the line item.
        int i, nCount = area.isDataArea() ? 1 : getSummaryCount();

        for (i = 0; i < nCount; i++) {
            summary = getSummary(!area.isDataArea() && getSummaryCount() > 0 ? rowItem.getSummaryIndex() : i);

            if (summary.getBase().isCalcField())
                m_accumulator.calculateFieldEntry(ndx, 0, ((CalcField)(summary.getBase().getCacheField())).getFormula(), area, axis);
        }
    }

    int findFirstSummaryForField(FieldImpl fld)
    {
        // Returns the first summary built on fld, where getSummaryByUnderlyingFieldName returns
        // the last match by name; -1 when none.
        int retVal = -1;
        for (int i = 0; i < getSummaryCount(); i++) {
            if (getSummary(i).getBase() == fld) {
                retVal = i;
                break;
            }
        }

        return retVal;
    }

    void handleCalcFieldInitialization(LineItem rowLI, LineItem colLI)
    {
        m_accumulator.handleCalcFieldInitialization(rowLI, colLI);
    }

    void handleCalcFieldInitialization(RCArea rowArea, LineItem colLI, Summary summaryField)
    {
        m_accumulator.handleCalcFieldInitialization(rowArea, colLI, summaryField);
    }

    RWArea getRWArea(RWBase publicPivotWrapper)
    {
        // Each call creates a new wrapper around the given public object.
        return new RWDataArea(publicPivotWrapper);
    }

    /**
     * Public wrapper for the data area: its field count is the summary count, and adding a summary
     * appends a new one with default settings.
     */
    private class RWDataArea extends AreaImpl.RWAreaImpl
    {
        private RWDataArea(RWBase publicPivotWrapper)
        {
            super(publicPivotWrapper);
        }

        public int getFieldCount()
        {
            return DataArea.this.getSummaryCount();
        }

        public RWSummary addSummary(RWPivotField base)
        {
            FieldImpl fld = (FieldImpl) PivotField.fromRW(base);
            Summary summary;
            try {
                // A failure is logged and reported as null instead of an exception.
                summary = DataArea.this.createSummary(fld);
            }
            catch (F1Exception e) {
                DataArea.getLogger().logException(e);
                return null;
            }

            return (RWSummary) summary.getRWPivotField(this);
        }
    }

    // PivotField inner class
    public class DataField extends PivotField
    {
        /**
         * True after setHitItems() marked every summary and the null item; clearHitItems resets
         * it.
         */
        private boolean m_bHitAllItems = false;

        DataField(PivotRangeImpl pivotRange)
        {
            super(pivotRange);
        }

        public Mutable sharedNewInstance(CopyInfo info)
        {
            PivotRangeImpl dstPivotRange = (PivotRangeImpl) getPivotRange().getDstCopy(info);
            DataArea dstDataArea = (DataArea) getDataArea().getDstCopy(info);

            // Created as an inner object of the destination data area so DataArea.this inside the
            // copy refers to that copy.
            return dstDataArea.new DataField(dstPivotRange);
        }

        void finishRead()
        {
            int s = getSummaryCount();
            for (int i = 0; i < s; i++) {
                Summary summary = getSummary(i);

                summary.finishRead();
            }
        }

        private DataArea getDataArea()
        {
            return DataArea.this;
        }

        boolean isDataField()
        {
            return true;
        }

        // override name
        public CharBuffer getName()
        {
            CharBuffer name = super.getName();

            // Without an explicit name, the range's default data name is used.
            if (name == null)
                name = getPivotRange().getDataDefaultName();

            return name;
        }

        void setUsed(PivotRangeImpl pivotRange)
        {
        }

        void fixupPivot() throws F1Exception
        {
            PivotRangeImpl pr = getPivotRange();
            // Once the data field is in no area, and several summaries exist, every summary and
            // field of the data area is removed.
            if (getArea() == null) {
                // if this is the last showing field remove all fields
                if (getSummaryCount() > 1) {
                    DataArea.this.m_summaries.clear();
                    DataArea.this.removeAllFields();
                }
            }
            else {
                // Save the position of this datafield.
                pr.setDataDefaultArea(getArea().getType());
                int index = getArea().getFieldIndex(this);
                int count = getArea().getFieldCount();
                pr.setDataDefaultIndex(index == count - 1 ? -1 : index);
            }
        }

        int getSummaryCount()
        {
            return getDataArea().getSummaryCount();
        }

        /**
         *  find the index of a summary
         *  @return int
         *  summary index, -1 if not found
         *  @param summary The summary to find
         */
        int findSummary(Summary summary)
        {
            return findItem(summary);
        }

        /**
         *  Get a summary from a data field
         *  @return Summary
         *  @param ndx The index of the Summary
         */
        Summary getSummary(int ndx)
        {
            return getDataArea().getSummary(ndx);
        }

        /**
         *  Get a summary from a data field
         *  @return Summary
         *  summary or null if not found
         *  @param name The name of the Summary
         */
        Summary getSummary(String name)
        {
            CharBuffer nameBuffer = getArea().getCB();

            nameBuffer.init(name);

            int index = DataArea.this.m_summaries.findByName(nameBuffer);
            if (index == -1)
                return null;

            return DataArea.this.m_summaries.get(index);
        }

        // PivotField override
        void resetIndexes()
        {
            super.resetIndexes();

            // reset index of summary-data
            DataArea.this.m_summaries.setNewIndexToIdentity();
        }

        /**
         * The data field may be dragged to the row or column area or hidden, but not to the page
         * area.
         */
        boolean canDragToRow()
        {
            return true;
        }

        boolean canDragToColumn()
        {
            return true;
        }

        boolean canDragToPage()
        {
            return false;
        }

        boolean canDragToHide()
        {
            return true;
        }

        RowColumnFieldSettings getDataFieldSettings()
        {
            // Returns settings holding this field's current state as one entry per summary.
            DataFieldSettingsImpl ret = new DataFieldSettingsImpl(getGroup());
            ret.put(this);

            return ret;
        }

        public void setDataFieldSettings(RowColumnFieldSettings settings) throws DataConflictException
        {
            boolean found = false;

            // Scans from the last item and stops at the first visible one; if none is visible,
            // eAllItemsHidden is thrown and nothing changes.
            for (int end = settings.getItemCount(); (--end) >= 0;) {
                found = settings.isVisible(end);
                if (found)
                    break;
            }

            if (!found)
                throw new DataConflictException(DataConflictException.eAllItemsHidden);

            ((DataFieldSettingsImpl)settings).get(this);
            getPivotRange().invalidate();
        }

        public AbstractItem getAbstractItem(int nndx)
        {
            return (nndx == 0x7fffffff) ? getNullItem() : getSummary(nndx);
        }

        // returns index, -1 when not found
        int findItem(AbstractItem item)
        {
            return DataArea.this.m_summaries.find(item);
        }

        AbstractItem getItem(CharBuffer grpName)
        {
            int ndx = getDataArea().getSummary(grpName);
            return ndx == -1 ? null : getSummary(ndx);
        }

        // override
        int getItemCount()
        {
            return getSummaryCount();
        }

        void setHitItems()
        {
            // The first call marks every summary and the null item; repeated calls until
            // clearHitItems only check that state when assertions are enabled.
            if (!m_bHitAllItems) {
                for (int i = getSummaryCount(); i-- > 0; ) {
                    getSummary(i).setHit();
                }
                getNullItem().setHit();
                m_bHitAllItems = true;
            }
            else {
                assert new Debug.AssertBlock()
                {
                    protected void run()
                    {
                        for (int i = DataField.this.getSummaryCount(); i-- > 0; ) {
                            assert DataField.this.getSummary(i).isHit();
                        }
                        assert DataField.this.getNullItem().isHit();
                    }
                }.result();
            }
        }

        void clearHitItems()
        {
            for (int i = getSummaryCount(); i-- > 0; ) {
                getSummary(i).clearHit();
            }
            getNullItem().clearHit();

            m_bHitAllItems = false;
        }

        boolean isHitAllItems()
        {
            return m_bHitAllItems;
        }

        public CharBuffer getSourceName()
        {
            return getPivotRange().getDataDefaultName();
        }


        // return true if at least one summary is being shown, false if all are hidden
        public boolean setHitItems(int cmd)
        {
            boolean ret = false;
            int cnt = getSummaryCount();
            Summary sm;

            switch (cmd)
            {
            case 1:
            case 8:
                // first or last one only
                clearHitItems();
                // With a single summary, codes 1 and 8 mark nothing and return false.
                if (cnt > 1) {
                    getSummary(cmd == 1 ? 0 : cnt - 1).setHit();
                    ret = true;
                }
                break;
            case 15:
                clearHitItems();
                if (cnt > 1) {
                    setHitItems();
                    ret = true;
                }
                break;
            case 31:
                clearHitItems();
                setHitItems();
                ret = true;
                break;
            default:
                clearHitItems();

                // With a single summary, other codes mark it only when bit 0x10 is set or cmd is
                // 0.
                if (cnt == 1) {
                    if ((cmd & 0x10) == 0 && cmd != 0)
                        break;

                    getSummary(0).setHit();
                    ret = true;
                    break;
                }

                // Bit 1 marks summary 0, bit 2 interior summaries at odd indexes, bit 4 interior
                // summaries at even indexes, and bit 8 the last summary. Example: cmd 5 with 5
                // summaries marks summaries 0 and 2 only.
                if ((cmd & 0xf) != 0) {
                    // bit 1: first, bits 2 and 4: alternating, bit 8: last
                    boolean dowe = (cmd & 1) != 0;
                    boolean div3 = false;
                    int i = 0;
                    Summary last;

                    sm = getSummary(0);
                    assert i < cnt : "Field " + getName() + " unexpectedly has no visible items.";
                    while (++i < cnt) {
                        last = getSummary(i);
                        if (dowe) {
                            sm.setHit();
                            ret = true;
                        }
                        sm = last;

                        int mask = div3 ? 4 : 2;
                        dowe = (cmd & mask) != 0;
                        div3 = !div3;
                    }

                    if ((cmd & 8) != 0) {
                        sm.setHit();
                        ret = true;
                    }
                }

                break;
            }

            return ret;
        }

        RWPivotField getRWPivotField(RWBase pubRange)
        {
            return new RWDataFieldImpl(pubRange);
        }

        /**
         * Public wrapper for the data field: it reports index -2 and never reports itself as in
         * the data area.
         */
        private class RWDataFieldImpl extends PivotField.AbstractRW
        {
            private RWDataFieldImpl(RWBase publicPivotWrapper)
            {
                super(publicPivotWrapper);
            }

            public int getIndex()
            {
                return -2;
            }

            public void setAxis(int axis)
            {
                // Row, column and page axes move the field into that area; the values axis only
                // marks it as in the data area. Errors are logged, not rethrown.
                RWArea.Axis value = m_enumAdapterMap.getAdapter(RWArea.Axis.class, axis).getEnumValue();

                try {
                    if (value == RWArea.Axis.axisRow) {
                        DataField.this.setArea(DataField.this.getPivotRange().getRowArea());
                    }
                    else if (value == RWArea.Axis.axisCol) {
                        DataField.this.setArea(DataField.this.getPivotRange().getColumnArea());
                    }
                    else if (value == RWArea.Axis.axisPage) {
                        DataField.this.setArea(DataField.this.getPivotRange().getPageArea());
                    }
                    else if (value == RWArea.Axis.axisValues) {
                        DataField.this.setInDataArea(true);
                    }
                    else {
                        assert value == RWArea.Axis.axisNone;
                    }
                }
                catch (F1Exception e) {
                    DataArea.getLogger().logException(e);
                }
            }

            public int getAxis()
            {
                // Reports the axis from the area the field is in, checking row, column and page
                // before the data-area flag.
                AreaImpl area = DataField.this.getArea();

                if (area == DataField.this.getPivotRange().getRowArea()) {
                    return m_enumAdapterMap.getAdapter(RWArea.Axis.axisRow).getPublishedOrdinal();
                }
                if (area == DataField.this.getPivotRange().getColumnArea()) {
                    return m_enumAdapterMap.getAdapter(RWArea.Axis.axisCol).getPublishedOrdinal();
                }
                if (area == DataField.this.getPivotRange().getPageArea()) {
                    return m_enumAdapterMap.getAdapter(RWArea.Axis.axisPage).getPublishedOrdinal();
                }
                if (isInDataArea()) {
                    return m_enumAdapterMap.getAdapter(RWArea.Axis.axisValues).getPublishedOrdinal();
                }

                return m_enumAdapterMap.getAdapter(RWArea.Axis.axisNone).getPublishedOrdinal();
            }

            public void setIsInDataArea(boolean inDataArea)
            {
                // Only false is accepted; the data field cannot be placed among the values through
                // this wrapper.
                assert !inDataArea;
            }

            public boolean isInDataArea()
            {
                return false;
            }
        }
    }

    /**
     * Error results of findItemEntry: -1 for a self-referencing or unknown item, -2 for a tuple
     * that matches no line item.
     */
    public static final long kRefError = -1L;
    public static final long kMissingItem = -2L;

    /**
     * Scratch rectangle overwritten by populateCells and getRules; it holds nothing between calls.
     */
    private final TArea m_tmpArea;
    /**
     * Source line items of the totals propagation in progress; set by accumulateTotals before the
     * recursive walk.
     */
    private LineItem m_origRowLI;
    private LineItem m_origColLI;

    /**
     * Work arrays that exist only during fillCalcItems; findItemEntry and getNextFormulaIndex read
     * or write them.
     */
    private AbstractItem [] m_workItems;
    private boolean m_isRowCalcLIs[];
    private boolean m_isColCalcLIs[];

    /**
     * Circular-reference flag for the calc-item cell being checked.
     */
    private boolean m_isFormulaChainCircular;
    /**
     * Work values created on first use in populateCells: the first holds the cell result that
     * putValueInCell writes, the second the base or denominator values.
     */
    private Value m_workValue;
    private Value m_workValue2;

    private final Accumulator m_accumulator;
    /**
     * Data-cell and top-left layouts from updateLayout; the top-left one is null outside the
     * classic layout.
     */
    private LayoutInfo m_dataLayout;
    private LayoutInfo m_topLeftLayout;
    /**
     * Header rectangle used by getRules; null when there are two or more summaries and no column
     * fields.
     */
    private TArea m_topLeftArea;
    /**
     * Rules evaluator created on first use by getNextFormulaIndex.
     */
    private RulesEngine.LastRelevantEvaluator m_rulesEvaluator;

    /**
     * Ordered summaries; list positions are the summary indexes that line items return from
     * getSummaryIndex.
     */
    private final Summary.Array m_summaries = new Summary.Array();
}
