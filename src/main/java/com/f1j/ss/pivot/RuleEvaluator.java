/*
 * Turns one pivot formatting rule into rectangular cell areas and adds them to a main range and,
 * optionally, a secondary range. Fixed table parts (corner, whole table, empty areas, field
 * labels, blank column header) come straight from the pivot range's bounds and regions. Data-item
 * and data-area rules first let the rule's filters mark hits on fields. PageSelections then
 * summarizes page fields, while row and column RCSelections run every line item through a ring of
 * Hitter objects that record runs of matching lines and elements. Those runs are replayed as
 * rectangles offset by the first data row and column. evaluate sets the rule and pivot-range
 * fields that every helper reads.
 */
package com.f1j.ss.pivot;

import com.f1j.ss.RangeImpl;
import com.f1j.ss.Region;
import com.f1j.ss.TArea;
import com.f1j.ss.TAreaConst;

/**
 * The unqualified eType constants in the switch of evaluate resolve through AreaConstants.
 */
final class RuleEvaluator implements AreaConstants {

    /**
     * Set by each evaluate call and read by every helper, so one instance handles one evaluation
     * at a time.
     */
    private Rule m_rule;
    private PivotRangeImpl m_pivotRange;
    /**
     * Scratch rectangle shared by getTopLeft, the blank-header case and addHitter; its contents
     * are overwritten on each use.
     */
    private TArea m_tmpArea = new TArea();
    /**
     * Separate scratch for addExtraHeaders, so replaying header runs does not overwrite an area
     * being accumulated in m_tmpArea.
     */
    private TArea m_tmpExtraArea = new TArea();

    void clear() {
    }

    /**
     * -1 selects the far edge; any other value is an offset from the near edge. Example: row1 5,
     * row2 9 gives 7 for partialVal 2 and 9 for -1.
     */
    private int makePartial(int partialVal, int row1, int row2) {
        return (partialVal == -1) ? row2 : row1 + partialVal;
    }

    /**
     * All four original edges are read before any setter runs, because every new edge is measured
     * from the original corners. Example: rows 10..14 with partial rows 1 and 1 become row 11
     * only.
     */
    private void checkPartial(TArea a1) {
        if (m_rule.isPartial()) {
            int row1 = a1.getRow1();
            int row2 = a1.getRow2();
            int col1 = a1.getCol1();
            int col2 = a1.getCol2();
            a1.setRow1(makePartial(m_rule.getPartialRow1(), row1, row2));
            a1.setCol1(makePartial(m_rule.getPartialCol1(), col1, col2));
            a1.setRow2(makePartial(m_rule.getPartialRow2(), row1, row2));
            a1.setCol2(makePartial(m_rule.getPartialCol2(), col1, col2));
        }
    }

    /**
     * Adds up to two pieces, each skipped when TArea reports it invalid. The header block runs
     * from the table's top-left corner to the column before the first data column. It ends two
     * rows above the first data row when the row area has fields, otherwise one row above.
     * Example: top row 0, first data row 4, row fields present gives rows 0..2. The data block
     * runs from the first data cell to the bottom-right of the bounds.
     */
    private void getTopLeft(RangeImpl r1) {
        if (!m_rule.isNoHeader()) {
            int fdr = m_pivotRange.getFirstDataRow();
            int rows = m_pivotRange.getRowArea().getFieldCount() > 0 ? 2 : 1;
            m_tmpArea.set(m_pivotRange.getBounds().getRow1(), m_pivotRange.getBounds().getCol1(), fdr - rows, m_pivotRange.getFirstDataColumn() - 1);
            if (!m_tmpArea.isInvalid()) {
                checkPartial(m_tmpArea);
                r1.add(m_tmpArea);
            }
        }
        if (!m_rule.isNoData()) {
            m_tmpArea.set(m_pivotRange.getFirstDataRow(), m_pivotRange.getFirstDataColumn(), m_pivotRange.getBounds().getRow2(), m_pivotRange.getBounds().getCol2());
            if (!m_tmpArea.isInvalid()) {
                checkPartial(m_tmpArea);
                r1.add(m_tmpArea);
            }
        }
    }

    /**
     * The assertion rejects a rule that excludes both header and data, which would select nothing.
     * Unlike getTopLeft, no partial trimming is applied here.
     */
    private void getEntireTable(RangeImpl r1) {
        assert !m_rule.isNoHeader() || !m_rule.isNoData();
        if (m_rule.isNoHeader()) {
            r1.add(m_pivotRange.getFirstDataRow(), m_pivotRange.getFirstDataColumn(), m_pivotRange.getBounds().getRow2(), m_pivotRange.getBounds().getCol2());
        } else if (m_rule.isNoData()) {
            // Excluding data yields an L shape: a full-height strip left of the data columns, plus
            // the next line's strip above the data rows and right of that strip.
            r1.add(m_pivotRange.getBounds().getRow1(), m_pivotRange.getBounds().getCol1(), m_pivotRange.getBounds().getRow2(), m_pivotRange.getFirstDataColumn() - 1);
            r1.add(m_pivotRange.getBounds().getRow1(), m_pivotRange.getFirstDataColumn(), m_pivotRange.getFirstDataRow() - 1, m_pivotRange.getBounds().getCol2());
        } else {
            // With neither part excluded, every area of the pivot range's region is copied.
            Region r = m_pivotRange.getRegion();
            for (int i = 0; i < r.getAreaCount(); ++i) {
                r1.add(r.getArea(i));
            }
        }
    }

