/*
 * Lays out a pivot range's page fields in the rows just above the range's bounds, giving each
 * field a three-column slot whose first cell holds the field name and whose second holds the
 * selected page item or an "all" or multiple-items caption. updateLayout computes the area and
 * stores m_layout; getField, populateCells and clearCells all re-derive each field's cell from
 * m_layout's cell area with the same row/column formula, so they need updateLayout to have run
 * first. putFilterControlsOnSheet places one drop-down and one Anchor per field, and
 * removeFilterControlsFromSheet takes them away again. Adding, inserting or removing a field calls
 * removeFilterControlsFromSheet first. The inner Anchor turns typed edits in those cells into
 * field renames, field moves or page item choices.
 */
package com.f1j.ss.pivot;

import com.f1j.ss.AreaAnchorEx;
import com.f1j.ss.Constants;
import com.f1j.ss.Entry;
import com.f1j.ss.Region;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.ss.TAreaConst;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Mutable;
import com.f1j.util.ValueFormat;

/// PageArea ///

public class PageArea extends AreaImpl implements Constants
{
    /**
     * Passed to getStandardValueFormat when the selected page item's cache item is a
     * CacheDateTime.
     */
    private static final int kDefaultDateFormat = 14;

    /**
     * Set to null by updateLayout when there is no room above the bounds; getField and
     * populateCells assert it is non-null.
     */
    private LayoutInfo m_layout = null;
    private CharBuffer m_strAll;
    /**
     * Number of fields whose cells and filter controls were last put on the sheet; zero makes
     * clearCells and removeFilterControlsFromSheet return at once.
     */
    private int m_numFieldsOnSheet;

    /**
     * Holds the Anchors in field order as putFilterControlsOnSheet adds them, so entry i belongs
     * to field i. Anchor.getClonedAnchor relies on this order.
     */
    private final com.f1j.util.Array m_anchors = new com.f1j.util.Array(Anchor.class);

    ////////////////////////////////////////////////////////

    /// PageArea //


    PageArea(PivotRangeImpl pr)
    {
        super(pr, 1073741891);
    }

    ////////////////////////////////////////////////////////

    /// (de)serialization ///

    protected Mutable sharedNewInstance(CopyInfo info)
    {
        // The new area is bound to the destination copy of the owning pivot range, so a copied
        // page area belongs to the copied range.
        return new PageArea((PivotRangeImpl)getPivotRange().getDstCopy(info));
    }


    /// SharedCopy ///

    protected void sharedCopy(Const src, CopyInfo info)
    {
        PageArea pa = (PageArea)src;
        com.f1j.ss.CopyInfo sinfo = (com.f1j.ss.CopyInfo)info;

        m_numFieldsOnSheet = pa.m_numFieldsOnSheet;
        // The anchors are copied in order, so Anchor.getClonedAnchor can find its counterpart in
        // the destination list by m_index.
        m_anchors.copy(pa.m_anchors, info);

        super.sharedCopy(src, info);
    }

    ////////////////////////////////////////////////////////

    /// Init ///

    void init()
    {
        // The area's own indexes are reset before each field's, so every field sees its current
        // container index. Only non-data fields rebind cache references.
        resetIndexes(); // will call item.resetIndex();
        for (int i = getFieldCount(); --i >= 0;) {
            PivotField pf = getField(i);
            pf.resetIndexes();       // to update the _container_ field index
            if (pf.isDataField()) continue; // data fields don't have cache items
            ((FieldImpl)pf).setIndirectCacheRefs();
        }    }


    ///////////////////////////////////////////////////////////////////

    // override

    void setFieldsSize(int numFields)
    {
        super.setFieldsSize(numFields);
        // The new field count is also taken as the number of fields on the sheet, so a later
        // removeFilterControlsFromSheet or clearCells does not skip the work.
        m_numFieldsOnSheet = numFields;
    }


    ////////////////////////////////////////////////////////

    /// _strAll ///

    CharBuffer getStrAll()
    {
        // Built lazily from the group's resources and cached, so later calls return the same
        // buffer.
        if (m_strAll == null)
            m_strAll = new CharBuffer(Resources.getResources(getPivotRange().getGroup()).getString(1073741884));

        return m_strAll;
    }


    ////////////////////////////////////////////////////////

