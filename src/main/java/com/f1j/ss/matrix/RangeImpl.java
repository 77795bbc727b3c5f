/*
 * Maps a worksheet selection that lies inside a matrix range onto row and column section
 * selections. checkSSRange works out which matrix range, if any, the underlying sheet range falls
 * in. For each axis, a SectionSetImpl then derives a base and an extent section at its current
 * level from the single selected area, and updateSSRange crops the sheet range back to the span
 * between them. Selection changes go the other way: setSection and setExtent rewrite the sheet
 * range, revalidate and store the section's level. The inner API classes expose these operations
 * to callers, holding the sheet range's lock around each call and reporting unsuitable selections
 * as SelectionException.
 */
package com.f1j.ss.matrix;

import com.f1j.impl.drawing.paint.MFTextRuns;
import com.f1j.ss.AccessDeniedException;
import com.f1j.ss.CalcFormula;
import com.f1j.ss.CellAxis;
import com.f1j.ss.CellFormat;
import com.f1j.ss.DataConflictException;
import com.f1j.ss.InvalidArgumentException;
import com.f1j.ss.RangeHookImpl;
import com.f1j.ss.RangePvt;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.ss.TAreaConst;
import com.f1j.ss.datarange.DuplicateNameException;
import com.f1j.ss.datarange.Range;
import com.f1j.ss.datarange.RuleConflictException;
import com.f1j.ss.datarange.Section;
import com.f1j.ss.datarange.SectionSet;
import com.f1j.ss.filter.AutoFilter;
import com.f1j.ss.styles.ExtendedFormat;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.F1InternalError;
import com.f1j.util.Helpers;
import com.f1j.util.InvalidIndexException;
import com.f1j.util.InvalidNameException;
import com.f1j.util.InvalidStateException;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;
import com.f1j.util.SelectionException;
import com.f1j.util.SharedObj;

public class RangeImpl extends RangeHookImpl {
    // Information about the selected rows
    private final SectionSetImpl m_rowSet;
    // Information about the selected columns
    private final SectionSetImpl m_colSet;
    // The matrix range that the selection is in
    private MatrixRangeImpl m_matrixRange;

    /**
     * Caller-facing Range wrapper, created on first use by getAPI and then reused.
     */
    private API m_api;
    /**
     * Sheet-side hook API, created on first use by getSSRangeAPI.
     */
    private SSAPI m_ssAPI;

    /**
     * Starts with empty row and column sets and no matrix range; checkSSRange records the matrix
     * range and onValidate fills the sets from the sheet range.
     */
    public RangeImpl(com.f1j.ss.RangeImpl ssRange) {
        super(ssRange);
        m_rowSet = new SectionSetImpl(CellAxis.ROWS);
        m_colSet = new SectionSetImpl(CellAxis.COLUMNS);
        m_matrixRange = null;
    }

    /**
     * Builds only empty sets here; sharedCopy fills in their contents and the matrix range
     * afterwards.
     */
    protected RangeImpl(RangeImpl rhs, CopyInfo ci) {
        super(rhs, ci);
        m_rowSet = new SectionSetImpl(CellAxis.ROWS);
        m_colSet = new SectionSetImpl(CellAxis.COLUMNS);
        m_matrixRange = null;
    }

    @Override
    protected Mutable sharedNewInstance(CopyInfo ci) {
        return new RangeImpl(this, ci);
    }

    @Override
    protected void sharedCopy(Const c, CopyInfo ci) {
        RangeImpl rhs = (RangeImpl)c;
        // Passes this copy's own API to rhs's API.setDstCopy with ci, which ties the copied API to
        // this object instead of leaving rhs's wrapper unmatched.
        if (rhs.m_api != null) {
            rhs.m_api.setDstCopy(getAPI(), ci);
        }
        m_rowSet.copy(rhs.m_rowSet, ci);
        m_colSet.copy(rhs.m_colSet, ci);
        super.sharedCopy(c, ci);
        // The matrix range is looked up through ci, so the copy points at the copied matrix range
        // rather than at rhs's.
        m_matrixRange = Helpers.getDstCopy(rhs.m_matrixRange, ci);
    }

    /**
     * Scans every matrix range on the selection's single sheet against every area and records the
     * one matrix range that holds the selection. It returns 0 when there are no areas, when the
     * areas span several sheets, or when no area touches a matrix range.
     */
    @Override
    public short checkSSRange() {
        assert !isControlling();
        m_matrixRange = null;
        // 0: not handled, 1: reaches outside a matrix range, 2: inside one matrix range
        int state = 0;
        com.f1j.ss.RangeImpl ssRange = getSSRange();
        if (ssRange.getAreaCount() > 0) {
            SheetImpl sheet = ssRange.getSingleSheet();
            if (sheet != null) {
                for (int i = 0; i < sheet.getDataRangeCount(); i++) {
                    MatrixRangeImpl mrange = sheet.getMatrixRangeImpl(i);
                    TAreaConst bounds = mrange.getBounds();
                    for (int j = 0; j < ssRange.getAreaCount(); j++) {
                        TAreaConst area = ssRange.getAreaConst(j);
                        if (bounds.intersects(area)) {
                            // Once one matrix range is recorded, an area touching a different one
                            // clears the record and ends the scan with 0.
                            if (m_matrixRange != null && m_matrixRange != mrange) {
                                m_matrixRange = null;
                                return 0;
                            }
                            if (bounds.contains(area)) {
                                // State 1 is sticky, because a contained area only records the
                                // range while no area has crossed a border. For bounds A1:D10,
                                // area B2:C3 alone gives 2, but adding an area A1:E5 gives 1 in
                                // either order.
                                if (state != 1) {
                                    state = 2;
                                    m_matrixRange = mrange;
                                }
                            } else {
                                // Here the area overlaps the matrix range but extends past its
                                // bounds.
                                state = 1;
                            }
                        }
                    }
                }
            }
        }
        return (short)state;
    }