    /**
     * With no secondary range, the header and page-label areas that the filter path routes to the
     * second range are dropped, because the null checks in addToRange and addExtraHeaders skip
     * them.
     */
    void evaluate(Rule r, RangeImpl r1) {
        evaluate(r, r1, null);
    }

    /**
     * The rule's field container must be a PivotRangeImpl, or the cast fails. Data-items rules use
     * r2 for the secondary header and page-label areas, while data-area rules always pass null for
     * it.
     */
    void evaluate(Rule r, RangeImpl r1, RangeImpl r2) {
        m_rule = r;
        assert !m_rule.isCacheBased();
        m_pivotRange = (PivotRangeImpl) m_rule.getFieldContainer();
        switch (m_rule.getType()) {
            case eTypeTopLeft:
                getTopLeft(r1);
                break;
            case eTypePivotRange:
                getEntireTable(r1);
                break;
            case eTypeDataItems:
                addFiltersToRange(r1, r2);
                break;
            case eTypeDataArea:
                addFiltersToRange(r1, null);
                break;
            case eTypeFieldTitle: {
                // Adds the label at the field's index within its own area; a field with no area
                // adds nothing.
                PivotField f = (PivotField) m_rule.getExtraField();
                AreaImpl a = f.getArea();
                if (a != null) {
                    r1.add(a.getFieldLabels().getArea(a.getFieldIndex(f)));
                }
                break;
            }
            case eTypeEmptyArea: {
                // Only acts when the named area holds no fields; it then adds the data area's
                // selection unless data is excluded, and the empty area's selection unless the
                // header is excluded.
                AreaImpl a = m_pivotRange.getArea(m_rule.getExtraFieldArea());
                if (a.getFieldCount() == 0) {
                    if (!m_rule.isNoData()) {
                        r1.add(m_pivotRange.getDataArea().getSelectionArea());
                    }
                    if (!m_rule.isNoHeader()) {
                        r1.add(a.getSelectionArea());
                    }
                }
                break;
            }
            case eTypePositionalFieldTitle: {
                Region l = m_pivotRange.getArea(m_rule.getExtraFieldArea()).getFieldLabels();
                // With no labels, nothing is added for any position value.
                final int n = l.getAreaCount();
                if (n > 0) {
                    int pos = m_rule.getExtraFieldPos();
                    switch (pos) {
                        // Position 1 picks the first label and 8 the last, but only when there are
                        // at least two labels; a single label adds nothing here.
                        case 1:
                        case 8:
                            if (n > 1) {
                                r1.add(l.getArea(pos == 1 ? 0 : n - 1));
                            }
                            break;
                        case 31:
                            for (int i = 0; i < n; ++i) {
                                r1.add(l.getArea(i));
                            }
                            break;
                        // With fewer than two labels, 15 adds nothing; otherwise the default
                        // branch sees all four low bits set.
                        case 15:
                            if (n < 2) {
                                break;
                            }
                            // falls through: every bit set selects all labels
                        default: {
                            // A lone label is added only when bit 0x10 is set or the position is
                            // 0. With several labels, bit 0x10 is ignored and position 0 adds
                            // nothing.
                            if (n == 1) {
                                if ((pos & 0x10) != 0 || pos == 0) {
                                    r1.add(l.getArea(0));
                                }
                            } else if ((pos & 0xf) != 0) {
                                // bit 0 picks the first label, bits 1 and 2 alternate over the
                                // inner labels, bit 3 picks the last label
                                boolean aa = (pos & 1) != 0;
                                // Trace for 4 labels and position 5: label 0 is added (bit 0),
                                // label 1 is skipped (bit 1 clear), label 2 is added (bit 2), and
                                // label 3 is skipped (bit 3 clear).
                                boolean b = false;
                                for (int i = 1; i < n; ++i) {
                                    if (aa) {
                                        r1.add(l.getArea(i - 1));
                                    }
                                    int bit = b ? 4 : 2;
                                    aa = (pos & bit) != 0;
                                    b = !b;
                                }
                                if ((pos & 8) != 0) {
                                    r1.add(l.getArea(n - 1));
                                }
                            }
                            break;
                        }
                    }
                }
                break;
            }
            case eTypeBlankColumnHeader: {
                RCArea a = m_pivotRange.getColumnArea();
                TArea t = a.getSelectionArea();
                // Needs more than one selection row and more selection columns than column fields.
                // Example: rows 3..5, columns 2..7 and 2 fields give row 3, columns 4..7, then
                // partial trimming.
                if (t.getNrRows() > 1 && a.getFieldCount() < t.getNrCols()) {
                    m_tmpArea.set(t.getRow1(), t.getCol1() + a.getFieldCount(),
                            t.getRow1(), t.getCol2());
                    checkPartial(m_tmpArea);
                    r1.add(m_tmpArea);
                }
                break;
            }
        }
    }