    /// Is visible ////

    boolean isVisible(FieldImpl f, ItemImpl item)
    {
        // With no page item selected, an item shows unless it is hidden, and it also shows when
        // hidden page items are subtotalled. With a page item selected, only that item shows.
        ItemImpl pi = f.getPageItem();

        return (pi == null && ((!item.isHidden()) || getPivotRange().subtotalHiddenPageItems()) || // normal case - item is visible if not hidden or not suppressed. Hidden == suppressed.
            (pi != null && pi == item)); // show the page selection only, and hide the rest
    }

    ////////////////////////////////////////////////////////

    /// Field layout ///

    void updateLayout() throws AccessDeniedException, F1Exception
    {
        // Rows end two rows above the pivot bounds, which leaves one blank row. For example, with
        // bounds starting at row 10 and two page rows, row1 = 10-1-2 = 7 and row2 = 8, and row 9
        // stays empty. With fewer than one row, row1 = row2 = 8.
        super.updateLayout();

        PivotRangeImpl pr = getPivotRange();
        TArea bounds = pr.getBounds();
        final int numRows = getNumRows();
        final int numColumns = getNumColumns();
        final boolean isPerRow = !useAcrossLayout();
        int row1 = (numRows < 1) ? bounds.getRow1()-2 : bounds.getRow1()-1-numRows;
        int col1 = bounds.getCol1();
        int row2 = bounds.getRow1()-2;
        int col2 = bounds.getCol2();

        // 'no space for fields'
        if (row1 < 0) {
            // A negative start row means there is no room above the range. Both areas are marked
            // with row -1 and the layout is dropped.
            setSelectionArea(-1, col1, -1, col2);
            setWholeRange(-1, col1, -1, col2);
            m_layout = null;
            return;
        }

        // add all labels
        int fieldCount = getFieldCount();
        for (int i = 0; i < fieldCount; i++) {
            // Per-row layout fills down a column before moving right; across layout fills a row
            // first. Each slot is three columns wide. For example, with two page rows, field 2
            // goes to (row1, col1+3); across with three columns, field 2 goes to (row1, col1+6).
            int row = row1 + ((isPerRow) ? i % numRows :  i / numColumns);
            int col = col1 + ((isPerRow) ? i / numRows :  i % numColumns) * 3;
            addLabel(row, col);

            // adjust the range of the field if needed
            if(col2 < (col+1)) col2 = col+1;
        }
        // The right edge is clamped to column 255; populateCells uses the same limit to skip cells
        // past it.
        if (col2 > 255) col2 = 255;

        setSelectionArea(row1, col1, row2, col2);
        setWholeRange(row1, col1, row2, col2);

        // create layout info
        m_layout = createLayoutInfo(getSelectionArea(),
            true, pr.getPageWrapCount(), 1, 3, isPerRow);
    }


    LayoutInfo getLayoutInfo(int index) {
        // The page area has only one layout, so index 0 is the only valid one.
        assert index == 0;
        return m_layout;
    }


    int getLayoutInfoCount() { return 1; }


    ////////////////////////////////////////////////////////

    /// Field info

    private final int getNumRows()
    {
        return getPivotRange().getNumPageFieldRows();
    }

    private final int getNumColumns()
    {
        return getPivotRange().getNumPageFieldColumns();
    }

    private final boolean useAcrossLayout()
    {
        return getPivotRange().useAcrossPageLayout();
    }


    ////////////////////////////////////////////////////////

    /// Anchors ///

    int getNumAnchors()
    {
        return m_anchors.getSize();
    }


    Anchor getAnchor(int i)
    {
        return (Anchor)m_anchors.getObject(i);
    }

    void onAnchorOffset(int offRow, int offCol)
    {
        int count = getNumAnchors();

        for (int i = 0; i < count; i++) {
            getAnchor(i).offset(offRow, offCol);
        }
    }


    ////////////////////////////////////////////////////////

    /// Iteration ////

    boolean iterationConflicts(TAreaConst r)
    {
        // The selection is widened by one row at the bottom, so the blank row between the page
        // fields and the range body also counts. The check only applies when there is at least one
        // page field.
        return (getFieldCount() > 0) && r.intersects(
            getSelectionArea().getRow1(), getSelectionArea().getCol1(),
            getSelectionArea().getRow2() + 1, getSelectionArea().getCol2());
    }
    boolean canIterate(TAreaConst r)
    {
        return false;
    }


