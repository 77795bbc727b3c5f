/*
 * Builds and maintains a pivot table on one sheet: it reads records from a shared cache, sorts
 * each cache field into a row, column, page or data area, sizes the table, writes its cells and
 * applies format rules. Changes call invalidate, which ORs a level into m_validation and registers
 * for the book's lock release; onRelease then runs validate, which picks a full rebuild, a
 * relayout or an area refresh. rebuildLineItems accumulates every visible record into row and
 * column line items, then updateTable computes the bounds and updateAreas places anchors and
 * filter controls. The inner Anchor and BodyAnchor tie the table to sheet edits, RWPivotRangeImpl
 * serves file reading and writing, and API wraps each public call in the book lock.
 */
package com.f1j.ss.pivot;

import com.obvivio.util.Debug;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.ss.AreaAnchorEx;
import com.f1j.ss.Book;
import com.f1j.ss.BookImpl;
import com.f1j.ss.BookIterator;
import com.f1j.ss.BorderFormat;
import com.f1j.ss.CalcFormula;
import com.f1j.ss.Cell;
import com.f1j.ss.CellFormat;
import com.f1j.ss.ConsolidationProducer;
import com.f1j.ss.Constants;
import com.f1j.ss.Entry;
import com.f1j.ss.FcComboBox;
import com.f1j.ss.Region;
import com.f1j.ss.Sheet;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.ss.TAreaConst;
import com.f1j.ss.TCell;
import com.f1j.ss.reports.ReportEventListener;
import com.f1j.ss.reports.ReportStatus;
import com.f1j.ss.styles.BorderStyleImpl;
import com.f1j.ss.styles.DifferentialFormat;
import com.f1j.ss.styles.RWDifferentialFormat;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.ListenerMediator;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;
import com.f1j.util.ReleaseLockListener;
import com.f1j.util.SharedConst;
import com.f1j.util.SharedObj;
import com.f1j.util.StringComparator;
import com.f1j.util.Value;
import com.f1j.util.ValueFormat;

import java.util.ArrayList;

/**
 * Acts as the cache listener, the lock-release listener and the report event listener for one
 * pivot table, so cache changes, lock releases and report views all reach it through the methods
 * below. Slot 0 of m_fields holds the data field, which is why field indexes seen by callers are
 * one less than their array slot.
 */