    /**
     * Reused across evaluations; each addFiltersToRange call reinitializes them and disposes them
     * in its finally block.
     */
    PageSelections m_pageSelections = new PageSelections();
    RCSelections m_rowSelections = new RCSelections(true);
    RCSelections m_colSelections = new RCSelections(false);

    /**
     * Clears hits on every row, column and page field and lets each filter mark hits. It then
     * summarizes the three selections and chooses, from the rule's no-data and no-header flags and
     * from how many selections reported hits, which areas go to r1 and which to r2.
     */
    private void addFiltersToRange(RangeImpl r1, RangeImpl r2) {
        assert !m_rule.isCacheBased();
        RCArea rowArea = m_pivotRange.getRowArea();
        RCArea colArea = m_pivotRange.getColumnArea();
        PageArea pageArea = m_pivotRange.getPageArea();
        { // initialize field hits to all false
            for (int i = 0; i < rowArea.getFieldCount(); ++i) {
                rowArea.getField(i).clearHit();
            }
            for (int i = 0; i < colArea.getFieldCount(); ++i) {
                colArea.getField(i).clearHit();
            }
            for (int i = 0; i < pageArea.getFieldCount(); ++i) {
                pageArea.getField(i).clearHit();
            }
        }

        { // compute filter hits
            // Filters run from last to first. The first one that reports no hit ends the method
            // before any selection is initialized, so nothing is added and no disposal is needed.
            for (int i = m_rule.getFilterCount(); i-- > 0;) {
                if (!m_rule.getFilter(i).hitItems(m_pivotRange)) {
                    return;
                }
            }
        }
        // Counts the page, row and column selections that report hits; exactly one means the rule
        // targets a single header.
        int selectionCount = 0;
        if (m_pageSelections.init(r2 != null)) {
            ++selectionCount;
        }
        if (m_rowSelections.init(r2 != null)) {
            ++selectionCount;
        }
        if (m_colSelections.init(r2 != null)) {
            ++selectionCount;
        }
        try {
            // A page miss means a filtered page field did not match the shown page item, so the
            // rule adds nothing at all.
            if (!m_pageSelections.isMiss()) {
                if (m_rule.isNoData()) {
                    // With exactly one selection, only that header's cells go to r1, checked in
                    // the order row, column, page. Otherwise header and page cells go only to r2.
                    if (selectionCount == 1) {
                        if (m_rowSelections.hasHitsInHeader()) {
                            addFiltersWithOneHeader(r1, r2, m_rowSelections);
                        } else if (m_colSelections.hasHitsInHeader()) {
                            addFiltersWithOneHeader(r1, r2, m_colSelections);
                        } else {
                            m_pageSelections.addToRange(r1, r2);
                        }
                    } else {
                        m_pageSelections.addToRange(r2, r2);
                        addExtraHeaders(r2, m_colSelections, true);
                        addExtraHeaders(r2, m_rowSelections, true);
                    }
                } else if (m_rule.isNoHeader() || selectionCount != 1) {
                    m_pageSelections.addToRange(r2, r2);
                    addExtraHeaders(r2, m_colSelections, true);
                    addExtraHeaders(r2, m_rowSelections, true);
                    addFiltersWithBothHeaders(r1, r2);
                } else {
                    // A single page selection sends selected page labels to r1 and the rest to r2,
                    // plus crossing data cells. A single row or column selection goes through the
                    // one-header path instead.
                    if (m_pageSelections.hasSelectedHits()) {
                        m_pageSelections.addToRange(r1, r2);
                        addExtraHeaders(r2, m_colSelections, true);
                        addExtraHeaders(r2, m_rowSelections, true);
                        addFiltersWithBothHeaders(r1, r2);
                    } else {
                        if (m_rowSelections.hasHitsInHeader()) {
                            addFiltersWithOneHeader(r1, r2, m_rowSelections);
                        } else if (m_colSelections.hasHitsInHeader()) {
                            addFiltersWithOneHeader(r1, r2, m_colSelections);
                        }
                    }
                }
            }
        } finally {
            // Disposal runs even if routing throws, dropping hitter links and slots so the next
            // init starts from empty arrays.
            m_rowSelections.dispose();
            m_colSelections.dispose();
            m_pageSelections.dispose();
        }
    }

    /**
     * Hitter coordinates are line and element relative to the data origin; column selections are
     * transposed so lines become columns. Mutates t in place before adding it.
     */
    private void fixupAndAddArea(boolean row, RangeImpl r1, TArea t) {
        if (!row) {
            t.transpose();
        }
        t.add(m_pivotRange.getFirstDataRow(), m_pivotRange.getFirstDataColumn());
        checkPartial(t);
        r1.add(t);
    }