    ////////////////////////////////////////////////////////

    /// Field ranges and navigation ///

    boolean isFieldTitle(TAreaConst r)
    {
        return (getField(r.getRow1(), r.getCol1()) != null);
    }

    int getFirstFieldIndex(TAreaConst r)
    {
        // Only the top-left cell is looked up, so the first and last field index are the same
        // single field.
        return getFieldIndex(getField(r.getRow1(), r.getCol1()));
    }

    int getLastFieldIndex(TAreaConst r)
    {
        return getFieldIndex(getField(r.getRow1(), r.getCol1()));
    }


    ////////////////////////////////////////////////////////

    /// getField ///

    PivotField getField(int row, int col)
    {
        // Returns null outside the cell area. Otherwise it searches each field's slot with the
        // layout formula and matches the label column or the column after it. The third column of
        // a slot matches no field.
        assert m_layout != null;

        TArea cellRange = m_layout.getCellArea();

        if (!cellRange.contains(row, col)) return null;

        int fieldCount = getFieldCount();
        int rows = getNumRows();
        int columns = getNumColumns();
        boolean across = useAcrossLayout();

        for (int i = 0; i < fieldCount; i++) {
            int rofs = across ? i / columns : i % rows;
            int cofs = across ? i % columns : i / rows;

            if (cellRange.getRow1()+rofs == row
                && (cellRange.getCol1()+cofs*3 == col || cellRange.getCol1() + cofs*3+1 == col)) {
                return getField(i);
            }
        }
        return null;
    }


    ////////////////////////////////////////////////////////

    /// Adding and removing fields ///


    void addField(PivotField field) throws AccessDeniedException,
        DataConflictException, F1Exception
    {
        // Controls are removed while the field list still matches the anchor list, because removal
        // pairs field i with anchor i.
        removeFilterControlsFromSheet();
        super.addField(field);
        assert (field instanceof FieldImpl);
        // The new member starts with no page item selected, so it shows every item.
        field.setAreaMember(this);
        ((FieldImpl)field).setPageItem(null);
    }


    void insertField(AreaImpl oldArea, PivotField field, int pos,
        boolean update)  throws AccessDeniedException, DataConflictException, F1Exception
    {
        removeFilterControlsFromSheet();

        AreaImpl a = field.getArea();
        // The base class is told not to update; this method updates itself after the page item is
        // reset.
        super.insertField(oldArea, field, pos, false);
        assert (field instanceof FieldImpl);
        FieldImpl f = (FieldImpl)field;
        f.setAreaMember(this);

        // A field that had no area and has no items yet gets its items built before it is shown.
        if (a == null && f.getNumItems() == 0) {
            f.updateItems();
        }
        f.setPageItem(null);

        if (update) field.fixupPivot();
        getPivotRange().invalidate();
    }


    void removeField(PivotField field, boolean update) throws AccessDeniedException, F1Exception
    {
        removeFilterControlsFromSheet();
        // The fixup waits until the field has left this area.
        super.removeField(field, false);
        field.setAreaMember(null);

        if (update) field.fixupPivot();
    }


    ////////////////////////////////////////////////////////

    /// Getters and things ///

    short getType()
    {
        return 3;
    }


    boolean containsCell(int r, int c)
    {
        // The base test is narrowed to the field label areas. A cell matches if it lies in a label
        // area or directly to the right of one, which is the value cell.
        boolean h = super.containsCell(r, c);

        if (h) {
            h = false;
            Region fl = getFieldLabels();

            int i = fl.getAreaCount();
            while(--i >= 0) {
                TArea a = fl.getArea(i);
                h = a.contains(r, c) || a.contains(r, c - 1);
                if (h) break;
            }
        }

        return h;
    }


    ////////////////////////////////////////////////////////

    /// Pivot filters / drop downs ///