    @Override
    public void onValidate() {
        assert !isControlling();
        // Row set first, then column set; each one reads m_matrixRange as set by checkSSRange.
        m_rowSet.onValidate();
        m_colSet.onValidate();
    }

    /**
     * Needs a recorded matrix range and non-empty sets, because cropArea reads base and extent. It
     * starts from the full matrix bounds and narrows each axis to the base/extent span. For
     * example, bounds rows 5..20 with row base 8..10 and extent 12..15 give rows 8..15.
     */
    @Override
    public void updateSSRange() {
        TArea tarea = new TArea(m_matrixRange.getBounds());
        m_rowSet.cropArea(tarea);
        m_colSet.cropArea(tarea);
        // The cropped area replaces the sheet range and is placed on the matrix range's own sheet.
        getSSRange().set(m_matrixRange.getSheet(), tarea);
    }

    protected void onSetLevel() {
        //empty
    }

    @Override
    public void checkLegal() {
        assert !isControlling();
        // A dead base or extent section on either axis invalidates the cached state.
        if (m_rowSet.isDead() || m_colSet.isDead())
            invalidate();
    }

    @Override
    public void clear() {
        super.clear();
        // Drops the matrix range together with both sets so nothing refers to sections from before
        // the clear.
        m_matrixRange = null;
        m_rowSet.clear();
        m_colSet.clear();
    }

    protected void modified() {
        //empty
    }

    /**
     * Validates first; the result is null while checkSSRange has recorded no matrix range.
     */
    final MatrixRangeImpl getMatrixRange() {
        validate();
        return m_matrixRange;
    }

    /**
     * Unlike the section getters below, these return the sets without validating.
     */
    SectionSetImpl getRowSet() { return m_rowSet; }
    SectionSetImpl getColSet() { return m_colSet; }

    /**
     * Each section getter validates before reading its set.
     */
    SectionImpl getRowSection() {
        validate();
        return m_rowSet.getBase();
    }

    SectionImpl getRowExtent() {
        validate();
        return m_rowSet.getExtent();
    }

    SectionImpl getColSection() {
        validate();
        return m_colSet.getBase();
    }

    SectionImpl getColExtent() {
        validate();
        return m_colSet.getExtent();
    }

    /**
     * Stores the level on the row set, which invalidates so that base and extent are looked up
     * again at that level.
     */
    void setRowLevel(int level) {
        validate();
        assert !isControlling();
        m_rowSet.setLevel(level);
        modified();
    }

    /**
     * Column counterpart of setRowLevel.
     */
    void setColLevel(int level) {
        validate();
        assert !isControlling();
        m_colSet.setLevel(level);
        modified();
    }

    protected int getRowLevel() {
        validate();
        return m_rowSet.getLevel();
    }

    int getColLevel() {
        validate();
        return m_colSet.getLevel();
    }

    /**
     * Any axis other than rows selects the column set.
     */
    public SectionSetImpl getSectionSet(CellAxis a) {
        return a.isRows() ? m_rowSet : m_colSet;
    }

    /**
     * Chooses the set by the section's own axis, so callers can pass a row or a column section
     * alike.
     */
    private SectionSetImpl getSectionSet(SectionImpl section) {
        return section.isInRowArea() ? m_rowSet : m_colSet;
    }

    /**
     * checkPreviousSelection reaches SectionSetImpl.setBase as forceChange.
     */
    void setSection(SectionImpl section, boolean checkPreviousSelection) {
        getSectionSet(section).setBase(section, checkPreviousSelection);
    }

    void setExtent(SectionImpl section) {
        getSectionSet(section).setExtent(section);
    }

    /**
     * True only for a single-area selection that lies inside the section's matrix range and within
     * the section's first..last span on its axis. For example, a section over rows 10..15 holds
     * area rows 12..14 but not rows 9..12. Any multi-area selection gives false.
     */
    private boolean isInSection(SectionImpl section) {
        com.f1j.ss.RangeImpl ssR = getSSRange();
        if (ssR.getAreaCount() != 1)
            return false;
        TAreaConst area = ssR.getAreaConst(0);
        CellAxis a = section.getCellAxis();
        return section.getMatrixRange().getBounds().contains(area) && area.getRC1(a) >= section.getFirstRC() && area.getRC2(a) <= section.getLastRC();
    }

    /**
     * True when the section is inside the selected span of either axis.
     */
    boolean contains(SectionImpl section) {
        validate();
        return m_rowSet.contains(section) || m_colSet.contains(section);
    }