    /**
     * The first run is copied into m_tmpArea. A later run that continues t to the right on the
     * same lines widens it. Otherwise, or when the rule breaks on elements, t is flushed and
     * restarted from the run. Example: t rows 3..5, columns 0..1, run rows 3..5, elements 2..4
     * gives columns 0..4.
     */
    private TArea addHitter(boolean row, RangeImpl r1, TArea t, Hitter h, TArea tmpArea) {
        if (t == null) {
            h.getArea(t = m_tmpArea);
        } else if (m_rule.isBreakOnElement() || !h.growArea(t)) {
            fixupAndAddArea(row, r1, t);
            h.getArea(t);
        }
        return t;
    }

    /**
     * Every hitter is rewound, then each pass takes one run from each selected hitter in ring
     * order until a pass yields none. Runs from consecutive fields can therefore merge into wider
     * rectangles. The data-area hitter is skipped when data is excluded. Finally the pending area
     * is flushed, and unselected header runs and page labels go to r2.
     */
    private void addFiltersWithOneHeader(RangeImpl r1, RangeImpl r2, RCSelections sels) {
        boolean includeData = !m_rule.isNoData();
        Hitter hj = sels.getHitter(0);
        boolean row = sels.isRow();
        TArea t = null;
        // Walks getHitterCount steps from hitter 0, which relies on the ring that init closes.
        for (int k = sels.getHitterCount(); k-- > 0;) {
            hj.start();
            hj = hj.getNextHitter();
        }
        //
        // This is like a dovetail join between the selections and the hits
        //
        boolean found;
        do {
            found = false;
            int i = sels.getHitterCount();
            hj = sels.getHitter(0);
            while (i-- > 0) {
                if (hj.isSelected() && (includeData || !hj.isDataArea())) {
                    if (hj.next()) {
                        found = true;
                        t = addHitter(row, r1, t, hj, m_tmpArea);
                    }
                }
                hj = hj.getNextHitter();
            }
        } while (found);
        if (t != null) {
            fixupAndAddArea(row, r1, t);
        }
        addExtraHeaders(r2, sels, false);
        m_pageSelections.addToRange(r2, r2);
    }

    /**
     * Each run of a non-data-area hitter is added as its own rectangle, without merging. When all
     * is false, only unselected hitters are replayed. The target is whatever range the caller
     * passes, usually r2.
     */
    private void addExtraHeaders(RangeImpl r1, RCSelections sels, boolean all) {
        if (r1 != null && sels.hasHitsInHeader()) {
            TArea t = m_tmpExtraArea;
            boolean row = sels.isRow();
            Hitter hj = sels.getHitter(0);
            for (int i = sels.getHitterCount(); i-- > 0;) {
                if (all || !hj.isSelected()) {
                    if (!hj.isDataArea()) {
                        hj.start();
                        while (hj.next()) {
                            hj.getArea(t);
                            fixupAndAddArea(row, r1, t);
                        }
                    }
                }
                hj = hj.getNextHitter();
            }
        }
    }

    /**
     * Every row data run is paired with every column data run, giving one rectangle per pair
     * offset to sheet coordinates. No partial trimming is applied, and nothing is added when data
     * is excluded.
     */
    private void addFiltersWithBothHeaders(RangeImpl r1, RangeImpl r2) {
        Hitter rh = m_rowSelections.getDataAreaHitter();
        Hitter ch = m_colSelections.getDataAreaHitter();
        rh.start();
        while (rh.next()) {
            int row1 = rh.getLine1() + m_pivotRange.getFirstDataRow();
            int row2 = rh.getLine2() + m_pivotRange.getFirstDataRow();
            if (!m_rule.isNoData()) {
                ch.start();
                while (ch.next()) {
                    r1.add(row1, ch.getLine1() + m_pivotRange.getFirstDataColumn(),
                            row2, ch.getLine2() + m_pivotRange.getFirstDataColumn());
                }
            }
        }
    }

    final private class PageSelections {

        private boolean m_bHasHits;
        private boolean m_bHasSelectedHits;
        private boolean m_bMiss;
        /**
         * One hit word per page field, indexed like the page area's fields.
         */
        private int[] m_hits = new int[4];