    void putFilterControlsOnSheet() throws AccessDeniedException, F1Exception
    {
        SheetImpl s = getPivotRange().getSheet();
        Region labels = getFieldLabels();
        // There is one label area per field, and index i of labels and fields refers to the same
        // field.
        assert labels.getAreaCount() == getFieldCount();

        // Old controls are cleared first, so re-placing them does not duplicate drop-downs or
        // anchors.
        removeFilterControlsFromSheet();
        m_numFieldsOnSheet = getFieldCount();
        if (m_numFieldsOnSheet == 0) {
            // With no page fields, the range's page field info is reset to zero.
            getPivotRange().setPageFieldInfo(0, 0);
        }

        int fieldIndex = -1;

        while(++fieldIndex < m_numFieldsOnSheet) {
            TArea a = labels.getArea(fieldIndex);
            PivotField f = getField(fieldIndex);

            // The drop-down sits on the value cell, one column right of the label.
            f.addFilterDropDown(s, a.getRow1(), a.getCol1()+1,
                a.getRow1(), a.getCol1()+1,
                false);

            // anchor
            Anchor anchor = new Anchor(s, a.getRow1(), a.getCol1(), a.getRow1(), a.getCol1()+1, fieldIndex);
            // The anchor spans the label and value cells and records the field index. Because it
            // is added in field order, m_anchors index i matches field i.
            anchor.insertAnchor(s, false);
            m_anchors.add(anchor);
        }
    }


    void removeFilterControlsFromSheet() throws AccessDeniedException, F1Exception
    {
        if (m_numFieldsOnSheet == 0)
            return;

        SheetImpl s = getPivotRange().getSheet();

        // Without a sheet or a drawing there is nothing to remove, and the anchor list is left as
        // it is.
        if (s == null || !(s.hasDrawing()))
            return;

        int i = getFieldCount();
        while (--i >= 0) {
            PivotField f = getField(i);
            if (f.getFilterDropDown() != null) {
                f.removeFilterDropDown();

                /// Anchor ///

                Anchor anchor = getAnchor(i);
                // An anchor is only deleted from the sheet if it is still on it.
                if (anchor != null && anchor.isOnSheet()) {
                    anchor.deleteAnchor(s, false);
                }
            }
        }
        m_anchors.clear();
    }


    ////////////////////////////////////////////////////////

    ///  Entries ////

    void populateCells()
    {
        final int fieldCount = getFieldCount();
        // With no fields nothing is written, so the assertion on m_layout below only applies when
        // fields exist.
        if (fieldCount <= 0) return;
        assert m_layout != null;

        PivotRangeImpl r = getPivotRange();
        FormatFactory ff = r.getFormatFactory();
        SheetImpl s = getSheet();
        TArea cellRange = m_layout.getCellArea();
        final boolean useAcrossLayout = useAcrossLayout();
        final int rows = getNumRows();
        final int columns = getNumColumns();

        for (int i = 0; i < fieldCount; i++) {
            // it is possible that not all fields can be displayed
            int row = useAcrossLayout ?
                cellRange.getRow1() + (i / columns) : cellRange.getRow1() + (i % rows);
            int col = useAcrossLayout ?
                cellRange.getCol1() + ((i % columns) * 3) : cellRange.getCol1() + (i / rows) * 3;

            assert (getField(i) instanceof FieldImpl);
            FieldImpl f = (FieldImpl)getField(i);

            // only put field name
            if (col <= 255) {
                com.f1j.ss.styles.Format fmt = ff.getFormat(row, col, f);
                s.setTextAndFormat(row, col, f.getName(), fmt, false);
            }

            if(col < 255) {
                boolean isNumeric = false;
                ValueFormat fv = null;

                CharBuffer cb = getCB();
                if (f.getPageItem() == null) {
                    // Without a page item, the caption is the range's multiple-items title when
                    // some item is hidden and hidden items are not subtotalled. Otherwise it is
                    // the "all" text.
                    if (f.hasHiddenItem() && !getPivotRange().subtotalHiddenPageItems())
                        cb.init(getPivotRange().getPageMultipleItemsTitle());
                    else
                        cb.init(getStrAll());
                }
                else {
                    ItemImpl pi = f.getPageItem();
                    cb.init(pi.getName());

                    // set the value alignment based on cache item
                    isNumeric = pi.getCacheItem().isNumeric();
                    if (isNumeric && (pi.getCacheItem()) instanceof CacheDateTime)
                        fv = getBook().getStyleSheetImpl().getStandardValueFormat(kDefaultDateFormat);
                }

                com.f1j.ss.styles.Format fmt = ff.getFormat(row, col+1, f, fv);

                if (isNumeric) {
                    // The format is cloned, changed and registered through newFormat instead of
                    // editing the format the factory returned.
                    com.f1j.ss.styles.Format newFmt = fmt.clone(getBook().getNullCopyInfo());
                    newFmt.setHorizontalAlignment((short)1);
                    fmt = getBook().newFormat(newFmt);
                }
                s.setTextAndFormat(row, col + 1, cb, fmt, false);
            }
        }
    }