    /**
     * Parses the command text against the book's matrix group and stores it on the sheet at the
     * range's single cell. Checking the commands against the matrix range is skipped when m_lcidUI
     * is exactly 0x40000000. API.setCommands has already rejected anything but one single-cell
     * area.
     */
    private void setCommands(String strCommands, BasicLocaleInfo localeInfo)
            throws MatrixException, AccessDeniedException, DataConflictException, InvalidArgumentException {
        Commands commands = new Commands(getMatrixRange().getBook().getMatrixGroupImpl(), strCommands, localeInfo);
        if (localeInfo.m_lcidUI != 0x40000000)
            commands.validateCellCommands(getMatrixRange());
        com.f1j.ss.RangeImpl ssR = getSSRange();
        assert ssR.getAreaCount() == 1 && ssR.getAreaConst(0).isSingleCell();
        getMatrixRange().getSheet().setMatrixCommands(ssR.getRow1(), ssR.getCol1(), commands, null);
    }

    /**
     * Reads the format from the border rule for the pair formed by the single row section and the
     * single column section.
     */
    private CellFormat getBorderFormat(boolean useTop) {
        validate();
        assert m_rowSet.isSingleSection() && m_colSet.isSingleSection();
        BorderRuleImpl rule = m_matrixRange.getBorderRule(m_rowSet.getBase(), m_colSet.getBase(), true);
        return rule.getCellFormat();
    }

    /**
     * Fetches the rule for the selected row/column section pair, replaces its format and writes
     * the rule back with putRule.
     */
    private void setBorderFormat(CellFormat format) {
        validate();
        assert m_rowSet.isSingleSection() && m_colSet.isSingleSection();
        BorderRuleImpl rule = m_matrixRange.getBorderRule(m_rowSet.getBase(), m_colSet.getBase(), true);
        rule.setCellFormat(format);
        m_matrixRange.putRule(rule);
    }

    /**
     * Removes the rule for the selected row/column section pair instead of storing an empty
     * format.
     */
    private void clearBorderFormat() {
        validate();
        assert m_rowSet.isSingleSection() && m_colSet.isSingleSection();
        m_matrixRange.clearBorderRule(m_rowSet.getBase(), m_colSet.getBase());
    }

    /**
     * Asks the matrix range whether the single row section and the single column section are
     * merged; the caller must have ensured single sections on both axes.
     */
    public boolean isMergeCells()
            throws SelectionException {
        validate();
        assert m_rowSet.isSingleSection() && m_colSet.isSingleSection();
        return m_matrixRange.isMergeCells(m_rowSet.getBase(), m_colSet.getBase());
    }

    /**
     * Merges or unmerges the selected row/column section pair through the matrix range, which may
     * throw RuleConflictException.
     */
    void setMergeCells(boolean merge)
            throws SelectionException, RuleConflictException {
        validate();
        assert m_rowSet.isSingleSection() && m_colSet.isSingleSection();
        m_matrixRange.setMergeCells(m_rowSet.getBase(), m_colSet.getBase(), merge);
    }

    /**
     * Created once around the current sheet range and reused on later calls.
     */
    @Override
    public RangePvt getSSRangeAPI() {
        if (m_ssAPI == null) {
            m_ssAPI = new SSAPI(getSSRange());
        }
        return m_ssAPI;
    }

    /**
     * Hook API handed to the sheet range for a selection inside a matrix range.
     */
    protected class SSAPI extends com.f1j.ss.RangeImpl.HookAPIImpl {

        protected SSAPI(com.f1j.ss.RangeImpl rngImpl) {
            super(rngImpl);
        }

        @Override
        protected Mutable sharedNewInstance(CopyInfo ci) {
            // The copy is built as an inner object of this RangeImpl's destination copy and wraps
            // the destination sheet range, so both halves come from the same ci.
            return ((RangeImpl) RangeImpl.this.getDstCopy(ci)).new SSAPI((com.f1j.ss.RangeImpl)m_rangeImpl.getDstCopy(ci));
        }

        @Override
        protected void sharedCopy(Const c, CopyInfo ci) {
            super.sharedCopy(c, ci);
        }


        @Override
        public ExtendedFormat getExtendedFormat() {
            return null;
        }

        @Override
        public ExtendedFormat getExtendedFormat(int row, int col) {
            return null;
        }

        @Override
        public AutoFilter autoFilter() {
            return null;
        }

        @Override
        public void advancedFilter(CalcFormula criteria, boolean matchCase, boolean regEx, CalcFormula criteria2) {
        }

        @Override
        public CellFormat getCellFormat() {
            return null;
        }

        @Override
        public CellFormat getCellFormat(int row, int col) {
            return null;
        }

        @Override
        public int setEntry(CharBuffer buf) {
            assert RangeImpl.this.m_matrixRange != null : "Why is the matrixRange null?";
            return 0;
        }

        @Override
        public int setEntry(CharBuffer buf, MFTextRuns txtRuns) throws F1Exception {
            assert RangeImpl.this.m_matrixRange != null : "Why is the matrixRange null?";
            return 0;
        }

        @Override
        public void setExtendedFormat(ExtendedFormat format) {
        }

        @Override
        public void setCellFormat(CellFormat format) {
        }

        @Override
        public String getEntry() {
            assert RangeImpl.this.m_matrixRange != null : "Why is the matrixRange null?";
            return null;
        }
    }

    // Exposed API part

    public API getAPI() {
        // Created once, so every call returns the same wrapper object.
        if (m_api == null)
            m_api = new API();
        return m_api;
    }