        /**
         * A hit-tested page field keeps bits 31 and 0 of its hit word only when the current page
         * item is hit, or, with no page item, when all items are hit. A nonzero word counts as a
         * hit, and bit 31 also counts as a selected hit. A hit-tested field whose word ends up
         * zero marks a miss. Returns whether any selected hit exists.
         */
        private boolean init(boolean hasRange2) {
            m_bMiss = false;
            m_bHasSelectedHits = false;
            m_bHasHits = false;
            PageArea area = m_pivotRange.getPageArea();
            int n = area.getFieldCount();
            // Grows by doubling until it holds n. Example: length 4 and 9 fields gives 16.
            if (m_hits.length < n) {
                int i = m_hits.length * 2;
                while (i < n) {
                    i *= 2;
                }
                m_hits = new int[i];
            }
            for (int j = 0; j < n; ++j) {
                FieldImpl f = (FieldImpl) area.getField(j);
                int hits = 0;
                if (f.isHit()) {
                    if (f.isHit((short) 0)) {
                        ItemImpl item = f.getPageItem();
                        if (item == null ? f.isHitAllItems() : item.isHit()) {
                            hits = f.getHit() & 0x80000001;
                        }
                    }
                    if (hits != 0) {
                        m_bHasHits = true;
                        if ((hits & 0x80000000) != 0) {
                            m_bHasSelectedHits = true;
                        }
                    } else {
                        m_bMiss = true;
                    }
                }
                m_hits[j] = hits;
            }
            return m_bHasSelectedHits;
        }

        private void dispose() {
        }

        private boolean hasSelectedHits() {
            return m_bHasSelectedHits;
        }

        private boolean hasHits() {
            return m_bHasHits;
        }

        private boolean isMiss() {
            return m_bMiss;
        }

        /**
         * For each page field with bit 0, adds the single cell one column right of its label: to
         * r1 when bit 31 is set, otherwise to r2. A null target is skipped. Example: a label at
         * row 2, column 0 adds cell (2,1).
         */
        private void addToRange(RangeImpl r1, RangeImpl r2) {
            if (m_bHasHits) {
                PageArea pageArea = m_pivotRange.getPageArea();
                final int n = pageArea.getFieldCount();
                for (int i = 0; i < n; ++i) {
                    int hits = m_hits[i];
                    RangeImpl r = (hits & 0x80000000) != 0 ? r1 : r2;
                    if (r != null && (hits & 1) != 0) {
                        Region labels = pageArea.getFieldLabels();
                        TAreaConst pa = labels.getAreaConst(i);
                        r.add(pa.getRow1(), pa.getCol1() + 1);
                    }
                }
            }
        }
    }

    final private class RCSelections {

        private boolean m_bRow;
        private RCArea m_area;
        private int m_nHitters;
        private Hitter[] m_hitters = new Hitter[4];
        private DataHitter m_dataHitter = new DataHitter();
        private GrandTotalHitter m_gtHitter = new GrandTotalHitter();
        private DataAreaHitter m_dataAreaHitter = new DataAreaHitter();

        private RCSelections(boolean row) {
            m_bRow = row;
        }

        private boolean init(boolean hasRange2) {
            // Row selections test row lines against columns, so the data-area hitter's width is
            // the other area's formatting size.
            m_area = m_bRow ? m_pivotRange.getRowArea() : m_pivotRange.getColumnArea();
            RCArea otherArea = m_bRow ? m_pivotRange.getColumnArea() : m_pivotRange.getRowArea();
            m_dataAreaHitter.init(otherArea.getFormattingSize());
            m_nHitters = 0;
            for (int i = 0; i < m_area.getFieldCount(); ++i) {
                if (m_area.getField(i).isHit()) {
                    ++m_nHitters;
                }
            }
            // Two extra slots hold the optional grand-total hitter and the data-area hitter
            // appended later. Example: 3 hit fields with length 4 grows the array to 8.
            if (m_hitters.length < m_nHitters + 2) {
                int i = m_hitters.length * 2;
                while (i < m_nHitters + 2) {
                    i *= 2;
                }
                m_hitters = new Hitter[i];
            }

            Hitter hj = null;
            {
                int j = 0;
                for (int i = 0; i < m_area.getFieldCount() && j < m_nHitters; ++i) {
                    PivotField f = m_area.getField(i);
                    if (f.isHit()) {
                        if (f.isDataField()) {
                            // Every hit data field reuses the single DataHitter instance, while
                            // each other hit field gets a new FieldHitter. Each init links the
                            // previous hitter to the new one.
                            m_hitters[j++] = m_dataHitter;
                            m_dataHitter.init(f, i, m_nHitters, hj);
                            hj = m_dataHitter;
                        } else {
                            FieldHitter g = new FieldHitter();
                            m_hitters[j++] = g;
                            g.init(f, i, m_nHitters, hj);
                            hj = g;
                        }
                    }
                }
                boolean b = m_bRow ? m_rule.isRowGrandTotal() : m_rule.isColumnGrandTotal();
                if (b) {
                    m_gtHitter.init(m_nHitters, hj);
                    m_hitters[m_nHitters++] = m_gtHitter;
                    hj = m_gtHitter;
                }
            }
            {
                int end = m_area.getNumLineItems();
                if (m_nHitters == 0) {
                    m_dataAreaHitter.hit(0, m_rule.isBreakOnElement());
                } else {
                    // close the ring from the last hitter back to the first
                    hj.setNextHitter(m_hitters[0]);
                    // Scanning from the last hitter back, the first hitter that disallows other
                    // selections deselects every hitter before it. Example: for A, B, C with B
                    // disallowing, A is deselected.
                    int j = m_nHitters;
                    while (j-- > 0) {
                        if (!m_hitters[j].allowOtherSelections()) {
                            while (j-- > 0) {
                                m_hitters[j].setSelected(false);
                            }
                        }
                    }

                    // Positional rules accept a line when any hitter set the Or bit; others need
                    // the And bit to survive every hitter.
                    final int mask = m_rule.isPositional() ? Hitter.kHitSelectOr : Hitter.kHitSelectAnd;
                    {
                        hj = m_hitters[0];
                        // Each line advances exactly m_nHitters steps around a ring of that size,
                        // so every line starts again at hitter 0. Flags restart from the default
                        // and pass through the hitters in field order.
                        for (int i = 0; i < end; ++i) {
                            LineItem item = m_area.getLineItem(i);
                            int flags = Hitter.kHitDefault;
                            {
                                int k = m_nHitters;
                                while (k-- > 0) {
                                    flags = hj.checkHit(flags, i, item);
                                    hj = hj.getNextHitter();
                                }
                            }
                            if ((flags & mask) != 0) {
                                m_dataAreaHitter.hit(i, (flags & Hitter.kHitBreak) != 0);
                            } else {
                                m_dataAreaHitter.miss(i);
                            }
                        }
                    }

                    {
                        // Closes any run still open at the last line.
                        for (int i = m_nHitters; i-- > 0;) {
                            hj.finish(end);
                            hj = hj.getNextHitter();
                        }
                    }
                    // Splices the data-area hitter into the ring after the last hitter and back to
                    // the first. With no other hitters, it links to itself. It is never in the
                    // ring during the line scan, so its base checkHit is never called.
                    m_hitters[m_nHitters - 1].setNextHitter(m_dataAreaHitter);
                }
                m_hitters[m_nHitters++] = m_dataAreaHitter;
                m_dataAreaHitter.setNextHitter(m_hitters[0]);
                m_dataAreaHitter.finish(m_area.getFormattingSize());
            }

            return hasHitsInHeader();
        }