    void clearCells() throws AccessDeniedException, F1Exception
    {
        // Returns at once if nothing was placed or no layout exists.
        if (m_numFieldsOnSheet == 0 || m_layout == null) return;

        removeFilterControlsFromSheet();
        TArea cellRange = m_layout.getCellArea();
        SheetImpl s = getPivotRange().getSheet();
        final boolean useAcrossLayout = useAcrossLayout();
        final int rows = getNumRows();
        final int columns = getNumColumns();

        for (int i = 0; i < m_numFieldsOnSheet; i++) {
            int r = (useAcrossLayout) ? i / columns : i % rows;
            int c = (useAcrossLayout) ? i % columns : i / rows;
            try {
                // Clears the label and value cells of each placed field. A failure on one field is
                // ignored so the rest are still cleared.
                s.clearRange(cellRange.getRow1() + r, cellRange.getCol1() + c * 3,
                    cellRange.getRow1() + r, cellRange.getCol1() + c * 3 + 1, (short)7);
            } catch (F1Exception x) {
            }
        }
    }


    boolean checkLocked(int rs, int cs, int re, int ce)
    {
        return false;
    }
    boolean onEntry(int r, int c, Entry e)
    {
        return false;
    }

    ////////////////////////////////////////////////////////

    /// GetPivotData ///

    boolean checkGetPivotDataFields(PivotField.Array fields, ItemImpl.Array items)
    {
        // Returns false if a page field among the fields has more than one visible data item, or
        // if its one visible item is not items.get(i) at the same position. Fields from other
        // areas, and page fields with no visible items, pass.
        for (int i = 0; i < fields.getSize(); i++)
        {
            FieldImpl f = (FieldImpl)fields.get(i);
            if (f.getArea() != this)
                continue;

            // not allowing the case when a page field
            // has more than 1 item shown

            ItemImpl pageItem = null;

            for (int j = 0; j < f.getNumItems(); j++)
            {
                ItemImpl item = f.getItem(j);
                if (!item.isData() || item.isHidden() || item.isMissing())
                    continue;

                if (pageItem != null || item != items.get(i))
                    return false;

                pageItem = item;
            }
        }
        return true;
    }


    ////////////////////////////////////////////////////////

    /// Rules ////

    void getRules(RangeImpl range, TAreaConst r)
    {
        // Nothing is added unless the range meets the page area's selection.
        if (!r.intersects(getSelectionArea()))
            return;

        // iterate the pivot filter labels (if they exist)
        Region fl = getFieldLabels();
        int count = fl.getAreaCount();

        for (int i = 0; i < count; i++) {
            TArea a = fl.getArea(i);

            // always add a field title rule if
            // the field title is in the region

            if (r.contains(a)) {
                // A field title rule is added only if the whole label area lies inside the range.
                range.addRule(Rule.createFieldTitleRule(getPivotRange(), getField(i)));
            }

            // build a data items rule if the
            // drop down cell is in the region

            if (r.contains(a.getRow1(), a.getCol1()+1)) {
                FieldImpl f = (FieldImpl)getField(i);
                ItemImpl pageItem = f.getPageItem();

                // A data items rule is added when the value cell is in the range. Its filter
                // contains the page item when one is selected and no items otherwise.
                Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
                ItemFilter filter = new ItemFilter(rule, f, true);
                if (pageItem != null) filter.addItem(pageItem);
                rule.addFilter(filter);
                range.addRule(rule);
            }
        }
    }


    ////////////////////////////////////////////////////////

    /// Anchor ///

    class Anchor extends AreaAnchorEx
    {

        /**
         * Position of this anchor's field, and of this anchor in m_anchors.
         */
        private final int m_index;