    /**
     * Null maps to null; any Range that is not this class's API makes the cast throw
     * ClassCastException.
     */
    public static RangeImpl fromAPI(Range r) {
        return r == null ? null : ((API)r).getRangeImpl();
    }

    /**
     * Public view of the selection. Every method takes the sheet range's lock and releases it in a
     * finally block, so the lock is freed even when a SelectionException or another exception
     * escapes.
     */
    protected class API extends SharedObj implements Range {

        protected API() {
        }

        @Override
        protected Mutable sharedNewInstance(CopyInfo ci) {
            // The copied API is created inside the destination RangeImpl so that it reaches that
            // object's sets.
            return ((RangeImpl) RangeImpl.this.getDstCopy(ci)).new API();
        }

        @Override
        protected void sharedCopy(Const c, CopyInfo ci) {
            super.sharedCopy(c, ci);
        }

        /**
         * Passes only when both axes select exactly one section; a multi-section or empty axis
         * raises eNoMultipleSections.
         */
        private void checkHasSingleSelection() throws SelectionException {
            if (m_rowSet.isSingleSection() && m_colSet.isSingleSection())
                return;
            else
                throw new com.f1j.ss.datarange.SelectionException(com.f1j.ss.datarange.SelectionException.eNoMultipleSections);
        }

        /**
         * Rejects a selection where either axis includes a leaf section. The border and merge
         * setters call this, while the matching reads only require a single selection.
         */
        private void checkNoLeafSection() throws SelectionException {
            if ( !(m_rowSet.isLeaf() || m_colSet.isLeaf()) )
                return;
            else
                throw new com.f1j.ss.datarange.SelectionException(com.f1j.ss.datarange.SelectionException.eNoLeafSections);
        }

        public void getLock() {
            getSSRange().getLock();
        }

        public void releaseLock() {
            getSSRange().releaseLock();
        }

        protected RangeImpl getRangeImpl() {
            return RangeImpl.this;
        }

        public SectionSet getColSet() {
            getLock();
            try {
                return m_colSet.getAPI();
            } finally {
                releaseLock();
            }
        }

        public SectionSet getRowSet() {
            getLock();
            try {
                return m_rowSet.getAPI();
            } finally {
                releaseLock();
            }
        }

        public void setCommands(String Commands)
                throws AccessDeniedException, DataConflictException, InvalidArgumentException,
                com.f1j.ss.datarange.SelectionException {
            getLock();
            try {
                com.f1j.ss.RangeImpl ssR = getSSRange();
                // Commands go to exactly one cell, so several areas or a multi-cell area are
                // refused before any parsing.
                if (ssR.getAreaCount() != 1 || !ssR.getAreaConst(0).isSingleCell()) {
                    throw new com.f1j.ss.datarange.SelectionException(com.f1j.ss.datarange.SelectionException.eOnlyOneCell);
                }
                RangeImpl.this.setCommands(Commands, getSSRange().getGroup().getBasicLocaleInfo());
            } catch (com.f1j.ss.matrix.MatrixException e) {
                // Parsing failures reach the caller as an InvalidArgumentException with the same
                // message.
                throw new com.f1j.ss.report.functions.InvalidArgumentException(e.getMessage());
            } finally {
                releaseLock();
            }
        }

        public void setExtent(Section section) {
            getLock();
            try {
                // Converts the public Section back to its implementation before updating the set
                // for its axis.
                SectionImpl impl = SectionImpl.fromAPI(section);
                RangeImpl.this.setExtent(impl);
            } finally {
                releaseLock();
            }
        }

        public void setSection(Section section, boolean preserveSelection) {
            getLock();
            try {
                // preserveSelection is passed on as the forceChange flag of setBase.
                SectionImpl impl = SectionImpl.fromAPI(section);
                RangeImpl.this.setSection(impl, preserveSelection);
            } finally {
                releaseLock();
            }
        }

        public CellFormat getBorderFormat(boolean useTop)
                throws SelectionException {
            getLock();
            try {
                checkHasSingleSelection();
                // Runs after the single-selection check; that check plays the role of the
                // assertion in the private method.
                return RangeImpl.this.getBorderFormat(useTop);
            } finally {
                releaseLock();
            }
        }

        public void setBorderFormat(CellFormat cf) throws SelectionException {
            getLock();
            try {
                checkHasSingleSelection();
                checkNoLeafSection();
                // Runs only after both checks pass, so a leaf or multi-section selection leaves
                // the rule untouched.
                RangeImpl.this.setBorderFormat(cf);
            } finally {
                releaseLock();
            }
        }

        public void clearBorderFormat() throws SelectionException {
            getLock();
            try {
                checkHasSingleSelection();
                checkNoLeafSection();
                // Same checks as setBorderFormat before the rule is removed.
                RangeImpl.this.clearBorderFormat();
            } finally {
                releaseLock();
            }
        }

        public boolean isMergeCells() throws SelectionException {
            getLock();
            try {
                checkHasSingleSelection();
                // Reading the merge state needs only a single selection; leaf sections are allowed
                // here.
                return RangeImpl.this.isMergeCells();
            } finally {
                releaseLock();
            }
        }