        /**
         * The do-while needs at least one hitter, which init always provides by appending the
         * data-area hitter.
         */
        private void dispose() {
            m_area = null;
            do {
                m_hitters[--m_nHitters].dispose();
                m_hitters[m_nHitters] = null;
            } while (m_nHitters > 0);
        }

        private boolean isRow() {
            return m_bRow;
        }

        private boolean hasHitsInHeader() {
            // True when any hitter exists besides the data-area hitter.
            return m_nHitters > 1;
        }

        private int getHitterCount() {
            return m_nHitters;
        }

        private Hitter getHitter(int i) {
            return m_hitters[i];
        }

        private Hitter getDataAreaHitter() {
            return m_dataAreaHitter;
        }
    }

    /**
     * Base for per-field matchers. checkHit takes the flags from the previous hitter and returns
     * them changed, while hit and miss record runs of consecutive lines that share one element
     * span.
     */
    private abstract class Hitter {

        static final int kHitSelectAnd = 1;
        static final int kHitSelectOr = 2;
        static final int kHitData = 4;
        static final int kHitSecondChance = 8;
        static final int kHitBreak = 16;
        static final int kHitDefault = kHitSelectAnd | kHitData | kHitSecondChance;
        private Hitter m_next;
        private boolean m_bSelected;
        private boolean m_bAllowOtherSelections;
        // runs stored as groups of four ints: line1, elem1, line2, elem2
        private int m_items[] = new int[32];
        private int m_nItems;
        private int m_nCurItem;
        private boolean m_bHit;
        private int m_nLine1;
        private int m_nElem1;
        private int m_nElem2;
        private int m_nLine2;

        /**
         * Resets run state and links the previous hitter to this one, building the chain in call
         * order.
         */
        void _init(boolean selected, boolean allowOther, Hitter from) {
            m_nLine2 = m_nLine1 = -1;
            m_nItems = 0;
            m_nCurItem = 0;
            m_bHit = false;
            m_bSelected = selected;
            m_bAllowOtherSelections = allowOther;
            if (from != null) {
                from.m_next = this;
            }
        }

        void setNextHitter(Hitter h) {
            m_next = h;
        }

        final Hitter getNextHitter() {
            return m_next;
        }

        void dispose() {
            m_next = null;
        }

        boolean isDataArea() {
            return false;
        }

        /**
         * Reserves n ints and returns the index where they start. A full array doubles once, which
         * the assertion requires to be enough.
         */
        private int newItems(int n) {
            if (m_nItems + n > m_items.length) {
                assert n <= m_items.length;
                int[] a = new int[m_items.length * 2];
                System.arraycopy(m_items, 0, a, 0, m_items.length);
                m_items = a;
            }
            int i = m_nItems;
            m_nItems += n;
            return i;
        }

        private void _finish(int nextLine) {
            int i = newItems(4);
            m_items[i++] = m_nLine1;
            m_items[i++] = m_nElem1;
            m_items[i++] = m_nLine2 = nextLine - 1;
            m_items[i++] = m_nElem2;
            assert m_nLine2 >= m_nLine1;
        }