public class PivotRangeImpl extends SharedObj implements CacheImpl.Listener,
        Constants, AreaConstants, ReleaseLockListener, AbstractFieldContainer,
        ValidationWrapper.Validator, ReportEventListener {
    /**
     * Creates the logger on the first call and hands back that same instance on later calls.
     */
    public static Logger getLogger() {
        return s_logger == null ? (s_logger = new Logger()) : s_logger;
    }

    public static Logger s_logger;

    public static final int nMaxItemsOnRCPageArea = 32764;

    /**
     * Largest zero-based column index the table may reach; updateTable and validatePageArea throw
     * or clamp against it, and updateRanges clamps the selection to it.
     */
    public static final int nMaxExcelColumn = 255;

    /**
     * Largest zero-based row index, used like nMaxExcelColumn; rebuildLineItems also compares both
     * line item counts with it before the table is laid out.
     */
    public static final int nMaxExcelRow = 65535;

    /**
     * Rows added after the first data row when there are no row fields and no data fields, so an
     * empty table still covers a block of cells; updateTable adds it when computing row2.
     */
    static final int kEmptyRowAreaHeight = 12;

    /**
     * Columns added after the first data column when there are no column fields and no data
     * fields; updateTable adds it when computing col2.
     */
    static final int kEmptyColumnAreaWidth = 5;

    /**
     * Pending-work levels OR-ed into m_validation by invalidate; validate runs the heaviest step
     * that the accumulated bits call for.
     */
    static final int kValidateNone = 0;

    static final int kValidateAreas = 1;

    static final int kValidateLayout = 2;

    /**
     * All bits set. validate rebuilds line items only when m_validation equals this exactly, so
     * combining kValidateAreas and kValidateLayout gives 3 and takes the relayout path instead.
     */
    static final int kValidateAll = 65535;

    /**
     * Shared error Value that every failed findBodyEntry lookup returns; each caller gets this
     * same instance back.
     */
    private static Value sErrValue = new Value();

    /**
     * Shared Value returned by findBodyEntry(Summary, ...) when the addressed body cell has no
     * cell object.
     */
    private static Value sEmptyValue = new Value();

    static {
        sErrValue.setError((short) 4);
    }

    /**
     * Scratch field list for findBodyEntry(int, ...), created on first use and emptied at the
     * start of each call; m_workItems below is handled the same way and stays parallel to it.
     */
    private PivotField.Array m_workFields;

    private ItemImpl.Array m_workItems;

    /**
     * Scratch buffer that findField(String) and API.deleteCalculatedField fill with a name before
     * a lookup.
     */
    private final CharBuffer m_tempCB;

    /**
     * Scratch rectangle used by updateRanges for widened page labels and by Anchor.onChanged for
     * the shifted bounds.
     */
    private final TArea m_tempArea;

    /**
     * Range reused for each rule in applyFormats: it is cleared, set to the whole sheet, passed to
     * the rule evaluator and then handed to the rule's format.
     */
    private final com.f1j.ss.RangeImpl m_tmpSSRange;

    /**
     * Top of a stack of idle name sources linked through getNext; getSetPTNameSource pops and
     * pushes it under this object's monitor.
     */
    private PTNameSource m_nameSourceList;

    /**
     * The title strings below are read from resources on the first call to their getter and kept
     * for later calls; null means not yet loaded.
     */
    private String m_defaultGTTitle;

    private String m_emptyAreaGTTitle;

    private String m_multiDataGTTitle;

    private String m_defaultSTTitle;

    private String m_customSTTitle;

    private String m_multiDataSTTitle;

    /**
     * Subtotal names are loaded as one resource array by getSubtotalString; summary names are
     * loaded one by one into an 11-slot array by getSummaryString.
     */
    private String[] m_subtotalStrings;

    private String[] m_summaryStrings;

    private String m_pageMultipleItemsTitle;

    /**
     * Text read from resources once, in the constructor.
     */
    private final CharBuffer m_blankString;

    private CharBuffer m_dataDefaultName;

    /**
     * Union of the row, column and data selection areas plus, when page fields exist, the page
     * selection area; rebuilt by updateRanges and clamped to the sheet limits there.
     */
    private final TArea m_selectionArea;

    private final FormatFactory m_formatFactory;

    /**
     * Bits of pending work; set by invalidate and forceValidateAllNow, and reset to kValidateNone
     * by validate even when the work throws.
     */
    private int m_validation;

    /**
     * True only while clearCells runs; both anchors then refuse to die with their cells and
     * Anchor.checkPartialChange lets the clearing edits through.
     */
    private boolean m_isClearingCells;

    /**
     * Error flags for circular references and for too many items; rebuildLineItems resets them
     * during the rebuild and calls the matching pivot group error handler when one is set at the
     * end.
     */
    private boolean m_circularReferenceError;

    private boolean m_tooManyItems;

    /**
     * True while updateRanges reinitializes m_anchor, so Anchor.onChanged ignores the change that
     * the reinitialization itself reports.
     */
    private boolean m_updatingRanges;

    /**
     * Set by setNeedsGC; checkGC at the start of rebuildLineItems runs the format rule cleanup
     * once and clears it.
     */
    private boolean m_bNeedsGC = false;

    /**
     * Holds the cache as its source; getCache reads it back and sharedCopy copies the link.
     */
    private final ListenerMediator m_cacheMediator = new ListenerMediator(this);

    /**
     * Its source is set to the book's report event manager each time onCacheChanged runs.
     */
    private final ListenerMediator m_reportEventMediator = new ListenerMediator(
            this);

    /**
     * Covers m_selectionArea, which includes the page fields, so sheet moves and deletions of the
     * whole table reach Anchor.
     */
    private final Anchor m_anchor;

    /**
     * Covers only the row, column and data selection areas; it receives edits and locked-cell
     * checks inside the table body.
     */
    private final BodyAnchor m_bodyAnchor;

    private final RCArea m_rowArea;

    private final RCArea m_columnArea;

    private final PageArea m_pageArea;

    private final DataArea m_dataArea;

    /**
     * Slot 0 holds the data field created in the constructor; slots 1 onward hold FieldImpl
     * objects, arranged in cache field order by reorderCreateAndDeleteFields.
     */
    private final PivotField.Array m_fields;

    private final AutoFormat m_autoFormat;

    /**
     * Body selection plus each page field label widened by one column for its drop list; getRules
     * tests requested areas against it.
     */
    private final Region m_boundingRegion;

    /**
     * Custom format rules, applied after the auto format rules in rebuildLineItems so they land on
     * top of them.
     */
    private RulesEngine m_formatRules = new RulesEngine();

    /**
     * Table body rectangle in sheet coordinates; page fields are laid out above row1, and
     * updateTable recomputes all four edges.
     */
    private final TArea m_bounds;

    /**
     * Absolute sheet positions set by updateTable; the RW wrapper converts them to and from
     * offsets relative to m_bounds.
     */
    private int m_firstHeadingRow;

    private int m_firstDataRow;

    private int m_firstDataColumn;

    /**
     * Area code the data field defaults to, interpreted by getArea(short): 1 is the row area and 2
     * the column area.
     */
    private short m_dataDefaultArea;

    /**
     * Position of the data field within its default area; -1 until a reader or caller sets it.
     */
    private int m_dataDefaultIndex;

    private CharBuffer m_name;

    private boolean m_hasRowGrandTotal;

    private boolean m_hasColumnGrandTotal;

    private boolean m_hasAutoFormatApplied;

    private boolean m_hasWidthHeightAutoFormatApplied;

    private boolean m_hasFontAutoFormatApplied;

    private boolean m_hasAlignAutoFormatApplied;

    private boolean m_hasBorderAutoFormatApplied;

    private boolean m_hasPatternAutoFormatApplied;

    private boolean m_hasNumberAutoFormatApplied;

    private boolean m_alwaysDisplayItems;

    /**
     * Page field grid size; updateTable overwrites both whenever page fields exist and keeps the
     * stored values otherwise.
     */
    private int m_numPageFieldRows;

    private int m_numPageFieldColumns;

    private CharBuffer m_errorString;

    private CharBuffer m_nullString;

    private CharBuffer m_tagString;

    private CharBuffer m_pageFieldStyle;

    private CharBuffer m_tableStyle;

    private CharBuffer m_vacateStyle;

    private boolean m_useAcrossPageLayout;

    private boolean m_preserveFormattingNow;

    private boolean m_wantManualUpdate;

    /**
     * Page fields per column (down layout) or per row (across layout) before wrapping; 0 turns
     * wrapping off in updateTable.
     */
    private int m_pageWrapCount;

    private boolean m_isWizardEnabled;

    private boolean m_isDrilldownEnabled;

    private boolean m_isFieldDialogEnabled;

    private boolean m_preserveFormatting;

    private boolean m_wantMergedLabels;

    private boolean m_displayErrorString;

    private boolean m_displayNullString;

    private boolean m_subtotalHiddenPageItems;

    private final BookImpl m_book;

    private final SheetImpl m_sheet;

    /**
     * Public wrapper created on the first getAPI call; marked transient, so Java serialization
     * leaves it out and getAPI makes it again.
     */
    private transient API m_api;

    /**
     * Set to 3 at the end of each updateAreas and passed through the RW wrapper when the table is
     * read or written.
     */
    private int m_updatedVersion = 3;

    /**
     * Creates the four areas, puts the data field into m_fields ahead of any other field and
     * starts with all bounds at 0. m_validation starts at kValidateLayout, but no lock-release
     * listener is registered until invalidate is first called. The cache may be null;
     * onCacheChanged or the RW setCache supplies one later.
     */
    PivotRangeImpl(BookImpl book, SheetImpl sheet, CacheImpl cache) {
        m_book = book;
        m_sheet = sheet;
        m_cacheMediator.setSource(cache);
        m_fields = new PivotField.Array();
        m_rowArea = new RCArea(this, true);
        m_columnArea = new RCArea(this, false);
        m_pageArea = new PageArea(this);
        m_dataArea = new DataArea(this);
        // Must be the first add, since getDataField reads slot 0 and getField(i) reads slot i + 1.
        m_fields.add(m_dataArea.new DataField(this));
        m_formatFactory = new FormatFactory(this);
        m_bounds = new TArea();
        m_firstHeadingRow = 0;
        m_firstDataRow = 0;
        m_firstDataColumn = 0;
        m_dataDefaultArea = 1;
        m_dataDefaultIndex = -1;
        m_hasRowGrandTotal = true;
        m_hasColumnGrandTotal = true;
        m_hasAutoFormatApplied = true;
        m_hasWidthHeightAutoFormatApplied = false;
        m_hasFontAutoFormatApplied = false;
        m_hasAlignAutoFormatApplied = false;
        m_hasBorderAutoFormatApplied = false;
        m_hasPatternAutoFormatApplied = false;
        m_hasNumberAutoFormatApplied = true;
        m_alwaysDisplayItems = true;
        m_useAcrossPageLayout = false;
        m_preserveFormattingNow = true;
        m_wantManualUpdate = false;
        m_pageWrapCount = 0;
        m_isWizardEnabled = true;
        m_isDrilldownEnabled = true;
        m_isFieldDialogEnabled = true;
        m_preserveFormatting = true;
        m_wantMergedLabels = false;
        m_displayErrorString = false;
        m_displayNullString = true;
        m_subtotalHiddenPageItems = false;
        m_selectionArea = new TArea();
        m_validation = kValidateLayout;
        m_name = new CharBuffer();
        m_autoFormat = new AutoFormat(this);
        m_anchor = new Anchor(m_sheet);
        m_bodyAnchor = new BodyAnchor(m_sheet);
        m_tempCB = new CharBuffer();
        m_tempArea = new TArea();
        // getSheet returns m_sheet, assigned at the top, so the scratch range is bound to this
        // table's sheet.
        m_tmpSSRange = new com.f1j.ss.RangeImpl(getSheet());
        m_boundingRegion = new Region();
        m_formatRules = new RulesEngine();
        m_dataDefaultName = null;
        m_defaultGTTitle = null;
        m_emptyAreaGTTitle = null;
        m_multiDataGTTitle = null;
        m_defaultSTTitle = null;
        m_customSTTitle = null;
        m_multiDataSTTitle = null;
        m_subtotalStrings = null;
        m_summaryStrings = null;
        m_pageMultipleItemsTitle = null;
        m_blankString = new CharBuffer(com.f1j.ss.pivot.pvt.Resources
                .getResources(getGroup()).getString(1073741826));
        m_book.getDrawingGroupImpl();
    }

    PivotRangeImpl(BookImpl book, SheetImpl sheet) {
        this(book, sheet, null);
    }

    public static PivotRangeImpl makePivotRange(BookImpl book, SheetImpl sheet) {
        return new PivotRangeImpl(book, sheet);
    }

    /**
     * Chooses where a copy lives: within the same book or sheet, and not during undo, it stays
     * with this range's book or sheet; otherwise it goes to the CopyInfo destination. Example: a
     * sheet-to-sheet copy inside one book keeps m_book but takes getDstSheet(). Only the empty
     * instance is made here; sharedCopy fills it.
     */
    public Mutable sharedNewInstance(CopyInfo info) {
        com.f1j.ss.CopyInfo ci = (com.f1j.ss.CopyInfo) info;
        assert !ci.isCopyBetweenBooks() || m_book == ci.getSrcBook();
        BookImpl book = (!ci.isCopyBetweenBooks() && !ci.isUndo()) ? m_book
                : ci.getDstBook();
        assert !ci.isCopyBetweenSheets() || m_sheet == ci.getSrcSheet();
        SheetImpl sheet = (!ci.isCopyBetweenSheets() && !ci.isUndo()) ? m_sheet
                : ci.getDstSheet();
        return new PivotRangeImpl(book, sheet);
    }

    /**
     * Fills this fresh instance from the source: shared structures first through their own copy
     * methods, then every setting field by field. The six optional strings are wrapped in new
     * CharBuffer objects instead of sharing the source's buffer objects. The base class copy runs
     * only after all fields are in place.
     */
    public void sharedCopy(Const source, CopyInfo info) {
        PivotRangeImpl pr = (PivotRangeImpl) source;
        m_cacheMediator.copy(pr.m_cacheMediator, info);
        m_reportEventMediator.copy(pr.m_reportEventMediator, info);
        m_autoFormat.copy(pr.m_autoFormat, info);
        m_bounds.copy(pr.m_bounds, info);
        m_anchor.copy(pr.m_anchor, info);
        m_bodyAnchor.copy(pr.m_bodyAnchor, info);
        m_fields.copy(pr.m_fields, info);
        m_dataArea.copy(pr.m_dataArea, info);
        m_rowArea.copy(pr.m_rowArea, info);
        m_columnArea.copy(pr.m_columnArea, info);
        m_pageArea.copy(pr.m_pageArea, info);
        m_boundingRegion.clear();
        m_boundingRegion.add(pr.m_boundingRegion);
        // Format rules are cloned with the same CopyInfo rather than shared between the two
        // ranges.
        m_formatRules = (RulesEngine) pr.m_formatRules.clone(info);
        m_firstHeadingRow = pr.m_firstHeadingRow;
        m_firstDataRow = pr.m_firstDataRow;
        m_firstDataColumn = pr.m_firstDataColumn;
        m_dataDefaultArea = pr.m_dataDefaultArea;
        m_dataDefaultIndex = pr.m_dataDefaultIndex;
        m_name.init(pr.m_name);
        // Outside undo the sheet's getPivotRangeDefaultName receives the copied name and its
        // result replaces it; undo keeps the saved name as it is.
        if (!info.isUndo()) {
            m_name = getSheet().getPivotRangeDefaultName(m_name);
        }
        m_hasRowGrandTotal = pr.m_hasRowGrandTotal;
        m_hasColumnGrandTotal = pr.m_hasColumnGrandTotal;
        m_hasAutoFormatApplied = pr.m_hasAutoFormatApplied;
        m_hasWidthHeightAutoFormatApplied = pr.m_hasWidthHeightAutoFormatApplied;
        m_hasFontAutoFormatApplied = pr.m_hasFontAutoFormatApplied;
        m_hasAlignAutoFormatApplied = pr.m_hasAlignAutoFormatApplied;
        m_hasBorderAutoFormatApplied = pr.m_hasBorderAutoFormatApplied;
        m_hasPatternAutoFormatApplied = pr.m_hasPatternAutoFormatApplied;
        m_hasNumberAutoFormatApplied = pr.m_hasNumberAutoFormatApplied;
        m_alwaysDisplayItems = pr.m_alwaysDisplayItems;
        m_numPageFieldRows = pr.m_numPageFieldRows;
        m_numPageFieldColumns = pr.m_numPageFieldColumns;
        m_errorString = pr.m_errorString == null ? null : new CharBuffer(
                pr.m_errorString);
        m_nullString = pr.m_nullString == null ? null : new CharBuffer(
                pr.m_nullString);
        m_tagString = pr.m_tagString == null ? null : new CharBuffer(
                pr.m_tagString);
        m_pageFieldStyle = pr.m_pageFieldStyle == null ? null
                : new CharBuffer(pr.m_pageFieldStyle);
        m_tableStyle = pr.m_tableStyle == null ? null : new CharBuffer(
                pr.m_tableStyle);
        m_vacateStyle = pr.m_vacateStyle == null ? null : new CharBuffer(
                pr.m_vacateStyle);
        m_useAcrossPageLayout = pr.m_useAcrossPageLayout;
        m_preserveFormattingNow = pr.m_preserveFormattingNow;
        m_wantManualUpdate = pr.m_wantManualUpdate;
        m_pageWrapCount = pr.m_pageWrapCount;
        m_isWizardEnabled = pr.m_isWizardEnabled;
        m_isDrilldownEnabled = pr.m_isDrilldownEnabled;
        m_isFieldDialogEnabled = pr.m_isFieldDialogEnabled;
        m_preserveFormatting = pr.m_preserveFormatting;
        m_wantMergedLabels = pr.m_wantMergedLabels;
        m_displayErrorString = pr.m_displayErrorString;
        m_displayNullString = pr.m_displayNullString;
        m_subtotalHiddenPageItems = pr.m_subtotalHiddenPageItems;
        m_updatedVersion = pr.m_updatedVersion;
        super.sharedCopy(source, info);
        // An undo save only takes the source off the lock-release list; any other copy is marked
        // for relayout, which validate performs at the next lock release.
        if (info.isUndoSave()) {
            getGroup().removeReleaseLockListener(pr);
        } else {
            invalidate(kValidateLayout);
        }
    }

    /**
     * Passes the destination-copy pairing on to the data area so it is linked with the copy's data
     * area.
     */
    protected void onSetDstCopy(SharedConst sc, CopyInfo info, boolean isDocCopy) {
        m_dataArea.setDstCopy(((PivotRangeImpl) sc).m_dataArea, info);
    }

    /**
     * Tears the table down in order: filter controls off the sheet, shared parts disposed, anchors
     * deleted (Anchor.deleteAnchor also deletes the body anchor), the range unregistered from the
     * sheet and pivot group cleanup run. With clearCells set the cells under m_anchor's stored
     * corners are also emptied. An F1Exception stops the sequence and is only reported through an
     * assertion, so with assertions off it is dropped.
     */
    public void die(boolean clearCells) {
        try {
            getRowArea().removeFilterControlsFromSheet();
            getColumnArea().removeFilterControlsFromSheet();
            getPageArea().removeFilterControlsFromSheet();
            dispose();
            m_anchor.deleteAnchor(m_sheet, true);
            m_sheet.removePivotRange(this);
            getPivotGroup().gc();
            if (clearCells) {
                m_sheet.clearRange(m_anchor.getRow1(), m_anchor.getCol1(),
                        m_anchor.getRow2(), m_anchor.getCol2(), (short) 7);
            }
            m_sheet.invalidateAll(false, true);
            // Taken off the lock-release list last, so no validate runs on a range that has been
            // removed.
            getGroup().removeReleaseLockListener(this);
        } catch (F1Exception e) {
            assert logExceptionAndAssert(e);
        }
    }

    /**
     * First read phase for one range, called from the RW finishRead: registers with the sheet,
     * queues an area refresh, renumbers cache and pivot fields so each legacy index equals its
     * position, links every field to its cache references, then lets the row and column areas
     * finish.
     */
    void finishPivotRead() {
        getSheet().addPivotRange(this);
        invalidate(kValidateAreas);
        getCache().resetIndexes();
        resetIndexes();
        for (int i = 0; i < getFieldCount(); i++) {
            getField(i).setIndirectCacheRefs();
        }
        getRowArea().finishRead();
        getColumnArea().finishRead();
    }

    /**
     * Second read phase, run after the whole book is loaded. Auto sort and auto show summaries are
     * resolved from stored indexes before the fields finish, and the cache producer finishes
     * before validation. Unless a lock release already validated, m_validation is kValidateLayout
     * | kValidateAreas = 3 here, so validate runs updateTable(false), which sets the anchor
     * corners before putAnchorsOnSheet inserts the anchor.
     */
    public void finishBookRead() throws F1Exception {
        updateAutoFields();
        getDataField().finishRead();
        int fieldCount = getFieldCount();
        for (int i = 0; i < fieldCount; i++) {
            getField(i).finishRead();
        }
        getCache().getProducer().finishRead();
        validate();
        putAnchorsOnSheet();
    }

    /**
     * Releases the two mediators and the fields when the shared object is disposed.
     */
    protected void sharedDispose() {
        m_cacheMediator.dispose();
        m_reportEventMediator.dispose();
        m_fields.dispose();
    }

    /**
     * Inserts the table anchor; Anchor.insertAnchor inserts the body anchor right after it.
     */
    void putAnchorsOnSheet() {
        m_anchor.insertAnchor(m_sheet, false);
    }

    /**
     * Adds the requested level to the pending bits and asks the group to call onRelease when the
     * book lock is released, where validate performs the work. Example: invalidate(kValidateAreas)
     * followed by invalidate(kValidateLayout) leaves 3, which validate treats as a relayout.
     */
    void invalidate(int validation) {
        m_validation |= validation;
        getGroup().addReleaseLockListener(this);
    }

    /**
     * Requests a full rebuild at the next lock release.
     */
    void invalidate() {
        invalidate(kValidateAll);
    }

    /**
     * Sets every bit and validates at once instead of waiting for the lock release; the public
     * rebuild uses it.
     */
    void forceValidateAllNow() throws F1Exception {
        m_validation = kValidateAll;
        validate();
    }

    /**
     * Runs pending work once: a value of exactly kValidateAll rebuilds line items from the cache,
     * otherwise a set layout bit recomputes the table and a set areas bit only lays out the areas
     * again. Each heavier step ends by calling the lighter ones, so one branch is enough. The
     * finally block clears the bits even when a step throws, so a failed rebuild is not retried on
     * the next release.
     */
    public void validate() throws F1Exception {
        if (m_validation != kValidateNone) {
            try {
                if (m_validation == kValidateAll) {
                    rebuildLineItems();
                } else if ((m_validation & kValidateLayout) != 0) {
                    updateTable(false);
                } else if ((m_validation & kValidateAreas) != 0) {
                    updateAreas(false);
                } else {
                    assert false;
                }
            } finally {
                m_validation = kValidateNone;
            }
        }
    }

    /**
     * Marks the format rules for cleanup; the work is put off until checkGC runs at the next
     * rebuild.
     */
    void setNeedsGC() {
        m_bNeedsGC = true;
    }

    /**
     * Runs the deferred cleanup only when setNeedsGC was called since the last run.
     */
    void checkGC() {
        if (m_bNeedsGC) {
            gc();
        }
    }

    private void gc() {
        m_formatRules.gc();
        m_bNeedsGC = false;
    }

    /**
     * Returns the resource base name followed by the smallest number from 1 up that no range on
     * this sheet uses. Example: with base+1 and base+2 already taken, the loop returns base+3. The
     * loop has no upper bound and ends at the first free name.
     */
    CharBuffer getDefaultName() {
        String base = Resources.getResources(getGroup()).getString(
                1073741825);
        for (int i = 1;; i++) {
            String name = base + i;
            if (getSheet().getPivotRangeImpl(new CharBuffer(name)) == null) {
                return new CharBuffer(name);
            }
        }
    }

    public final SheetImpl getSheet() {
        return m_sheet;
    }

    /**
     * Detaches the anchor from the sheet, unregisters the range and empties its cells, but unlike
     * die leaves the fields and mediators undisposed.
     */
    void removeFromSheet() {
        m_anchor.deleteAnchor(m_sheet, true);
        m_sheet.removePivotRange(this);
        clearCells();
    }

    public BookImpl getBook() {
        return m_book;
    }

    Group getGroup() {
        return m_book.getGroup();
    }

    PivotGroupImpl getPivotGroup() {
        return m_book.getPivotGroupImpl();
    }

    void getLock() {
        m_book.getLock();
    }

    void releaseLock() {
        m_book.releaseLock();
    }

    final boolean hasRowGrandTotal() {
        return m_hasRowGrandTotal;
    }

    final boolean hasColumnGrandTotal() {
        return m_hasColumnGrandTotal;
    }

    final boolean hasAutoFormatApplied() {
        return m_hasAutoFormatApplied;
    }

    final boolean hasWidthHeightAutoFormatApplied() {
        return m_hasWidthHeightAutoFormatApplied;
    }

    final boolean hasFontAutoFormatApplied() {
        return m_hasFontAutoFormatApplied;
    }

    final boolean hasAlignAutoFormatApplied() {
        return m_hasAlignAutoFormatApplied;
    }

    final boolean hasBorderAutoFormatApplied() {
        return m_hasBorderAutoFormatApplied;
    }

    final boolean hasPatternAutoFormatApplied() {
        return m_hasPatternAutoFormatApplied;
    }

    final boolean hasNumberAutoFormatApplied() {
        return m_hasNumberAutoFormatApplied;
    }

    final boolean alwaysDisplayItems() {
        return m_alwaysDisplayItems;
    }

    final void setHasRowGrandTotal(boolean hasRowGrandTotal) {
        m_hasRowGrandTotal = hasRowGrandTotal;
    }

    final void setHasColumnGrandTotal(boolean hasColGrandTotal) {
        m_hasColumnGrandTotal = hasColGrandTotal;
    }

    /**
     * Turning auto formatting off also switches the auto format to the classic type.
     */
    final void setHasAutoFormatApplied(boolean hasAutoFormatApplied) {
        m_hasAutoFormatApplied = hasAutoFormatApplied;
        if (!m_hasAutoFormatApplied) {
            m_autoFormat.setIsClassic();
        }
    }

    final void setHasWidthHeightAutoFormatApplied(boolean applied) {
        m_hasWidthHeightAutoFormatApplied = applied;
    }

    final void setHasFontAutoFormatApplied(boolean applied) {
        m_hasFontAutoFormatApplied = applied;
    }

    final void setHasAlignAutoFormatApplied(boolean applied) {
        m_hasAlignAutoFormatApplied = applied;
    }

    final void setHasBorderAutoFormatApplied(boolean applied) {
        m_hasBorderAutoFormatApplied = applied;
    }

    final void setHasPatternAutoFormatApplied(boolean applied) {
        m_hasPatternAutoFormatApplied = applied;
    }

    final void setHasNumberAutoFormatApplied(boolean applied) {
        m_hasNumberAutoFormatApplied = applied;
    }

    final void setAlwaysDisplayItems(boolean alwaysDisplayItems) {
        m_alwaysDisplayItems = alwaysDisplayItems;
    }

    final boolean useAcrossPageLayout() {
        return m_useAcrossPageLayout;
    }

    final boolean preserveFormattingNow() {
        return m_preserveFormattingNow;
    }

    final boolean wantManualUpdate() {
        return m_wantManualUpdate;
    }

    final int getPageWrapCount() {
        return m_pageWrapCount;
    }

    final void setUseAcrossPageLayout(boolean useAcrossPageLayout) {
        m_useAcrossPageLayout = useAcrossPageLayout;
    }

    final void setPreserveFormattingNow(boolean preserveFormattingNow) {
        m_preserveFormattingNow = preserveFormattingNow;
    }

    final void setWantManualUpdate(boolean wantManualUpdate) {
        m_wantManualUpdate = wantManualUpdate;
    }

    final void setPageWrapCount(int pageWrapCount) {
        m_pageWrapCount = pageWrapCount;
    }

    final boolean isWizardEnabled() {
        return m_isWizardEnabled;
    }

    final boolean isDrilldownEnabled() {
        return m_isDrilldownEnabled;
    }

    final boolean isFieldDialogEnabled() {
        return m_isFieldDialogEnabled;
    }

    final boolean preserveFormatting() {
        return m_preserveFormatting;
    }

    final boolean wantMergedLabels() {
        return m_wantMergedLabels;
    }

    final boolean displayErrorString() {
        return m_displayErrorString;
    }

    final boolean displayNullString() {
        return m_displayNullString;
    }

    final boolean subtotalHiddenPageItems() {
        return m_subtotalHiddenPageItems;
    }

    final void setWizardEnabled(boolean isWizardEnabled) {
        m_isWizardEnabled = isWizardEnabled;
    }

    final void setDrillDownEnabled(boolean isDrillDownEnabled) {
        m_isDrilldownEnabled = isDrillDownEnabled;
    }

    final void setFieldDialogEnabled(boolean isFieldDialogEnabled) {
        m_isFieldDialogEnabled = isFieldDialogEnabled;
    }

    final void setPreserveFormatting(boolean preserveFormatting) {
        m_preserveFormatting = preserveFormatting;
    }

    final void setWantMergedLabels(boolean wantMergedLabels) {
        m_wantMergedLabels = wantMergedLabels;
    }

    final void setDisplayErrorString(boolean displayErrorString) {
        m_displayErrorString = displayErrorString;
    }

    final void setDisplayNullString(boolean displayNullString) {
        m_displayNullString = displayNullString;
    }

    final void setSubtotalHiddenPageItems(boolean subtotalHiddenPageItems) {
        m_subtotalHiddenPageItems = subtotalHiddenPageItems;
    }

    final boolean getCircularReferenceError() {
        return m_circularReferenceError;
    }

    final boolean getTooManyItemsError() {
        return m_tooManyItems;
    }

    final void setCircularReferenceError(boolean circularReferenceError) {
        m_circularReferenceError = circularReferenceError;
    }

    final void setTooManyItemsError(boolean tooManyItems) {
        m_tooManyItems = tooManyItems;
    }

    /**
     * Returns the live rectangle itself; a caller that changes it changes the table's recorded
     * bounds.
     */
    public TArea getBounds() {
        return m_bounds;
    }

    void setBounds(int row1, int col1, int row2, int col2) {
        m_bounds.set(row1, col1, row2, col2);
    }

    void setBounds(TArea area) {
        m_bounds.copy(area);
    }

    Region getRegion() {
        return m_boundingRegion;
    }

    public TArea getSelectionRange() {
        return m_selectionArea;
    }

    int getFirstHeadingRow() {
        return m_firstHeadingRow;
    }

    void setFirstHeadingRow(int row) {
        m_firstHeadingRow = row;
    }

    int getFirstDataRow() {
        return m_firstDataRow;
    }

    void setFirstDataRow(int row) {
        m_firstDataRow = row;
    }

    int getFirstDataColumn() {
        return m_firstDataColumn;
    }

    void setFirstDataColumn(int col) {
        m_firstDataColumn = col;
    }

    void setDataDefaultArea(short area) {
        m_dataDefaultArea = area;
    }

    void setDataDefaultIndex(int dataDefaultIndex) {
        m_dataDefaultIndex = dataDefaultIndex;
    }

    public CacheImpl getCache() {
        return (CacheImpl) m_cacheMediator.getSource();
    }

    /**
     * A null cache is ignored, so the current cache stays in place.
     */
    void setCache(CacheImpl cache) {
        if (cache != null) {
            m_cacheMediator.setSource(cache);
        }
    }

    final StringComparator getStrComparator() {
        return getCache().getStrComparator();
    }

    /**
     * True when this range's cache takes its data from the given producer.
     */
    public boolean isUsing(ConsolidationProducer cp) {
        return getCache().getProducer() == cp;
    }

    public CharBuffer getName() {
        assert m_name != null;
        return m_name;
    }

    void setName(String name) {
        m_name = name == null ? null : new CharBuffer(name);
    }

    void setName(CharBuffer name) {
        m_name = name;
    }

    private void setUpdatedVersion(int version) {
        m_updatedVersion = version;
    }

    private int getUpdatedVersion() {
        return m_updatedVersion;
    }

    AutoFormat getAutoFormat() {
        return m_autoFormat;
    }

    /**
     * Switches to another auto format type: custom rules are dropped, a full rebuild is queued,
     * number formats are applied and the other format groups are applied unless the type is
     * classic. Report and table types then move fields between areas to suit the style.
     */
    private void setAutoFormat(short autoFormatType) throws F1Exception {
        m_formatRules.clear();
        invalidate();
        m_autoFormat.setType(autoFormatType);
        setHasAutoFormatApplied(true);
        setHasNumberAutoFormatApplied(true);
        // The classic type turns off width/height, font, alignment, border and pattern formatting;
        // any other type turns them all on.
        boolean apply = !m_autoFormat.isClassic();
        setHasWidthHeightAutoFormatApplied(apply);
        setHasFontAutoFormatApplied(apply);
        setHasAlignAutoFormatApplied(apply);
        setHasBorderAutoFormatApplied(apply);
        setHasPatternAutoFormatApplied(apply);

        // Types that are neither report nor table clear indentation, top subtotals and blank lines
        // on every field.
        if (!m_autoFormat.isReport() && !m_autoFormat.isTable()) {
            for (int i = getFieldCount(); i-- > 0;) {
                FieldImpl f = getField(i);
                f.setIsIndented(false);
                f.setWantsTopSubtotals(false);
                f.setWantBlankLine(false);
            }
        } else {
            RCArea colArea = getColumnArea();
            RCArea rowArea = getRowArea();
            DataArea.DataField dataField = getDataField();

            // Report and table styles keep the data field in the column area; a data field found
            // in the row area is moved to the front of the column area.
            if (dataField.getArea() == rowArea) {
                colArea.insertField(rowArea, dataField, 0);
            }
            // Area code 2, which getArea(short) maps to the column area.
            setDataDefaultArea((short) 2);

            // Report style: every non-data column field moves to the front of the row area.
            // Walking from the last index down keeps the loop valid as fields leave the column
            // area, and inserting each at 0 keeps their relative order. Example: column fields [A,
            // B, Data] become row fields [A, B, old rows] with Data left in the columns.
            if (m_autoFormat.isReport()) {
                for (int i = colArea.getFieldCount(); i-- > 0;) {
                    PivotField f = colArea.getField(i);
                    if (!f.isDataField()) {
                        rowArea.insertField(colArea, f, 0);
                    }
                }
            } else {
                // Table style: count the column fields other than the data field; with none and
                // more than one row field, the first row field moves to the column area. Example:
                // rows [Region, Product] with columns [Data] become rows [Product] and columns
                // [Region, Data].
                AreaImpl dataArea = dataField.getArea();
                assert dataArea == null || dataArea == colArea;
                int numColumnFields = colArea.getFieldCount()
                        - (dataArea == null ? 0 : 1);

                if ((numColumnFields == 0) && (rowArea.getFieldCount() > 1)) {
                    colArea.insertField(rowArea, rowArea.getField(0), 0);
                }
            }

            // Indentation and top subtotals are then copied from the style onto every field before
            // the row area recomputes its field settings.
            boolean indented = m_autoFormat.isIndented();
            boolean topSubtotals = m_autoFormat.wantTopSubtotals();
            for (int i = getFieldCount(); i-- > 0;) {
                FieldImpl f = getField(i);
                f.setIsIndented(indented);
                f.setWantsTopSubtotals(topSubtotals);
            }
            getRowArea().updateFieldSettingsForLayout();
        }
    }

    /**
     * Delegates to the definition, whose get returns the range to use afterwards;
     * API.applyDefinition validates that returned range and hands out its API.
     */
    private PivotRangeImpl applyDefinition(PivotRangeDefImpl rangeDef)
            throws F1Exception {
        return rangeDef.get(this);
    }

    /**
     * Captures the current setup as a definition located at the body's top-left cell whose source
     * is this sheet and these bounds; put then fills in the fields and settings.
     */
    private PivotRangeDefImpl getDefinition() {
        TAreaConst pivotRangeBounds = getBounds();
        TCell tcell = new TCell(pivotRangeBounds.getRow1(), pivotRangeBounds
                .getCol1());

        // the pivot cache sheet and range are the same as the pivot range
        // sheet and bounds
        PivotRangeDefImpl rangeDef = new PivotRangeDefImpl(getSheet(), tcell,
                getSheet(), pivotRangeBounds);
        rangeDef.put(this);
        return rangeDef;
    }

    /**
     * Report and table styles, and an indented row area, hide gridlines.
     */
    public boolean isHidingGridlines() {
        return getAutoFormat().isReport() || getAutoFormat().isTable()
                || getRowArea().isIndented();
    }

    final RCArea getRowArea() {
        return m_rowArea;
    }

    final RCArea getColumnArea() {
        return m_columnArea;
    }

    final RCArea getRCArea(boolean rowArea) {
        return rowArea ? m_rowArea : m_columnArea;
    }

    final PageArea getPageArea() {
        return m_pageArea;
    }

    final DataArea getDataArea() {
        return m_dataArea;
    }

    /**
     * Maps area codes to areas: 1 row, 2 column, 3 page, 4 data; any other code gives null.
     */
    public final AreaImpl getArea(short areaType) {
        AreaImpl area = null;

        switch (areaType) {
        case 1:
            area = m_rowArea;
            break;

        case 2:
            area = m_columnArea;
            break;

        case 3:
            area = m_pageArea;
            break;

        case 4:
            area = m_dataArea;
            break;

        default:
            break;
        }

        return area;
    }

    /**
     * Zero-based form of getArea(short): index 0 becomes code 1, the row area, and index 3 the
     * data area.
     */
    public final AreaImpl getArea(int index) {
        assert index >= 0 && index < getAreaCount();
        return getArea((short) (index + 1));
    }

    public final int getAreaCount() {
        return 4;
    }

    /**
     * Finds the area drawn at a cell by testing page, row, column and data in that order; the
     * first area containing the cell wins, and null means the cell lies outside all four.
     */
    final AreaImpl getArea(int row, int col) {
        if (m_pageArea.containsCell(row, col)) {
            return m_pageArea;
        }
        if (m_rowArea.containsCell(row, col)) {
            return m_rowArea;
        }
        if (m_columnArea.containsCell(row, col)) {
            return m_columnArea;
        }
        if (m_dataArea.containsCell(row, col)) {
            return m_dataArea;
        }
        return null;
    }

    /**
     * True when both corners of the area lie in the page area; the cells between the corners are
     * not tested one by one.
     */
    public boolean pageAreaContains(TAreaConst area) {
        return m_pageArea.containsCell(area.getRow1(), area.getCol1())
                && m_pageArea.containsCell(area.getRow2(), area.getCol2());
    }

    final PivotField getField(int row, int col) {
        AreaImpl area = getArea(row, col);

        return (area == null) ? null : area.getField(row, col);
    }

    final boolean isFieldLabelActive(int row, int col) {
        AreaImpl area = getArea(row, col);

        return (area == null) ? false : area.isFieldLabelActive(row, col);
    }

    /**
     * Resolves m_dataDefaultArea through the code table of getArea(short); the constructor's value
     * 1 gives the row area.
     */
    final AreaImpl getDataDefaultArea() {
        return getArea(m_dataDefaultArea);
    }

    final int getDataDefaultIndex() {
        return m_dataDefaultIndex;
    }

    /**
     * Loaded from resources on first use and kept afterwards.
     */
    final CharBuffer getDataDefaultName() {
        if (m_dataDefaultName == null) {
            m_dataDefaultName = new CharBuffer(com.f1j.ss.pivot.pvt.Resources
                    .getResources(getGroup()).getString(1073741848));
        }

        return m_dataDefaultName;
    }

    /**
     * Slot 0 of m_fields, placed there by the constructor.
     */
    final DataArea.DataField getDataField() {
        return ((DataArea.DataField) m_fields.get(0));
    }

    /**
     * An alias from the auto format takes precedence; otherwise the resource title is loaded once
     * and reused.
     */
    final String getDefaultGTTitle() {
        String alias = m_autoFormat.getGTAlias();
        if (alias == null) {
            if (m_defaultGTTitle == null) {
                m_defaultGTTitle = com.f1j.ss.pivot.pvt.Resources.getResources(
                        getGroup()).getString(1073741827);
            }
            return m_defaultGTTitle;
        } else {
            return alias;
        }
    }

    final String getEmptyAreaGTTitle() {
        if (m_emptyAreaGTTitle == null) {
            m_emptyAreaGTTitle = com.f1j.ss.pivot.pvt.Resources.getResources(
                    getGroup()).getString(1073741828);
        }

        return m_emptyAreaGTTitle;
    }

    final String getMultiDataGTTitle() {
        if (m_multiDataGTTitle == null) {
            m_multiDataGTTitle = com.f1j.ss.pivot.pvt.Resources.getResources(
                    getGroup()).getString(1073741829);
        }

        return m_multiDataGTTitle;
    }

    final String getDefaultSTTitle() {
        if (m_defaultSTTitle == null) {
            m_defaultSTTitle = com.f1j.ss.pivot.pvt.Resources.getResources(
                    getGroup()).getString(1073741830);
        }

        return m_defaultSTTitle;
    }

    final String getCustomSTTitle() {
        if (m_customSTTitle == null) {
            m_customSTTitle = com.f1j.ss.pivot.pvt.Resources.getResources(
                    getGroup()).getString(1073741831);
        }

        return m_customSTTitle;
    }

    final String getMultiDataSTTitle() {
        if (m_multiDataSTTitle == null) {
            m_multiDataSTTitle = com.f1j.ss.pivot.pvt.Resources.getResources(
                    getGroup()).getString(1073741832);
        }

        return m_multiDataSTTitle;
    }

    /**
     * Loads the whole subtotal name array on first use; the index must fall inside that array.
     */
    final String getSubtotalString(int subtotalIndex) {
        if (m_subtotalStrings == null) {
            m_subtotalStrings = com.f1j.ss.pivot.pvt.Resources.getResources(
                    getGroup()).getStringArray(1073741849);
        }
        assert subtotalIndex >= 0 && subtotalIndex < m_subtotalStrings.length;
        return m_subtotalStrings[subtotalIndex];
    }

    /**
     * Fills all 11 summary names on the first call, one resource string per slot, so valid indexes
     * are 0 to 10.
     */
    final String getSummaryString(short summaryIndex) {
        if (m_summaryStrings == null) {
            m_summaryStrings = new String[11];
            m_summaryStrings[0] = com.f1j.ss.pivot.pvt.Resources.getResources(
                    getGroup()).getString(1073741850);
            m_summaryStrings[1] = com.f1j.ss.pivot.pvt.Resources.getResources(
                    getGroup()).getString(1073741851);
            m_summaryStrings[2] = com.f1j.ss.pivot.pvt.Resources.getResources(
                    getGroup()).getString(1073741852);
            m_summaryStrings[3] = com.f1j.ss.pivot.pvt.Resources.getResources(
                    getGroup()).getString(1073741853);
            m_summaryStrings[4] = com.f1j.ss.pivot.pvt.Resources.getResources(
                    getGroup()).getString(1073741854);
            m_summaryStrings[5] = com.f1j.ss.pivot.pvt.Resources.getResources(
                    getGroup()).getString(1073741855);
            m_summaryStrings[6] = com.f1j.ss.pivot.pvt.Resources.getResources(
                    getGroup()).getString(1073741856);
            m_summaryStrings[7] = com.f1j.ss.pivot.pvt.Resources.getResources(
                    getGroup()).getString(1073741857);
            m_summaryStrings[8] = com.f1j.ss.pivot.pvt.Resources.getResources(
                    getGroup()).getString(1073741858);
            m_summaryStrings[9] = com.f1j.ss.pivot.pvt.Resources.getResources(
                    getGroup()).getString(1073741859);
            m_summaryStrings[10] = com.f1j.ss.pivot.pvt.Resources.getResources(
                    getGroup()).getString(1073741860);
        }

        assert summaryIndex >= 0 && summaryIndex < m_summaryStrings.length;

        return m_summaryStrings[summaryIndex];
    }

    final String getPageMultipleItemsTitle() {
        if (m_pageMultipleItemsTitle == null) {
            m_pageMultipleItemsTitle = Resources.getResources(getGroup())
                    .getString(1073741885);
        }

        return m_pageMultipleItemsTitle;
    }

    /**
     * Counts pivot fields only: slot 0, the data field, is left out.
     */
    int getFieldCount() {
        return m_fields.getSize() - 1;
    }

    /**
     * Converts a field index to its m_fields slot by adding 1, so getField(0) reads slot 1.
     */
    final FieldImpl getField(int i) {
        assert i >= 0 && i < getFieldCount();
        return (FieldImpl) m_fields.get(i + 1);
    }

    /**
     * Looks the name up across all slots and subtracts 1. A match on the data field in slot 0
     * therefore also comes back as -1, the same as no match; findFieldNamed checks the data field
     * by name before calling this.
     */
    int findField(CharBuffer name) {
        int index = m_fields.findByName(name);

        if (index > -1) {
            index--;
        }

        return index;
    }

    /**
     * Same slot-to-index conversion as findField(CharBuffer), so the data field also yields -1
     * here.
     */
    public int findFieldIndex(AbstractField field) {
        int index = m_fields.find(field);

        if (index > -1) {
            index--;
        }

        return index;
    }

    private int getCalculatedFieldCount() {
        int numCalcFields = 0;
        int count = getFieldCount();

        for (int i = 0; i < count; i++) {
            if (getField(i).isCalculated()) {
                numCalcFields++;
            }
        }

        return numCalcFields;
    }

    /**
     * Returns the calculated field whose rank among calculated fields equals fieldIndex, or null
     * when there are fewer. Example: fields [A, C1, B, C2] with C1 and C2 calculated; index 1
     * skips A and B and returns C2.
     */
    private PivotField getCalculatedField(int fieldIndex) {
        int count = getFieldCount();

        for (int i = 0, j = 0; i < count; i++) {
            PivotField pivotField = getField(i);
            if (pivotField.isCalculated()) {
                if (fieldIndex == j++) {
                    return pivotField;
                }
            }
        }

        return null;
    }

    /**
     * Sets each pivot field's legacy index to its current position, which record slots and
     * showDetail depend on.
     */
    void resetIndexes() {
        int count = getFieldCount();

        while (--count >= 0) {
            getField(count).setLegacyNewIndex(count);
        }
    }

    /**
     * Reports true as soon as a field placed in an area is also in the data area; otherwise the
     * data area decides.
     */
    boolean hasFieldUsedMoreThanOnce() {
        int count = getFieldCount();

        while (count-- > 0) {
            FieldImpl field = getField(count);
            AreaImpl area = field.getArea();
            if (area != null) {
                if (field.isInDataArea()) {
                    return true;
                }
            }
        }

        return m_dataArea.hasFieldUsedMoreThanOnce();
    }

    /**
     * Asks the page, row and column areas in turn and returns the first non-null listener for the
     * control view.
     */
    public com.f1j.ss.ComboBoxListener getFilterControlListener(
            FcComboBox.View view) {
        com.f1j.ss.ComboBoxListener result = getPageArea()
                .getFilterControlListener(view);
        if (result == null) {
            result = getRowArea().getFilterControlListener(view);
            if (result == null) {
                result = getColumnArea().getFilterControlListener(view);
            }
        }
        return result;
    }

    private void setNumPageFieldRows(int numPageFieldRows) {
        m_numPageFieldRows = numPageFieldRows;
    }

    private void setNumPageFieldColumns(int numPageFieldColumns) {
        m_numPageFieldColumns = numPageFieldColumns;
    }

    void setPageFieldInfo(int numPageFieldRows, int numPageFieldColumns) {
        setNumPageFieldRows(numPageFieldRows);
        setNumPageFieldColumns(numPageFieldColumns);
    }

    int getNumPageFieldRows() {
        return m_numPageFieldRows;
    }

    int getNumPageFieldColumns() {
        return m_numPageFieldColumns;
    }

    CharBuffer getErrorString() {
        return m_errorString;
    }

    CharBuffer getNullString() {
        return m_nullString;
    }

    CharBuffer getTagString() {
        return m_tagString;
    }

    CharBuffer getPageFieldStyle() {
        return m_pageFieldStyle;
    }

    CharBuffer getTableStyle() {
        return m_tableStyle;
    }

    CharBuffer getVacateStyle() {
        return m_vacateStyle;
    }

    CharBuffer getBlankString() {
        return m_blankString;
    }

    void setErrorString(String errorString) {
        m_errorString = errorString == null ? null
                : new CharBuffer(errorString);
    }

    void setErrorString(CharBuffer errorString) {
        m_errorString = errorString;
    }

    void setNullString(String nullString) {
        m_nullString = nullString == null ? null
                : new CharBuffer(nullString);
    }

    /**
     * An empty buffer is stored as null here, whereas the String overload above keeps an empty
     * string as an empty buffer.
     */
    void setNullString(CharBuffer nullString) {
        m_nullString = nullString == null || nullString.length() == 0 ? null
                : nullString;
    }

    void setTagString(CharBuffer tagString) {
        m_tagString = tagString;
    }

    void setPageFieldStyle(CharBuffer pageFieldStyle) {
        m_pageFieldStyle = pageFieldStyle;
    }

    void setTableStyle(CharBuffer tableStyle) {
        m_tableStyle = tableStyle;
    }

    void setVacateStyle(CharBuffer vacateStyle) {
        m_vacateStyle = vacateStyle;
    }

    FormatFactory getFormatFactory() {
        return m_formatFactory;
    }

    int getFormatRulesCount() {
        return m_formatRules.getCount();
    }

    void addFormatRule(Rule rule) {
        m_formatRules.add(rule);
    }
    
    /**
     * Unlike addFormatRule, lets the rules engine replace an existing rule it finds matching
     * instead of always appending.
     */
    public void addOrReplaceFormatRule(Rule rule) {
        m_formatRules.addOrReplaceFormatRule(rule);
    }

    Rule getFormatRule(int index) {
        return m_formatRules.getRule(index);
    }

    /**
     * Marks everything this table references as in use: the cache, each pivot field, the data area
     * and the differential format behind every custom rule.
     */
    public void setUsed() {
        getCache().setUsed();
        for (int c = 0; c < getFieldCount(); c++) {
            getField(c).setUsed(this);
        }
        getDataArea().setUsed(this);
        for (int c = 0; c < getFormatRulesCount(); c++) {
            getFormatRule(c).getFormat().getDifferentialFormat().hitIndexer();
        }
    }

    /**
     * Creates a field for the cache field at baseCacheFieldIndex and appends it to m_fields; its
     * legacy index is set to the cache index, not to its slot.
     */
    FieldImpl factory(int baseCacheFieldIndex, int index, CharBuffer name) {
        FieldImpl result = new FieldImpl(this, getCache().getField(
                baseCacheFieldIndex), index, name);

        m_fields.add(result);
        result.setLegacyNewIndex(baseCacheFieldIndex);
        return result;
    }

    /**
     * Appends a field for a cache field; onCacheChanged uses it for cache fields without a pivot
     * field, and RW makeField uses it for each field read.
     */
    FieldImpl factory(CacheField cacheField) {
        FieldImpl result = new FieldImpl(this, cacheField);

        m_fields.add(result);
        return result;
    }

    /**
     * Linear scan from the last field; null when no pivot field wraps that cache field.
     */
    FieldImpl findField(CacheField cacheField) {
        for (int i = getFieldCount(); --i >= 0;) {
            FieldImpl field = getField(i);
            if (field.getCacheField() == cacheField) {
                return field;
            }
        }
        return null;
    }

    /**
     * Converts through the shared m_tempCB buffer; a -1 from the lookup becomes null.
     */
    FieldImpl findField(String fieldName) {
        m_tempCB.init(fieldName);
        int i = findField(m_tempCB);
        return i == -1 ? null : getField(i);
    }

    /**
     * Takes the field out of the first of the row, column or page areas that holds it, then
     * separately out of the data area, because a placed field can also be summarized. Only then is
     * it removed from m_fields, flagged deleted and disposed.
     */
    void removeField(FieldImpl field) throws F1Exception {
        if (getRowArea().getFieldIndex(field) >= 0) {
            getRowArea().removeField(field, false);
        } else if (getColumnArea().getFieldIndex(field) >= 0) {
            getColumnArea().removeField(field, false);
        } else if (getPageArea().getFieldIndex(field) >= 0) {
            getPageArea().removeField(field, false);
        }
        if (getDataArea().getFieldIndex(field) >= 0) {
            getDataArea().removeField(field, false);
        }
        m_fields.remove(field);
        field.setDeleted();
        field.dispose();
    }

    /**
     * Resolves a name in three steps: the data field's name ignoring case, then the pivot fields,
     * then the data area's summaries; null when none match.
     */
    PivotField findFieldNamed(CharBuffer fieldName) {
        assert (fieldName != null);

        DataArea.DataField dataField = getDataField();

        if (fieldName.equalsIgnoreCase(dataField.getName())) {
            return dataField;
        }

        PivotField result;

        int fieldIndex = PivotRangeImpl.this.findField(fieldName);

        if (fieldIndex != -1) {
            result = getField(fieldIndex);
        } else {
            result = getDataArea().findSummary(fieldName.toString());
        }

        return result;
    }

    /**
     * Walks the anchors overlapping the rectangle. A body or page anchor of another range throws
     * ePivotRangesOverlap, while this range's own anchors pass. With bPageArea set, a page anchor
     * contained in the rectangle makes the result false, telling validatePageArea to skip its cell
     * check; other anchor types are judged by the base visitor.
     */
    private boolean validateAgainstAnchors(final boolean bPageArea, int row1,
            int col1, int row2, int col2)
            throws com.f1j.ss.DataConflictException {
        class CheckAnchorVisitor extends SheetImpl.CheckAnchorVisitor {
            private boolean m_result = true;

            public boolean getResult() {
                return m_result;
            }

            protected boolean visit(com.f1j.ss.Anchor anchor,
                    com.f1j.ss.Anchor.Params params)
                    throws com.f1j.ss.DataConflictException {
                com.f1j.ss.Anchor.EAnchorType type = anchor.getType();

                // Table anchors are ignored here; overlaps are detected through the body and page
                // anchors.
                if (type == com.f1j.ss.Anchor.ePivotRange) {
                    // pivot range anchors are not checked here
                } else if (type == com.f1j.ss.Anchor.ePivotRangeBody) {
                    if (((BodyAnchor) anchor).getPivotRange() != PivotRangeImpl.this) {
                        throw new DataConflictException(
                                DataConflictException.ePivotRangesOverlap);
                    }
                } else if (type == com.f1j.ss.Anchor.ePivotRangePage) {
                    if (((PageArea.Anchor) anchor).getPivotRange() != PivotRangeImpl.this) {
                        throw new DataConflictException(
                                DataConflictException.ePivotRangesOverlap);
                    }

                    if (bPageArea) {
                        // If we're validating the page area, test for overlap
                        // with another page area.
                        if (anchor.isContainedBy(params.getRow1(), params
                                .getCol1(), params.getRow2(), params.getCol2())) {
                            m_result = false;
                        }
                    }
                } else {
                    // The base visitor's answer replaces the stored result, so the value returned
                    // reflects the last anchor that set it.
                    m_result = super.visit(anchor, params);
                }
                return m_result;
            }
        }

        CheckAnchorVisitor visitor = new CheckAnchorVisitor();

        m_sheet.checkAnchors(visitor, row1, col1, row2, col2);

        return visitor.getResult();
    }

    /**
     * Checks only the cells the new rectangle adds beyond the old bounds and reports whether any
     * hold data. Example: old bounds ending at row 10, column 4 and new ones ending at row 12,
     * column 6 check rows 11 to 12 across all columns, then columns 5 to 6 for rows up to 10, so
     * the corner is checked once.
     */
    private boolean validateTableBounds(int row1, int col1, int row2, int col2)
            throws com.f1j.ss.DataConflictException {
        boolean bNeedClearCells = false;

        // Runs first so an overlap with another table throws before any cell is inspected; its
        // return value is not used here.
        validateAgainstAnchors(false, row1, col1, row2, col2);

        if (row2 > m_bounds.getRow2()) {
            bNeedClearCells = checkUpdateCells(m_bounds.getRow2() + 1, col1,
                    row2, col2)
                    || bNeedClearCells;
        }

        if (col2 > m_bounds.getCol2()) {
            // The column check is skipped while the old bottom row is still 0.
            if (m_bounds.getRow2() > 0) {
                bNeedClearCells = checkUpdateCells(row1, m_bounds.getCol2() + 1,
                        row2 > m_bounds.getRow2() ? m_bounds.getRow2() : row2,
                        col2)
                        || bNeedClearCells;
            }
        }
        return bNeedClearCells;
    }

    /**
     * Returns true when any cell in the rectangle is not empty. A cell holding an array formula
     * that reaches outside the rectangle throws ePartialArrayFormula.
     */
    private boolean checkUpdateCells(int row1, int col1, int row2, int col2)
            throws DataConflictException {
        boolean updated = false;
        BookIterator iterator = new BookIterator(m_sheet, row1, col1,
                row2, col2);

        if (iterator.getFirst()) {
            do {
                Cell currentCell = iterator.m_cell;

                if (!currentCell.isEmpty()) {
                    updated = true;

                    if (currentCell.isFormula()
                            && currentCell.isArrayFormula()) {
                        CalcFormula formula = currentCell.getFormula();
                        if (formula.getArrayRow1() < row1
                                || formula.getArrayRow2() > row2
                                || formula.getArrayCol1() < col1
                                || formula.getArrayCol2() > col2) {
                            throw new DataConflictException(
                                    DataConflictException.ePartialArrayFormula);
                        }
                    }
                }
            } while (iterator.getNext());
        }

        return updated;
    }

    /**
     * Places each page field on a grid above the table and checks its two cells, label and drop
     * list. Across layout fills a row before moving down, down layout fills a column before moving
     * right. Returns true when a newly covered page cell holds data.
     */
    private boolean validatePageArea(int row1, int col1, int nPageFields,
            int numRows, int numColumns)
            throws com.f1j.ss.DataConflictException {
        boolean bNeedClearCells = false;

        if (nPageFields > 0) {
            boolean isError = false;
            // Page rows end one row above row1, leaving one empty row between. Example: row1 = 5
            // with 2 page rows puts them on rows 2 and 3, with row 4 empty.
            int firstPageRow = row1 - (numRows + 1);
            int byCol, byRow;

            for (int pageIndex = 0; pageIndex < nPageFields; pageIndex++) {
                // Example for 5 fields on a 2 by 3 grid: across layout puts field 4 at row 4 / 3 =
                // 1, column 4 % 3 = 1; down layout puts it at row 4 % 2 = 0, column 4 / 2 = 2.
                if (useAcrossPageLayout()) {
                    byRow = pageIndex / numColumns;
                    byCol = pageIndex % numColumns;
                } else {
                    byRow = pageIndex % numRows;
                    byCol = pageIndex / numRows;
                }
                int pageRow = firstPageRow + byRow;
                // Page field blocks are three sheet columns apart, so grid column 2 starts 6
                // columns right of col1; label and drop list take the first two.
                byCol *= 3;

                // Tested once per call: when the drop-list cell would pass the last column the
                // listener is asked, a refusal throws, and a permit sets isError so later fields
                // are not asked again. A col1 already past the limit skips the test; updateTable
                // rejects that case itself.
                if (!isError && col1 <= nMaxExcelColumn
                        && col1 + byCol + 1 > nMaxExcelColumn) {
                    if (!allowLargePivotRange()) {
                        throw new DataConflictException(
                                DataConflictException.eTooManyRowsColumns);
                    }
                    isError = true;
                }

                // Occupied cells are looked for only where the anchors permit and only when the
                // label row lies above the old bounds or its column lies right of them.
                if (validateAgainstAnchors(true, pageRow, col1 + byCol,
                        pageRow, col1 + byCol + 1)) {
                    if (pageRow < m_bounds.getRow1()
                            || col1 + byCol > m_bounds.getCol2()) {
                        bNeedClearCells = checkUpdateCells(pageRow,
                                col1 + byCol, pageRow, col1 + byCol + 1)
                                || bNeedClearCells;
                    }
                }
            }
        }

        return bNeedClearCells;
    }

    /**
     * Combines the body and page checks; if any newly covered cell holds data, the pivot group's
     * overwrite listener must agree or eNotOverwritingValues is thrown.
     */
    private void validateAreas(int row1, int col1, int row2, int col2,
            int nPageFields, int numRows, int numColumns)
            throws com.f1j.ss.DataConflictException {
        boolean hasOldData = validateTableBounds(row1, col1, row2, col2);

        hasOldData = validatePageArea(row1, col1, nPageFields, numRows,
                numColumns)
                || hasOldData;

        if (hasOldData && !allowValueOverwrite()) {
            throw new DataConflictException(
                    DataConflictException.eNotOverwritingValues);
        }
    }

    /**
     * Computes the table's size and position from field and item counts, checks sheet limits,
     * optionally checks the newly covered cells, stores the new bounds, page grid and first rows
     * and columns, then lays out the areas. validateBounds is true when called from
     * rebuildLineItems and false when called from validate.
     */
    private void updateTable(boolean validateBounds) throws F1Exception {
        DataArea dataForms = getDataArea();
        RCArea rowForms = getRowArea();
        RCArea columnForms = getColumnArea();
        PageArea pageForms = getPageArea();
        // Row line item count: with no row fields, 1 when the data area has fields and 0
        // otherwise; with row fields but no summaries and alwaysDisplayItems off, 0; otherwise the
        // area's count of items not eliminated. The column count below follows the same rule.
        int numRowItems = rowForms.getFieldCount() == 0 ? (dataForms
                .getFieldCount() > 0 ? 1 : 0)
                : (!m_alwaysDisplayItems && dataForms.getSummaryCount() == 0) ? 0
                        : rowForms.getNumLineItemsExcludingEliminated();
        int numColumnItems = columnForms.getFieldCount() == 0 ? (dataForms
                .getFieldCount() > 0 ? 1 : 0)
                : (!m_alwaysDisplayItems && dataForms.getSummaryCount() == 0) ? 0
                        : columnForms.getNumLineItemsExcludingEliminated();
        int numDataColumns = dataForms.getSummaryCount();
        int numRowFields = rowForms.getFieldCount();
        int numColumnFields = columnForms.getFieldCount();
        int numPageFields = pageForms.getFieldCount();
        int row1 = m_bounds.getRow1();
        int col1 = m_bounds.getCol1();
        int numPageFieldRows = m_numPageFieldRows;
        int numPageFieldColumns = m_numPageFieldColumns;

        // Derives the page field grid from the wrap count; without page fields the stored grid
        // size is kept.
        if (numPageFields > 0) {
            int nPageWrap = getPageWrapCount();
            if (useAcrossPageLayout()) {
                // Across layout with wrap count w: one row when w is 0 or all fields fit,
                // otherwise w columns and ceil(fields / w) rows. Example: 5 fields with w = 2 give
                // (5 + 1) / 2 = 3 rows of 2 columns.
                if (nPageWrap == 0) {
                    numPageFieldRows = 1;
                    numPageFieldColumns = numPageFields;
                } else if (numPageFields > nPageWrap) {
                    int outOf = nPageWrap - 1;
                    numPageFieldRows = (numPageFields + outOf) / nPageWrap;
                    numPageFieldColumns = nPageWrap;
                } else {
                    numPageFieldRows = 1;
                    numPageFieldColumns = numPageFields;
                }
            } else {
                // Down layout mirrors it: one column when w is 0 or all fields fit, otherwise w
                // rows and ceil(fields / w) columns.
                if (nPageWrap == 0) {
                    numPageFieldRows = numPageFields;
                    numPageFieldColumns = 1;
                } else if (numPageFields > nPageWrap) {
                    int outOf = (nPageWrap - 1);
                    numPageFieldColumns = (numPageFields + outOf) / nPageWrap;
                    numPageFieldRows = nPageWrap;
                } else {
                    numPageFieldRows = numPageFields;
                    numPageFieldColumns = 1;
                }
            }
        }

        // Pushes the table down so the page rows and the blank row below them fit on the sheet.
        // Example: row1 = 1 with 2 page rows becomes 3, leaving page rows 0 and 1 and blank row 2.
        if (numPageFieldRows > 0) {
            if (row1 <= numPageFieldRows) {
                row1 = numPageFieldRows + 1;
            }
        }

        // Headings start one row below row1, or two rows below in the classic style when there are
        // row fields, no column fields and at most one summary.
        int firstHeadingRow = row1
                + (getAutoFormat().isClassic() && numColumnFields == 0
                        && getDataArea().getSummaryCount() <= 1
                        && numRowFields > 0 ? 2 : 1);
        // Data starts one row below row1, plus, in classic layout, one row per column field; with
        // no column fields classic layout adds one row unless there are several summaries or no
        // row fields. Example: row1 = 3, classic, 1 column field gives 3 + 1 + 1 = 5.
        int firstDataRow = row1
                + 1
                + ((wantsClassicLayout() ? (numColumnFields > 0 ? numColumnFields
                        : (numDataColumns > 1 || numRowFields == 0 ? 0 : 1))
                        : 0));
        // One column per row field, or a single column when there are none. Example: col1 = 0 with
        // 2 row fields gives 2.
        int firstDataColumn = col1 + (numRowFields > 0 ? numRowFields : 1);
        // Bottom row: an empty table reserves kEmptyRowAreaHeight rows, otherwise it is the last
        // row item's row. Example: first data row 5 with 10 row items ends at 14.
        int row2 = firstDataRow
                + ((numRowFields == 0 && numDataColumns == 0 ? kEmptyRowAreaHeight
                        : ((numRowItems == 0) ? 0 : (numRowItems - 1))));
        // Right column: an empty table reserves kEmptyColumnAreaWidth columns, otherwise the
        // larger of the column item count and the column field count, minus one. Example: first
        // data column 2 with 4 column items and 1 column field ends at 5.
        int col2 = firstDataColumn
                + ((numColumnFields == 0 && numDataColumns == 0 ? kEmptyColumnAreaWidth
                        : ((numColumnItems == 0 && numColumnFields == 0) ? 0
                                : (Math.max(numColumnItems, numColumnFields) - 1))));

        // A top-left corner past the sheet limit always throws; the listener is not consulted.
        if (col1 > nMaxExcelColumn || row1 > nMaxExcelRow) {
            throw new DataConflictException(
                    DataConflictException.eTooManyRowsColumns);
        }

        // A bottom-right corner past the limit throws unless the listener permits a large table,
        // in which case each overshooting edge is cut back to the limit.
        if (col2 > nMaxExcelColumn || row2 > nMaxExcelRow) {
            if (!allowLargePivotRange()) {
                throw new DataConflictException(
                        DataConflictException.eTooManyRowsColumns);
            }

            if (col2 > nMaxExcelColumn) {
                col2 = nMaxExcelColumn;
            }

            if (row2 > nMaxExcelRow) {
                row2 = nMaxExcelRow;
            }
        }

        // Checks anchors, partial array formulas and occupied cells before any field of this range
        // is changed.
        if (validateBounds) {
            validateAreas(row1, col1, row2, col2, numPageFields,
                    numPageFieldRows, numPageFieldColumns);
        }

        // The bounds, page grid and first rows and columns are stored only after all checks pass,
        // so a thrown conflict leaves the previous bounds in place.
        m_bounds.setRow1(row1);
        m_bounds.setCol1(col1);
        m_bounds.setRow2(row2);
        m_bounds.setCol2(col2);

        setNumPageFieldRows(numPageFieldRows);
        setNumPageFieldColumns(numPageFieldColumns);

        setFirstHeadingRow(firstHeadingRow);
        setFirstDataRow(firstDataRow);
        setFirstDataColumn(firstDataColumn);

        // Lays the areas out against the new bounds, clearing old cells when validateBounds is
        // set.
        updateAreas(validateBounds);
    }

    /**
     * Recomputes the selection area, bounding region and both anchors from the current area
     * layouts. The flag keeps Anchor.onChanged, triggered by m_anchor.init, from feeding the new
     * anchor position back into the bounds.
     */
    void updateRanges() {
        m_updatingRanges = true;
        try {

            // Update the region & selection area.
            m_boundingRegion.clear();

            // The body selection is the union of the row, column and data selections; the body
            // anchor and the bounding region take it before page fields are added.
            m_selectionArea.copy(getRowArea().getSelectionArea());
            m_selectionArea.union(m_selectionArea, getColumnArea()
                    .getSelectionArea());
            m_selectionArea.union(m_selectionArea, getDataArea()
                    .getSelectionArea());
            m_bodyAnchor.init(m_selectionArea);
            m_boundingRegion.add(m_selectionArea);

            PageArea pageArea = getPageArea();
            int numPageFields = pageArea.getFieldCount();
            if (numPageFields > 0) {
                // the page area is included in the selection area
                m_selectionArea.union(m_selectionArea, pageArea
                        .getSelectionArea());

                // add page field labels to the bounding region
                Region pageFieldLabels = pageArea.getFieldLabels();
                // Each page label is widened one column to take in its drop list before joining
                // the region.
                for (int i = 0; i < numPageFields; i++) {
                    TAreaConst labelArea = pageFieldLabels.getArea(i);
                    // the page field area includes the drop list to the right
                    // of the label
                    m_tempArea.set(labelArea.getRow1(), labelArea.getCol1(),
                            labelArea.getRow2(), labelArea.getCol2() + 1);
                    m_boundingRegion.add(m_tempArea);
                }
            }
            // Only the selection is cut back to the sheet limits; the body anchor was set from the
            // unclamped union above.
            if (m_selectionArea.getCol2() > nMaxExcelColumn) {
                m_selectionArea.setCol2(nMaxExcelColumn);
            }
            if (m_selectionArea.getRow2() > nMaxExcelRow) {
                m_selectionArea.setRow2(nMaxExcelRow);
            }
            // The table anchor covers the clamped selection, page fields included.
            m_anchor.init(m_selectionArea);
        } finally {
            m_updatingRanges = false;
        }
    }

    /**
     * Removes filter controls and empties the cells under m_anchor. m_isClearingCells is raised
     * meanwhile so the anchors neither die nor reject the partial edits the clear makes.
     */
    private void clearCells() {
        m_isClearingCells = true;

        try {
            getRowArea().removeFilterControlsFromSheet();
            getColumnArea().removeFilterControlsFromSheet();
            getPageArea().clearCells();
            // Cells are cleared only once both the first data row and the first data column are
            // past 0.
            if (getFirstDataRow() > 0 && getFirstDataColumn() > 0) {
                getSheet().clearRange(m_anchor.getRow1(), m_anchor.getCol1(),
                        m_anchor.getRow2(), m_anchor.getCol2(), (short) 7);
            }
        } catch (F1Exception e) {
            // Errors are printed and not passed on to the caller.
            e.printStackTrace();
        } finally {
            m_isClearingCells = false;
        }
    }

    /**
     * Lays out the page, row, column and data areas in that order, then rebuilds ranges and
     * anchors from their layouts. With validateBounds set, the old cells under the new anchor are
     * cleared before filter controls are placed, ready for populateCells.
     */
    void updateAreas(boolean validateBounds) throws F1Exception {
        PageArea pageForms = getPageArea();
        RCArea rowForms = getRowArea();
        RCArea columnForms = getColumnArea();
        DataArea dataForms = getDataArea();

        pageForms.updateLayout();
        rowForms.updateLayout();
        columnForms.updateLayout();
        dataForms.updateLayout();

        updateRanges();
        if (validateBounds) {
            clearCells();
        }
        pageForms.putFilterControlsOnSheet();
        rowForms.putFilterControlsOnSheet();
        columnForms.putFilterControlsOnSheet();
        // Records the layout version written with the table.
        setUpdatedVersion(3);
    }

    /**
     * True when the record passes every placed field: its item must exist, must not be flagged
     * missing and must be visible in that field's area. Unplaced fields are skipped, so a table
     * with no placed fields shows every record; the loop stops at the first failing field.
     */
    boolean isVisible(CacheRecord cacheRecordList) {
        boolean result = true;

        for (int i = getFieldCount(); --i >= 0;) {
            PivotField field = getField(i);

            if (field.getArea() == null) {
                continue;
            }

            assert !field.isDataField();

            FieldImpl fieldImpl = (FieldImpl) field;
            // Record slots are indexed by each cache field's legacy index, as filled in
            // rebuildLineItems and generateValues.
            CacheItem recordItem = (CacheItem) cacheRecordList
                    .getObject(fieldImpl.getCacheField().getLegacyNewIndex());
            ItemImpl item = fieldImpl.getIndirectItem(recordItem
                    .getLegacyNewIndex());

            result = (item != null) && !item.isMissing()
                    && fieldImpl.getArea().isVisible(fieldImpl, item);

            if (!result) {
                break;
            }
        }

        return result;
    }

    /**
     * Writes an empty entry with the factory's format into each cell of the rectangle, row by row.
     */
    void populate(TAreaConst area) {
        SheetImpl sheet = getSheet();
        int row2 = area.getRow2(), col2 = area.getCol2();

        for (int row = area.getRow1(); row <= row2; row++) {
            for (int col = area.getCol1(); col <= col2; col++) {
                sheet.setTextAndFormat(row, col, null, m_formatFactory
                        .getFormat(row, col), false);
            }
        }
    }

    /**
     * Each area writes its cells through the format factory, set up for merged labels or not; the
     * factory is cleared in finally so its state does not carry into the next populate.
     */
    private void populateCells() {
        getFormatFactory().init(wantMergedLabels());
        try {
            getRowArea().populateCells();
            getColumnArea().populateCells();
            getPageArea().populateCells();
            getDataArea().populateCells();
            getSheet().invalidateAll(false, true);
        } finally {
            getFormatFactory().clear();
        }
    }

    /**
     * Evaluates each rule over the whole sheet and applies its format to the resulting range; the
     * shared range and the single evaluator are reset before every rule. A null engine does
     * nothing.
     */
    private void applyFormats(RulesEngine rulesEngine) throws F1Exception {
        if (rulesEngine == null) {
            return;
        }
        SheetImpl sheet = getSheet();
        RuleEvaluator ruleEvaluator = new RuleEvaluator();

        for (int i = 0, rulesCount = rulesEngine.getCount(); i < rulesCount; i++) {
            Rule rule = rulesEngine.getRule(i);
            m_tmpSSRange.clear();
            m_tmpSSRange.add(sheet);
            ruleEvaluator.clear();
            ruleEvaluator.evaluate(rule, m_tmpSSRange);
            rule.getFormat().apply(m_tmpSSRange);
        }
    }

    /**
     * Head defaults, style rules and tail defaults run in that order, each applied over the
     * previous ones.
     */
    private void applyAutoFormat() throws F1Exception {
        applyFormats(m_autoFormat.getHeadDefaultRules());
        applyFormats(m_autoFormat.getRules());
        applyFormats(m_autoFormat.getTailDefaultRules());
    }

    private void applyCustomFormats() throws F1Exception {
        applyFormats(m_formatRules);
    }

    /**
     * Full rebuild: clears the old table, resets all areas, feeds every cache record into row and
     * column line items and accumulates data for each row/column pair. Calculated items and fields
     * are added and totals summed, then the table is laid out, validated, filled and formatted,
     * and listeners are told. Totals need the complete line items, and layout needs the final item
     * counts, so the order matters.
     */
    private void rebuildLineItems() throws F1Exception {
        // Runs any deferred format rule cleanup before the rebuild starts.
        checkGC();
        setTooManyItemsError(false);

        CacheImpl cache = getCache();
        RCArea rowForms = getRowArea();
        RCArea columnForms = getColumnArea();
        PageArea pageForms = getPageArea();
        DataArea dataForms = getDataArea();
        int numDataColumns = dataForms.getSummaryCount();
        CacheRecord cacheRecordList;
        LineItem.Array rowLineItems, columnLineItems;
        final int numRecords = cache.getNumRecords();

        // An invalid cache returns before anything is cleared, so the old cells stay on the sheet.
        if (!cache.isValidCache()) {
            return;
        }

        // Empties the cells under the current anchor before the areas forget their old layout.
        clearCells();
        cache.resetIndexes();

        rowForms.init();
        columnForms.init();
        pageForms.init();
        dataForms.init();

        // Records are processed only when items are shown or at least one summary exists;
        // otherwise the areas keep their freshly reset state.
        if (alwaysDisplayItems() || getDataArea().getSummaryCount() > 0) {
            rowForms.checkAutoShow();
            columnForms.checkAutoShow();
            cacheRecordList = new CacheRecord();

            int numCacheFields = cache.getFieldCount();

            // One slot per pivot field, refilled for each record.
            cacheRecordList.setSize(getFieldCount(), true);

            for (int index = 0; index < numRecords; index++) {
                // Build the record list of cache items for this cache row
                for (int cacheFieldIndex = numCacheFields; --cacheFieldIndex >= 0;) {
                    CacheField field = cache.getField(cacheFieldIndex);

                    if (field != null) {
                        CacheItem globalCacheItem = field
                                .getDerivedRecord(index);

                        if (globalCacheItem != null) {
                            cacheRecordList.setObject(field
                                    .getLegacyNewIndex(), globalCacheItem);
                        }
                    }
                }

                if ((isVisible(cacheRecordList))) {
                    rowLineItems = null;
                    columnLineItems = null;

                    // Each area contributes only when its auto show filter keeps the record;
                    // otherwise its line item list stays null and nothing is accumulated for the
                    // record.
                    if (rowForms.isAutoShowVisible(cacheRecordList)) {
                        rowLineItems = rowForms.processCacheRecord(
                                cacheRecordList, numDataColumns, true);
                    }

                    if (columnForms.isAutoShowVisible(cacheRecordList)) {
                        columnLineItems = columnForms.processCacheRecord(
                                cacheRecordList, numDataColumns, true);
                    }

                    // The release loop sits inside an assert, so it runs only when assertions are
                    // enabled.
                    assert ((new Debug.AssertBlock() {
                        protected void run() {
                            for (int idx = numCacheFields; --idx >= 0;) {
                                CacheField field = cache.getField(idx);
                                field.releaseItem();
                            }
                        }
                    }).result());

                    // Adds this record to every row/column line item pair. Example: 2 row line
                    // items and 3 column line items give 6 accumulate calls for the record.
                    if ((rowLineItems != null) && (columnLineItems != null)) {
                        int numColumnItems = columnLineItems.getSize();
                        int numRowItems = rowLineItems.getSize();

                        while (--numRowItems >= 0) {
                            LineItem rowLineItem = rowLineItems
                                    .get(numRowItems);
                            // Add the record to the source cell line
                            // and to any summary cell lines
                            int columnIndex = numColumnItems;

                            while (--columnIndex >= 0) {
                                LineItem columnLineItem = columnLineItems
                                        .get(columnIndex);

                                dataForms.accumulate(rowLineItem,
                                        columnLineItem, index);
                            }
                        }
                    }
                } else {
                    assert ((new Debug.AssertBlock() {
                        protected void run() {
                            for (int idx = numCacheFields; --idx >= 0;) {
                                CacheField field = cache.getField(idx);
                                field.releaseItem();
                            }
                        }
                    }).result());
                }
            }

            // Once all records are in, the areas finalize block totals, build their line items and
            // add items that have no data.
            rowForms.checkBlockTotalItems();
            columnForms.checkBlockTotalItems();

            rowForms.buildLineItems();
            columnForms.buildLineItems();
            rowForms.checkForShowItemsWithNoData(true);
            columnForms.checkForShowItemsWithNoData(true);
            // Cleared here so only errors raised from the calculated item pass onward are reported
            // at the end.
            setCircularReferenceError(false);

            // Calculated items add their line items, the areas rebuild, the data area fills the
            // calculated values, and removeNameReferencedLIs then runs on both areas.
            if (cache.getItemFormulaCount() > 0) {
                rowForms.addCalcItemLIs(true);
                columnForms.addCalcItemLIs(true);
                rowForms.buildLineItems();
                columnForms.buildLineItems();
                dataForms.fillCalcItems(null);
                rowForms.removeNameReferencedLIs();
                columnForms.removeNameReferencedLIs();
            }

            final int numRowItems = rowForms.getNumLineItems();
            final int numColumnItems = columnForms.getNumLineItems();

            // Calculated fields get initial values for each pair of basic data line items, and
            // only when at least one row or column field exists.
            if (dataForms.getSummaryCount() > 0
                    && cache.getFieldFormulaCount() > 0) {
                for (int itemRowIndex = 0; itemRowIndex < numRowItems; itemRowIndex++) {
                    LineItem rowLineItem = rowForms.getLineItem(itemRowIndex);

                    if (rowLineItem.hasData()) {
                        for (int itemColIndex = 0; itemColIndex < numColumnItems; itemColIndex++) {
                            LineItem colLineItem = columnForms
                                    .getLineItem(itemColIndex);

                            if (colLineItem.hasData()
                                    && rowForms
                                            .isLineItemBasicData(rowLineItem)
                                    && columnForms
                                            .isLineItemBasicData(colLineItem)
                                    && (rowForms.getFieldCount() > 0
                                    || columnForms.getFieldCount() > 0)) {
                                dataForms.handleCalcFieldInitialization(
                                        rowLineItem, colLineItem);
                            }
                        }
                    }
                }
            }

            // Totals are accumulated for every pair of line items that hold data, after all detail
            // values are in place.
            for (int itemRowIndex = 0; itemRowIndex < numRowItems; itemRowIndex++) {
                LineItem rowLineItem = rowForms.getLineItem(itemRowIndex);

                if (rowLineItem.hasData()) {
                    for (int itemColIndex = 0; itemColIndex < numColumnItems; itemColIndex++) {
                        LineItem colLineItem = columnForms
                                .getLineItem(itemColIndex);

                        if (colLineItem.hasData()) {
                            dataForms.accumulateTotals(rowLineItem, colLineItem);
                        }
                    }
                }
            }

            // First pass of removeExtraLIs with false; the pass with true runs after the cells are
            // written and formatted.
            rowForms.removeExtraLIs(false);
            columnForms.removeExtraLIs(false);

            // Every row/column cell is checked once more when calculated fields exist.
            if (dataForms.hasCalcFields()) {
                int nTemp1 = rowForms.getNumLineItems();
                int nTemp2 = columnForms.getNumLineItems();

                for (int n = 0; n < nTemp1; n++) {
                    for (int m = 0; m < nTemp2; m++) {
                        dataForms.checkCalcField(n, m);
                    }
                }
            }
        }

        int numRowItems = rowForms.getNumLineItemsExcludingEliminated();
        int numColumnItems = columnForms.getNumLineItemsExcludingEliminated();

        // Both counts must stay under nMaxExcelRow, otherwise eTooManyRowsColumns is thrown before
        // any layout.
        if (!(numRowItems < nMaxExcelRow && numColumnItems < nMaxExcelRow)) {
            throw new DataConflictException(
                    DataConflictException.eTooManyRowsColumns);
        }

        // Layout with full validation; a conflict thrown here ends the rebuild before cells are
        // written.
        updateTable(true);
        populateCells();

        // Auto format rules first and custom rules second, so the custom rules are applied on top.
        applyAutoFormat();
        applyCustomFormats();

        rowForms.removeExtraLIs(true);
        columnForms.removeExtraLIs(true);

        // Cache and pivot field legacy indexes are reset to positions again once the rebuild is
        // done.
        cache.resetIndexes();
        resetIndexes();

        m_book.modified(true);

        // Errors flagged during the rebuild are reported through the pivot group after the table
        // is written, and fireChanged runs last.
        if (getTooManyItemsError()) {
            handleTooManyItemsError();
        }

        if (getCircularReferenceError()) {
            handleCircularReferenceError();
        }

        fireChanged();
    }

    // check if it's okay to include this cache field when creating indexes
    public boolean okayToIncludeFieldWithIndexes(CacheField cacheField) {
        // True only for a cache field whose pivot field is in the data area or not placed at all.
        AreaImpl area = findField(cacheField).getArea();
        return area != getRowArea() && area != getColumnArea()
                && area != getPageArea();
    }

    void refresh() throws F1Exception {
        getCache().refresh();
    }

    /**
     * True when any of the four areas reports that the cell selects it.
     */
    boolean isSelectedByCell(int row, int col) {
        return m_rowArea.isSelectedByCell(row, col)
                || m_columnArea.isSelectedByCell(row, col)
                || m_pageArea.isSelectedByCell(row, col)
                || m_dataArea.isSelectedByCell(row, col);
    }

    /**
     * Copies into the record the cache items that identify a line item, keyed by pivot field
     * index; only base fields count. A data line item stops after the first item not showing
     * detail, leaving deeper fields unconstrained; a subtotal line item uses fields up to its max
     * view index; a grand total adds nothing.
     */
    private void addRCItemsToRecord(AreaImpl area, LineItem lineItem,
            CacheRecord cacheRecord) {
        if (lineItem.isData()) {
            for (int i = 0, fieldc = area.getFieldCount(); i < fieldc; i++) {
                PivotField field = area.getField(i);

                if (isBaseField(field)) {
                    int fieldIndex = findFieldIndex(field);
                    assert fieldIndex >= 0
                            && fieldIndex < cacheRecord.getSize();

                    AbstractItem item = lineItem.getElement(i);

                    if (!item.isNullItem()) {
                        ItemImpl itemImpl = (ItemImpl) item;

                        cacheRecord.setObject(fieldIndex, itemImpl
                                .getCacheItem());
                        if (!itemImpl.isShowingDetail()) {
                            break;
                        }
                    }
                }
            }
        } else {
            if (!lineItem.isGrandTotal()) {
                int maxViewIndex = lineItem.getMaxViewIndex();
                for (int i = 0; i < maxViewIndex; i++) {
                    PivotField field = area.getField(i);

                    if (isBaseField(field)) {
                        int fieldIndex = findFieldIndex(field);
                        assert fieldIndex >= 0
                                && fieldIndex < cacheRecord.getSize();

                        cacheRecord
                                .setObject(fieldIndex, ((ItemImpl) lineItem
                                        .getElement(i)).getCacheItem());
                    }
                }
            }
        }
    }

    /**
     * Adds each page field's selected item; a page field whose page item is null adds no
     * constraint.
     */
    private void addPageItemsToRecord(CacheRecord cacheRecord) {
        PageArea area = m_pageArea;

        for (int i = 0, fieldc = area.getFieldCount(); i < fieldc; i++) {
            FieldImpl field = (FieldImpl) area.getField(i);

            ItemImpl item = field.getPageItem();

            if (item == null) {
                continue;
            }

            int fieldIndex = findFieldIndex(field);
            assert fieldIndex >= 0 && fieldIndex < cacheRecord.getSize();

            cacheRecord.setObject(fieldIndex, item.getCacheItem());
        }
    }

    /**
     * Drills into a body cell: collects the cache items behind the cell's row and column line
     * items and the page selection, inserts a new sheet at this sheet's index, writes a header of
     * cache field names, copies every matching record, and sorts the rows using keys from the row
     * and column fields. Returns the new sheet.
     */
    SheetImpl showDetail(int row, int col) throws F1Exception {
        CacheImpl cache = getCache();
        int rowItemIndex, columnItemIndex;

        rowItemIndex = m_rowArea.getLineItemIndex(row, col);
        columnItemIndex = m_columnArea.getLineItemIndex(row, col);

        LineItem rowItem = m_rowArea.getLineItem(rowItemIndex);
        LineItem columnItem = m_columnArea.getLineItem(columnItemIndex);

        // Both records hold one slot per base cache field; altFilter holds the wanted items and
        // record the current record's items.
        final int numCacheFields = cache.getNumBaseFields();
        CacheRecord altFilter = new CacheRecord(), record = new CacheRecord();

        altFilter.setSize(numCacheFields, true);
        record.setSize(numCacheFields, true);
        addRCItemsToRecord(m_rowArea, rowItem, altFilter);
        addRCItemsToRecord(m_columnArea, columnItem, altFilter);
        addPageItemsToRecord(altFilter);

        // create a new worksheet
        SheetImpl sheet;
        Group group = getGroup();
        int index = m_sheet.getSheetNumber();

        m_book.insertSheets(index, 1);
        sheet = (SheetImpl) m_book.getSheet(index);

        int r, c;
        // copy header

        for (r = 0, c = 0; c < numCacheFields; c++) {
            CacheField field = cache.getField(c);
            sheet.setText(r, c, field.getName().toString());
        }
        r++;

        // copy data
        final int numRecords = cache.getNumRecords();

        // A record is copied only if every placed, non-calculated field agrees with the filter.
        for (int recordIndex = 0; recordIndex < numRecords; recordIndex++) {
            boolean matchAltFilter = true;

            // gather cache items to see if record matches altFilter
            for (int cacheFieldIndex = 0; cacheFieldIndex < numCacheFields; cacheFieldIndex++) {
                // Pairs pivot field i with cache field i, relying on the two lists lining up by
                // position as reorderCreateAndDeleteFields leaves them.
                FieldImpl fieldImpl = getField(cacheFieldIndex);

                if (fieldImpl.getArea() == null || fieldImpl.isCalcField()) {
                    continue;
                }

                CacheItem cacheItem = cache.getField(cacheFieldIndex)
                        .getDerivedRecord(recordIndex);

                record.setObject(cacheFieldIndex, cacheItem);

                // Fields with a wanted item must hold that very cache item object; fields without
                // one reject records whose item is hidden.
                CacheItem altCacheItem = altFilter.get(cacheFieldIndex);
                if (altCacheItem != null) {
                    matchAltFilter = altCacheItem == record
                            .get(cacheFieldIndex);
                } else {
                    ItemImpl itemImpl = fieldImpl.findCacheItem(cacheItem);
                    matchAltFilter = !itemImpl.isHidden();
                }

                if (!matchAltFilter) {
                    break;
                }
            }

            if (matchAltFilter) {
                // copy all of the record's cache items
                for (c = 0; c < numCacheFields; c++) {
                    CacheField cacheField = cache.getField(c);
                    CacheItem cacheItem = cacheField
                            .getBaseRecord(recordIndex);

                    if (cacheItem instanceof CacheDateTime) {
                        setDateTime(r, c, cacheItem.getValueAsDouble(), sheet);
                    } else {
                        sheet.setEntry(r, c, cacheItem.getValueAsCharBuffer(
                                group).toString());
                    }
                }
                r++;
            }

            assert ((new Debug.AssertBlock() {
                protected void run() {
                    for (int cacheFieldIndex = 0; cacheFieldIndex < numCacheFields; cacheFieldIndex++) {
                        getField(cacheFieldIndex).getCacheField()
                                .releaseItem();
                    }
                }
            }).result());
        }

        int numRowFields = m_rowArea.getFieldCount();
        int numColumnFields = m_columnArea.getFieldCount();
        // Sort keys are each base field's index plus one, row fields first walking from the last
        // row field, then column fields the same way; the array is trimmed to the keys found.
        int[] sortColumns = new int[numRowFields + numColumnFields];
        int sortCount = 0;

        for (int j = numRowFields; j-- > 0;) {
            PivotField field = m_rowArea.getField(j);
            if (isBaseField(field)) {
                sortColumns[sortCount++] = findFieldIndex(field) + 1;
            }
        }

        for (int k = numColumnFields; k-- > 0;) {
            PivotField field = m_columnArea.getField(k);

            if (isBaseField(field)) {
                sortColumns[sortCount++] = findFieldIndex(field) + 1;
            }
        }

        if (sortCount != sortColumns.length) {
            int[] temp = new int[sortCount];
            System.arraycopy(sortColumns, 0, temp, 0, sortCount);
            sortColumns = temp;
        }

        // Sorts rows 1 to r - 1 so the header in row 0 stays in place.
        sheet.sort(1, 0, r - 1, numCacheFields - 1, true, sortColumns);
        return sheet;
    }

    /**
     * A plain cache-backed field: not the data field, not calculated, not a summary, and backed by
     * a base cache field.
     */
    private boolean isBaseField(PivotField field) {
        return (!field.isDataField() && !field.isCalculated()
                && !field.isSummary() && ((FieldImpl) field).getCacheField()
                .isBase());
    }

    /**
     * Looks up a body value from a summary name, field names and item values. The summary is found
     * by name, then by underlying field name; an unknown summary, field or item returns the shared
     * error Value. The scratch lists m_workFields and m_workItems are reused for the lookup.
     */
    public Value findBodyEntry(int fieldCount, CharBuffer summaryName,
            CharBuffer[] fieldNames, Value[] itemValues) {
        if (m_workFields == null) {
            m_workFields = new PivotField.Array();
        }

        if (m_workItems == null) {
            m_workItems = new ItemImpl.Array();
        }

        m_workFields.clearContents();
        m_workItems.clearContents();

        int summaryIndex = getDataArea().getSummary(summaryName);

        if (summaryIndex == -1) {
            summaryIndex = getDataArea().getSummaryByUnderlyingFieldName(
                    summaryName);

            if (summaryIndex < 0) {
                return sErrValue;
            }
        }

        Summary summary = getDataArea().getSummary(summaryIndex);

        for (int z = 0; z < fieldCount; z++) {
            int fieldIndex = findField(fieldNames[z]);

            if (fieldIndex == -1) {
                return sErrValue;
            }

            FieldImpl field = getField(fieldIndex);

            m_workFields.add(field);

            int itemIndex = field.findItem(itemValues[z]);

            if (itemIndex == -1) {
                return sErrValue;
            }

            ItemImpl item = field.getItem(itemIndex);

            m_workItems.add(item);
        }

        return findBodyEntry(summary, m_workFields, m_workItems);
    }

    public Value findBodyEntry(Summary summary, PivotField.Array fields,
            ItemImpl.Array items) {
        // Verify that all the fields are in the page, row or column area
        PageArea pageArea = getPageArea();
        RCArea rowArea = getRowArea();
        RCArea columnArea = getColumnArea();

        // Without a summary the lookup works only when the data area has exactly one.
        if (summary == null) {
            DataArea dataArea = getDataArea();

            if (dataArea.getSummaryCount() != 1) {
                return sErrValue;
            }

            summary = dataArea.getSummary(0);
        }

        // Every given field must be in the page, row or column area; a field in the data area or
        // not placed fails.
        for (int i = 0; i < fields.getSize(); i++) {
            PivotField field = fields.get(i);
            AreaImpl area = field.getArea();

            if (area != pageArea && area != rowArea && area != columnArea) {
                return sErrValue;
            }
        }

        // The page area vets the fields and items next; a refusal returns the error Value.
        if (!pageArea.checkGetPivotDataFields(fields, items)) {
            return sErrValue;
        }

        // Actually locate the body entry of interest
        int rowIndex = rowArea.getLineItemIndex(summary, fields, items);
        int colIndex = columnArea.getLineItemIndex(summary, fields, items);

        // Both indexes are offsets from the first data cell. Example: first data row 5 and column
        // 2 with row index 3 and column index 1 read cell (8, 3).
        if (rowIndex > -1 && colIndex > -1) {
            Value result = m_sheet.getCell(m_firstDataRow + rowIndex,
                    m_firstDataColumn + colIndex);
            // A cell with no object reads as the shared empty Value rather than null.
            if (result == null) {
                result = sEmptyValue;
            }
            return result;
        } else {
            return sErrValue;
        }
    }

    /**
     * Resolves a name-based reference through a pooled name source and writes the answer into
     * result: no entry sets the same error code as sErrValue, an empty entry becomes 0.0, anything
     * else is copied. A name that does not parse returns the shared error Value instead of result.
     * The name source goes back to the pool in finally.
     */
    public Value findBodyEntry(CharBuffer name, Value result) {
        PTNameSource nameSource = getPTNameSource(false);

        try {
            if (!nameSource.parseItems(name)) {
                return sErrValue;
            }

            Value data = nameSource.findBodyEntry();
            if (data == null) {
                result.setError((short) 4);
            } else if (data.isEmpty()) {
                result.setValue(0.0);
            } else {
                result.copy(data);
            }

            return result;
        } finally {
            releaseNameSource(nameSource);
        }
    }

    /**
     * Takes a name source from the pool and sets it up for field names or for items; item parsing
     * also considers summaries and treats numbers as names.
     */
    public PTNameSource getPTNameSource(boolean forFieldName) {
        PTNameSource nameSource = getSetPTNameSource(null);

        nameSource.clear();
        nameSource.setIsDoingFields(forFieldName);
        nameSource.setConsiderSummary(!forFieldName);
        nameSource.setProcessNumberAsName(!forFieldName);

        return nameSource;
    }

    /**
     * Pushes the source back onto the pool and clears it; a caller must not use it afterwards,
     * since another caller can take it.
     */
    public void releaseNameSource(PTNameSource nameSource) {
        getSetPTNameSource(nameSource);
        nameSource.clear();
    }

    public BuilderNameSource getBuilderNameSource() {
        return new BuilderNameSourceImpl(this);
    }

    /**
     * Pool of name sources kept as a linked stack. With null it pops the top source, or makes a
     * new one when the stack is empty; with a source it pushes that source back and returns null.
     * synchronized keeps pops and pushes from different threads from interleaving.
     */
    synchronized PTNameSource getSetPTNameSource(PTNameSource returnSource) {
        PTNameSource result;

        if (returnSource == null) {
            // grab possesion of the shared name source
            result = m_nameSourceList;

            if (m_nameSourceList == null) {

                result = new PTNameSource(this);

            } else {
                m_nameSourceList = m_nameSourceList.getNext();
            }

            return result;
        }

        // Return possesion of the shared name source
        returnSource.setNext(m_nameSourceList);
        m_nameSourceList = returnSource;

        return null;
    }

    /**
     * Name text of the calculated item rule at itemIndex.
     */
    CharBuffer getCalcItemNameText(int itemIndex) {
        return getCache().getItemRule(itemIndex).getNameText(this);
    }

    /**
     * Uses a pooled source as it comes, without the flag setup of getPTNameSource, and returns it
     * to the pool in finally.
     */
    CharBuffer getCalcItemFormulaText(int itemIndex, BasicLocaleInfo localeInfo) {
        PTNameSource nameSource = getSetPTNameSource(null);

        try {
            return getCache().getItemRule(itemIndex).getFormulaItem()
                    .getFormulaText(nameSource, localeInfo);
        } finally {
            releaseNameSource(nameSource);
        }
    }

    /**
     * Writes a listing of the cache's field formulas and item formulas to a new sheet inserted at
     * this sheet's index: a title row, column headers, numbered rows and four note lines at the
     * end, then bold titles and underlined header rows.
     */
    public Sheet listFormulas() throws F1Exception {
        PTNameSource nameSource = getSetPTNameSource(null);
        Sheet sheet;
        int row;

        int index = m_sheet.getSheetNumber();

        m_book.insertSheets(index, 1);
        sheet = m_book.getSheet(index);

        sheet.setText(0, 0, com.f1j.ss.pivot.pvt.Resources.getResources(
                getGroup()).getString(1073741833));
        sheet.setText(1, 0, com.f1j.ss.pivot.pvt.Resources.getResources(
                getGroup()).getString(1073741835));
        sheet.setText(1, 1, com.f1j.ss.pivot.pvt.Resources.getResources(
                getGroup()).getString(1073741836));
        sheet.setText(1, 2, com.f1j.ss.pivot.pvt.Resources.getResources(
                getGroup()).getString(1073741838));

        // Field formulas start at row 2, below the title row and the header row.
        row = 2;

        try {
            final CacheImpl cache = getCache();

            for (int i = 0; i < cache.getFieldFormulaCount(); i++) {
                sheet.setText(row, 0, Integer.toString(i + 1));
                sheet.setText(row, 1, cache.getFieldFormula(i)
                        .getName().toString());
                sheet.setText(row++, 2, cache.getFieldFormula(i)
                        .getFormulaText(nameSource).toString());
            }

            // One blank row, then the item formula title row, whose index is kept for formatting.
            row++;

            int cacheItemRuleHeaderRowIndex = row;

            sheet.setText(row, 0, com.f1j.ss.pivot.pvt.Resources
                    .getResources(getGroup()).getString(1073741834));

            row++;

            sheet.setText(row, 0, com.f1j.ss.pivot.pvt.Resources
                    .getResources(getGroup()).getString(1073741835));
            sheet.setText(row, 1, com.f1j.ss.pivot.pvt.Resources
                    .getResources(getGroup()).getString(1073741837));
            sheet.setText(row++, 2, com.f1j.ss.pivot.pvt.Resources
                    .getResources(getGroup()).getString(1073741838));

            for (int i = 0; i < cache.getItemFormulaCount(); i++) {
                sheet.setText(row, 0, Integer.toString(i + 1));
                sheet.setText(row, 1, getCalcItemNameText(i).toString());
                sheet.setText(row++, 2, getCalcItemFormulaText(i,
                        getGroup().getBasicLocaleInfo()).toString());
            }

            // Two rows below the last item formula come the notes, in column 1 on rows row, row +
            // 1, row + 3 and row + 4.
            row += 2;
            sheet.setText(row, 0, com.f1j.ss.pivot.pvt.Resources
                    .getResources(getGroup()).getString(1073741839));

            sheet.setText(row, 1, com.f1j.ss.pivot.pvt.Resources
                    .getResources(getGroup()).getString(1073741840));
            sheet.setText(row + 1, 1, com.f1j.ss.pivot.pvt.Resources
                    .getResources(getGroup()).getString(1073741841));
            sheet.setText(row + 3, 1, com.f1j.ss.pivot.pvt.Resources
                    .getResources(getGroup()).getString(1073741842));
            sheet.setText(row + 4, 1, com.f1j.ss.pivot.pvt.Resources
                    .getResources(getGroup()).getString(1073741843));

            // The same format object is reused: bold stays on when italic is turned off, so the
            // two header rows end bold with a medium bottom border while the three titles are bold
            // italic.
            CellFormat format = new CellFormat(m_book);

            format.setFontBold(true);
            format.setFontItalic(true);
            format.setCellFormats(sheet, 0, 0, 0, 0);
            format
                    .setCellFormats(sheet, cacheItemRuleHeaderRowIndex, 0,
                            cacheItemRuleHeaderRowIndex, 0);
            format.setCellFormats(sheet, row, 0, row, 0);

            format.setFontItalic(false);
            format.getBorderFormat().setStyleAndColor(BorderFormat.eBorderBottom, BorderStyleImpl.MEDIUM,UIColor.windowText);
            format.setCellFormats(sheet,
                    cacheItemRuleHeaderRowIndex + 1, 0,
                    cacheItemRuleHeaderRowIndex + 1, 2);
            format.setCellFormats(sheet, 1, 0, 1, 2);

            // Sizes column 0 to fit its contents.
            sheet.setColWidthAuto(0, 0, 1, 0, false);
            return sheet;
        } finally {
            releaseNameSource(nameSource);
        }
    }

    /**
     * Finds the field by name in m_fields slots directly and deletes its calculated cache field
     * from the cache; the name must belong to a calculated pivot field.
     */
    void deleteCalcField(CharBuffer name) throws F1Exception {
        PivotField.Array fields = m_fields;
        int index = fields.findByName(name);

        assert index >= 0;
        assert fields.get(index) instanceof FieldImpl;

        CalcField calcField = (CalcField) ((FieldImpl) fields.get(index))
                .getCacheField();

        getCache().deleteCalcField(calcField);
    }

    /**
     * Adds a calculated field to the cache and makes sure its pivot field is in the data area. A
     * null or empty name gets the first free generated name. The pooled name source is returned in
     * finally.
     */
    FieldImpl putCalculatedField(CharBuffer name, CharBuffer formula,
            BasicLocaleInfo localeInfo) throws F1Exception {
        PTNameSource nameSource = getSetPTNameSource(null);

        try {
            if (name == null || name.length() == 0) {
                String parameterizedCalcFieldName = com.f1j.ss.pivot.pvt.Resources
                        .getResources(getBook().getGroup()).getString(
                                1073741824);

                name = createParameterizedFieldName(parameterizedCalcFieldName);
            }

            getCache().putCalculatedField(name, formula, nameSource,
                    localeInfo);

            // Get the field to be sure it is within the data area.
            FieldImpl calcField = getField(findField(name));

            // A field not yet summarized is appended to the data area and a full rebuild is
            // queued.
            if (!calcField.isInDataArea()) {
                getDataArea().insertField(null, calcField, -1, true);
                invalidate();
            }
            return calcField;
        } finally {
            releaseNameSource(nameSource);
        }
    }

    /**
     * Fills the parameterized name with 1, 2, 3 and so on until it matches no entry in m_fields,
     * the data field included. Example: with the names for 1 and 2 in use, the third attempt is
     * returned.
     */
    CharBuffer createParameterizedFieldName(String parameterizedName) {
        StringComparator comparator = getStrComparator();
        CharBuffer result = new CharBuffer();

        // try increasing numbers until the name matches no existing field
        next: for (int i = 1;; i++) {
            result.init(Resources.formatString(parameterizedName, Integer
                    .toString(i)));

            CharBuffer temp;

            // Any match jumps to the next number through the labeled continue.
            for (int k = 0, sizek = m_fields.getSize(); k < sizek; k++) {
                PivotField pivotField = m_fields.get(k);
                temp = pivotField.getName();
                if (comparator.compare(result.getChars(), result.length(), temp
                        .getChars(), temp.length(), true) == 0) {
                    continue next;
                }
            }

            return result;
        }
    }

    /**
     * Computes one sort value per derived item of fieldImpl. Visible records are accumulated into
     * valField with the given function, calculated items and fields are evaluated, then each
     * item's sort value is written to result, which must have room for every derived item.
     */
    void generateValues(FieldImpl fieldImpl, CacheField valField, int function,
            double[] result) throws DataConflictException {
        assert result.length >= fieldImpl.getCacheField().getNumDerivedItems();

        final CacheField valFieldFinal = valField;

        assert ((new Debug.AssertBlock() {
            protected void run() {
                int cacheFieldIndex = 0;
                for (; cacheFieldIndex < getCache().getFieldCount(); cacheFieldIndex++) {
                    CacheField cacheField = getCache().getField(
                            cacheFieldIndex);

                    if (valFieldFinal == cacheField) {
                        break;
                    }
                }

                assert cacheFieldIndex < getCache().getFieldCount();
            }
        }).result());

        Accumulator accum = new Accumulator(this);

        accum.resetVector(valField, function);
        // Legacy indexes are reset to positions first so the record slots below line up.
        resetIndexes();

        CacheRecord list = new CacheRecord();

        list.setSize(getFieldCount(), true);

        CacheImpl cache = getCache();
        int numRecords = cache.getNumRecords();
        final CacheImpl cacheFinal = cache;

        // Each record is assembled as in rebuildLineItems, and a visible one is added to the
        // accumulator under fieldImpl's derived item for that record.
        for (int i = 0; i < numRecords; i++) {
            for (int j = cache.getFieldCount(); --j >= 0;) {
                CacheField field = getCache().getField(j);
                CacheItem item = field.getDerivedRecord(i);

                list.setObject(field.getLegacyNewIndex(), item);
            }

            if (isVisible(list)) {
                assert ((new Debug.AssertBlock() {
                    protected void run() {
                        for (int k = cacheFinal.getFieldCount(); --k >= 0;) {
                            CacheField field = cacheFinal.getField(k);
                            field.releaseItem();
                        }
                    }
                }).result());

                CacheField cacheField = fieldImpl.getCacheField();
                CacheItem derived = cacheField.getDerivedRecord(i);

                accum.accumulate(derived.getLegacyNewIndex(), 0, i);
            } else {
                assert ((new Debug.AssertBlock() {
                    protected void run() {
                        for (int k = cacheFinal.getFieldCount(); --k >= 0;) {
                            CacheField field = cacheFinal.getField(k);
                            field.releaseItem();
                        }
                    }
                }).result());
            }
        }

        if (cache.getItemFormulaCount() > 0) {
            // check for calculated items
            if (!(fieldImpl.getAutoShowField().getBase().getCacheField() instanceof CalcField)) {
                // Calculated items are evaluated one at a time through a temporary rule whose
                // filter holds only the current item; the filter is emptied again after each.
                CacheField cacheField = fieldImpl.getCacheField();
                Rule rule = Rule.createCalculatedItemsRule(cache);
                ItemFilter itemFilter = new ItemFilter(rule, valField, true);

                itemFilter.setApplyFlags(1);

                rule.addFilter(itemFilter);

                RulesEngine.LastRelevantEvaluator evaluator = cache
                        .getForulaRulesEvaluator(this);

                for (int i = 0; i < cacheField.getNumDerivedItems(); i++) {
                    CacheItem calcItem = cacheField.getDerivedItem(i);
                    if (calcItem.isCalculated()) {
                        itemFilter
                                .addItem((CacheString) calcItem);
                        // Retreive the relevant item rule
                        final Rule itemRule = evaluator.getForRule(rule);

                        // don't want to be tracking circular refs when
                        // getting values for histogram function
                        getDataArea().setIsCurrentFormulasCircular(false);

                        // Circular reference tracking is switched off before each evaluation and
                        // the error flag cleared afterwards, so these values raise no circular
                        // reference report.
                        accum.setCalcItemEntry(i, 0, itemRule, -1,
                                fieldImpl, 3);

                        itemFilter.removeItem(0);
                    }
                }

                setCircularReferenceError(false);
            }
        }

        int numDerivedItems = fieldImpl.getCacheField().getNumDerivedItems();
        // A calculated sort field has its formula evaluated for every derived item before the sort
        // values are read.
        CacheField cacheField = fieldImpl.getAutoSortField() == null ? fieldImpl
                .getCacheField()
                : fieldImpl.getAutoSortField().getBase().getCacheField();

        if (cacheField instanceof CalcField) {
            final CalcField calcField = (CalcField) cacheField;

            Formula.Field calcFieldFormula = calcField.getFormula();

            for (int i = 0; i < numDerivedItems; i++) {
                accum.calculateFieldEntry(i, 0, calcFieldFormula, null, 3);
            }
        }

        // The auto sort field's base cache field index selects the accumulated column; fieldImpl
        // is expected to have an auto sort field at this point.
        for (int i = 0; i < numDerivedItems; i++) {
            double d = accum.computeSortValues(i, 0, fieldImpl
                    .getAutoSortField().getBase().getCacheField()
                    .getLegacyNewIndex(), function, fieldImpl
                    .wantAutoSortAscending());

            result[i] = d;
        }
    }

    /**
     * Supplies format rules for a selected range: nothing before the page area has layout info,
     * one whole-table rule when the range covers the bounding region, and per-area rules when it
     * only overlaps.
     */
    public void getRules(RangeImpl rangeImpl, TAreaConst areaConst) {
        if (getPageArea().getLayoutInfo(0) == null) {
            return; // we're not ready yet
        }
        final Region boundingRegion = getRegion();

        if (areaConst.contains(boundingRegion)) {
            rangeImpl.addRule(Rule.createPivotRangeRule(this));
        } else if (boundingRegion.intersects(areaConst.getRow1(), areaConst
                .getCol1(), areaConst.getRow2(), areaConst.getCol2())) {
            // Now have the areas push the rules
            m_rowArea.getRules(rangeImpl, areaConst);
            m_columnArea.getRules(rangeImpl, areaConst);
            m_dataArea.getRules(rangeImpl, areaConst);
            m_pageArea.getRules(rangeImpl, areaConst);
        }
    }

    /**
     * Throws eInvalidPivotRange when the cache is not valid.
     */
    void checkIsValidPivotRange() throws InvalidPivotRangeException {
        if (isInvalidPivotRange()) {
            throw new InvalidPivotRangeException (
                    InvalidPivotRangeException.eInvalidPivotRange);
        }
    }

    /**
     * Decides whether column field rows are counted above the data. The classic style or more than
     * one column field says yes. Otherwise, with the data field defaulting to the column area, yes
     * needs exactly one column field and at most one summary; with another default area, yes needs
     * several summaries or any column field. Example: report style, data in columns, 1 column
     * field and 2 summaries give false.
     */
    boolean wantsClassicLayout() {
        int numDataFields = getDataArea().getSummaryCount();
        int numColumnFields = getColumnArea().getFieldCount();
        boolean wantsClassicLayout = m_autoFormat.isClassic()
                || numColumnFields > 1;

        if (!wantsClassicLayout) {
            if (getDataDefaultArea() == getColumnArea()) {
                wantsClassicLayout = numDataFields <= 1 && numColumnFields == 1;
            } else {
                wantsClassicLayout = numDataFields > 1 || numColumnFields > 0;
            }
        }

        return wantsClassicLayout;
    }

    /**
     * The pivot group's listener decides; the next two methods ask it the same way about large
     * tables and overwriting values.
     */
    boolean allowPageItemRename(String oldName, String newName) {
        return getBook().getPivotGroupImpl().onPageItemRename(oldName, newName);
    }

    boolean allowLargePivotRange() {
        return getBook().getPivotGroupImpl().onPivotRangeTooLarge();
    }

    boolean allowValueOverwrite() {
        return getBook().getPivotGroupImpl().onValueOverwrite();
    }

    /**
     * Reports the error through the pivot group's error handler.
     */
    void handleCircularReferenceError() throws F1Exception {
        getBook().getPivotGroupImpl().onError(
                ErrorListener.EType.eCircularReference);
    }

    void handleTooManyItemsError() throws F1Exception {
        getBook().getPivotGroupImpl()
                .onError(ErrorListener.EType.eTooManyItems);
    }

    /**
     * Notifies the pivot group that this table changed.
     */
    void fireChanged() throws F1Exception {
        getBook().getPivotGroupImpl().onChanged(this);
    }

    // called after refresh to make sure we reorder the field array
    // based on the order of the cache fields, and delete any
    // pivot field for which the corresponding cache field no
    // longer exists.
    private void reorderCreateAndDeleteFields() throws F1Exception {
        // Puts each field at the slot matching its cache field's legacy index and removes fields
        // still flagged unused. Working from the last index, a misplaced field is swapped into its
        // target slot and the displaced field is handled next, until the field at i belongs there.
        // Example: fields C, A, B with targets 2, 0, 1: at i = 2, B goes to 1 and A to 2, then A
        // goes to 0 and C to 2, giving A, B, C.
        int i = getFieldCount();

        while (--i >= 0) {
            FieldImpl fieldImpl = getField(i);

            // Fields that onCacheChanged did not mark as used are removed.
            if (fieldImpl.isUnusedIndexFlag()) {
                removeField(fieldImpl);
                continue;
            }

            CacheField cacheField = fieldImpl.getCacheField();

            if (cacheField.getLegacyNewIndex() != i) {
                do {
                    int oldIndex = cacheField.getLegacyNewIndex();
                    FieldImpl otherField = getField(oldIndex);

                    m_fields.setObject(oldIndex + 1, fieldImpl);
                    m_fields.setObject(i + 1, otherField);

                    // A displaced field that is unused is removed instead of placed, which ends
                    // this chain.
                    if (otherField.isUnusedIndexFlag()) {
                        removeField(otherField);
                        break;
                    }

                    fieldImpl = otherField;
                    cacheField = fieldImpl.getCacheField();
                } while (cacheField.getLegacyNewIndex() != i);
            }
        }

        // Lets the field array reset its new indexes to positions once everything is placed.
        m_fields.setNewIndexToIdentity();
    }

    /**
     * Makes field names unique by appending numbers starting at 2. Each field tries its own name,
     * then name2, name3 and so on, until no other field's name compares equal, and is renamed only
     * when a suffix was needed. Example: with two fields named Sales, the first becomes Sales2 and
     * the second then keeps Sales, since the first no longer matches.
     */
    private void nameConflictResolution() {
        final Group group = getGroup();

        for (int i = 0, n = getFieldCount(); i < n; i++) {
            FieldImpl fieldImpl = getField(i);
            int j = 0;

            for (;;) {
                CharBuffer newName = new CharBuffer(fieldImpl.getName());

                if (j++ > 0) {
                    newName.append(j);
                }

                int k = 0;
                int size = n;
                CharBuffer otherName;

                while (k < size) {
                    if (k != i) {
                        FieldImpl otherField = getField(k);
                        otherName = otherField.getName();
                        if (newName.compare(group, otherName, true) == 0) {
                            break;
                        }
                    }
                    k++;
                }
                if (k >= n) {
                    if (j >= 2) {
                        fieldImpl.setName(newName);
                    }
                    break;
                }
            }
        }
    }

    // start CacheListener interface implementation

    public void onCacheChanged(final CacheImpl sender) {
        // Rebuilds the field list after the cache changes: every field is flagged unused, each
        // cache field then gets an existing or new pivot field that is refreshed and flagged used,
        // and reorderCreateAndDeleteFields drops the rest and restores cache order. Names are made
        // unique, the data area adjusts and a full rebuild is queued; exceptions are only
        // asserted.
        try {
            m_reportEventMediator.setSource(getBook().getReportEventManager());
            // first mark all the field indexes in the pivot range as unused
            m_fields.setNewIndexToUnused();
            setCache(sender);

            int fieldCount = getCache().getFieldCount();

            for (int i = 0; i < fieldCount; i++) {
                CacheField cacheField = getCache().getField(i);

                FieldImpl fieldImpl = findField(cacheField);

                if (fieldImpl == null) {
                    fieldImpl = factory(cacheField);
                } else {
                    fieldImpl.updateItems(false);
                }
                fieldImpl.setUsed();
            }

            reorderCreateAndDeleteFields();
            nameConflictResolution();
            getDataArea().fixupAfterRefresh();
            invalidate();
        } catch (F1Exception e) {
            assert logExceptionAndAssert(e);
        }
    }

    /**
     * Marks which cache fields this table needs. A field placed outside the data area flags its
     * cache field as used unless that cache field is a label field group, and a pivot field with
     * items flags its cache field as having referenced items; fields already flagged are left as
     * they are.
     */
    public void onFindUsedFields(CacheImpl cacheImpl) {
        setCache(cacheImpl);
        for (int i = 0, j = getCache().getFieldCount(); i < j; i++) {
            CacheField cacheField = getCache().getField(i);
            FieldImpl fieldImpl = findField(cacheField);

            if (fieldImpl == null) {
                continue;
            }

            if (!cacheField.isUsedInPivotRange()) {
                AreaImpl areaImpl = fieldImpl.getArea();

                if (areaImpl != null && areaImpl != getDataArea()) {
                    cacheField.setIsUsedInPivotRange(!fieldImpl
                            .getCacheField().isLabelFieldGroup());
                }
            }

            if (cacheField.hasReferencedItems()) {
                continue;
            }

            int n = fieldImpl.getNumItems();

            if (n > 0) {
                cacheField.setHasReferencedItems(true);
            }
        }
    }

    /**
     * Deletes from every field the calculated items whose cache items are flagged unused, then
     * queues a full rebuild. The loop bound is the cache field count and pivot fields are read by
     * the same index.
     */
    public void onCalcItemDeleted() {
        for (int i = 0; i < getCache().getFieldCount(); i++) {
            FieldImpl fieldImpl = getField(i);
            int j = fieldImpl.getNumItems();

            while (j-- > 0) {
                ItemImpl item = fieldImpl.getItem(j);
                CacheItem cacheItem = item.getCacheItem();
                // Walks items from the last so a deletion does not shift those still to visit.
                if (item.isCalcItem() && cacheItem.isUnusedIndexFlag()) {
                    fieldImpl.deleteItem(item);
                }
            }
        }

        invalidate();
    }

    /**
     * Before a label grouping: if the grouped field is not placed, it goes to the front of the
     * first related child's area whose type is not 3; then every parent field above it is removed
     * from the table.
     */
    public void onStartGroup(CacheField group) {
        try {
            FieldGroup fieldGroup = group.getFieldGroup();
            if (fieldGroup instanceof LabelFieldGroup) {
                FieldImpl parentPivotField = findField(group);
                AreaImpl area = parentPivotField.getArea();

                if (area == null) {
                    CacheField child = fieldGroup.getRelated();
                    // Follows the child chain until a child sits in an area whose type is not 3;
                    // area is reset to null on each miss, so it ends null when none is found.
                    while (child != null) {
                        area = findField(child).getArea();
                        if (area != null && area.getType() != 3) {
                            break;
                        }
                        child = child.getFieldGroup().getChild();
                        area = null;
                    }
                    if (area != null) {
                        area.insertField(null, parentPivotField, 0);
                    }
                }
                CacheField parent = fieldGroup.getParent();
                while (parent != null) {
                    removeField(findField(parent));
                    parent = parent.getFieldGroup().getParent();
                }
            }
        } catch (F1Exception e) {
            assert logExceptionAndAssert(e);
        }
    }

    /**
     * After grouping: for a label group placed in an area whose type is not 3, each parent is
     * inserted at the front of that area, nearest first, so the topmost ends first, and a full
     * rebuild is queued. For text groups, a parent outside the row and column areas is moved into
     * the group field's area at the group field's index and its text group items are updated.
     */
    public void onFinishGroup(CacheField group) {
        try {
            FieldGroup fieldGroup = group.getFieldGroup();
            if (fieldGroup instanceof LabelFieldGroup) {
                CacheField parent = fieldGroup.getParent();
                FieldImpl parentPivotField = findField(group);
                assert parentPivotField != null;
                AreaImpl area = parentPivotField.getArea();
                if (area != null && area.getType() != 3) {
                    while (parent != null) {
                        FieldImpl field = findField(parent);
                        area.insertField(null, field, 0);
                        parent = parent.getFieldGroup().getParent();
                    }
                }
                invalidate();
            } else if (fieldGroup != null) {
                assert fieldGroup instanceof BaseTextFieldGroup
                        || fieldGroup instanceof TextFieldGroup;
                CacheField parent = fieldGroup.getParent();

                if (parent != null) {
                    FieldImpl pivotField = findField(group);
                    FieldImpl parentPivotField = findField(parent);

                    assert pivotField != null;
                    assert parentPivotField != null;

                    AreaImpl parentArea = parentPivotField.getArea();
                    if (!(parentArea instanceof RCArea)) {
                        AreaImpl area = pivotField.getArea();

                        if (area != null) {
                            int index = area.getFieldIndex(pivotField);
                            area
                                    .insertField(parentArea, parentPivotField,
                                            index);
                            parentPivotField.updateTextGroupItems();
                        }

                        assert area != null;
                    }
                }
            }
        } catch (F1Exception e) {
            assert logExceptionAndAssert(e);
        }
    }

    /**
     * After ungrouping: a placed date or text group field is swapped for the field it was built
     * from, at the same position, unless that field is already placed. For text groups the
     * replacement is the base field, or its group parent when the base is itself grouped. The
     * exception here is logged even with assertions off.
     */
    public void onFinishUngroup(CacheField group) {
        try {
            FieldGroup fieldGroup = group.getFieldGroup();
            if (fieldGroup instanceof DateFieldGroup) {
                FieldImpl pivotField = findField(group);
                assert pivotField != null;
                AreaImpl area = pivotField.getArea();
                if (area == null) {
                    return;
                }

                CacheField origField = group.getBase();
                if (origField == null) {
                    return;
                }
                FieldImpl origPivotField = findField(origField);
                if (origPivotField.getArea() != null) {
                    return;
                }
                int index = pivotField.getPosition();

                area.removeField(pivotField);
                area.insertField(null, origPivotField, index);
            } else if (fieldGroup instanceof TextFieldGroup) {
                FieldImpl pivotField = findField(group);
                assert pivotField != null;
                AreaImpl area = pivotField.getArea();
                if (area == null) {
                    return;
                }

                CacheField origField = group.getBase();
                CacheField groupField = null;
                if (!origField.isGrouped()) {
                    groupField = origField;
                } else {
                    CacheField parent = origField.getFieldGroup().getParent();
                    groupField = parent == null ? origField : parent;
                }
                FieldImpl origPivotField = findField(groupField);
                if (origPivotField.getArea() != null) {
                    return;
                }

                int index = pivotField.getPosition();

                area.removeField(pivotField);
                area.insertField(null, origPivotField, index);
            }
        } catch (F1Exception e) {
            logExceptionAndAssert(e);
        }
    }

    /**
     * Vetoes a name already used by a pivot field or by a summary.
     */
    public void onCheckFieldName(CharBuffer name) throws F1Exception {
        if (findField(name) >= 0) {
            throw (new PropertyVetoException());
        }
        if (getDataArea().findSummary(name.toString()) != null) {
            throw (new PropertyVetoException());
        }
    }

    /**
     * Number format for a summary. For a calculated field the referenced fields are scanned: those
     * without their own format or using the book default are skipped, one distinct format among
     * the rest is used, two different ones fall back to the book default, and none also gives the
     * book default. Example: formats F, default, F give F; F and G give the book default.
     */
    ValueFormat getSummaryValueFormat(FieldImpl summaryField) {
        if (summaryField.isCalcField()) {
            ValueFormat result = null;
            ValueFormat bookValueFormat = getBook().getDefaultValueFormat();
            CalcField calcField = (CalcField) summaryField.getCacheField();

            PTName.Array names = calcField.getFormula().getNames();
            assert names != null;

            for (int c = 0; c < names.getSize(); c++) {
                PTName name = names.get(c);

                if (name.isNameError()) {
                    continue;
                }

                FieldImpl field = getField(name.getField()
                        .getLegacyNewIndex());
                ValueFormat fieldValueFormat = field.getValueFormat();

                if (fieldValueFormat == null
                        || fieldValueFormat == bookValueFormat) {
                    continue;
                }
                if (result == null) {
                    result = fieldValueFormat;
                } else if (result != fieldValueFormat) {
                    result = bookValueFormat;
                    break;
                }
            }
            return result == null ? bookValueFormat : result;
        } else {
            return summaryField.getValueFormat();
        }
    }

    /**
     * Column width adjustment is handed to the column area.
     */
    void adjustDataAreaColumnWidths(int[] widths) {
        getColumnArea().adjustSizes(widths);

    }

    /**
     * Writes a date-time number with a standard format picked from its value: below 1 takes the
     * branch the comment calls time, a whole number the no-time branch, anything else the
     * date-and-time branch. Example: 0.25, 45000 and 45000.5 take the three branches in order.
     */
    private void setDateTime(int r, int c, double d, SheetImpl sheet) {
        ValueFormat format;
        if (d < 1) {
            // Time
            format = getBook().getStyleSheetImpl().getStandardValueFormat(19);
        } else if (Math.IEEEremainder(d, 1) == 0) {
            // No Time
            format = getBook().getStyleSheetImpl().getStandardValueFormat(14);
        } else {
            // both Date and time are in.
            format = getBook().getStyleSheetImpl().getStandardValueFormat(22);
        }
        Cell cell = sheet.newCell(r, c, false, true, true);
        com.f1j.ss.styles.Format cellFormat = cell.getFormat();
        // The cell's format is cloned, given the value format and registered with the book before
        // the value is set.
        cellFormat = cellFormat.clone(getBook().getNullCopyInfo());
        cellFormat.setValueFormat(format);
        cell.setFormat(getBook().newFormat(cellFormat));
        cell.setValue(d);
    }

    /**
     * Resolves each field's stored auto sort and auto show indexes into data area summaries; an
     * index of -1 clears the link.
     */
    private void updateAutoFields() {
        DataArea dataArea = getDataArea();
        int index;

        for (index = getFieldCount(); --index >= 0;) {
            FieldImpl field = getField(index);

            int sortIndex = field.getAutoSortFieldIndex(false);
            int showIndex = field.getAutoShowFieldIndex(false);

            field
                    .setAutoSortField(sortIndex == -1 ? null : dataArea
                            .getSummary(sortIndex));
            field
                    .setAutoShowField(showIndex == -1 ? null : dataArea
                            .getSummary(showIndex));
        }
    }

    /**
     * Returns the range owning a table anchor, or null for a null anchor.
     */
    public static PivotRangeImpl fromAnchor(com.f1j.ss.Anchor anchor) {
        return anchor == null ? null : ((Anchor) anchor).getPivotRange();
    }

    boolean isInvalidPivotRange() {
        return !getCache().isValidCache();
    }

    /**
     * Builds [book]sheet!name from the book, sheet and range names.
     */
    public String getFullyQualifiedName() {
        return "[" + m_book.getName() + "]" + m_sheet.getName() + "!"
                + getName();
    }

    /**
     * Anchor for the whole table, page fields included. It carries sheet moves into m_bounds,
     * refuses partial edits and shears, clones the whole range when copied, and keeps the body
     * anchor in step on offset, insert and delete.
     */
    public class Anchor extends AreaAnchorEx {
        /**
         * Built from m_bounds, which are still 0 at construction; updateRanges later sets the real
         * corners.
         */
        Anchor(SheetImpl sheet) {
            super(sheet, m_bounds.getRow1(), m_bounds.getCol1(), m_bounds
                    .getRow2(), m_bounds.getCol2(), ePivotRange, 62);
        }

        /**
         * Cloning the anchor clones the whole range, registers the copy with its sheet and returns
         * the copy's anchor; this path is not used for undo.
         */
        protected Const _clone(CopyInfo info) {
            // Deriving classes can override _clone to make the proper
            // type of this class. E.g. PivotRangeImpl.Anchor.
            // clone() calls _clone() and then calls _sharedCopy.
            com.f1j.ss.CopyInfo srcInfo = (com.f1j.ss.CopyInfo) info;

            assert !info.isUndo();

            PivotRangeImpl copy = (PivotRangeImpl) PivotRangeImpl.this
                    .clone(srcInfo);
            copy.getSheet().addPivotRange(copy);

            return copy.m_anchor;
        }

        /**
         * Moves with the cells only for clipboard code 7.
         */
        public boolean copiesWithCells(short clipboard) {
            return clipboard == 7;
        }

        /**
         * Dies when the deletion flags include the value 4 as a bit, except while clearCells is
         * running.
         */
        public boolean diesWithCells(short deletedWhat) {
            return !m_isClearingCells
                    && (deletedWhat & 4) != 0;
        }

        /**
         * Rejects partial changes: type 0 passes only with what 4, type 2 passes with what 1 and
         * otherwise falls through to type 1, which passes only while clearCells runs; other types
         * pass.
         */
        public void checkPartialChange(com.f1j.ss.Anchor.Params params)
                throws DataConflictException {
            switch (params.getType()) {
            case 0:
                if (params.getWhat() != 4) {
                    throw new DataConflictException(
                            DataConflictException.ePartialChange);
                }
                break;

            case 2:
                if (params.getWhat() == 1) {
                    break;
                }
                // fall through

            case 1:
                if (!m_isClearingCells) {
                    throw new DataConflictException(
                            DataConflictException.ePartialChange);
                }
                break;

            default:
                break;
            }
        }

        /**
         * Any shear of the table is refused.
         */
        public void checkShear(com.f1j.ss.Anchor.Params params)
                throws com.f1j.ss.DataConflictException {
            throw (new DataConflictException(
                    DataConflictException.ePartialChange));
        }

        public PivotRangeImpl getPivotRange() {
            return PivotRangeImpl.this;
        }

        /**
         * Called when the sheet moves or resizes the anchor. The body's new top-left is the
         * anchor's top-left plus the page rows and their blank row, m_bounds is shifted by the
         * difference and a relayout is queued. Example: anchor row1 now 10, 2 page rows, old
         * bounds row1 5 give a shift of 10 + 3 - 5 = 8, so row1 becomes 13.
         */
        protected void onChanged() {
            assert PivotRangeImpl.this.getBook().hasLock();

            // The change came from updateRanges itself; feeding it back would shift the bounds a
            // second time.
            if (m_updatingRanges) {
                return;
            }

            int numPageFields = PivotRangeImpl.this.getNumPageFieldRows();
            TArea tableArea = m_tempArea;

            tableArea.copy(PivotRangeImpl.this.getBounds());
            tableArea
                    .add(
                            (getRow1()
                                    + (numPageFields == 0 ? 0
                                            : numPageFields + 1) - tableArea
                                    .getRow1()), getCol1()
                                    - tableArea.getCol1());
            PivotRangeImpl.this.setBounds(tableArea);
            PivotRangeImpl.this.invalidate(kValidateLayout);
        }

        protected void onDie() {
            PivotRangeImpl.this.die(false);
        }

        /**
         * Moves the bounds, the body anchor and the page area by the same amount as this anchor.
         */
        public void offset(int byRow, int byCol) {
            super.offset(byRow, byCol);
            m_bounds.add(byRow, byCol);
            m_bodyAnchor.offset(byRow, byCol);
            PivotRangeImpl.this.getPageArea().onAnchorOffset(byRow, byCol);
        }

        /**
         * Returns the matching anchor of this range's destination copy; used only between sheets
         * or during undo.
         */
        public com.f1j.ss.Anchor getClonedAnchor(CopyInfo info) {
            com.f1j.ss.CopyInfo copyInfo = (com.f1j.ss.CopyInfo) info;

            // We better be copying between sheets or an undo/redo operation.
            assert copyInfo.isCopyBetweenSheets() || copyInfo.isUndo();
            return ((PivotRangeImpl) PivotRangeImpl.this.getDstCopy(info)).m_anchor;
        }

        /**
         * Deletes the body anchor before the table anchor; insertAnchor below inserts them in the
         * opposite order.
         */
        public void deleteAnchor(SheetImpl sheet, boolean uponDeath) {
            m_bodyAnchor.deleteAnchor(sheet, uponDeath);
            super.deleteAnchor(sheet, uponDeath);
        }

        public void insertAnchor(SheetImpl sheet, boolean clipboard) {
            super.insertAnchor(sheet, clipboard);
            m_bodyAnchor.insertAnchor(sheet, clipboard);
        }
    }

    /**
     * Anchor over the table body only. It refuses shears, routes locked-cell checks and cell edits
     * inside the body to the areas and, like Anchor, does not die while clearCells runs.
     */
    class BodyAnchor extends AreaAnchorEx {
        BodyAnchor(SheetImpl sheet) {
            super(sheet, m_bounds.getRow1(), m_bounds.getCol1(), m_bounds
                    .getRow2(), m_bounds.getCol2(), ePivotRangeBody, 255);
        }

        public PivotRangeImpl getPivotRange() {
            return PivotRangeImpl.this;
        }

        public com.f1j.ss.Anchor getClonedAnchor(CopyInfo info) {
            com.f1j.ss.CopyInfo copyInfo = (com.f1j.ss.CopyInfo) info;

            // We better be copying between sheets or an undo/redo operation.
            assert copyInfo.isCopyBetweenSheets() || copyInfo.isUndo();
            return ((PivotRangeImpl) PivotRangeImpl.this.getDstCopy(info)).m_bodyAnchor;
        }

        /**
         * Only a single-row or single-column rectangle is checked, and only when its top-left cell
         * is in the body. With adjustLock nothing is checked; otherwise the row area, then the
         * column area, then the data area check it, stopping after the first area that returns
         * true.
         */
        public void checkLocked(int row1, int col1, int row2, int col2,
                boolean adjustLock) throws DataConflictException {
            if (row1 != row2 && col1 != col2) {
                return;
            }

            if (m_bodyAnchor.contains(row1, col1)) {
                if (adjustLock) {
                    return;
                }

                if (getRowArea().checkLocked(row1, col1, row2, col2)) {
                    return;
                }

                if (getColumnArea().checkLocked(row1, col1, row2, col2)) {
                    return;
                }

                getDataArea().checkLocked(row1, col1, row2, col2);
            }
        }

        public boolean diesWithCells(short deletedWhat) {
            return !m_isClearingCells && super.diesWithCells(deletedWhat);
        }

        /**
         * An entry inside the body is handed to the area under the cell after a full rebuild is
         * queued, and the area's answer is returned; cells outside the body or any area return
         * false.
         */
        public boolean onEntry(int row, int col, Entry newEntry, boolean onCut)
                throws F1Exception {
            if (m_bodyAnchor.contains(row, col)) {
                AreaImpl area = PivotRangeImpl.this.getArea(row, col);
                if (area != null) {
                    PivotRangeImpl.this.invalidate();
                    return area.onEntry(row, col, newEntry);
                }
            }
            return false;
        }

        public void checkShear(com.f1j.ss.Anchor.Params params)
                throws com.f1j.ss.DataConflictException {
            throw (new DataConflictException(
                    DataConflictException.ePartialChange));
        }

    }

    /**
     * Typed array of cache items, one per slot. setObjects keeps m_items pointed at the array the
     * base class is given, so get can index it directly without a cast.
     */
    static class CacheRecord extends com.f1j.util.Array {
        CacheRecord() {
            super(CacheItem.class);
        }

        public Mutable newInstance(CopyInfo info) {
            return new CacheRecord();
        }

        protected void setObjects(Object[] objects) {
            super.setObjects(objects);
            m_items = (CacheItem[]) objects;
        }

        CacheItem get(int index) {
            return m_items[index];
        }

        private CacheItem[] m_items;
    }

    // start ReleaseLockListener interface implementation

    public void onRelease() {
        // Runs pending validation when the book lock is released; exceptions are only asserted.
        if (getGroup() != null) {
            assert ((getBook().m_cache != null));
            try {
                validate();
            } catch (F1Exception e) {
                assert logExceptionAndAssert(e);
            }
        }
    }

    // start ReportEventListener interface implementation

    public void onBeforeRun(ReportStatus status) {
    }

    public void onAfterRun(ReportStatus status) {
    }

    public void onBeforeView(ReportStatus status) throws F1Exception {
    }

    /**
     * After a report view, pending work is validated unless the report reason is a subset.
     */
    public void onAfterView(ReportStatus status) throws F1Exception {
        if (!getBook().getReportModel().getReason().isSubset()) {
            validate();
        }
    }

    /**
     * Maps a read/write handle back to its range; null stays null.
     */
    public static PivotRangeImpl fromRW(RWPivotRange pivotRangeRW) {
        return pivotRangeRW == null ? null : ((RWPivotRangeImpl) pivotRangeRW)
                .getPivot();
    }

    public RWPivotRange getRWPivotRange(RWBase parent) {
        return new RWPivotRangeImpl(parent);
    }

    /**
     * Read/write adapter used while loading and saving the table: each property maps onto a field
     * of the outer range, and row and column positions travel as offsets from the table's
     * location.
     */
    private final class RWPivotRangeImpl extends RWBase implements RWPivotRange {
        private RWPivotRangeImpl(RWBase parent) {
            super(parent);
        }

        private PivotRangeImpl getPivot() {
            return PivotRangeImpl.this;
        }

        /**
         * Renumbers the range's fields, each field's own indexes and the data area's indexes.
         */
        public void resetIndexes() {
            PivotRangeImpl.this.resetIndexes();

            int i = getFieldCount();
            while (--i >= 0) {
                FieldImpl field = PivotRangeImpl.this.getField(i);
                field.resetIndexes();
            }

            DataArea dataArea = PivotRangeImpl.this.getDataArea();
            dataArea.resetIndexes();
        }

        public void setName(String name) {
            PivotRangeImpl.this.setName(name);
        }

        public String getName() {
            return PivotRangeImpl.this.getName().toString();
        }

        private CacheImpl getCacheImpl() {
            return PivotRangeImpl.this.getCache();
        }

        public void setCache(RWPivotCache cacheRW) {
            CacheImpl cache = CacheImpl.fromRW(cacheRW);
            PivotRangeImpl.this.setCache(cache);
        }

        public RWPivotCache getCache() {
            CacheImpl cache = getCacheImpl();
            RWPivotCache result = cache.getRWPivotCache(this);
            return result;
        }

        /**
         * true selects area code 1, the row area; false selects code 2, the column area.
         */
        public void setIsDataOnRows(boolean isDataOnRows) {
            setDataDefaultArea(isDataOnRows ? (short) 1 : (short) 2);
        }

        public boolean isDataOnRows() {
            return PivotRangeImpl.this.getDataDefaultArea() == PivotRangeImpl.this
                    .getRowArea();
        }

        public void setDataPosition(int dataPosition) {
            setDataDefaultIndex(dataPosition);
        }

        public int getDataPosition() {
            return getDataDefaultIndex();
        }

        /**
         * Converts a stored auto format number into a type: when all bits of 0x15 are set the type
         * is 21, otherwise the low byte plus 1. Example: 0x1003 & 0x15 = 0x1, so the type becomes
         * 0x03 + 1 = 4.
         */
        public void setAutoFormat(int formatNum) {
            if (((formatNum & 0x15) == 0x15)) {
                PivotRangeImpl.this.getAutoFormat().setType((short) 21);
            } else {
                PivotRangeImpl.this.getAutoFormat().setType(
                        (short) ((formatNum & 0xFF) + 1));
            }
        }

        /**
         * Reverse of setAutoFormat: an applied, non-classic format returns its type less 1 (less 0
         * for the none type) with 0x1000 set; anything else returns -1. Example: type 4 gives 3 |
         * 0x1000 = 0x1003.
         */
        public int getAutoFormat() {
            if (PivotRangeImpl.this.hasAutoFormatApplied()
                    && !PivotRangeImpl.this.getAutoFormat().isClassic()) {
                return (PivotRangeImpl.this.getAutoFormat().getType() - (PivotRangeImpl.this
                        .getAutoFormat().isNoneType() ? 0 : 1))
                        | 0x1000;
            }

            return -1;
        }

        public void setApplyAlignmentFormats(boolean apply) {
            setHasAlignAutoFormatApplied(apply);
        }

        public boolean applyAlignmentFormats() {
            return hasAlignAutoFormatApplied();
        }

        public void setApplyBorderFormats(boolean apply) {
            setHasBorderAutoFormatApplied(apply);
        }

        public boolean applyBorderFormats() {
            return hasBorderAutoFormatApplied();
        }

        public void setApplyFontFormats(boolean apply) {
            setHasFontAutoFormatApplied(apply);
        }

        public boolean applyFontFormats() {
            return hasFontAutoFormatApplied();
        }

        public void setApplyNumberFormats(boolean apply) {
            setHasNumberAutoFormatApplied(apply);
        }

        public boolean applyNumberFormats() {
            return hasNumberAutoFormatApplied();
        }

        public void setApplyPatternFormats(boolean apply) {
            setHasPatternAutoFormatApplied(apply);
        }

        public boolean applyPatternFormats() {
            return hasPatternAutoFormatApplied();
        }

        public void setApplyWidthHeightFormats(boolean apply) {
            setHasWidthHeightAutoFormatApplied(apply);
        }

        public boolean applyWidthHeightFormats() {
            return hasWidthHeightAutoFormatApplied();
        }

        /**
         * Renames the data field to the given caption.
         */
        public void setDataCaption(java.lang.String dataCaption) {
            DataArea.DataField dataField = PivotRangeImpl.this.getDataField();
            dataField.setName(new CharBuffer(dataCaption));
        }

        public String getDataCaption() {
            return PivotRangeImpl.this.getDataField().getName().toString();
        }

        public void setGrandTotalCaption(String grandTotalCaption) {
            assert (grandTotalCaption != null);
        }

        public String getGrandTotalCaption() {
            return null;
        }

        public void setErrorCaption(String value) {
            setErrorString(value);
        }

        public String getErrorCaption() {
            CharBuffer result = getErrorString();

            return result == null ? null : result.toString();
        }

        public void setUseErrorCaption(boolean value) {
            setDisplayErrorString(value);
        }

        public boolean useErrorCaption() {
            return displayErrorString();
        }

        public void setMissingCaption(String value) {
            setNullString(value);
        }

        public String getMissingCaption() {
            CharBuffer result = getNullString();

            return result == null ? null : result.toString();
        }

        public void setUseMissingCaption(boolean value) {
            setDisplayNullString(value);
        }

        public boolean useMissingCaption() {
            return displayNullString();
        }

        public void setPageStyle(String pageStyle) {
            setPageFieldStyle(new CharBuffer(pageStyle));
        }

        public String getPageStyle() {
            CharBuffer result = getPageFieldStyle();

            return result == null ? null : result.toString();
        }

        public void setPivotRangeStyle(String pivotRangeStyle) {
            setTableStyle(new CharBuffer(pivotRangeStyle));
        }

        public String getPivotRangeStyle() {
            CharBuffer result = getTableStyle();

            return result == null ? null : result.toString();
        }

        public void setVacatedStyle(String vacatedStyle) {
            setVacateStyle(new CharBuffer(vacatedStyle));
        }

        public String getVacatedStyle() {
            CharBuffer result = getVacateStyle();

            return result == null ? null : result.toString();
        }

        public void setTag(String tag) {
            setTagString(new CharBuffer(tag));
        }

        public String getTag() {
            CharBuffer result = getTagString();

            return result == null ? null : result.toString();
        }

        public void setUpdatedVersion(int updatedVersion) {
            PivotRangeImpl.this.setUpdatedVersion(updatedVersion);
        }

        public int getUpdatedVersion() {
            return PivotRangeImpl.this.getUpdatedVersion();
        }

        public void setMinRefreshableVersion(int minRefreshableVersion) {
        }

        public int getMinRefreshableVersion() {
            return getCacheImpl().getMinRefreshableVersion();
        }

        public void setShowItems(boolean enabled) {
            setAlwaysDisplayItems(enabled);
        }

        public boolean showItems() {
            return alwaysDisplayItems();
        }

        public void setIsFieldListDisabled(boolean disabled) {
            setFieldDialogEnabled(!disabled);
        }

        public boolean isFieldListDisabled() {
            return !isFieldDialogEnabled();
        }

        public void setWantShowMultipleLabel(boolean value) {
        }

        public boolean wantShowMultipleLabel() {
            return true;
        }

        public void setShowDataDropDown(boolean value) {
        }

        public boolean showDataDropDown() {
            return true;
        }

        public void setShowDrill(boolean value) {
        }

        public boolean showDrill() {
            return true;
        }

        public void setPrintDrill(boolean value) {
        }

        public boolean printDrill() {
            return false;
        }

        public void setShowMemberPropertyTips(boolean value) {
        }

        public boolean showMemberPropertyTips() {
            return false;
        }

        public void setShowDataTips(boolean value) {
        }

        public boolean showDataTips() {
            return true;
        }

        public void setWizardEnabled(boolean wizardEnabled) {
            PivotRangeImpl.this.setWizardEnabled(wizardEnabled);
        }

        public boolean isWizardEnabled() {
            return PivotRangeImpl.this.isWizardEnabled();
        }

        public void setIsDrillingEnabled(boolean isDrillingEnabled) {
            PivotRangeImpl.this.setDrillDownEnabled(isDrillingEnabled);
        }

        public boolean isDrillingEnabled() {
            return PivotRangeImpl.this.isDrilldownEnabled();
        }

        public void setFieldPropertiesEnabled(boolean enabled) {
        }

        public boolean areFieldPropertiesEnabled() {
            return true;
        }

        public void setPreserveFormatting(boolean preserveFormatting) {
            PivotRangeImpl.this.setPreserveFormatting(preserveFormatting);
        }

        public boolean preserveFormatting() {
            return PivotRangeImpl.this.preserveFormatting();
        }

        public void setUseAutoFormatting(boolean useAutoFormat) {
            PivotRangeImpl.this.setHasAutoFormatApplied(useAutoFormat);
        }

        public boolean useAutoFormatting() {
            return PivotRangeImpl.this.hasAutoFormatApplied();
        }

        public void setPageWrapCount(int pageWrapCount) {
            PivotRangeImpl.this.setPageWrapCount(pageWrapCount);
        }

        public int getPageWrapCount() {
            return PivotRangeImpl.this.getPageWrapCount();
        }

        public void setPageOverThenDown(boolean pageOverThenDown) {
            PivotRangeImpl.this.setUseAcrossPageLayout(pageOverThenDown);
        }

        public boolean pageOverThenDown() {
            return PivotRangeImpl.this.useAcrossPageLayout();
        }

        public void setSubtotalHiddenItems(boolean subtotalHiddenItems) {
            PivotRangeImpl.this.setSubtotalHiddenPageItems(subtotalHiddenItems);
        }

        public boolean subtotalHiddenItems() {
            return PivotRangeImpl.this.subtotalHiddenPageItems();
        }

        public void setWantRowGrandTotals(boolean value) {
            PivotRangeImpl.this.setHasRowGrandTotal(value);
        }

        public boolean wantRowGrandTotals() {
            return PivotRangeImpl.this.hasRowGrandTotal();
        }

        public void setWantColumnGrandTotals(boolean value) {
            PivotRangeImpl.this.setHasColumnGrandTotal(value);
        }

        public boolean wantColumnGrandTotals() {
            return PivotRangeImpl.this.hasColumnGrandTotal();
        }

        public void setWantFieldPrintTitles(boolean value) {
            PivotRangeImpl.this.getAutoFormat().setWantsPrintedTitles(value);
        }

        public boolean wantFieldPrintTitles() {
            return PivotRangeImpl.this.getAutoFormat().wantsPrintedTitles();
        }

        public void setWantItemPrintTitles(boolean value) {
            PivotRangeImpl.this.getAutoFormat()
                    .setRepeatLabelsWhenPrinting(value);
        }

        public boolean wantItemPrintTitles() {
            return PivotRangeImpl.this.getAutoFormat()
                    .repeatLabelsWhenPrinting();
        }

        public void setWantMergedItems(boolean value) {
            PivotRangeImpl.this.setWantMergedLabels(value);
        }

        public boolean wantMergedItems() {
            return PivotRangeImpl.this.wantMergedLabels();
        }

        public void setShowDropZones(boolean showDropZones) {
        }

        public boolean showDropZones() {
            return true;
        }

        public void setCreatedVersion(int createdVersion) {
        }

        public int getCreatedVersion() {
            return getCacheImpl().getCreatedVersion();
        }

        public void setIndentLevel(int indentLevel) {
        }

        public int getIndentLevel() {
            return 0;
        }

        public void setShowEmptyRow(boolean showEmptyRow) {
        }

        public boolean showEmptyRow() {
            return false;
        }

        public void setShowEmptyColumn(boolean showEmptyColumn) {
        }

        public boolean showEmptyColumn() {
            return false;
        }

        public void setShowHeaders(boolean value) {
        }

        public boolean showHeaders() {
            return true;
        }

        public void setWantCompact(boolean value) {
        }

        public boolean wantCompact() {
            return false;
        }

        public void setWantCompactData(boolean value) {
        }

        public boolean wantCompactData() {
            return false;
        }

        public void setWantOutline(boolean value) {
        }

        public boolean wantOutline() {
            return false;
        }

        public void setWantOutlineData(boolean value) {
        }

        public boolean wantOutlineData() {
            return false;
        }

        public void setIsPublished(boolean value) {
        }

        public boolean isPublished() {
            return false;
        }

        public void setWantInGridDropZones(boolean value) {
        }

        public boolean wantInGridDropZones() {
            return true;
        }

        public void setWantImmersiveUI(boolean value) {
        }

        public boolean wantImmersiveUI() {
            return true;
        }

        public void setAllowMultipleFieldFilters(boolean value) {
        }

        public boolean allowMultipleFieldFilters() {
            return true;
        }

        public void setChartFormat(int value) {
        }

        public int getChartFormat() {
            return 0;
        }

        public void setRowHeaderCaption(String caption) {
        }

        public String getRowHeaderCaption() {
            return null;
        }

        public void setColumnHeaderCaption(String caption) {
        }

        public String getColumnHeaderCaption() {
            return null;
        }

        public void setIsFieldListSortAscending(boolean value) {
        }

        public boolean isFieldListSortAscending() {
            return false;
        }

        public void setAllowCustomSorting(boolean value) {
        }

        public boolean allowCustomSorting() {
            return true;
        }

        /**
         * Sets the table bounds; the header and data offset setters below add to these bounds, so
         * the location has to be set before them.
         */
        public void setLocation(TArea location) {
            PivotRangeImpl.this.setBounds(location);
        }

        public TArea getLocation() {
            return PivotRangeImpl.this.getBounds();
        }

        /**
         * Stored absolute: the offset is added to the current bounds row1. Example: bounds row1 3
         * and value 2 give heading row 5.
         */
        public void setFirstHeaderRow(int value) {
            PivotRangeImpl.this.setFirstHeadingRow(PivotRangeImpl.this
                    .getBounds().getRow1()
                    + value);
        }

        /**
         * Returns the offset from bounds row1, the inverse of the setter above; the data row and
         * column pairs below work the same way.
         */
        public int getFirstHeaderRow() {
            return PivotRangeImpl.this.getFirstHeadingRow()
                    - PivotRangeImpl.this.getBounds().getRow1();
        }

        public void setFirstDataRow(int value) {
            PivotRangeImpl.this.setFirstDataRow(PivotRangeImpl.this.getBounds()
                    .getRow1()
                    + value);
        }

        public int getFirstDataRow() {
            return PivotRangeImpl.this.getFirstDataRow()
                    - PivotRangeImpl.this.getBounds().getRow1();
        }

        public void setFirstDataColumn(int value) {
            PivotRangeImpl.this.setFirstDataColumn(PivotRangeImpl.this
                    .getBounds().getCol1()
                    + value);
        }

        public int getFirstDataColumn() {
            return PivotRangeImpl.this.getFirstDataColumn()
                    - PivotRangeImpl.this.getBounds().getCol1();
        }

        /**
         * Page grid sizes are stored as read; updateTable recomputes them when page fields exist.
         */
        public void setRowPageCount(int value) {
            PivotRangeImpl.this.setNumPageFieldRows(value);
        }

        public int getRowPageCount() {
            return PivotRangeImpl.this.getNumPageFieldRows();
        }

        public void setColumnPageCount(int value) {
            PivotRangeImpl.this.setNumPageFieldColumns(value);
        }

        public int getColumnPageCount() {
            return PivotRangeImpl.this.getNumPageFieldColumns();
        }

        public int getFieldCount() {
            return PivotRangeImpl.this.getFieldCount();
        }

        /**
         * Creates the pivot field for the cache field whose index equals the current field count,
         * so fields must be made in cache order.
         */
        public RWField makeField() {
            FieldImpl fieldImpl = PivotRangeImpl.this.factory(getCacheImpl()
                    .getField(getFieldCount()));
            return (RWField) fieldImpl.getRWPivotField(this);
        }

        /**
         * Index -2 stands for the data field; any other index is a pivot field index.
         */
        public RWPivotField getField(int index) {
            PivotField field = index == -2 ? (PivotField) getDataField()
                    : (PivotField) PivotRangeImpl.this.getField(index);
            return field.getRWPivotField(this);
        }

        public RWArea getRowArea() {
            return PivotRangeImpl.this.getRowArea().getRWArea(this);
        }

        public RWArea getColumnArea() {
            return PivotRangeImpl.this.getColumnArea().getRWArea(this);
        }

        public RWArea getPageArea() {
            return PivotRangeImpl.this.getPageArea().getRWArea(this);
        }

        public RWArea getDataArea() {
            return PivotRangeImpl.this.getDataArea().getRWArea(this);
        }

        public void finishRead() {
            PivotRangeImpl.this.finishPivotRead();
        }

        public int getFormatCount() {
            return PivotRangeImpl.this.getFormatRulesCount();
        }

        public RWDifferentialFormat getFormat(int index) {
            Rule rule = PivotRangeImpl.this.getFormatRule(index);
            DifferentialFormat differentialFormat = rule.getFormat()
                    .getDifferentialFormat();

            return differentialFormat.getRWDifferentialFormat(this);
        }

        public RWPivotArea getPivotArea(int index) {
            Rule rule = PivotRangeImpl.this.getFormatRule(index);
            assert !rule.isCacheBased();
            return new RWPivotAreaImpl(rule);
        }

        /**
         * Rebuilds a custom format rule from its file form: type, flags and axis come from
         * pivotArea, each reference becomes an item filter on the data field (field -2, items are
         * summaries) or on a pivot field (items by index), and the differential format is wrapped
         * in a Format marked applied and linked both ways with the rule before the rule is added.
         */
        public void createFormatRule(RWDifferentialFormat format,
                RWPivotArea pivotArea) throws SelectionException {
            // The stored type is used as an index into the rule type values.
            Rule.RuleType ruleType = Rule.RuleType.values()[pivotArea.getType()];
            int fieldPosition = pivotArea.getFieldPosition();
            Rule rule = Rule.createRule(ruleType, PivotRangeImpl.this, fieldPosition,
                    false, null);
            rule.setNoData(pivotArea.isLabelOnly());
            rule.setNoHeader(pivotArea.isDataOnly());
            rule.setRowGrandTotal(pivotArea.isRowGrandTotal());
            rule.setColumnGrandTotal(pivotArea.isColumnGrandTotal());
            rule.setArea(pivotArea.getAxis());

            for (int i = 0; i < pivotArea.getReferenceCount(); i++) {
                RWReference pivotReference = pivotArea.getReference(i);
                int field = pivotReference.getField();

                if (field == -2) {
                    DataArea.DataField dataField = PivotRangeImpl.this.getDataField();
                    ItemFilter itemFilter = createFilter(rule, pivotReference,
                            dataField);
                    for (int j = 0; j < pivotReference.getItemIndexCount(); j++) {
                        int index = pivotReference.getCacheIndex(j);
                        Summary summary = dataField.getSummary(index);
                        itemFilter.addItem(summary);
                    }
                    rule.addFilter(itemFilter);
                } else {
                    FieldImpl rangeField = PivotRangeImpl.this.getField(field);
                    ItemFilter itemFilter = createFilter(rule, pivotReference,
                            rangeField);
                    for (int j = 0; j < pivotReference.getItemIndexCount(); j++) {
                        itemFilter.addItem(rangeField.getItem(pivotReference
                                .getCacheIndex(j)));
                    }
                    rule.addFilter(itemFilter);
                }
            }

            Format ruleFormat = new Format(PivotRangeImpl.this);

            ruleFormat.setDifferentialFormat(DifferentialFormat
                    .fromRWDifferentialFormat(format));
            ruleFormat.setIsApplied(true);
            ruleFormat.setRule(rule);
            rule.setData(ruleFormat);
            PivotRangeImpl.this.addFormatRule(rule);
        }

        private ItemFilter createFilter(Rule rule, RWReference pivotReference,
                PivotField rangeField) {
            assert rangeField != null;
            ItemFilter itemFilter = new ItemFilter(rule, rangeField,
                    pivotReference.isSelected());
            itemFilter.setApplyFlags(pivotReference.getApplyFlags());
            return itemFilter;
        }

        public RWPivotArea makePivotArea() {
            return new RWPivotAreaImpl(null);
        }

        /**
         * File form of a rule's pivot area. Made with no rule (makePivotArea) it is in reading
         * mode and keeps every set value in its own fields; made with a rule (getPivotArea) it
         * answers from the rule, and most setters change the rule instead.
         */
        private class RWPivotAreaImpl implements RWPivotArea {
            public RWPivotAreaImpl(Rule rule) {
                m_rule = rule;
            }

            public void setField(int field) {
                if (reading())
                    m_field = field;
            }

            public int getField() {
                if (reading())
                    return m_field;
                PivotField field = (PivotField) m_rule.getField();
                return field == null ? -1 : field.getPosition();
            }

            /**
             * The type of an existing rule cannot be changed.
             */
            public void setType(int type) {
                if (reading())
                    m_type = type;
                else
                    throw new UnsupportedOperationException();
            }

            public int getType() {
                if (reading())
                    return m_type;
                return m_rule.getType().value();
            }

            public void setIsDataOnly(boolean isDataOnly) {
                if (reading())
                    m_isDataOnly = isDataOnly;
                else
                    m_rule.setNoHeader(isDataOnly);
            }

            public boolean isDataOnly() {
                if (reading())
                    return m_isDataOnly;
                return m_rule.isNoHeader();
            }

            public void setIsLabelOnly(boolean isLabelOnly) {
                if (reading())
                    m_isLabelOnly = isLabelOnly;
                else
                    m_rule.setNoData(isLabelOnly);
            }

            public boolean isLabelOnly() {
                if (reading())
                    return m_isLabelOnly;
                return m_rule.isNoData();
            }

            public void setIsRowGrandTotal(boolean isRowGrandTotal) {
                if (reading())
                    m_isRowGrandTotal = isRowGrandTotal;
                else
                    m_rule.setRowGrandTotal(isRowGrandTotal);
            }

            public boolean isRowGrandTotal() {
                if (reading())
                    return m_isRowGrandTotal;
                return m_rule.isRowGrandTotal();
            }

            public void setIsColumnGrandTotal(boolean isColumnGrandTotal) {
                if (reading())
                    m_isColumnGrandTotal = isColumnGrandTotal;
                else
                    m_rule.setColumnGrandTotal(isColumnGrandTotal);
            }

            public boolean isColumnGrandTotal() {
                if (reading())
                    return m_isColumnGrandTotal;
                return m_rule.isColumnGrandTotal();
            }

            public void setIsCacheIndex(boolean isCacheIndex) {
                assert (!isCacheIndex);
            }

            public boolean isCacheIndex() {
                return false;
            }

            public void setIsOutline(boolean isOutline) {
                if (reading())
                    m_isOutline = isOutline;
                else
                    m_rule.setIndentedHeading(isOutline);
            }

            public boolean isOutline() {
                if (reading())
                    return m_isOutline;
                return m_rule.isIndentedHeading();
            }

            public void setOffset(TArea offset) {
                if (reading())
                    m_offset = offset;
                else
                    assert (false) : "not supported for writing at this time";
            }

            public TArea getOffset() {
                if (reading())
                    return m_offset;
                return null;
            }

            public void setCollapsedLevelsAreSubtotals(
                    boolean collapsedLevelsAreSubtotals) {
                if (reading())
                    m_collapsedLevelsAreSubtotals = collapsedLevelsAreSubtotals;
                else
                    assert (false) : "not supported for writing at this time";
            }

            public boolean collapsedLevelsAreSubtotals() {
                if (reading())
                    return m_collapsedLevelsAreSubtotals;
                return false;
            }

            public void setAxis(int area) {
                if (reading())
                    m_area = area;
                else
                    m_rule.setArea(area);
            }

            public int getAxis() {
                if (reading())
                    return m_area;
                return m_rule.getArea();
            }

            public void setFieldPosition(int fieldPosition) {
                if (RWPivotRangeImpl.this.isReading())
                    m_fieldPosition = fieldPosition;
            }

            public int getFieldPosition() {
                if (RWPivotRangeImpl.this.isReading())
                    return m_fieldPosition;

                // getAxis returns an int, so getArea(int) treats it as a zero-based area index.
                AreaImpl area = PivotRangeImpl.this.getArea(getAxis());
                int field = getField();
                int position = -1;

                if (field >= 0) {
                    PivotField rangeField = PivotRangeImpl.this.getField(field);
                    position = area.getFieldIndex(rangeField);
                }

                // A field not found in the axis area, or no field at all, reports position 0.
                return (position == -1) ? 0 : position;
            }

            public int getReferenceCount() {
                if (reading())
                    return m_references.size();
                return m_rule.getFilterCount();
            }

            /**
             * In writing mode a new filter on the rule's field is also added to the rule; both
             * modes record the reference.
             */
            public RWReference addReference(int field, boolean isSelected) {
                if (!reading()) {
                    ItemFilter itemFilter = new ItemFilter(m_rule, m_rule
                            .getField(), isSelected);
                    itemFilter.setApplyFlags(1);
                    m_rule.addFilter(itemFilter);
                }

                RWReferenceImpl reference = new RWReferenceImpl(field,
                        isSelected);
                m_references.add(reference);
                return reference;
            }

            /**
             * Writing mode creates a reference bound to the rule's filter at that index rather
             * than returning a stored one.
             */
            public RWReference getReference(int index) {
                RWReference result;
                if (reading())
                    result = m_references.get(index);
                else {
                    RWReferenceImpl reference = new RWReferenceImpl(index, true);
                    result = reference;
                }

                return result;
            }

            public void dispose() {
            }

            /**
             * Reading mode is exactly the case with no rule.
             */
            private boolean reading() {
                return m_rule == null;
            }

            final private Rule m_rule;

            private boolean m_isRowGrandTotal;

            private boolean m_isColumnGrandTotal;

            private int m_type;

            private int m_field;

            private boolean m_isDataOnly;

            private boolean m_isLabelOnly;

            private boolean m_isOutline;

            private int m_area;

            private ArrayList<RWReference> m_references = new ArrayList<RWReference> ();

            private int m_fieldPosition;

            private TArea m_offset;

            private boolean m_collapsedLevelsAreSubtotals;

            /**
             * One reference of a pivot area. Reading mode stores field, item count and cache
             * indexes as they are set; writing mode reads them from the rule's filter at index
             * m_field, capturing that filter's apply flags and field index at construction.
             */
            private class RWReferenceImpl implements RWReference {
                public RWReferenceImpl(int field, boolean isSelected) {
                    m_field = field;
                    m_selected = isSelected;

                    if (!RWPivotAreaImpl.this.reading()) {
                        ItemFilter filter = getFilter();
                        m_applyFlags = filter.getApplyFlags();
                        m_fieldIndex = PivotRangeImpl.this.findFieldIndex(filter
                                .getAbstractField());
                    }

                    m_cacheIndex = new ArrayList<Integer> ();
                }

                public int getField() {
                    if (RWPivotAreaImpl.this.reading())
                        return m_field;
                    return m_fieldIndex;
                }

                public void setItemIndexCount(int numItemIndex) {
                    if (RWPivotAreaImpl.this.reading())
                        m_numItemIndex = numItemIndex;
                }

                public int getItemIndexCount() {
                    if (RWPivotAreaImpl.this.reading())
                        return m_numItemIndex;
                    return getFilter().getItemCount();
                }

                public boolean isSelected() {
                    return m_selected;
                }

                public void setCacheIndex(int cacheIndex) {
                    if (RWPivotAreaImpl.this.reading())
                        m_cacheIndex.add(Integer.valueOf(cacheIndex));
                }

                /**
                 * Reading mode returns 0 for an index past the stored list; writing mode returns
                 * the legacy index of the filter's item.
                 */
                public int getCacheIndex(int index) {
                    int result = 0;

                    if (RWPivotAreaImpl.this.reading()) {
                        int cacheIndexSize = m_cacheIndex.size();

                        if (cacheIndexSize > 0 && index < cacheIndexSize) {
                            result = m_cacheIndex.get(index)
                                    .intValue();
                        }
                    } else {
                        ItemFilter filter = getFilter();
                        result = filter.getItem(index).getLegacyNewIndex();
                    }

                    return result;
                }

                public void setApplyFlags(int flags) {
                    m_applyFlags = flags;
                }

                public int getApplyFlags() {
                    return m_applyFlags;
                }

                private ItemFilter getFilter() {
                    if (RWPivotAreaImpl.this.reading())
                        return m_filter;
                    return (ItemFilter) m_rule.getFilter(m_field);
                }

                private int m_field;

                private boolean m_selected;

                private int m_fieldIndex;

                private int m_applyFlags;

                private ItemFilter m_filter;

                private int m_numItemIndex;

                final private ArrayList<Integer> m_cacheIndex;
            }

        }

    }

    /**
     * Creates the public wrapper on first request and reuses it afterwards.
     */
    public PivotRange getAPI() {
        if (m_api == null) {
            m_api = new API();
        }
        return m_api;
    }

    /**
     * Unwraps a public handle, which must be one made by getAPI.
     */
    public static PivotRangeImpl fromAPI(PivotRange range) {
        return ((API) range).getPivotRangeImpl();
    }

    /**
     * Public face of the range. Each public method takes the book lock and releases it in finally;
     * mutating methods also run inside a ValidationWrapper whose validate and finish bracket the
     * change.
     */
    class API implements PivotRange {
        public final void getLock() {
            getPivotRangeImpl().getLock();
        }

        public final void releaseLock() {
            getPivotRangeImpl().releaseLock();
        }

        /**
         * The caller must already hold the lock. The wrapper validates after the field is added,
         * and finish runs even when adding throws.
         */
        private Field addCalculatedField(String name, String formula,
                BasicLocaleInfo localeInfo) throws F1Exception {
            assert getGroup().hasLock();

            getPivotRangeImpl().checkIsValidPivotRange();

            Field field = null;
            ValidationWrapper wrapper = ValidationWrapper.create(
                    getPivotGroup(), PivotRangeImpl.this.getBook());

            try {
                FieldImpl calculatedField = putCalculatedField(new CharBuffer(
                        name), new CharBuffer(formula), localeInfo);

                wrapper.validate();
                field = calculatedField.getFieldAPI();
                return field;
            } finally {
                wrapper.finish();
            }
        }

        /**
         * Uses the group's locale info requested with 536870912; addCalculatedFieldLocal below
         * uses the default locale info.
         */
        public Field addCalculatedField(String name, String formula)
                throws F1Exception {
            getLock();

            try {
                BasicLocaleInfo localeInfo = getGroup().getBasicLocaleInfo(
                        536870912);

                return addCalculatedField(name, formula, localeInfo);
            } finally {
                releaseLock();
            }
        }

        public Field addCalculatedFieldLocal(String name, String formula)
                throws F1Exception {
            getLock();

            try {
                BasicLocaleInfo localeInfo = getGroup().getBasicLocaleInfo();

                return addCalculatedField(name, formula, localeInfo);
            } finally {
                releaseLock();
            }
        }

        public void checkCanAddCalculatedField()
                throws InvalidPivotRangeException {
            getLock();

            try {
                getPivotRangeImpl().checkIsValidPivotRange();
            } finally {
                releaseLock();
            }
        }

        public void checkIsValidPivotRange()
                throws InvalidPivotRangeException {
            getLock();

            try {
                getPivotRangeImpl().checkIsValidPivotRange();
            } finally {
                releaseLock();
            }
        }

        /**
         * Rejects names that do not belong to a calculated field with eGeneric, then deletes
         * through the cache inside a ValidationWrapper.
         */
        public void deleteCalculatedField(String name) throws F1Exception {
            getLock();

            try {
                getPivotRangeImpl().checkIsValidPivotRange();

                FieldImpl field = findField(name);

                if (field == null || !field.isCalcField()) {
                    throw new InvalidArgumentException(
                            InvalidArgumentException.eGeneric);
                }

                ValidationWrapper wrapper = ValidationWrapper.create(
                        getPivotGroup(), PivotRangeImpl.this.getBook());

                try {
                    // deleteCalcField takes a CharBuffer, so the name is loaded into the shared
                    // scratch buffer first.
                    m_tempCB.init(name);
                    deleteCalcField(m_tempCB);

                    wrapper.validate();
                } finally {
                    wrapper.finish();
                }
            } finally {
                releaseLock();
            }
        }

        public Area getArea(EArea area) {
            getLock();
            try {
                return getPivotRangeImpl().getArea(area.getValue()).getAPI();
            } finally {
                releaseLock();
            }
        }

        public Book getBook() {
            getLock();
            try {
                return getPivotRangeImpl().getBook();
            } finally {
                releaseLock();
            }
        }

        public com.f1j.ss.Range getBounds() {
            getLock();
            try {
                return new com.f1j.ss.RangeImpl(PivotRangeImpl.this.getSheet(),
                        PivotRangeImpl.this.getBounds()).getRangeAPI();
            } finally {
                releaseLock();
            }
        }

        public int getCalculatedFieldCount() {
            getLock();

            try {
                return getPivotRangeImpl().getCalculatedFieldCount();
            } finally {
                releaseLock();
            }
        }

        /**
         * The index must be below the calculated field count, read through this wrapper's own
         * count method.
         */
        public Field getCalculatedField(int index) {
            getLock();

            try {
                if (index < 0 || index >= getCalculatedFieldCount()) {
                    throw new IndexOutOfBoundsException();
                }

                return getPivotRangeImpl().getCalculatedField(index)
                        .getFieldAPI();
            } finally {
                releaseLock();
            }
        }

        public int getFieldCount() {
            getLock();

            try {
                return getPivotRangeImpl().getFieldCount();
            } finally {
                releaseLock();
            }
        }

        public Field getDataField() {
            getLock();

            try {
                return getPivotRangeImpl().getDataField().getFieldAPI();
            } finally {
                releaseLock();
            }
        }

        public Field getField(int index) {
            getLock();

            try {
                if (index < 0 || index >= getFieldCount()) {
                    throw new IndexOutOfBoundsException();
                }

                return getPivotRangeImpl().getField(index).getFieldAPI();
            } finally {
                releaseLock();
            }
        }

        public Field getField(String name) {
            getLock();

            try {
                FieldImpl result = findField(name);

                return (result == null) ? null : result.getFieldAPI();
            } finally {
                releaseLock();
            }
        }

        public String getName() {
            getLock();

            try {
                return getPivotRangeImpl().getName().toString();
            } finally {
                releaseLock();
            }
        }

        final PivotRangeImpl getPivotRangeImpl() {
            return PivotRangeImpl.this;
        }

        public boolean isDrillDownEnabled() {
            getLock();

            try {
                return getPivotRangeImpl().isDrilldownEnabled();
            } finally {
                releaseLock();
            }
        }

        /**
         * Rebuilds at once instead of waiting for the lock release.
         */
        public void rebuild() throws F1Exception {
            getLock();

            try {
                forceValidateAllNow();
            } finally {
                releaseLock();
            }
        }

        /**
         * Refreshes the cache inside a ValidationWrapper that validates afterwards and finishes
         * even on failure.
         */
        public void refresh() throws F1Exception {
            getLock();

            try {
                ValidationWrapper wrapper = ValidationWrapper.create(
                        getPivotGroup(), PivotRangeImpl.this.getBook());

                try {
                    PivotRangeImpl.this.refresh();
                    wrapper.validate();
                } finally {
                    wrapper.finish();
                }
            } finally {
                releaseLock();
            }
        }

        /**
         * Out-of-range indexes throw eGeneric here; getFormulaLocal below has no such check.
         */
        public String getFormula(int index) throws InvalidArgumentException {
            getLock();

            try {
                if (index < 0 || index >= getFormulaCount()) {
                    throw new InvalidArgumentException(
                            InvalidArgumentException.eGeneric);
                }

                return getCalcItemFormulaText(index,
                        getGroup().getBasicLocaleInfo()).toString();
            } finally {
                releaseLock();
            }
        }

        public String getFormulaLocal(int index) {
            getLock();

            try {
                BasicLocaleInfo localeInfo = getGroup().getBasicLocaleInfo(
                        536870912);

                return getCalcItemFormulaText(index, localeInfo).toString();
            } finally {
                releaseLock();
            }
        }

        public int getFormulaCount() {
            getLock();

            try {
                return getCache().getItemFormulaCount();
            } finally {
                releaseLock();
            }
        }

        public String getFormulaName(int index) {
            getLock();

            try {
                return getCalcItemNameText(index).toString();
            } finally {
                releaseLock();
            }
        }

        /**
         * With doDefaultRefresh false the wrapper gets no pivot group; the wrapper and the name
         * source are both released in finally.
         */
        public void deleteFormula(int index, boolean doDefaultRefresh)
                throws F1Exception {
            getLock();

            try {
                getPivotRangeImpl().checkIsValidPivotRange();

                PTNameSource nameSource = getSetPTNameSource(null);
                ValidationWrapper wrapper = ValidationWrapper
                        .create(doDefaultRefresh ? getPivotGroup() : null,
                                PivotRangeImpl.this.getBook());

                try {
                    getCache().deleteFormulaItem(index, nameSource);
                    wrapper.validate();
                } finally {
                    wrapper.finish();
                    releaseNameSource(nameSource);
                }
            } finally {
                releaseLock();
            }
        }

        public void deleteFormula(int index) throws F1Exception {
            deleteFormula(index, true);
        }

        public void moveFormula(int first, int last, boolean doDefaultRefresh)
                throws F1Exception {
            getLock();

            try {
                getPivotRangeImpl().checkIsValidPivotRange();

                if (first < 0 || first >= getFormulaCount()) {
                    throw new InvalidArgumentException(
                            InvalidArgumentException.eGeneric);
                }

                if (last < 0 || last >= getFormulaCount()) {
                    throw new InvalidArgumentException(
                            InvalidArgumentException.eGeneric);
                }

                // Both indexes are checked first; equal indexes return without creating a wrapper.
                if (first == last) {
                    return;
                }

                ValidationWrapper wrapper = ValidationWrapper
                        .create(doDefaultRefresh ? getPivotGroup() : null,
                                PivotRangeImpl.this.getBook());

                try {
                    getCache().moveFormulaItem(first, last);
                    wrapper.validate();
                } finally {
                    wrapper.finish();
                }
            } finally {
                releaseLock();
            }
        }

        public void moveFormula(int first, int last) throws F1Exception {
            moveFormula(first, last, true);
        }

        public Sheet listFormulas() throws F1Exception {
            getLock();

            try {
                return getPivotRangeImpl().listFormulas();
            } finally {
                releaseLock();
            }
        }

        /**
         * Maps the stored type to the public value: 21 is none, 1 to 10 are the report styles, 11
         * to 20 the table styles, and anything else is classic.
         */
        public EAutoFormat getAutoFormat() {
            getLock();
            try {
                int value = getPivotRangeImpl().getAutoFormat().getType();
                EAutoFormat eAutoFormat = null;
                switch (value) {

                case 21:
                    eAutoFormat = EAutoFormat.eNone;
                    break;

                case 1:
                    eAutoFormat = EAutoFormat.eReport1;
                    break;

                case 2:
                    eAutoFormat = EAutoFormat.eReport2;
                    break;

                case 3:
                    eAutoFormat = EAutoFormat.eReport3;
                    break;

                case 4:
                    eAutoFormat = EAutoFormat.eReport4;
                    break;

                case 5:
                    eAutoFormat = EAutoFormat.eReport5;
                    break;

                case 6:
                    eAutoFormat = EAutoFormat.eReport6;
                    break;

                case 7:
                    eAutoFormat = EAutoFormat.eReport7;
                    break;

                case 8:
                    eAutoFormat = EAutoFormat.eReport8;
                    break;

                case 9:
                    eAutoFormat = EAutoFormat.eReport9;
                    break;

                case 10:
                    eAutoFormat = EAutoFormat.eReport10;
                    break;

                case 11:
                    eAutoFormat = EAutoFormat.eTable1;
                    break;

                case 12:
                    eAutoFormat = EAutoFormat.eTable2;
                    break;

                case 13:
                    eAutoFormat = EAutoFormat.eTable3;
                    break;

                case 14:
                    eAutoFormat = EAutoFormat.eTable4;
                    break;

                case 15:
                    eAutoFormat = EAutoFormat.eTable5;
                    break;

                case 16:
                    eAutoFormat = EAutoFormat.eTable6;
                    break;

                case 17:
                    eAutoFormat = EAutoFormat.eTable7;
                    break;

                case 18:
                    eAutoFormat = EAutoFormat.eTable8;
                    break;

                case 19:
                    eAutoFormat = EAutoFormat.eTable9;
                    break;

                case 20:
                    eAutoFormat = EAutoFormat.eTable10;
                    break;
                default:
                    eAutoFormat = EAutoFormat.eClassic;

                }
                return eAutoFormat;
            } finally {
                releaseLock();
            }
        }

        /**
         * Unlike the other mutators, the wrapper is created with this range rather than the pivot
         * group.
         */
        public void setAutoFormat(EAutoFormat autoFormat) throws F1Exception {
            getLock();

            try {
                ValidationWrapper wrapper = ValidationWrapper.create(
                        getPivotRangeImpl(), PivotRangeImpl.this.getBook());

                try {
                    getPivotRangeImpl().setAutoFormat(autoFormat.getValue());

                    wrapper.validate();
                } finally {
                    wrapper.finish();
                }
            } finally {
                releaseLock();
            }
        }

        /**
         * Applies a definition under a wrapper with no group, validates the range the definition
         * returns and hands back that range's public handle.
         */
        public PivotRange applyDefinition(PivotRangeDef rangeDef)
                throws F1Exception {
            getLock();

            try {
                ValidationWrapper wrapper = ValidationWrapper.create(null,
                        PivotRangeImpl.this.getBook());

                try {
                    PivotRangeImpl pivotRange = getPivotRangeImpl()
                            .applyDefinition((PivotRangeDefImpl) rangeDef);
                    wrapper.validate(pivotRange);
                    return pivotRange.getAPI();
                } finally {
                    wrapper.finish();
                }
            } finally {
                releaseLock();
            }
        }

        public PivotRangeDef getDefinition() {
            getLock();

            try {
                return getPivotRangeImpl().getDefinition();
            } finally {
                releaseLock();
            }
        }

    }

}