        public void setMergeCells(boolean merge)
                throws SelectionException, RuleConflictException {
            getLock();
            try {
                checkHasSingleSelection();
                checkNoLeafSection();
                // Changing the merge state uses the same checks as the border setters.
                RangeImpl.this.setMergeCells(merge);
            } finally {
                releaseLock();
            }
        }

    }

    /**
     * Selection on one axis. m_base and m_extent are its two end sections and the code asserts
     * they share a parent; the selection covers every sibling between their indices, in either
     * order. m_naked holds the section found at the area's first position before
     * getAncestorSibling is applied.
     */
    public class SectionSetImpl extends Obj {
        /**
         * Per-set SectionSet wrapper, built once in the constructor.
         */
        private final API m_api;

        private final CellAxis m_axis;

        /**
         * Level passed to getChildAtPosition; it stays at Integer.MAX_VALUE until setLevel stores
         * a section's level.
         */
        private int m_level;
        private SectionImpl m_naked;
        private SectionImpl m_base;
        private SectionImpl m_extent;

        SectionSetImpl(CellAxis a) {
            m_api = new API();
            m_level = Integer.MAX_VALUE;
            m_naked = null;
            m_base = null;
            m_extent = null;
            m_axis = a;
        }

        /**
         * Copies start with default state; copy fills in the level and the mapped sections.
         */
        protected SectionSetImpl(SectionSetImpl rhs, CopyInfo ci) {
            super(rhs, ci);
            m_api = new API();
            m_level = Integer.MAX_VALUE;
            m_naked = null;
            m_base = null;
            m_extent = null;
            m_axis = rhs.m_axis;
        }

        public Mutable newInstance(CopyInfo ci) {
            // The new set is created as an inner object of the destination RangeImpl, so its
            // outer-field reads use the copied range.
            return ((RangeImpl) RangeImpl.this.getDstCopy(ci)).new SectionSetImpl(this, ci);
        }

        public void copy(Const c, CopyInfo ci) {
            SectionSetImpl rhs = (SectionSetImpl) c;
            // The level is copied directly; the three sections are looked up through ci so they
            // refer to the copied sections.
            m_level = rhs.m_level;
            super.copy(c, ci);
            m_naked = Helpers.getDstCopy(rhs.m_naked, ci);
            m_base = Helpers.getDstCopy(rhs.m_base, ci);
            m_extent = Helpers.getDstCopy(rhs.m_extent, ci);
        }

        public void clear() {
            m_naked = m_base = m_extent = null;
        }

        /**
         * Does nothing for an empty set; otherwise a dead base or a dead extent invalidates.
         */
        void checkFixup() {
            assert !isControlling();
            if (m_base == null)
                return;
            if (m_base.isDead()) {
                invalidate();
                return;
            }
            if (m_extent != null && m_extent.isDead())
                invalidate();
        }

        /**
         * Needs m_matrixRange to be set; it returns that range's row or column root by this set's
         * axis.
         */
        private SectionImpl getRootSection() {
            return m_axis.isRows() ? m_matrixRange.getRows() : m_matrixRange.getColumns();
        }

        private void onValidate() {
            // Without a matrix range the set becomes empty.
            if (m_matrixRange == null) {
                m_naked = m_base = m_extent = null;
                return;
            }
            SectionImpl rootSection = getRootSection();
            com.f1j.ss.RangeImpl ssR = getSSRange();
            if (ssR.getAreaCount() != 1) {
                // With several areas (or none) the whole axis is selected: naked, base and extent
                // are all the root section.
                m_naked = m_base = m_extent = rootSection;
            } else {
                TAreaConst a = ssR.getAreaConst(0);
                // Positions are made relative to the root and clamped to it. With the root
                // starting at row 10, size 20, and area rows 8..14, x0 = max(0, -2) = 0 and x1 =
                // min(19, 4) = 4.
                int x0 = Math.max(0, a.getRC1(m_axis) - rootSection.getFirstRC());
                int x1 = Math.min(rootSection.getSize() - 1, a.getRC2(m_axis) - rootSection.getFirstRC());
                m_naked = rootSection.getChildAtPosition(x0, m_level);
                // Extent is computed from naked and base from extent, in that order, since base
                // depends on the already adjusted extent.
                m_extent = rootSection.getChildAtPosition(x1, m_level).getAncestorSibling(m_naked);
                m_base = m_naked.getAncestorSibling(m_extent);
            }
        }

        /**
         * Can only shrink the area. On this axis it is clipped to the lowest first position and
         * highest last position of base and extent, whichever end comes first.
         */
        void cropArea(TArea area) {
            int x0 = Math.min(m_base.getFirstRC(), m_extent.getFirstRC());
            int x1 = Math.max(m_base.getLastRC(), m_extent.getLastRC());

            area.setRC1(m_axis, Math.max(area.getRC1(m_axis), x0));
            area.setRC2(m_axis, Math.min(area.getRC2(m_axis), x1));
        }

        /**
         * onSetLevel runs before invalidate so a subclass hook sees the new level before the state
         * is recomputed.
         */
        private void setLevel(int level) {
            assert !isControlling();
            m_level = level;
            onSetLevel();
            invalidate();
        }