        final void hit(int line, int elem1, int elem2, boolean breakOnElement) {
            assert elem2 >= elem1;
            if (breakOnElement && m_bHit) {
                miss(line);
            }
            if (m_bHit) {
                assert line > m_nLine1;
                if (elem1 != m_nElem1 || elem2 != m_nElem2) {
                    _finish(line);
                    m_nLine1 = line;
                    m_nElem1 = elem1;
                    m_nElem2 = elem2;
                }
            } else {
                assert line > m_nLine2;
                m_nLine1 = line;
                m_nElem1 = elem1;
                m_nElem2 = elem2;
                m_bHit = true;
            }
        }

        final void miss(int line) {
            if (m_bHit) {
                _finish(line);
                m_bHit = false;
            }
        }

        final void finish(int endLine) {
            if (m_bHit) {
                _finish(endLine);
            }
        }

        /**
         * Subclasses in the line-scan ring override this.
         */
        public int checkHit(int flags, int line, LineItem li) {
            assert false : "checkHit(LineItem) not implemented in " + getClass().getName();
            return 0;
        }

        final boolean isHit() {
            return m_bHit;
        }

        final boolean isSelected() {
            return m_bSelected;
        }

        public void setSelected(boolean b) {
            m_bSelected = b;
        }

        public final boolean allowOtherSelections() {
            return m_bAllowOtherSelections;
        }

        final int getLine1() {
            return m_nLine1;
        }

        final int getLine2() {
            return m_nLine2;
        }

        final int getElem1() {
            return m_nElem1;
        }

        final int getElem2() {
            return m_nElem2;
        }

        /**
         * Widens a only when this run starts in the column right after a's right edge and covers
         * exactly the same lines.
         */
        final boolean growArea(TArea a) {
            if (a.getCol2() == m_nElem1 - 1 && a.getRow1() == m_nLine1 && a.getRow2() == m_nLine2) {
                a.setCol2(m_nElem2);
                return true;
            }
            return false;
        }

        final void getArea(TArea a) {
            a.set(m_nLine1, m_nElem1, m_nLine2, m_nElem2);
        }

        final void start() {
            m_nCurItem = 0;
        }

        /**
         * Loads the next stored run into the current line and element fields, so the getters then
         * report the replayed run.
         */
        final boolean next() {
            if (m_nCurItem < m_nItems) {
                m_nLine1 = m_items[m_nCurItem++];
                m_nElem1 = m_items[m_nCurItem++];
                m_nLine2 = m_items[m_nCurItem++];
                m_nElem2 = m_items[m_nCurItem++];
                return true;
            } else {
                return false;
            }
        }

        final int getCount() {
            // Runs take four ints each.
            return m_nItems / 4;
        }
    }

    private class FieldHitter extends Hitter {

        private int m_hitFlags;
        private int m_nField;
        private int m_clearHits;
        private boolean m_bPrevItemHit;

        private FieldHitter() {
        }

        /**
         * Selection comes from the field's hit test for 31. Other hitters stay selectable only
         * when the field is also hit for all items.
         */
        void _init(PivotField f, int nField, Hitter previous, int clearHits) {
            boolean b = f.isHit((short) 31);
            super._init(b, b && f.isHitAllItems(), previous);
            m_nField = nField;
            m_hitFlags = f.getHit();
            m_clearHits = clearHits;
            m_bPrevItemHit = false;
        }

        void init(PivotField f, int nField, int nHitters, Hitter previous) {
            // The mask cleared from the flags when this field fails: And alone for positional
            // rules, And plus SecondChance otherwise.
            _init(f, nField, previous, RuleEvaluator.this.m_rule.isPositional() ? Hitter.kHitSelectAnd : Hitter.kHitSelectAnd | Hitter.kHitSecondChance);
        }