        Anchor(SheetImpl s, int r1, int c1, int r2, int c2, int index)
        {
            super(s, r1, c1, r2, c2, ePivotRangePage, 255);
            m_index = index;
        }

        public Mutable newInstance(CopyInfo info)
        {
            com.f1j.ss.CopyInfo sinfo = (com.f1j.ss.CopyInfo)info;

            // Copies between sheets and undo copies go to the destination sheet; any other copy
            // stays on this anchor's sheet.
            SheetImpl sheet = (sinfo.isCopyBetweenSheets() || sinfo.isUndo()) ?
                sinfo.getDstSheet() : getSheet();

            // The copy is created as an inner instance of the destination PageArea, so it reads
            // that area's fields.
            return ((PageArea)PageArea.this.getDstCopy(info)).new Anchor(
                sheet, getRow1(), getCol1(), getRow2(), getCol2(), m_index);
        }

        public PivotRangeImpl getPivotRange() {
            return PageArea.this.getPivotRange();
        }

        public com.f1j.ss.Anchor getClonedAnchor(CopyInfo info)
        {
            com.f1j.ss.CopyInfo sinfo = (com.f1j.ss.CopyInfo)info;
            assert (sinfo.isCopyBetweenSheets() || sinfo.isUndo());
            // Returns the anchor at the same index in the destination area, which sharedCopy
            // filled in the same order.
            return (Anchor)((PageArea)PageArea.this.getDstCopy(info)).m_anchors.getObject(m_index);
        }


        ////////////////////////////////////////////////////////

        public boolean onEntry(int r, int c, Entry e, boolean userInput)
            throws AccessDeniedException, DataConflictException,
                IllegalPivotException, F1Exception
        {
            // Entries outside the two anchored cells are not handled. Formulas and empty text are
            // rejected before anything changes.
            if (!contains(r, c)) return false;

            if (e.isFormula())
                throw new DataConflictException(DataConflictException.eNoFormulasAllowed);

            CharBuffer cb = PageArea.this.getCB();
            PivotRangeImpl pr = getPivotRange();
            e.getValue().getText(cb, pr.getGroup());

            if (cb.isEmpty())
                throw new DataConflictException(DataConflictException.eNoNullName);

            FieldImpl f = (FieldImpl)PageArea.this.getField(r, c);
            // The range is invalidated before any change below.
            pr.invalidate();

            // In the label column, text that names no field renames this field, unless it matches
            // the data field's name, which is refused. Text naming another field inserts that
            // field at this field's position.
            if (c == getCol1()) {
                int nameIndex = pr.findField(cb);

                if (nameIndex == -1) {
                    // cannot move the data field to the page area
                    if (pr.getDataField().getName().
                            compare(pr.getGroup(), cb, true) == 0)
                        throw new IllegalPivotException(
                            IllegalPivotException.eCannotMoveDataToPage);

                    // change the name
                    f.setName(cb);
                } else {
                    int pos = PageArea.this.getFieldIndex(f);
                    FieldImpl rf = pr.getField(nameIndex);
                    if (rf != f)
                        PageArea.this.insertField(null, rf, pos);
                }
            } else {
                // In the value column, an item name selects that item, and text matching the "all"
                // caption clears the selection. Any other text renames the selected page item if
                // the range allows it; with no page item selected it is an error.
                int i = f.findItem(cb);

                if (i == -1) {
                    if (cb.compare(pr.getGroup(), PageArea.this.getStrAll(), true) == 0) {
                        f.setPageItem(null);
                    }
                    else {
                        ItemImpl pageItem = f.getPageItem();
                        if (pageItem == null)
                            throw new DataConflictException(DataConflictException.eNotAnItem);

                        if (pr.allowPageItemRename(((Object)pageItem.getName()).toString(), ((Object)cb).toString()))
                            pageItem.setName(cb);
                    }
                }
                // assign to a page item
                else
                    f.setPageItem(i);
            }

            return true;
        }


        ////////////////////////////////////////////////////////

        public void checkShear(com.f1j.ss.Anchor.Params p) throws com.f1j.ss.DataConflictException
        {
            // Any shear of the page cells is refused as a partial change.
            throw new DataConflictException(DataConflictException.ePartialChange);
        }
    } // Anchor class


} // PageArea class