        /**
         * Moves this axis's selection to the section unless the sheet range already lies inside
         * it. The section's level is always stored afterwards.
         */
        private void setBase(SectionImpl section, boolean forceChange) {
            validate();
            assert section.getCellAxis() == m_axis;
            assert !isControlling();
            boolean ikc = isInSection(section);
            // A selection already inside a section of the same level is rewritten anyway. Inside a
            // section of another level only the level changes; for example, one cell in row 12
            // with section rows 10..15 at level 1 and current level 3 keeps the cell and sets
            // level 1.
            forceChange |= ikc && (getLevel() == section.getLevel());

            if (forceChange || !ikc) {
                TArea area = new TArea(section.getMatrixRange().getBounds());
                // When not forced, the other axis keeps the part of the current area that overlaps
                // the matrix range. When forced, it spans the full matrix bounds.
                if (!forceChange && getSSRange().getAreaCount() == 1 && getSSRange().getAreaConst(0).intersects(area)) {
                    area.intersect(getSSRange().getAreaConst(0));
                }
                area.setRCs(m_axis, section.getFirstRC(), section.getLastRC());
                // The sheet range is replaced and revalidated before setLevel, so the level
                // applies to the new area.
                getSSRange().set(area);
                validate();
            }


            setLevel(section.getLevel());
            modified();
        }

        /**
         * Stretches this axis of the current area to cover the section. Without a single area that
         * intersects the section's matrix range, this falls back to a forced setBase.
         */
        private void setExtent(SectionImpl section) {
            validate();
            assert section.getCellAxis() == m_axis;
            com.f1j.ss.RangeImpl ssR = getSSRange();
            MatrixRangeImpl matrixRange = section.getMatrixRange();
            if (ssR.getAreaCount() != 1 || (!matrixRange.getBounds().intersects(ssR.getAreaConst(0)))) {
                setBase(section, true);
                return;
            }

            // The area is first clipped to the matrix bounds, then widened on this axis only. For
            // example, current rows 10..12 and a section over rows 20..25 give rows 10..25.
            TArea area = new TArea(ssR.getAreaConst(0));
            area.intersect(matrixRange.getBounds());
            area.setRC1(m_axis, Math.min(area.getRC1(m_axis), section.getFirstRC()));
            area.setRC2(m_axis, Math.max(area.getRC2(m_axis), section.getLastRC()));
            ssR.set(area);
            validate();

            setLevel(section.getLevel());
            modified();
        }

        /**
         * True when the section is live, belongs to the same matrix range and axis, has the same
         * parent as the base, and lies within the span of base and extent. It assumes a non-null
         * base once the matrix range matches.
         */
        private boolean contains(SectionImpl section) {
            return !section.isDead()
                    && section.getMatrixRange() == m_matrixRange
                    && section.getCellAxis() == m_axis
                    && section.getParent() == m_base.getParent()
                    && section.getStart() >= Math.min(m_base.getStart(), m_extent.getStart())
                    && section.getEnd() <= Math.max(m_base.getEnd(), m_extent.getEnd());
        }

        SectionImpl getBase() {
            validate();
            return m_base;
        }

        private SectionImpl getExtent() {
            validate();
            return m_extent;
        }

        private int getLevel() { return m_level; }

        private boolean isSingleSection() {
            return m_base == m_extent && m_base != null;
        }

        public boolean isEmpty() {
            validate();
            return m_base == null;
        }

        public SectionImpl getSection(int i) {
            validate();
            // Asserts that i lies in 0 to getSectionCount()-1; the API wrapper checks the same
            // range and throws InvalidIndexException.
            assert m_base != null && (i >= 0 && i < getSectionCount());
            // A root base has no parent, so it is the only section. Otherwise positions count from
            // the lower index: base index 4 with extent index 2 makes getSection(1) the parent's
            // child at index 3.
            return m_base.getParent() == null
                    ? m_base
                    : m_base.getParent().getContents().get(getStartIndex() + i);
        }

        public int getSectionCount() {
            validate();
            // Counts siblings between base and extent inclusive, whichever comes first. Base index
            // 4 and extent index 2 give 3; an empty set gives 0.
            return m_base == null ? 0 : Math.abs(m_extent.getIndex() - m_base.getIndex()) + 1;
        }

        private SectionImpl getFirstSection() {
            validate();
            if (m_base == null)
                return null;
            assert m_base.getParent() == m_extent.getParent();
            // Returns whichever end has the lower index; this does not depend on which end was set
            // as base.
            return m_base.getIndex() < m_extent.getIndex() ? m_base : m_extent;
        }

        private SectionImpl getLastSection() {
            validate();
            if (m_base == null)
                return null;
            assert m_base.getParent() == m_extent.getParent();
            // Returns whichever end has the higher index.
            return m_base.getIndex() > m_extent.getIndex() ? m_base : m_extent;
        }

        private int getStartIndex() {
            validate();
            if (m_base == null)
                return -1;
            assert m_base.getParent() == m_extent.getParent();
            // Same lower index as getFirstSection, or -1 for an empty set.
            return Math.min(m_base.getIndex(), m_extent.getIndex());
        }

        private int getEndIndex() {
            validate();
            if (m_base == null)
                return -1;
            assert m_base.getParent() == m_extent.getParent();
            // Higher of the two indices, or -1 for an empty set.
            return Math.max(m_base.getIndex(), m_extent.getIndex());
        }