        @Override
        public int checkHit(int flags, int line, LineItem li) {
            boolean indentedHeading = RuleEvaluator.this.m_rule.isIndentedHeading();
            boolean b = li.isIndentedData();
            short lineType = li.getType();
            int adjustedMaxViewIndex = li.getAdjustedMaxViewIndex();
            int identical = li.getIdentical();
            // True when this field is the line's last visible field and the line has a nonzero
            // type or the rule uses indented headings. The run then extends to element -1, the
            // header column just left of the data.
            boolean b2 = m_nField == adjustedMaxViewIndex - 1 && (lineType != 0 || indentedHeading);
            final AbstractItem item = li.getElement(m_nField);
            // For fields in the line's identical prefix, the previous line's result is reused;
            // otherwise the item must be visible and hit.
            boolean b4 = (m_nField < identical) ? m_bPrevItemHit : (m_nField < adjustedMaxViewIndex && item.isHit());
            // Passes when the item is hit, an indented heading is not checked against a
            // non-indented line, and either the hit word has the bit for the line type (type 0
            // unless b2) or the line is indented data with a non-summary item that shows no detail
            // under a field expecting hidden detail.
            boolean b3 = !(indentedHeading && !b || !b4 || ((m_hitFlags & 1 << (b2 ? lineType : 0)) == 0 && (item.isSummary() || !b || !isExpectingHiddenDetail() || item.isShowingDetail())));

            // Elements are stored relative to the data origin, so header columns are negative.
            // Example: 3 elements and field 0 give element -3, or -3..-1 when b2 holds.
            if (b3 && (flags & (Hitter.kHitSelectAnd | Hitter.kHitSecondChance)) != 0 && m_nField < adjustedMaxViewIndex && (!indentedHeading || m_nField >= identical)) {
                int offset = li.getNumElements();
                boolean breakOnElement = RuleEvaluator.this.m_rule.isBreakOnElement() && identical <= m_nField;
                hit(line, m_nField - offset, b2 ? -1 : (m_nField - offset), breakOnElement);
                flags |= Hitter.kHitSelectAnd | Hitter.kHitSelectOr;
                if (breakOnElement) {
                    flags |= Hitter.kHitBreak;
                }
            } else {
                miss(line);
                if (b) {
                    flags &= ~Hitter.kHitSelectAnd;
                }
            }
            // On non-positional rules, a line that is not indented data loses the SecondChance bit
            // for all later hitters.
            if (!b && !RuleEvaluator.this.m_rule.isPositional()) {
                flags &= ~Hitter.kHitSecondChance;
            }
            m_bPrevItemHit = b4;
            return b3 ? flags : (flags & ~m_clearHits);
        }

        private boolean isExpectingHiddenDetail() {
            return ((m_hitFlags & 0x2000)) != 0;
        }

        int getField() {
            return m_nField;
        }
    }

    /**
     * Set as never selecting when it is the only hit field and the rule wants the grand total on
     * its own side; area type 1 uses the row flag, and any other type uses the column flag.
     */
    final private class DataHitter extends FieldHitter {

        private boolean m_bNeverSelect;
        private static final int kClearHits = Hitter.kHitData | Hitter.kHitSelectAnd;

        private DataHitter() {
        }

        @Override
        void init(PivotField f, int nField, int nHitters, Hitter previous) {
            super._init(f, nField, previous, kClearHits);
            m_bNeverSelect = (nHitters == 1 && (f.getArea().getType() == 1 ? RuleEvaluator.this.m_rule.isRowGrandTotal() : RuleEvaluator.this.m_rule.isColumnGrandTotal()));
        }

        @Override
        public int checkHit(int flags, int line, LineItem li) {
            // Fields past the visible index, or a never-selecting hitter, record a miss. A hit
            // item then keeps the line alive unless selection is barred, and an unhit item clears
            // the Data and And bits.
            if (m_bNeverSelect || getField() >= li.getAdjustedMaxViewIndex()) {
                miss(line);
                AbstractItem item = li.getElement(getField());
                if (item.isHit()) {
                    if (m_bNeverSelect) {
                        flags &= ~Hitter.kHitSelectAnd;
                    }
                } else {
                    flags &= ~kClearHits;
                }
            } else {
                flags = super.checkHit(flags, line, li);
            }
            return flags;
        }
    }

    /**
     * Matches lines with no visible fields while the Data bit survives, spanning all header
     * elements. Example: 2 elements give -2..-1, and 0 elements still give -1..-1.
     */
    final private class GrandTotalHitter extends Hitter {

        private int m_clearHits;

        private GrandTotalHitter() {
        }

        void init(int nHitters, Hitter previous) {
            super._init(true, true, previous);
            // Failing lines clear And only when no field hitters exist; otherwise this hitter
            // leaves the decision to them.
            m_clearHits = (nHitters == 0) ? (Hitter.kHitSelectAnd) : 0;
        }

        @Override
        public int checkHit(int flags, int line, LineItem li) {
            if ((flags & Hitter.kHitData) != 0 && li.getAdjustedMaxViewIndex() == 0) {
                boolean breakOnElement = RuleEvaluator.this.m_rule.isBreakOnElement();
                hit(line, -Math.max(li.getNumElements(), 1), -1, breakOnElement);
                if (breakOnElement) {
                    flags |= Hitter.kHitBreak;
                }
                flags |= Hitter.kHitSelectAnd;
            } else {
                miss(line);
                flags &= ~m_clearHits;
            }
            return flags;
        }
    }

    /**
     * Marks whole data-area lines: each hit spans elements 0 to width minus 1, the other area's
     * formatting size.
     */
    final private class DataAreaHitter extends Hitter {

        private int m_nWidth;

        private DataAreaHitter() {
        }

        void init(int size) {
            super._init(true, true, null);
            m_nWidth = size;
        }

        void hit(int line, boolean bBreak) {
            hit(line, 0, m_nWidth - 1, bBreak);
        }

        @Override
        boolean isDataArea() {
            return true;
        }
    }
}