        // see m_api.delete
        private void delete() throws AccessDeniedException, DataConflictException {
            // Deletes the sheet cells under the selection. On the column axis the rectangle spans
            // every matrix row and the selected columns; on the row axis, the selected rows across
            // every matrix column.
            boolean isColumnAxis = m_axis == CellAxis.COLUMNS;
            int r1 = isColumnAxis ? m_matrixRange.getBounds().getRow1() : getStart();
            int r2 = isColumnAxis ? m_matrixRange.getBounds().getRow2() : getEnd();
            int c1 = isColumnAxis ? getStart() : m_matrixRange.getBounds().getCol1();
            int c2 = isColumnAxis ? getEnd() : m_matrixRange.getBounds().getCol2();
            m_matrixRange.getSheet().deleteCells(m_axis, r1, c1, r2, c2);
        }

        /**
         * Returns 0 for an empty set; otherwise the start of the lower-index end section. Unlike
         * most getters here, it does not validate first.
         */
        private int getStart() {
            if (m_base == null)
                return 0;
            if (m_base == m_extent)
                return m_base.getStart();
            return getFirstSection().getStart();
        }

        /**
         * Returns 0 for an empty set; otherwise the end of the higher-index end section.
         */
        public int getEnd() {
            if (m_base == null)
                return 0;
            if (m_base == m_extent)
                return m_base.getEnd();
            return getLastSection().getEnd();
        }

        /**
         * Checks only the two end sections and does not validate; isDeleted below also inspects
         * the sections between them.
         */
        private boolean isDead() {
            return m_base != null && (m_base.isDead() || (m_extent != null && m_extent.isDead()));
        }

        /**
         * Returns true if any of the selected sections has been deleted.
         */
        private boolean isDeleted() {
            validate();
            if (m_base == null)
                return false;

            if (m_base.isDead() || (m_extent != null && m_extent.isDead()))
                return true;

            // Also walks every sibling between the two ends, so a deleted middle section counts
            // too.
            SectionImpl parent = m_base.getParent();
            int endIndex = getEndIndex();
            for (int index = getStartIndex(); index <= endIndex; index++) {
                if (parent.getContents().get(index).isDead())
                    return true;
            }
            return false;
        }

        /**
         * <p>returns whether any of the selected sections is a leaf section.</p>
         * <p>A leaf section is a section which does not contain sub sections</p>
         */
        public boolean isLeaf() {
            validate();
            // A root or empty selection is never reported as containing a leaf.
            if (m_base == null || m_base.isRoot())
                return false;
            SectionImpl parent = m_base.getParent();
            int endIndex = getEndIndex();
            for (int index = getStartIndex(); index <= endIndex; index++) {
                if (parent.getContents().get(index).isLeaf())
                    return true;
            }
            return false;
        }

        /**
         * True only when every selected sibling is a leaf; empty and root selections give false.
         */
        private boolean containsOnlyLeafs() {
            validate();
            if (m_base == null || m_base.isRoot())
                return false;
            SectionImpl parent = m_base.getParent();
            int endIndex = getEndIndex();
            for (int index = getStartIndex(); index <= endIndex; index++) {
                if (!parent.getContents().get(index).isLeaf())
                    return false;
            }
            return true;
        }

        /**
         * <p>returns whether the selection is the root section or not.</p>
         * <p>A root section acts as a container for the rows or columns in the range.</p>
         */
        public boolean isRoot() {
            validate();
            // A root selection is expected to be a single section, with base and extent the same
            // object.
            assert m_base == null || (!m_base.isRoot() || m_base == m_extent);
            return m_base != null && m_base.isRoot();
        }

        private SectionSet getAPI() {
            return m_api;
        }


        // hide the real methods
        private class API implements SectionSet {
            /**
             * Takes the lock of the same sheet range as the outer API, so both wrappers use one
             * lock.
             */
            public void getLock() {
                getSSRange().getLock();
            }

            public void releaseLock() {
                getSSRange().releaseLock();
            }

            public Section createParent()
                    throws com.f1j.ss.datarange.SelectionException, InvalidNameException {
                try {
                    // With a null name a DuplicateNameException is treated as impossible: it trips
                    // an assertion and is rethrown as an internal error.
                    return createParent(null);
                } catch (DuplicateNameException e) {
                    assert false;
                    throw new F1InternalError(e);
                }
            }

            public Section createParent(String sectionName)
                    throws com.f1j.ss.datarange.SelectionException, InvalidNameException {
                getLock();
                try {
                    // An empty selection fails with eGeneric, and a root selection fails with
                    // eNoRootSections because it has no parent to group under.
                    if (isEmpty())
                        throw new com.f1j.ss.datarange.SelectionException(com.f1j.ss.datarange.SelectionException.eGeneric);
                    if (SectionSetImpl.this.isRoot())
                        throw new com.f1j.ss.datarange.SelectionException(com.f1j.ss.datarange.SelectionException.eNoRootSections);
                    // The new section is created under the current parent, spanning the selected
                    // sibling indices from start to end.
                    return m_base.getParent().createChild(getStartIndex(), getEndIndex(), sectionName).getAPI();
                } finally {
                    releaseLock();
                }
            }

            public void delete() throws AccessDeniedException, DataConflictException {
                getLock();
                try {
                    SectionSetImpl.this.delete();
                } finally {
                    releaseLock();
                }
            }

            public Section getBase() {
                getLock();
                try {
                    // Returns null instead of throwing when nothing is selected.
                    return isEmpty() ? null : SectionSetImpl.this.getBase().getAPI();
                } finally {
                    releaseLock();
                }
            }

            public int getEnd() {
                getLock();
                try {
                    return SectionSetImpl.this.getEnd();
                } finally {
                    releaseLock();
                }
            }

            public Section getExtent() {
                getLock();
                try {
                    return isEmpty() ? null : SectionSetImpl.this.getExtent().getAPI();
                } finally {
                    releaseLock();
                }
            }

            public Section getSection(int i) throws InvalidIndexException {
                getLock();
                try {
                    // Rejects an empty set or any index outside 0..count-1 before reaching the
                    // asserting internal getSection.
                    if (isEmpty() || i < 0 || i >= SectionSetImpl.this.getSectionCount())
                        throw new InvalidIndexException();
                    return SectionSetImpl.this.getSection(i).getAPI();
                } finally {
                    releaseLock();
                }
            }

            public int getSectionCount() {
                getLock();
                try {
                    return SectionSetImpl.this.getSectionCount();
                } finally {
                    releaseLock();
                }
            }

            public int getSize() {
                getLock();
                try {
                    // Returns 0 when empty and the section's own size for a single section.
                    // Otherwise it returns the span from the first section's start to the other
                    // end's end; for a start of 10 and an end of 17 the size is 8.
                    if (m_base == null)
                        return 0;
                    if (m_base == m_extent)
                        return m_base.getSize();
                    SectionImpl sectionImpl = getFirstSection();
                    SectionImpl sectionImpl2 = sectionImpl == m_base ? m_extent : m_base;
                    return (sectionImpl2.getEnd() - sectionImpl.getStart()) + 1;
                } finally {
                    releaseLock();
                }
            }

            public int getStart() {
                getLock();
                try {
                    return SectionSetImpl.this.getStart();
                } finally {
                    releaseLock();
                }
            }

            public Section insertBefore() throws InvalidStateException {
                getLock();
                try {
                    // Inserting needs a non-root selection; the new sibling goes before the
                    // lower-index end section.
                    if (m_base == null)
                        throw new com.f1j.ss.datarange.SelectionException(com.f1j.ss.datarange.SelectionException.eGeneric);
                    if (m_base.isRoot())
                        throw new com.f1j.ss.datarange.SelectionException(com.f1j.ss.datarange.SelectionException.eNoRootSections);
                    return getFirstSection().insertBefore().getAPI();
                } finally {
                    releaseLock();
                }
            }

            public Section insertAfter() throws InvalidStateException {
                getLock();
                try {
                    if (m_base == null)
                        throw new com.f1j.ss.datarange.SelectionException(com.f1j.ss.datarange.SelectionException.eGeneric);
                    if (m_base.isRoot())
                        throw new com.f1j.ss.datarange.SelectionException(com.f1j.ss.datarange.SelectionException.eNoRootSections);
                    // Inserts after the higher-index end section, whichever of base and extent
                    // that is.
                    return getLastSection().insertAfter().getAPI();
                } finally {
                    releaseLock();
                }
            }

            public boolean isDeleted() {
                getLock();
                try {
                    return SectionSetImpl.this.isDeleted();
                } finally {
                    releaseLock();
                }
            }

            public boolean isInRowArea() {
                getLock();
                try {
                    // Reports the axis the set was built for, which does not depend on the current
                    // selection.
                    return m_axis.isRows();
                } finally {
                    releaseLock();
                }
            }

            public boolean isLeaf() {
                getLock();
                try {
                    return SectionSetImpl.this.isLeaf();
                } finally {
                    releaseLock();
                }
            }

            public boolean isRoot() {
                getLock();
                try {
                    return SectionSetImpl.this.isRoot();
                } finally {
                    releaseLock();
                }
            }

            public Section getParent() {
                getLock();
                try {
                    // Returns null for an empty or root selection, since neither has a parent to
                    // return.
                    return isEmpty() || SectionSetImpl.this.isRoot() ? null : SectionSetImpl.this.getBase().getParent().getAPI();
                } finally {
                    releaseLock();
                }
            }

            public void remove(boolean preserveSelection)
                    throws com.f1j.ss.datarange.SelectionException, DuplicateNameException {
                getLock();
                try {
                    if (isEmpty())
                        throw new com.f1j.ss.datarange.SelectionException(com.f1j.ss.datarange.SelectionException.eGeneric);
                    // Root selections are refused only when the selection is to be preserved.
                    if (SectionSetImpl.this.isRoot() && preserveSelection)
                        throw new com.f1j.ss.datarange.SelectionException(com.f1j.ss.datarange.SelectionException.eNoRootSections);
                    // A selection made only of leaves has nothing removable and is refused.
                    if (containsOnlyLeafs())
                        throw new com.f1j.ss.datarange.SelectionException(com.f1j.ss.datarange.SelectionException.eRequiresNonLeafSection);
                    // Walks the selected positions from last to first and removes only the
                    // non-leaf sections; leaves among them are left in place.
                    for (int i = 0, j = getEndIndex() - getStartIndex(); j >=i; j--) {
                        if (!SectionSetImpl.this.getSection(j).isLeaf())
                            SectionSetImpl.this.getSection(j).removeSection(preserveSelection);
                    }
                } finally {
                    releaseLock();
                }
            }
        }
    }
}
