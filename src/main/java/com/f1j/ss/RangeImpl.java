/*
 * Holds a selection of cell areas over one or more sheets of a book and sends each operation
 * either to built-in behaviour or to hooks that claim part of the selection. Outside callers go
 * through API, which takes the range's lock and checks arguments. API then forwards to Impl, which
 * calls this range's own methods, or to whatever getCurImpl picks. checkHooks rebuilds that pick
 * lazily whenever m_bHooksInvalid is set, choosing among Impl, ExclusiveHookManager and
 * SharedHookManager. The m_nBusy counter brackets internal changes so invalidate() does not drop
 * the controlling hook partway through. Edits go to the undo adapter only when setInfo has kept
 * one.
 */
package com.f1j.ss;

import com.obvivio.io.RandomAccessFile;
import com.f1j.impl.drawing.paint.MFTextRuns;
import com.f1j.mvc.UndoAdapter;
import com.f1j.ss.filter.AutoFilter;
import com.f1j.ss.styles.CellFormatBuilder;
import com.f1j.ss.styles.CellFormatChanger;
import com.f1j.ss.styles.ExtendedFormat;
import com.f1j.ss.styles.ExtendedFormatImpl;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.ConstArray;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.InvalidIndexException;
import com.f1j.util.Lockable;
import com.f1j.util.Mutable;
import com.f1j.util.SharedObj;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;

/**
 * The range's own methods do the real work on areas and sheets. The nested Impl, API and
 * hook-manager classes are the RangePvt faces that reach those methods, and getRangeAPI and
 * getDefaultImpl each create their face once and then reuse it.
 */
public class RangeImpl extends RangeImplBase implements com.f1j.ss.Constants {
	/**
	 * Scratch buffer that Impl.getEntry and Impl.setEntry(String) reuse instead of allocating a
	 * new CharBuffer on each call. It is transient, and sharedCopy does not touch it.
	 */
	private final transient CharBuffer m_apiBuffer = new CharBuffer();

    /**
     * ExclusiveHookManager sets this to false before each forwarded call, and bypass() sets it to
     * true. If it is still false when the hook returns, the manager also runs the default
     * implementation.
     */
    private boolean m_bBypass;
    /**
     * Nesting depth of beginBusy/endBusy pairs. While it is above zero, invalidate() and
     * checkNeedsHooked() do nothing. For example, two nested beginBusy calls leave it at 2, and
     * only the second endBusy brings it back to 0.
     */
    private int m_nBusy;

    /**
     * Created on first use by getDefaultImpl. After that, the same Impl is returned on every call.
     */
    private Impl m_defaultImpl;

    /**
     * Created on first use by getRangeAPI. fromAPI casts a Range back to this class to reach the
     * owning RangeImpl.
     */
    private API m_api;
    
    /**
     * Both are set from initHooks and also added to m_hooks, so checkHooks considers them like any
     * other hook.
     */
    private com.f1j.ss.pivot.RangeImpl m_pivotRangeRange;
    private com.f1j.ss.matrix.RangeImpl m_matrixRangeRange;
    
    /**
     * Single instances that live as long as the range. checkHooks refills them, and sharedCopy
     * copies their hook references into the copy's own instances.
     */
    private final ExclusiveHookManager m_exclusiveHookManager = new ExclusiveHookManager();
    private final SharedHookManager m_sharedHookManager = new SharedHookManager();
    /**
     * Starts as true so that the first getCurImpl, getPivotRangeRange or getMatrixRangeRange call
     * builds the dispatch state.
     */
    private boolean m_bHooksInvalid = true;

    /**
     * Set by setNeedsHooked once a controlling hook is installed. checkNeedsHooked clears it
     * again, but only after updateSSRange returns without throwing.
     */
    private boolean m_bNeedsHooked = false;

    /**
     * Set together by setInfo and cleared together by clearInfo. The view doubles as the
     * BookListener for cell entry and as the source passed to every UndoableEdit factory.
     */
    private View m_view;
    private com.f1j.mvc.UndoAdapter m_undoAdapter;

    /**
     * Every hook that checkHooks examines, in the order they were added. addHook appends without
     * checking for duplicates.
     */
    private final ConstArray m_hooks = new ConstArray(RangeHook.class);
    /**
     * Dispatch target chosen by the last checkHooks run: the default Impl, the exclusive manager
     * or the shared manager. Read it through getCurImpl so that it is rebuilt first when stale.
     */
    private RangePvt m_curImpl;
    /**
     * When set, checkHooks makes this hook the exclusive target and clears every other registered
     * hook, whatever its overlap.
     */
    private RangeHook m_controllingHook;
    
    /**
     * initHooks calls the protected create and set methods from this constructor. A subclass
     * override of them runs before the subclass's own field initializers.
     */
    public RangeImpl(Group group) {
        super(group);
        
        initHooks();
    }

    /**
     * The sheet is added inside a busy section, so any invalidate() reached during add() leaves
     * the hook state alone. The group is taken from the sheet's book.
     */
    public RangeImpl(SheetImpl sh) {
        this(sh.m_book.m_group);
        
        beginBusy();
        try {
            add(sh);
        } finally {
            endBusy();
        }
    }
    
    /**
     * this(sh) has already added the sheet. The area is then added under its own busy section.
     */
    public RangeImpl(SheetImpl sh, TArea a) {
        this(sh);
        
        beginBusy();
        try {
            add(a);
        } finally {
            endBusy();
        }
    }
    
    /**
     * initHooks gives the copy its own fresh pivot and matrix ranges. sharedCopy later fills them
     * from the source's through copy().
     */
    protected RangeImpl(RangeImpl src, CopyInfo ci) {
        super(src, ci);

        initHooks();
    }

    /**
     * Returns an empty copy built by the copy constructor. sharedCopy then fills in its state.
     */
    protected Mutable sharedNewInstance(CopyInfo ci) {
        return new RangeImpl(this, ci);
    }

    /**
     * The whole copy runs inside a busy section so that any invalidate() reached while base state
     * is copied does not clear the controlling hook or mark hooks invalid.
     */
    protected void sharedCopy(Const src, CopyInfo ci) {
        beginBusy();
        try {
            RangeImpl rsrc = (RangeImpl)src;

            // The source's default Impl and API are registered as having this copy's counterparts
            // as destinations. This happens before m_curImpl is mapped below with
            // Helpers.getDstCopy.
            if (rsrc.m_defaultImpl != null) {
                rsrc.m_defaultImpl.setDstCopy(getDefaultImpl(), ci);
            }
            if (rsrc.m_api != null) {
                rsrc.m_api.setDstCopy(getRangeAPI(), ci);
            }

            // The pivot and matrix ranges are not replaced. The copy's own instances, made in its
            // constructor, take the source's state.
            m_pivotRangeRange.copy(rsrc.m_pivotRangeRange, ci); 
            m_matrixRangeRange.copy(rsrc.m_matrixRangeRange, ci);
            
            m_exclusiveHookManager.copy(rsrc.m_exclusiveHookManager, ci);
            m_sharedHookManager.copy(rsrc.m_sharedHookManager, ci);
            // The source's invalid flag is carried over, so a source whose dispatch was stale
            // produces a copy that rebuilds on first use.
            m_bHooksInvalid = rsrc.m_bHooksInvalid;

            m_bNeedsHooked = rsrc.m_bNeedsHooked;

            super.sharedCopy(src, ci);

            // View, undo adapter, current implementation and controlling hook are each mapped to
            // their destination copies. They are not shared with the source.
            m_view = Helpers.getDstCopy(rsrc.m_view, ci);
            m_undoAdapter = Helpers.getDstCopy(rsrc.m_undoAdapter, ci);
            
            // Shallow copy: the copy's list gets the source's entries mapped through ci, not new
            // hooks built from them.
            m_hooks.shallowCopy(rsrc.m_hooks, ci);
            m_curImpl = Helpers.getDstCopy(rsrc.m_curImpl, ci);
            m_controllingHook = Helpers.getDstCopy(rsrc.m_controllingHook, ci);
        } finally {
            endBusy();
        }        
    }

    /**
     * Returns null both when the range has no sheets and when it has more than one.
     */
    public com.f1j.ss.SheetImpl getSingleSheet() {
        return getSheetCount() == 1 ? getSheet(0) : null;
    }

    /**
     * Ignored while busy, so internal edits don't drop the controlling hook. clearControllingHook
     * ends by running checkHooks, which resets the invalid flag. Setting it to true afterwards
     * makes the next getCurImpl rebuild again.
     */
    protected void invalidate() {
        if (!isBusy()) {
            clearControllingHook();            
            m_bHooksInvalid = true;
        }
    }
    
    /**
     * True if any area holds the cell. An empty range contains nothing.
     */
    public boolean contains(int rw, int col) {
        int areaCount = getAreaCount();
        for (int i = 0; i < areaCount; i++) {
            if (getAreaConst(i).contains(rw, col)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Compares by identity, so only the very same SheetImpl instance matches.
     */
    public boolean contains(com.f1j.ss.SheetImpl s) {
        int shCount = getSheetCount();
        while (shCount-- > 0) {
            if (getSheet(shCount) == s) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Builds a new CellFormat for the whole range on each call. No format object is cached.
     */
    public com.f1j.ss.CellFormat getCellFormat() throws F1Exception {
        return new CellFormat(this);
    }

    /**
     * Same as getCellFormat(), but for the single cell given by rw and col.
     */
    public com.f1j.ss.CellFormat getCellFormat(int rw, int col)
                    throws F1Exception {
        return new CellFormat(this, rw, col);
    }

    /**
     * Passes null as the builder's first argument and lets the builder read the formats from this
     * range.
     */
    public com.f1j.ss.styles.ExtendedFormatImpl getExtendedFormat()
                    throws F1Exception {
        return new CellFormatBuilder().buildExtendedFormat(null, this);
    }

    /**
     * Same as getExtendedFormat(), but built for the one cell at rw and col.
     */
    public com.f1j.ss.styles.ExtendedFormatImpl getExtendedFormat(int rw, int col)
                    throws F1Exception {
        return new CellFormatBuilder().buildExtendedFormat(null, this, rw, col);
    }

    /**
     * Smallest first column over all areas. Areas spanning columns 4 to 9 and 2 to 3 give 2. With
     * no areas the result stays at the starting value 0x7FFF.
     */
    public int getCol1() {
        int col1 = 0x7FFF;

        int nar = getAreaCount();
        while (nar-- > 0) {
            TAreaConst a = getAreaConst(nar);
            if (a.getCol1() < col1) {
                col1 = a.getCol1();
            }
        }

        return col1;
    }

    /**
     * Largest last column over all areas. Areas spanning columns 4 to 9 and 2 to 3 give 9. With no
     * areas the result is 0.
     */
    public int getCol2() {
        int col2 = 0;

        int nar = getAreaCount();
        while (nar-- > 0) {
            TAreaConst a = getAreaConst(nar);

            if (a.getCol2() > col2) {
                col2 = a.getCol2();
            }
        }

        return col2;
    }

    /**
     * Scans from the last area to the first, so where areas overlap the highest index wins. If
     * areas 0 and 1 both hold the cell, 1 is returned. Returns -1 when no area holds it.
     */
    public int getContainingArea(int row, int col) {
        int nar = getAreaCount();
        while (nar-- > 0) {
            TAreaConst a = getAreaConst(nar);
            
            if (a.contains(row, col)) {
                return nar;
            }
        }
        
        return -1;
    }
    
    /**
     * A new range over area idx of this range alone. It spans the sheets of parent, or this
     * range's sheets when parent is null.
     */
    public RangeImpl getArea(RangeImpl parent, int idx) {
        // A null parent means the sheets come from this range.
        RangeImpl sheets = parent != null ? parent : this;
        RangeImpl area = new RangeImpl(getGroup());
        // The new range is busy while it is filled, so its invalidate() does nothing during the
        // adds.
        area.beginBusy();
        try {
            for (int i = 0; i < sheets.getSheetCount(); i++) {
                area.add(sheets.getSheet(i));
            }
            area.add(getAreaConst(idx));
        } finally {
            area.endBusy();
        }
        return area;
    }

    /**
     * Callers must pass a single-cell range. The asserts only check this when assertions are
     * enabled. The text is read from the first sheet at the area's top-left cell.
     */
    public void getEntry(com.f1j.util.CharBuffer cb) {
        assert getAreaCount() == 1;
        assert getAreaConst(0).getNrRows() == 1 &&  getAreaConst(0).getNrCols() == 1;
        
        TAreaConst acAt0 = getAreaConst(0);
        getSheet(0).getCellText(acAt0.getRow1(), acAt0.getCol1(), true, cb);
    }
    
    /**
     * Smallest first row over all areas. Rows 3 to 7 and 1 to 2 give 1. With no areas the starting
     * value 1073741823 is returned unchanged.
     */
    public int getRow1() {
        int row1 = 1073741823;
        int nar = getAreaCount();
        while (nar-- > 0) {
            TAreaConst a = getAreaConst(nar);
            if (a.getRow1() < row1) {
                row1 = a.getRow1();
            }
        }

        return row1;
    }

    /**
     * Largest last row over all areas. Rows 3 to 7 and 1 to 2 give 7. With no areas the result is
     * 0.
     */
    public int getRow2() {
        int row2 = 0;
        int nar = getAreaCount();
        while (nar-- > 0) {
            TAreaConst a = getAreaConst(nar);
            if (a.getRow2() > row2) {
                row2 = a.getRow2();
            }
        }

        return row2;
    }

    /**
     * True as soon as any one sheet of the range reports protection.
     */
    private boolean isSheetProtected() {
        int shCount = getSheetCount();
        while (shCount-- > 0) {
            if (getSheet(shCount).isProtected()) {
                return true;
            }
        }

        return false;
    }

    /**
     * The format object applies itself to this range.
     */
    public void setCellFormat(CellFormat cf) throws F1Exception {
        cf.setCellFormats(this);
    }
    
    /**
     * Never returns normally. The Error return type lets callers write "throw
     * rethrowUnchecked(ex)" so the compiler sees that the method ends there. Errors and runtime
     * exceptions pass through unchanged, and anything else is wrapped in
     * UndeclaredThrowableException.
     */
    private Error rethrowUnchecked(Throwable ex) {
        if (ex instanceof Error) {
            throw (Error)ex;
        }
        throw ex instanceof RuntimeException ? (RuntimeException)ex : new UndeclaredThrowableException(ex);        
    }
    
    /**
     * F1Exception is rethrown as it is. Any other throwable goes through rethrowUnchecked.
     */
    private Error rethrowF1Exception(Throwable ex) throws F1Exception {
        if (ex instanceof F1Exception) {
            throw (F1Exception)ex;
        }
        throw rethrowUnchecked(ex);
    }

    public void setExtendedFormat(
                    com.f1j.ss.styles.ExtendedFormat ext)
                    throws F1Exception {
        // The edit is null when no undo adapter is set, and every later step checks for null.
        UndoableEdit edit = getRegionEdit(1073741929);

        try {
            new CellFormatChanger().applyExtendedFormat(ExtendedFormatImpl.fromAPI(ext), this);
        } catch (Throwable ex) {
            if (edit != null) {
                edit.die();
                edit = null;
            }

            throw rethrowF1Exception(ex);
        } finally {
            // Reached on success, and also after a failure once the edit has been nulled, so an
            // edit is reported only when the format was applied.
            if (edit != null) {
                fireUndoableEdit(edit);
            }            
        }
    }
    
    public int setEntry(CharBuffer cb) throws F1Exception {
        return setEntry(cb, null);
    }

    /**
     * Writes one entry into the same cell on every sheet of the range. The results from each sheet
     * are combined with bitwise OR.
     */
    public int setEntry(CharBuffer cb, MFTextRuns textRuns) throws F1Exception {
        UndoableEdit edit = getRegionEdit(1073741919);
        int numberChanged = 0;

        try {
            BasicLocaleInfo loc = getGroup().getBasicLocaleInfo();

            assert getAreaCount() == 1
                && getAreaConst(0).getNrRows() == 1
                && getAreaConst(0).getNrCols() == 1;  // setEntry should've checked for this.

            TAreaConst a = getAreaConst(0);

            int row = a.getRow1();
            int col = a.getCol1();

            // The lock check runs before any sheet changes. A refusal therefore throws before
            // anything is entered, and the catch below discards the edit.
            checkLocked(row, col, row, col, (short) 11);

            // Each font in the runs is swapped for the font returned by the first sheet's book
            // from newFont, and the buffer is wrapped so that the runs go with the text.
            if (textRuns != null) {
                int numFonts = textRuns.getNumFonts();
                for (int i = 0; i < numFonts; i++) {
                    textRuns.setFont(i, ((com.f1j.ss.BookImpl) getSheet(0).getBook()).newFont(textRuns.getFont(i)));
                }

                cb = new com.f1j.impl.drawing.paint.MFCharBuffer(cb, textRuns);
            }

            int shCount = getSheetCount();
            // The same row and column are used on every sheet. If sheet 0 reports one bit and
            // sheet 1 another, numberChanged holds both.
            for (int nsh = 0; nsh < shCount; nsh++) {
                numberChanged |= getSheet(nsh).enter(getBookListener(), loc, row, col, cb);
            }
        } catch (SelectionException ex) {
            if (edit != null) {
                edit.die();
                edit = null;
            }

            throw ex;
        } catch (F1Exception ex) {
            if (edit != null) {
                edit.die();
                edit = null;
            }

            throw ex;
        } finally {
            if (edit != null) {
                fireUndoableEdit(edit);
            }
        }
        
        return numberChanged;
    }

    /**
     * Requires exactly one sheet and one area. Otherwise it throws SelectionException before
     * touching the sheet's data filter.
     */
    public void advancedFilter(CalcFormula criteria, boolean unique, boolean replaceHdr, CalcFormula outputArea) throws F1Exception {
        if (getSheetCount() > 1) {
            throw new SelectionException(SelectionException.eNoMultipleSheets);
        }
        
        if (getAreaCount() > 1) {
            throw new SelectionException(SelectionException.eOnlyOneArea);
        }
        
        com.f1j.ss.SheetImpl s1 = getSheet(0);
        com.f1j.ss.filter.DataFilter df = s1.getDataFilter();
        
        // Because only one area is allowed, the bounding rows and columns are exactly that area.
        TArea a1 = new TArea();
        a1.set(getRow1(), getCol1(), getRow2(), getCol2());
        
        com.f1j.ss.BookImpl bi = (com.f1j.ss.BookImpl) s1.getBook();
        
        CalcEngine ce = bi.getCalcEngine();

        // The area is turned into a formula by the book's calc engine. replaceHdr is passed to
        // extract inverted.
        df.extract(ce.areaToFormula(s1, bi, a1), criteria, outputArea, !replaceHdr, unique);        
    }

    /**
     * Like advancedFilter, this accepts only one sheet and one area.
     */
    public AutoFilter autoFilter() throws F1Exception {
        if (getSheetCount() > 1) {
            throw new SelectionException(SelectionException.eNoMultipleSheets);
        }

        if (getAreaCount() > 1) {
            throw new SelectionException(SelectionException.eOnlyOneArea);
        }

        com.f1j.ss.SheetImpl s1 = getSheet(0);
        com.f1j.ss.filter.DataFilter df = s1.getDataFilter();

        TArea a1 = new TArea();
        getArea(0, a1);
        // A single cell is grown into a surrounding block with growRange. If every cell in that
        // block is empty, SelectionException is thrown.
        if (a1.isSingleCell()) {
            s1.growRange(a1, 0, 0, 0x7FFF);
            if (s1.allCellsInRangeAreEmpty(a1))
                throw new SelectionException();
        } else {
            // A larger selection is cut down to its overlap with the sheet's active range. If
            // there is no overlap, SelectionException is thrown.
            TArea a2 = new TArea();
            s1.getActiveRange(a2);
            if (!a1.intersect(a2))
                throw new SelectionException();
        }

        // Areas wider than 0x7FFF columns are refused after the area has been resolved.
        if (a1.getNrCols() > 0x7FFF)
            throw new SelectionException();

        // Any auto filter already on the sheet is stopped before a new one starts on the resolved
        // area.
        com.f1j.ss.filter.AutoFilter at = s1.getAutoFilter();
        if (at != null) {
            at.stop();
        }

        df.startAutoFilter(a1);

        return df.getAPI();
    }

    /**
     * Always throws. F1Exception, IOException, runtime exceptions and errors keep their types, and
     * any other throwable is wrapped in UndeclaredThrowableException.
     */
    private UndeclaredThrowableException rethrow(Throwable t) throws F1Exception, IOException {
        if (t instanceof F1Exception) { throw (F1Exception) t; }
        if (t instanceof IOException) { throw (IOException) t; }
        if (t instanceof RuntimeException) { throw (RuntimeException) t; }
        if (t instanceof Error) { throw (Error) t; }
        
        throw new UndeclaredThrowableException(t);
    }
    
    /**
     * Writes tabbed text for the range's bounding rectangle, sheet by sheet, using the first
     * sheet's book to get the code page.
     */
    private void write(com.obvivio.io.OutputStream s, com.f1j.ss.DocumentType type) throws F1Exception, IOException {
        assert type.isPlainText();

        try {
            // Unicode text needs a Unicode code page; default to 1200 when none is set.
            int codePage = getSheet(0).getBook().getDocument().getDocumentSaveOptions().getCodePage();
            // For Unicode text types, a non-zero code page other than 1200 or 1201 throws
            // InvalidArgumentException. Non-Unicode plain text uses the configured value as it is.
            if (type.isUnicodeText()) {
                if (codePage == 0) {
                    codePage = 1200;
                } else if (codePage != 1200 && codePage != 1201) {
                    throw new com.f1j.util.InvalidArgumentException();
                }
            }

            int shCount = getSheetCount();

            for (int shidx = 0; shidx < shCount; shidx++) {
                com.f1j.ss.SheetImpl sheet = getSheet(shidx);

                // Every sheet gets the same bounding rows and columns, computed again on each
                // pass, and the code page is narrowed to short.
                sheet.writeTabbedText(getRow1(), getCol1(), getRow2(), getCol2(), type.isValuesOnly(), s, null, (short) codePage);
            }
        } catch (Exception t) {
            rethrow(t);
        }        
    }

    /**
     * With a single sheet, bit 0x20 is cleared first. The sheets are asked only if some bit within
     * 0xFFF is still set. For one sheet, flags 0x21 become 0x01 and are checked, while flags 0x20
     * become 0 and the check is skipped.
     */
    public void checkLocked(int row1, int col1, int row2, int col2, short flags) throws AccessDeniedException, DataConflictException {
        if (getSheetCount() == 1) {
            flags &= ~0x20;
        }

        // Every sheet is checked in turn, and the first refusal stops the loop by throwing.
        if ((flags & 0xFFF) != 0) {
            int shCount = getSheetCount();
            for (int nsh = 0; nsh < shCount; nsh++) {
                getSheet(nsh).checkLocked(row1, col1, row2, col2, flags);
            }
        }
    }
    
    /**
     * Runs the rectangle check above once for each area, using that area's own bounds.
     */
    public void checkLocked(short flags) throws AccessDeniedException, DataConflictException {
    	int nar = getAreaCount();
    	for (int n = 0; n < nar; n++) {
    		TAreaConst a = getAreaConst(n);
    		
    		checkLocked(a.getRow1(), a.getCol1(), a.getRow2(), a.getCol2(), flags);
    	}
    }
    
    /**
     * Asks each sheet in order. The first sheet that refuses throws, so later sheets are not
     * asked.
     */
    public void checkAllowedSheetAction(int type) throws AccessDeniedException {
    	int nshCount = getSheetCount();
    	for (int shn = 0; shn < nshCount; shn++) {
    		 com.f1j.ss.SheetImpl sh = getSheet(shn);
    		 sh.checkAllowed(type);
    	}
    }
    
    /**
     * Clear the undo adapter and view references.
     */
    public void clearInfo() {
        m_undoAdapter = null;
        m_view = null;
    }
    
    /**
     * Set the UndoAdapter and View for this range. The adapter is kept
     * only if it wants undoable edits.
     */
    public final void setInfo(com.f1j.mvc.UndoAdapter undoAdapter, View view) {
        if (undoAdapter != null && undoAdapter.wantsUndoableEdit()) {
            m_undoAdapter = undoAdapter;
        } else {
            m_undoAdapter = null;
        }
        
        m_view = view;
    }
    
    /**
     * Get the BookListener associated with this range.
     */
    protected BookListener getBookListener() {
        return m_view;
    }
    
    /**
     * Answer true if a undoable edit is needed.
     */
    public final boolean wantsUndoableEdit() {
        return m_undoAdapter != null;
    }
    
    /**
     * Answer an edit describing a global change to be undone, or null if
     * no undoable edit is wanted.
     */
    public final UndoableEdit getGlobalEdit(int type) {
        return wantsUndoableEdit() ? UndoableEdit.getGlobalEdit(m_view, type) : null;
    }

    /**
     * Returns null when no undo adapter is kept. fireUndoableEdit then does nothing with that
     * null.
     */
    public final UndoableEdit getRegionEdit(int undoId) {
        return wantsUndoableEdit() ? UndoableEdit.getRegionEdit(m_view, undoId) : null;
    }

    public final UndoableEdit getSheetEdit(int undoId) {
        return wantsUndoableEdit() ? UndoableEdit.getSheetEdit(m_view, undoId) : null;
    }

    /**
     * Builds a non-cell edit from the view, again only when an undo adapter is kept. bShallow is
     * passed straight through.
     */
    public final UndoableEdit getNonCellEdit(int undoId, boolean bShallow) {
        return wantsUndoableEdit() ? UndoableEdit.getNonCellEdit(m_view, undoId, bShallow) : null;
    }

    /**
     * A non-null edit is passed to the adapter. Such an edit only comes from the factory methods
     * above, which need the adapter to be set.
     */
    public final void fireUndoableEdit(UndoableEdit edit) {
        if (edit != null) {
            m_undoAdapter.fireUndoableEdit(edit);
        }
    }
    
    /**
     * Base class for hook implementations of RangePvt. The methods here
     * are not expected to be called on a hook; they assert and fall
     * through to the range's default implementation.
     */
    public abstract static class HookAPIImpl extends SharedObj implements RangePvt {
        /**
         * Both hook managers extend this class, so the final methods below are what a call through
         * them reaches. With assertions disabled, each one goes on to the owning range's default
         * Impl.
         */
        protected RangeImpl m_rangeImpl;
        
        protected HookAPIImpl(RangeImpl r) {
            m_rangeImpl = r;
        }

        public final void getLock() {
            // The assert flags the call only when assertions are enabled. The delegation after it
            // still runs in either case.
            assert false : "Illegal call to range hook implementation of getLock()";
            
            m_rangeImpl.getDefaultImpl().getLock();
        }
        
        public final void releaseLock() {
            assert false : "Illegal call to range hook implementation of releaseLock()";

            m_rangeImpl.getDefaultImpl().releaseLock();
        }
        
        public final int addArea(int rw1, int co1, int rw2, int co2) throws F1Exception {
            assert false : "Illegal call to range hook implementation of addArea(int, int, int, int)";
            
            return m_rangeImpl.getDefaultImpl().addArea(rw1, co1, rw2, co2);
        }

        public final void addSheet(Sheet s) throws F1Exception {
            assert false : "Illegal call to range hook implementation of addSheet(Sheet)";
            
            m_rangeImpl.getDefaultImpl().addSheet(s);
        }

        public final void advancedFilter(Range criteria, boolean unique, boolean keepHeader, Range copyTo) throws F1Exception {
            assert false : "Illegal call to range hook implementation of advancedFilter(Range, boolean, boolean, Range)";
            
            m_rangeImpl.getDefaultImpl().advancedFilter(criteria, unique, keepHeader, copyTo);            
        }
        
        public final boolean contains(int rw, int co) throws F1Exception {
            assert false : "Illegal call to range hook implementation of contains(int, int)";

            return m_rangeImpl.getDefaultImpl().contains(rw, co);
        }
        
        public final boolean contains(Sheet s) {
            assert false : "Illegal call to range hook implementation of contains(Sheet)";

            return m_rangeImpl.getDefaultImpl().contains(s);
        }
        
        public final Range getArea(int idx) throws F1Exception {
            assert false : "Illegal call to range hook implementation of getArea(int)";
            
            return m_rangeImpl.getDefaultImpl().getArea(idx);
        }

        public final Range getArea(Range parent, int idx) throws F1Exception {
            assert false : "Illegal call to range hook implementation of getArea(Range, int)";

            return m_rangeImpl.getDefaultImpl().getArea(parent, idx);
        }
        
        public final int getAreaCount() {
            assert false : "Illegal call to range hook implementation of getAreaCount()";
            
            return m_rangeImpl.getDefaultImpl().getAreaCount();
        }
        
        /**
         * Forwards to getDataRangeRange, so it goes through the assert there.
         */
        public final com.f1j.ss.datarange.Range getMatrixRangeRange() {
            return getDataRangeRange();
        }

        public final com.f1j.ss.datarange.Range getDataRangeRange() {
            assert false : "Illegal call to range hook implementation of getMatrixRangeRange()";
            
            return m_rangeImpl.getDefaultImpl().getDataRangeRange();
        }
        
        public final com.f1j.ss.pivot.Range getPivotRangeRange() {
            assert false : "Illegal call to range hook implementation of getPivotRangeRange()";
            
            return m_rangeImpl.getDefaultImpl().getPivotRangeRange();
        }

        public final Sheet getSheet(int idx) throws F1Exception {
            assert false : "Illegal call to range hook implementation of getSheet(int)";
            
            return m_rangeImpl.getDefaultImpl().getSheet(idx);
        }
        
        public final int getSheetCount() {
            assert false : "Illegal call to range hook implementation of getSheetCount()";

            return m_rangeImpl.getDefaultImpl().getSheetCount();
        }
        
        public final int getCol1() {
            assert false : "Illegal call to range hook implementation of getCol1()";

            return m_rangeImpl.getDefaultImpl().getCol1();
        }
        
        public final int getCol2() {
            assert false : "Illegal call to range hook implementation of getCol2()";

            return m_rangeImpl.getDefaultImpl().getCol2();
        }
        
        public final int getContainingArea(int rw, int co) throws F1Exception {
            assert false : "Illegal call to range hook implementation of getContainingArea(int, int)";

            return m_rangeImpl.getDefaultImpl().getContainingArea(rw, co);
        }
        
        public final int getRow1() {
            assert false : "Illegal call to range hook implementation of getRow1()";

            return m_rangeImpl.getDefaultImpl().getRow1();
        }
        
        public final int getRow2() {
            assert false : "Illegal call to range hook implementation of getRow2()";

            return m_rangeImpl.getDefaultImpl().getRow2();
        }
        
        public final boolean isColHeaderSelected() {
            assert false : "Illegal call to range hook implementation of isColHeaderSelected()";

            return m_rangeImpl.getDefaultImpl().isColHeaderSelected();
        }

        public final boolean isRowHeaderSelected() {
            assert false : "Illegal call to range hook implementation of isRowHeaderSelected()";

            return m_rangeImpl.getDefaultImpl().isRowHeaderSelected();
        }

        public final boolean isSheetProtected() {
            assert false : "Illegal call to range hook implementation of isSheetProtected()";
            
            return m_rangeImpl.getDefaultImpl().isSheetProtected();
        }

        public final boolean isTopLeftHeaderSelected() {
            assert false : "Illegal call to range hook implementation of isTopLeftHeaderSelected()";
            
            return m_rangeImpl.getDefaultImpl().isTopLeftHeaderSelected();
        }

        public final void removeArea(int idx) throws F1Exception {
            assert false : "Illegal call to range hook implementation of removeArea(int)";
            
            m_rangeImpl.getDefaultImpl().removeArea(idx);
        }
        
        public final void removeSheet(int idx) throws F1Exception {
            assert false : "Illegal call to range hook implementation of removeSheet(int)";
            
            m_rangeImpl.getDefaultImpl().removeSheet(idx);
        }
        
        public final int setEntry(String entry) throws F1Exception {
            assert false : "Illegal call to range hook implementation of setEntry(String)";
            
            return m_rangeImpl.getDefaultImpl().setEntry(entry);
        }        
        
        public final void setArea(int rw1, int co1, int rw2, int co2) throws F1Exception {
            assert false : "Illegal call to range hook implementation of setArea(int, int, int, int)";
            
            m_rangeImpl.getDefaultImpl().setArea(rw1, co1, rw2, co2);            
        }

        /**
         * Unlike most methods here, this and the other setters marked as not final can be
         * overridden by a hook manager.
         */
        public void setColHeaderSelected(boolean bSel) {
            assert false : "Illegal call to range hook implementation of setColHeaderSelected(boolean)";
            
            m_rangeImpl.getDefaultImpl().setColHeaderSelected(bSel);            
        }
        
        public void setRowHeaderSelected(boolean bSel) {
            assert false : "Illegal call to range hook implementation of setRowHeaderSelected(boolean)";
            
            m_rangeImpl.getDefaultImpl().setRowHeaderSelected(bSel);            
        }

        public final void setSheet(Sheet s) {
            assert false : "Illegal call to range hook implementation of setSheet(Sheet)";
            
            m_rangeImpl.getDefaultImpl().setSheet(s);
        }

        public void setTopLeftHeaderSelected(boolean bSel) {
            assert false : "Illegal call to range hook implementation of setTopLeftHeaderSelected(boolean)";
            
            m_rangeImpl.getDefaultImpl().setTopLeftHeaderSelected(bSel);
        }

        /**
         * Both write overloads forward to the default Impl, which opens the target and writes the
         * range as text.
         */
        public void write(java.io.File f, com.f1j.ss.DocumentType t) throws F1Exception, IOException {
            assert false : "Illegal call to range hook implementation of write(java.io.File, DocumentType)";
            
            m_rangeImpl.getDefaultImpl().write(f, t);            
        }
        
        public void write(java.io.OutputStream os, com.f1j.ss.DocumentType t) throws F1Exception, IOException {
            assert false : "Illegal call to range hook implementation of write(java.io.OutputStream, DocumentType)";

            m_rangeImpl.getDefaultImpl().write(os, t);
        }
    }

    /**
     * Only valid while the exclusive manager is current. It tells that manager not to run the
     * default implementation after the current hook call.
     */
    public void bypass() {
        assert m_curImpl == getExclusiveHookManager();
        
        m_bBypass = true;
    }
    
    /**
     * The hook is only recorded here. It takes part in dispatch from the next checkHooks run that
     * finds the flags invalid.
     */
    public void addHook(RangeHook hook) {
        m_hooks.add(hook);
    }
    
    /**
     * Each create method builds the range, the set method stores it in its field, and the same
     * object is then registered as a hook.
     */
    private void initHooks() {
        addHook(setPivotRange(createPivotRange()));
        addHook(setMatrixRange(createMatrixRange()));        
    }
    
    /**
     * Protected factory, so a subclass can supply a different pivot range. It is called from the
     * constructor.
     */
    protected com.f1j.ss.pivot.RangeImpl createPivotRange() {
        return new com.f1j.ss.pivot.RangeImpl(this);
    }
    
    /**
     * Returns its argument so that initHooks can store the range and register it in one
     * expression.
     */
    protected com.f1j.ss.pivot.RangeImpl setPivotRange(com.f1j.ss.pivot.RangeImpl range) {
        m_pivotRangeRange = range;
        
        return range;
    }
    
    /**
     * Runs checkHooks first, so the hooks have been cleared or invalidated to match the current
     * selection before the range is returned.
     */
    public com.f1j.ss.pivot.RangeImpl getPivotRangeRange() {
        checkHooks();
        
        return m_pivotRangeRange;
    }

    /**
     * Protected factory for the matrix range, called from the constructor just like
     * createPivotRange.
     */
    protected com.f1j.ss.matrix.RangeImpl createMatrixRange() {
        return new com.f1j.ss.matrix.RangeImpl(this);
    }

    protected com.f1j.ss.matrix.RangeImpl setMatrixRange(com.f1j.ss.matrix.RangeImpl range) {
        m_matrixRangeRange = range;
        
        return range;
    }

    /**
     * Runs checkHooks before returning, for the same reason as getPivotRangeRange.
     */
    public com.f1j.ss.matrix.RangeImpl getMatrixRangeRange() {
        checkHooks();
        
        return m_matrixRangeRange;
    }
    
    /**
     * Rebuilds the dispatch target only when m_bHooksInvalid is set, and always leaves the flag
     * false when it returns.
     */
    public final void checkHooks() {
        if (m_bHooksInvalid) {
            // Starts from a clean state: default target, no exclusive hook and an empty shared
            // list.
            m_curImpl = getDefaultImpl();
            getExclusiveHookManager().clearHook();
            getSharedHookManager().clearHooks(); 

            // A controlling hook wins outright. It becomes the exclusive target, and every other
            // hook is cleared without being asked how it overlaps.
            if (m_controllingHook != null) {
                ExclusiveHookManager exclusiveHook = getExclusiveHookManager();
                exclusiveHook.setHook(m_controllingHook.getSSRangeAPI());
                m_curImpl = exclusiveHook;
                
                int nHooks = m_hooks.getSize();
                for (int n = 0; n < nHooks; n++) {
                    RangeHook hook = (RangeHook)m_hooks.getObject(n);
                    
                    if (hook != m_controllingHook) {
                        hook.clear();
                    }
                }
            } else {
                // With no controlling hook, each hook reports its overlap. Hooks that report none
                // are cleared, and all the others are invalidated.
                int nHooks = m_hooks.getSize();
                for (int n = 0; n < nHooks; n++) {
                    RangeHook hook = (RangeHook)m_hooks.getObject(n);
    
                    final short nHookType = hook.checkSSRange();
    
                    // If no exclusive hook is set yet, a containing hook 
                    // becomes exclusive; any other overlapping hook is shared.
                    if (nHookType == Hook.eHookContains 
                        && m_curImpl == getDefaultImpl()) {
                        // Take A containing the range, then B overlapping it. A becomes exclusive
                        // first. B is then added to the shared list, dispatch moves to the shared
                        // manager, and the exclusive slot is cleared, leaving only B in the list.
                        ExclusiveHookManager exclusiveHook = getExclusiveHookManager();
                        exclusiveHook.setHook(hook.getSSRangeAPI());
                        m_curImpl = exclusiveHook;
                    } else if (nHookType != Hook.eHookNone) {
                        SharedHookManager sharedHook = getSharedHookManager();
                        sharedHook.addHook(hook.getSSRangeAPI());
                        m_curImpl = sharedHook;
                        
                        getExclusiveHookManager().clearHook();
                    }
                    
                    if (nHookType == Hook.eHookNone) {
                        hook.clear();
                    } else {
                        hook.invalidate();
                    }
                }
            }
        }
        
        m_bHooksInvalid = false;        
    }
    
    /**
     * Always validates first, so callers never act on a target chosen for an older selection.
     */
    protected final RangePvt getCurImpl() {
        checkHooks();
        
        return m_curImpl;
    }

    /**
     * Precondition: a controlling hook must already be set, as checked by the assert.
     */
    public void setNeedsHooked() {
        assert m_controllingHook != null;
        m_bNeedsHooked = true;
    }

    public RangeHook getControllingHook() {
        return m_controllingHook;
    }
    
    /**
     * The whole swap runs busy, so nothing reached during it can invalidate and drop the new hook.
     */
    public void setControllingHook(RangeHook hook) {
        assert hook != null;
        
        beginBusy();
        try {
            RangeHook oldCHook = m_controllingHook;
            // The field is null while the old hook is unhooked, so any call back into this range
            // from unhook sees no controlling hook.
            m_controllingHook = null;
            
            // Setting the same hook again skips unhook and only rebuilds the dispatch.
            if (oldCHook != null && oldCHook != hook) {
                oldCHook.unhook();                
            }
            
            m_controllingHook = hook;
            // Marks the hooks invalid and rebuilds at once, so the new hook is the exclusive
            // target before this method returns.
            m_bHooksInvalid = true;
            checkHooks();
            
            setNeedsHooked();
        } finally {
            endBusy();
        }
    }
    
    /**
     * Does nothing when there is no controlling hook. Otherwise the hook's checkLegal decides.
     */
    public void checkLegalControllingHook() {
        if (m_controllingHook != null) {
            m_controllingHook.checkLegal();        
        }
    }
    
    /**
     * Runs the overridable step inside a busy section. A subclass can extend
     * onClearControllingHook without having to handle busy state itself.
     */
    public final void clearControllingHook() {
        beginBusy();
        try {
            onClearControllingHook();
        } finally {
            endBusy();
        }
    }
    
    /**
     * The field is cleared before unhook is called, then both flags are reset. Finally the
     * dispatch is rebuilt without any controlling hook.
     */
    protected void onClearControllingHook() {
        checkNeedsHooked();

        RangeHook hook = m_controllingHook;
        m_controllingHook = null;
        
        if (hook != null) {
            hook.unhook();
        }
        m_bNeedsHooked = false;
        m_bHooksInvalid = true;
        
        checkHooks();       
    }

    /**
     * Runs only when flagged and no busy section is open. It holds busy while updateSSRange runs,
     * so changes it makes to this range do not invalidate. The flag stays set if updateSSRange
     * throws.
     */
    protected void checkNeedsHooked() {
        if (m_bNeedsHooked && !isBusy()) {
            beginBusy();
            try {
                m_controllingHook.updateSSRange();
                m_bNeedsHooked = false;                
            }
            finally {
                endBusy();
            }
        }
    }

    /**
     * Must always be paired with endBusy. Callers in this class put the endBusy in a finally
     * block.
     */
    protected void beginBusy() {
        ++m_nBusy;        
    }
    
    protected void endBusy() {
        --m_nBusy;
    }
    
    protected boolean isBusy() {
        return m_nBusy != 0;
    }
    
    /**
     * Opens a busy section for a sheet refresh. It must be closed with endSheetRefresh.
     */
    public void beginSheetRefresh() {
        beginBusy();
    }
    
    /**
     * When the outermost busy section closes, the range invalidates its hooks. Inner closes leave
     * the count above zero and do nothing.
     */
    public void endSheetRefresh() {
        endBusy();
        
        if (!isBusy()) {
            invalidate();
        }
    }
    
    protected final ExclusiveHookManager getExclusiveHookManager() {
        return m_exclusiveHookManager;
    }

    /**
     * Forwards format and entry calls to one hook, then also to the default implementation unless
     * the hook called bypass(). For getters, the default result replaces the hook's result. For
     * setEntry, the two results are combined with OR.
     */
    private class ExclusiveHookManager extends HookAPIImpl implements RangePvt {
        private RangePvt m_hook;
        
        ExclusiveHookManager() {
            super(RangeImpl.this);
        }
        
        /**
         * Empties the exclusive slot. checkHooks calls this before rebuilding and when it moves to
         * the shared manager.
         */
        void clearHook() {
            m_hook = null;
        }
        
        void setHook(RangePvt hook) {
            m_hook = hook;
        }

        /**
         * Uses the qualified inner-class creation form, so the new manager belongs to the
         * destination copy of the outer range, not to the source.
         */
        public Mutable sharedNewInstance(CopyInfo ci) {
            return ((RangeImpl)RangeImpl.this.getDstCopy(ci)).new ExclusiveHookManager();
        }

        public void sharedCopy(Const src, CopyInfo ci) {
            ExclusiveHookManager msrc = (ExclusiveHookManager)src;

            // A null source hook stays null. Otherwise the hook is mapped to its destination copy.
            m_hook = msrc.m_hook == null ? null : (RangePvt)msrc.m_hook.getDstCopy(ci);            
        }

        /**
         * The bypass flag belongs to the outer range. It is reset before each call, so a bypass
         * from an earlier call has no effect on this one.
         */
        public void advancedFilter(CalcFormula criteria, boolean unique, boolean keepHeader, CalcFormula copyTo) throws F1Exception {
            m_bBypass = false;
            m_hook.advancedFilter(criteria, unique, keepHeader, copyTo);

            if (!m_bBypass) {
                m_rangeImpl.getDefaultImpl().advancedFilter(criteria, unique, keepHeader, copyTo);
            }            
        }
        
        /**
         * Unless the hook bypasses, the auto filter from the default implementation replaces the
         * one the hook returned.
         */
        public AutoFilter autoFilter() throws F1Exception {
            com.f1j.ss.filter.AutoFilter autoFilter;

            m_bBypass = false;
            autoFilter = m_hook.autoFilter();

            if (!m_bBypass) {
                autoFilter = m_rangeImpl.getDefaultImpl().autoFilter();
            }
            
            return autoFilter;
        }
        
        public CellFormat getCellFormat() throws F1Exception {
            CellFormat rval;
            
            m_bBypass = false;
            rval = m_hook.getCellFormat();

            if (!m_bBypass) {
                rval = m_rangeImpl.getDefaultImpl().getCellFormat();
            }
            
            return rval;
        }

        public CellFormat getCellFormat(int rw, int co) throws F1Exception {
            CellFormat rval;
            
            m_bBypass = false;
            rval = m_hook.getCellFormat(rw, co);

            if (!m_bBypass) {
                rval = m_rangeImpl.getDefaultImpl().getCellFormat(rw, co);
            }
            
            return rval;
        }

        public ExtendedFormat getExtendedFormat() throws F1Exception {
            ExtendedFormat rval;
            
            m_bBypass = false;
            rval = m_hook.getExtendedFormat();

            if (!m_bBypass) {
                rval = m_rangeImpl.getDefaultImpl().getExtendedFormat();
            }
            
            return rval;
        }

        public ExtendedFormat getExtendedFormat(int rw, int co) throws F1Exception {
            ExtendedFormat rval;
            
            m_bBypass = false;
            rval = m_hook.getExtendedFormat(rw, co);

            if (!m_bBypass) {
                rval = m_rangeImpl.getDefaultImpl().getExtendedFormat(rw, co);
            }
            
            return rval;
        }

        public String getEntry() throws F1Exception {
            String entry;
            
            m_bBypass = false;
            entry = m_hook.getEntry();

            if (!m_bBypass) {
                entry = m_rangeImpl.getDefaultImpl().getEntry();
            }
            
            return entry;
        }

        public void setCellFormat(CellFormat format) throws F1Exception {
            m_bBypass = false;
            m_hook.setCellFormat(format);

            if (!m_bBypass) {
                m_rangeImpl.getDefaultImpl().setCellFormat(format);
            }                
        }

        public void setExtendedFormat(ExtendedFormat format) throws F1Exception {
            m_bBypass = false;
            m_hook.setExtendedFormat(format);

            if (!m_bBypass) {
                m_rangeImpl.getDefaultImpl().setExtendedFormat(format);
            }
        }
        
        /**
         * Both results are combined with OR. If the hook returns 1 and the default returns 2, the
         * caller gets 3.
         */
        public int setEntry(CharBuffer cb) throws F1Exception {
            int nRval = 0;

            m_bBypass = false;
            nRval |= m_hook.setEntry(cb);

            if (!m_bBypass) {
                nRval |= m_rangeImpl.getDefaultImpl().setEntry(cb);                
            }
            
            return nRval;
        }
        
        public int setEntry(CharBuffer cb, MFTextRuns textRuns) throws F1Exception {
            int nRval = 0;

            m_bBypass = false;
            nRval |= m_hook.setEntry(cb, textRuns);

            if (!m_bBypass) {
                 nRval |= m_rangeImpl.getDefaultImpl().setEntry(cb, textRuns);
            }
            
            return nRval;
        }
    }

    protected final SharedHookManager getSharedHookManager() {
        return m_sharedHookManager;
    }
    
    /**
     * Keeps a growable list of overlapping hooks. Only the two setEntry overloads call every
     * listed hook, then the default, combining the results with OR. All other operations go only
     * to the default implementation.
     */
    private class SharedHookManager extends HookAPIImpl implements RangePvt {
        /**
         * The array starts with room for 4 hooks and doubles when full. m_nHooks counts the slots
         * in use.
         */
        private RangePvt m_hooks[] = new RangePvt[4];
        private int m_nHooks;

        public Mutable sharedNewInstance(CopyInfo ci) {
            return ((RangeImpl)RangeImpl.this.getDstCopy(ci)).new SharedHookManager();
        }

        /**
         * The array grows by doubling until the source's count fits. Length 4 with 9 source hooks
         * goes to 8 and then 16. Slots past the count are nulled.
         */
        public void sharedCopy(Const src, CopyInfo ci) {
            SharedHookManager msrc = (SharedHookManager)src;

            if (m_hooks.length < msrc.m_nHooks) {
                int newlen = m_hooks.length * 2;
                while (newlen < msrc.m_nHooks) {
                    newlen *= 2;
                }
                m_hooks = new RangePvt[newlen];
            }
            
            for (int n = 0; n < msrc.m_nHooks; n++) {
                RangePvt srcHook = msrc.m_hooks[n];
                m_hooks[n] = srcHook == null ? null : (RangePvt)srcHook.getDstCopy(ci);
            }
            
            // Slots past the copied count are set to null, so the copy keeps no references left
            // over from earlier contents.
            Arrays.fill(m_hooks, msrc.m_nHooks, m_hooks.length, null);
            
            m_nHooks = msrc.m_nHooks;
        }
        
        /**
         * Sets the count to zero and nulls every slot, so hooks from the last rebuild are no
         * longer referenced.
         */
        void clearHooks() {
            m_nHooks = 0;
            Arrays.fill(m_hooks, null);
        }
        
        /**
         * When the array is full, its length doubles before the hook is stored. A fifth hook grows
         * it from 4 to 8.
         */
        void addHook(RangePvt hook) {
            if (m_nHooks == m_hooks.length) {
                RangePvt oldHooks[] = m_hooks;
                m_hooks = new RangePvt[m_hooks.length * 2];
                System.arraycopy(oldHooks, 0, m_hooks, 0, oldHooks.length);
            }
            
            m_hooks[m_nHooks++] = hook;
        }
        
        SharedHookManager() {
            super(RangeImpl.this);
        }

        /**
         * Filtering and formats ignore the listed hooks and go straight to the default
         * implementation.
         */
        public void advancedFilter(CalcFormula criteria, boolean unique, boolean keepHeader, CalcFormula copyTo) throws F1Exception {
            m_rangeImpl.getDefaultImpl().advancedFilter(criteria, unique, keepHeader, copyTo);
        }

        public AutoFilter autoFilter() throws F1Exception {
            return m_rangeImpl.getDefaultImpl().autoFilter();
        }

        public CellFormat getCellFormat() throws F1Exception {
            return m_rangeImpl.getDefaultImpl().getCellFormat();
        }

        public CellFormat getCellFormat(int rw, int co) throws F1Exception {
            return m_rangeImpl.getDefaultImpl().getCellFormat(rw, co);
        }

        public ExtendedFormat getExtendedFormat() throws F1Exception {
            return m_rangeImpl.getDefaultImpl().getExtendedFormat();
        }

        public ExtendedFormat getExtendedFormat(int rw, int co) throws F1Exception {
            return m_rangeImpl.getDefaultImpl().getExtendedFormat(rw, co);
        }

        public String getEntry() throws F1Exception {
            return m_rangeImpl.getDefaultImpl().getEntry();
        }

        public void setCellFormat(CellFormat format) throws F1Exception {
            m_rangeImpl.getDefaultImpl().setCellFormat(format);
        }

        public void setExtendedFormat(ExtendedFormat format) throws F1Exception {
            m_rangeImpl.getDefaultImpl().setExtendedFormat(format);
        }
        
        /**
         * Calls each listed hook in the order added, then the default implementation, combining
         * the results with OR. An exception from a hook stops the calls that would follow it.
         */
        public int setEntry(CharBuffer cb) throws F1Exception {
            int nRval = 0;

            int nHooks = m_nHooks;
            for (int nHook = 0; nHook < nHooks; nHook++) {
                nRval |= m_hooks[nHook].setEntry(cb);
            }

            return nRval |= m_rangeImpl.getDefaultImpl().setEntry(cb);
        }
        
        public int setEntry(CharBuffer cb, MFTextRuns textRuns) throws F1Exception {
            int nRval = 0;

            int nHooks = m_nHooks;
            for (int nHook = 0; nHook < nHooks; nHook++) {
                nRval |= m_hooks[nHook].setEntry(cb, textRuns);
            }

            return nRval |= m_rangeImpl.getDefaultImpl().setEntry(cb, textRuns);
        }        
    }
    
    /**
     * Impl and API both lock the owning range, so locking through either face uses the same lock.
     */
    protected abstract class LockableImpl extends SharedObj implements Lockable {
        public void getLock() {
            RangeImpl.this.getLock();
        }

        public void releaseLock() {
            RangeImpl.this.releaseLock();           
        }
    }
    
    /**
     * Created on first call and reused afterwards.
     */
    public RangePvt getDefaultImpl() {
        if( m_defaultImpl == null ) {
            m_defaultImpl = new Impl();
        }
        
        return m_defaultImpl;
    }

    /**
     * Default implementation. It maps API-level types onto this range's own methods and does no
     * checking of its own, because API has already checked the arguments.
     */
    protected class Impl extends LockableImpl implements RangePvt {
        protected Impl() {
        }
        
        protected Mutable sharedNewInstance(CopyInfo ci) {
            return ((RangeImpl)RangeImpl.this.getDstCopy(ci)).new Impl();
        }
        
        protected void sharedCopy(Const src, CopyInfo ci) {
            // Impl has no data of its own.
            super.sharedCopy(src, ci);            
        }
        
        /**
         * Returns getAreaCount() - 1, the last index, as the index of the new area.
         */
        public int addArea(int rw1, int co1, int rw2, int co2) {
            RangeImpl.this.add(rw1, co1, rw2, co2);
            
            return getAreaCount() - 1;
        }

        public void addSheet(Sheet s) {
            RangeImpl.this.add(SheetImpl.fromAPI(s));
        }
        
        /**
         * Turns the criteria and the optional copy-to range into formulas with the book's calc
         * engine. A null copyTo stays null.
         */
        public void advancedFilter(Range criteria, boolean unique, boolean keepHeader, Range copyTo) throws F1Exception {
            assert false : "Illegal call to default implementation of setEntry(String)";
            
            com.f1j.ss.SheetImpl s1 = RangeImpl.this.getSheet(0);
            com.f1j.ss.BookImpl bi = (com.f1j.ss.BookImpl) s1.getBook();
            CalcEngine ce = bi.getCalcEngine();
            
            advancedFilter(ce.rangeToFormula(bi, fromAPI(criteria)), unique, keepHeader, copyTo == null ? null : ce.rangeToFormula(bi, fromAPI(copyTo)));            
        }

        public void advancedFilter(CalcFormula criteria, boolean unique, boolean keepHeader, CalcFormula copyTo) throws F1Exception {
            RangeImpl.this.advancedFilter(criteria, unique, keepHeader, copyTo);            
        }

        public AutoFilter autoFilter() throws F1Exception {
            return RangeImpl.this.autoFilter();
        }

        public boolean contains(int rw, int co) {
            return RangeImpl.this.contains(rw, co);
        }

        public boolean contains(Sheet s) {
            return RangeImpl.this.contains(SheetImpl.fromAPI(s));
        }

        /**
         * A null parent means the new area range uses this range's sheets.
         */
        public Range getArea(int idx) {
            return getArea(null, idx);
        }

        /**
         * A null parent maps to null, so getArea falls back to this range's sheets.
         */
        public Range getArea(Range parent, int idx) {
            RangeImpl selfParent = RangeImpl.fromAPI(parent);

            return RangeImpl.this.getArea(selfParent, idx).getRangeAPI();
        }

        public int getAreaCount() {
            return RangeImpl.this.getAreaCount();
        }

        public CellFormat getCellFormat() throws F1Exception{
            return RangeImpl.this.getCellFormat();
        }

        public CellFormat getCellFormat(int row, int col) throws F1Exception {
            return RangeImpl.this.getCellFormat(row, col);
        }

        public ExtendedFormat getExtendedFormat() throws F1Exception{
            ExtendedFormatImpl xf = RangeImpl.this.getExtendedFormat();

            return xf.getAPI();
        }

        public ExtendedFormat getExtendedFormat(int row, int col) throws F1Exception {
            ExtendedFormatImpl xf = RangeImpl.this.getExtendedFormat(row, col);

            return xf.getAPI();
        }

        /**
         * Fills the range's shared scratch buffer with the cell text and returns the buffer's
         * contents as a String.
         */
        public String getEntry() {
            RangeImpl.this.getEntry(RangeImpl.this.m_apiBuffer);
            
            return RangeImpl.this.m_apiBuffer.toString();
        }
        
        public com.f1j.ss.pivot.Range getPivotRangeRange() {
            return RangeImpl.this.getPivotRangeRange().getAPI();
        }

        public com.f1j.ss.datarange.Range getMatrixRangeRange() {
            return getDataRangeRange();    
        }

        public com.f1j.ss.datarange.Range getDataRangeRange() {            
            return RangeImpl.this.getMatrixRangeRange().getAPI();
        }
        
        public com.f1j.ss.Sheet getSheet(int idx) {
            return RangeImpl.this.getSheet(idx).getSheetAPI();
        }

        public int getSheetCount() {
            return RangeImpl.this.getSheetCount();
        }

        public int getCol1() {
            return RangeImpl.this.getCol1();
        }

        public int getCol2() {
            return RangeImpl.this.getCol2();
        }

        public int getContainingArea(int row, int col) {
            return RangeImpl.this.getContainingArea(row, col);
        }

        public int getRow1() {
            return RangeImpl.this.getRow1();
        }

        public int getRow2() {
            return RangeImpl.this.getRow2();
        }

        public boolean isColHeaderSelected() {
            return RangeImpl.this.isColHeaderSelected();
        }

        public boolean isRowHeaderSelected() {
            return RangeImpl.this.isRowHeaderSelected();
        }

        public final boolean isSheetProtected() {
            return RangeImpl.this.isSheetProtected();
        }

        public boolean isTopLeftHeaderSelected() {
            return RangeImpl.this.isTopLeftHeaderSelected();
        }

        public void setCellFormat(com.f1j.ss.CellFormat format) throws F1Exception {
            RangeImpl.this.setCellFormat(format);
        }

        public void setExtendedFormat(ExtendedFormat format) throws F1Exception {
            RangeImpl.this.setExtendedFormat(format);
        }

        /**
         * Puts the string into the shared scratch buffer, then enters it through the CharBuffer
         * path.
         */
        public int setEntry(String entry) throws F1Exception {
            assert false : "Illegal call to default implementation of setEntry(String)";

            RangeImpl.this.m_apiBuffer.init(entry);
            
            return RangeImpl.this.setEntry(RangeImpl.this.m_apiBuffer);
        }

        public void removeArea(int idx) {
            RangeImpl.this.removeArea(idx);
        }

        public void removeSheet(int idx) {
            RangeImpl.this.removeSheet(idx);
        }

        /**
         * Replaces all areas with the single given rectangle. Sheets are kept.
         */
        public void setArea(int rw1, int co1, int rw2, int co2) {
            RangeImpl.this.clearAreas();
            RangeImpl.this.add(rw1, co1, rw2, co2);
        }

        public void setColHeaderSelected(boolean bSel) {
            RangeImpl.this.setColHeaderSelected(bSel);
        }

        public int setEntry(CharBuffer cb) throws F1Exception {
            return RangeImpl.this.setEntry(cb);
        }
        
        public int setEntry(CharBuffer cb, MFTextRuns textRuns) throws F1Exception {
            return RangeImpl.this.setEntry(cb, textRuns);
        }
        
        public void setRowHeaderSelected(boolean bSel) {
            RangeImpl.this.setRowHeaderSelected(bSel);
        }

        /**
         * All sheets are removed first. If the view belongs to another book, the view and undo
         * adapter are dropped, so later edits do not reach that book's view.
         */
        public void setSheet(Sheet s) {
            RangeImpl.this.clearSheets();

            if (m_view != null 
                && m_view.getBook() != s.getBook()) {
                RangeImpl.this.clearInfo();
            }
            
            RangeImpl.this.add(SheetImpl.fromAPI(s));
        }

        public void setTopLeftHeaderSelected(boolean bSel) {
            RangeImpl.this.setTopLeftHeaderSelected(bSel);
        }

        /**
         * The file is opened for read and write, and it is released in finally even if the write
         * throws.
         */
        public void write(File f, DocumentType t) throws F1Exception, IOException {
            RandomAccessFile raf = RandomAccessFile.create(f, "rw");
            try {
                RangeImpl.this.write(raf, t);
            } finally {
                raf.release();
            }
        }

        /**
         * The Java stream is wrapped for the write and the wrapper is released afterwards, even on
         * failure.
         */
        public void write(java.io.OutputStream os, DocumentType t) throws F1Exception, IOException {
            com.obvivio.io.OutputStream aos = new com.obvivio.io.OSOutputStream(os);
            try {
                RangeImpl.this.write(aos, t);
            }
            finally {
                aos.release();
            }
        }
    }

    /**
     * Valid indices run from 0 to getAreaCount() - 1. With no areas, every index is refused.
     */
    public final void checkAreaIndex(int idx) throws InvalidIndexException {
        if (idx < 0 || idx >= getAreaCount()) {
            throw new InvalidIndexException();
        }
    }
    
    /**
     * Valid indices run from 0 to getSheetCount() - 1, with the same rule as checkAreaIndex.
     */
    public final void checkSheetIndex(int idx) throws InvalidIndexException {
        if (idx < 0 || idx >= getSheetCount()) {
            throw new InvalidIndexException();
        }
    }

    /**
     * Passes only for exactly one area that is one row high and one column wide. Two areas, or a
     * 2-by-1 block, throw with eOnlyOneCell.
     */
    public final void checkOnlyOneCell() throws SelectionException {
        if (getAreaCount() != 1) {
            throw new SelectionException(SelectionException.eOnlyOneCell);
        }
        
        TAreaConst a = getAreaConst(0);
        if (a.getNrRows() != 1 || a.getNrCols() != 1) {
            throw new SelectionException(SelectionException.eOnlyOneCell);
        }
    }

    /**
     * Each range has at most one API, so repeated calls return the same object.
     */
    public RangePvt getRangeAPI() {
        if (m_api == null) {
            m_api = new API();
        }
        
        return m_api;
    }
    
    /**
     * Returns null for null. Any other Range must be an API built by getRangeAPI, because the cast
     * throws ClassCastException otherwise.
     */
    public static RangeImpl fromAPI(Range range) {
        return range == null 
            ? null
            : ((RangeImpl.API)range).getRangeImpl();
    }

    /**
     * Public face of the range. Every method takes the range lock, checks indices and bounds, and
     * then forwards. Format, entry, setArea and setSheet calls go through getCurImpl and can reach
     * hooks. Other calls go straight to the default Impl.
     */
    protected class API extends LockableImpl implements RangePvt {
        protected API() {
        }
        
        protected Mutable sharedNewInstance(CopyInfo ci) {
            return ((RangeImpl)RangeImpl.this.getDstCopy(ci)).new API();
        }
        
        protected void sharedCopy(Const src, CopyInfo ci) {
            super.sharedCopy(src, ci);
        }
        
        /**
         * Row and column bounds are checked before anything is added.
         */
        public int addArea(int rw1, int co1, int rw2, int co2) throws F1Exception {
            getLock();
            try {
                Helpers.checkRowsAndCols(rw1, co1, rw2, co2);
                return getDefaultImpl().addArea(rw1, co1, rw2, co2);
            } finally {
                releaseLock();
            }
        }

        /**
         * Refuses a sheet from a different book than the range's first sheet.
         */
        public void addSheet(Sheet s) throws F1Exception {
            getLock();
            
            try {
                if (s.getBook() != RangeImpl.this.getSheet(0).getBook()) {
                    throw new InvalidArgumentException(InvalidArgumentException.eGeneric);
                }

                getDefaultImpl().addSheet(s);
            } finally {
                releaseLock();
            }
        }

        /**
         * The criteria range and any copy-to range must each be one area on one sheet, and that
         * sheet must be this range's first sheet. Otherwise InvalidArgumentException is thrown.
         */
        public void advancedFilter(Range criteria, boolean unique, boolean keepHeader, Range copyTo) throws F1Exception {
            getLock();
            try {
                com.f1j.ss.SheetImpl s1 = RangeImpl.this.getSheet(0);
                com.f1j.ss.BookImpl bi = (com.f1j.ss.BookImpl) s1.getBook();
                
                RangeImpl critRng = fromAPI(criteria);
                
                if (critRng.getAreaCount() != 1
                    || critRng.getSheetCount() != 1
                    || critRng.getSheet(0) != s1) {
                    throw new InvalidArgumentException(InvalidArgumentException.eIllegalRange);
                }
                
                RangeImpl copyToOut = fromAPI(copyTo);
                if (copyToOut != null) {
                    if (copyToOut.getAreaCount() != 1
                        || copyToOut.getSheetCount() != 1
                        || copyToOut.getSheet(0) != s1) {
                        throw new InvalidArgumentException(InvalidArgumentException.eIllegalRange);                        
                    }
                }
                
                CalcEngine ce = bi.getCalcEngine();

                // Forwards to the CalcFormula overload, which takes the lock a second time inside
                // this held lock.
                advancedFilter(ce.rangeToFormula(bi, critRng), unique, keepHeader, copyToOut == null ? null : ce.rangeToFormula(bi, copyToOut));
            } finally {
                releaseLock();
            }
        }
        
        public void advancedFilter(CalcFormula criteria, boolean unique, boolean keepHeader, CalcFormula copyTo) throws F1Exception {
            getLock();
            try {
                getDefaultImpl().advancedFilter(criteria, unique, keepHeader, copyTo);
            } finally {
                releaseLock();
            }
        }

        public AutoFilter autoFilter() throws F1Exception {
            getLock();
            try {
                return getDefaultImpl().autoFilter();
            } finally {
                releaseLock();
            }
        }
        
        /**
         * The row and column are checked before the lookup, so out-of-bounds input throws and is
         * not simply reported as absent.
         */
        public boolean contains(int rw, int co) throws F1Exception {
            getLock();
            try {
                Helpers.checkRowAndCol(rw, co);
                return getDefaultImpl().contains(rw, co);
            } finally {
                releaseLock();
            }
        }
        
        public boolean contains(Sheet s) {
            getLock();
            try {
                return getDefaultImpl().contains(s);
            } finally {
                releaseLock();
            }
        }
        
        /**
         * The index is checked first, so a bad index throws InvalidIndexException before the
         * default Impl builds a range.
         */
        public Range getArea(int idx) throws F1Exception {
            getLock();
            try {
                checkAreaIndex(idx);
                return getDefaultImpl().getArea(idx);
            } finally {
                releaseLock();
            }
        }

        public Range getArea(Range parent, int idx) throws F1Exception {
            getLock();
            try {
                checkAreaIndex(idx);
                return getDefaultImpl().getArea(parent, idx);
            } finally {
                releaseLock();
            }
        }

        public int getAreaCount() {
            getLock();
            try {
                return getDefaultImpl().getAreaCount();
            } finally {
                releaseLock();
            }
        }
        
        /**
         * Goes through getCurImpl, so a hook can answer or add to the format query.
         */
        public CellFormat getCellFormat() throws F1Exception {
            getLock();
            try {
                return getCurImpl().getCellFormat();
            } finally {
                releaseLock();
            }
        }
        
        public CellFormat getCellFormat(int rw, int co) throws F1Exception {
            getLock();
            try {
                return getCurImpl().getCellFormat(rw,  co);
            } finally {
                releaseLock();
            }
        }

        public ExtendedFormat getExtendedFormat() throws F1Exception {
            getLock();
            try {
                return getCurImpl().getExtendedFormat();
            } finally {
                releaseLock();
            }
        }

        public ExtendedFormat getExtendedFormat(int rw, int co) throws F1Exception {
            getLock();
            try {
                return getCurImpl().getExtendedFormat(rw, co);
            } finally {
                releaseLock();
            }
        }

        /**
         * Only a single-cell range can be read. Otherwise SelectionException is thrown before any
         * hook is asked.
         */
        public String getEntry() throws F1Exception {
            getLock();
            try {
                checkOnlyOneCell();
                return getCurImpl().getEntry();
            } finally {
                releaseLock();
            }
        }
        
        public com.f1j.ss.pivot.Range getPivotRangeRange() {
            getLock();
            try {
                return getDefaultImpl().getPivotRangeRange();
            } finally {
                releaseLock();
            }
        }
        
        public com.f1j.ss.datarange.Range getMatrixRangeRange() {
            return getDataRangeRange();
        }
        
        public com.f1j.ss.datarange.Range getDataRangeRange() {
            getLock();
            try {
                return getDefaultImpl().getDataRangeRange();
            } finally {
                releaseLock();
            }
        }
        
        public Sheet getSheet(int idx) throws F1Exception {
            getLock();
            try {
                checkSheetIndex(idx);
                return getDefaultImpl().getSheet(idx);
            } finally {
                releaseLock();
            }
        }
        
        public int getSheetCount() {
            getLock();
            try {
                return getDefaultImpl().getSheetCount();
            } finally {
                releaseLock();
            }
        }
        
        public int getCol1() {
            getLock();
            try {
                return getDefaultImpl().getCol1();
            } finally {
                releaseLock();
            }
        }
        
        public int getCol2() {
            getLock();
            try {
                return getDefaultImpl().getCol2();
            } finally {
                releaseLock();
            }
        }
        
        public int getContainingArea(int rw, int co) throws F1Exception {
            getLock();
            try {
                Helpers.checkRowAndCol(rw, co);
                return getDefaultImpl().getContainingArea(rw, co);
            } finally {
                releaseLock();
            }
        }
        
        public int getRow1() {
            getLock();
            try {
                return getDefaultImpl().getRow1();
            } finally {
                releaseLock();
            }
        }
        
        public int getRow2() {
            getLock();
            try {
                return getDefaultImpl().getRow2();
            } finally {
                releaseLock();
            }
        }
        
        public boolean isColHeaderSelected() {
            getLock();
            try {
                return getDefaultImpl().isColHeaderSelected();
            } finally {
                releaseLock();
            }
        }

        public boolean isRowHeaderSelected() {
            getLock();
            try {
                return getDefaultImpl().isRowHeaderSelected();
            } finally {
                releaseLock();
            }
        }
        
        public final boolean isSheetProtected() {
            getLock();
            try {
                return getDefaultImpl().isSheetProtected();
            } finally {
                releaseLock();
            }
        }

        public boolean isTopLeftHeaderSelected() {
            getLock();
            try {
                return getDefaultImpl().isTopLeftHeaderSelected();
            } finally {
                releaseLock();
            }
        }

        public void removeArea(int idx) throws F1Exception {
            getLock();
            try {
                checkAreaIndex(idx);
                
                getDefaultImpl().removeArea(idx);
            } finally {
                releaseLock();
            }        
        }
        
        /**
         * The index is checked first, and removing a range's only sheet is refused with
         * eLastSheet.
         */
        public void removeSheet(int idx) throws F1Exception {
            getLock();
            try {
                checkSheetIndex(idx);

                if (RangeImpl.this.getSheetCount() == 1) {
                    throw new SelectionException(SelectionException.eLastSheet);
                }                
                getDefaultImpl().removeSheet(idx);
            } finally {
                releaseLock();
            }        
        }
        
        /**
         * Bounds are checked here, and then the current target does the replacement.
         */
        public void setArea(int rw1, int co1, int rw2, int co2) throws F1Exception {
            getLock();
            try {
                Helpers.checkRowsAndCols(rw1, co1, rw2, co2);
                getCurImpl().setArea(rw1, co1, rw2, co2);                
            } finally {
                releaseLock();
            }
        }
        
        public void setCellFormat(CellFormat cellFormat) throws F1Exception {
            getLock();
            try {
                getCurImpl().setCellFormat(cellFormat);
            } finally {
                releaseLock();
            }               
        }

        public void setExtendedFormat(ExtendedFormat extFormat) throws F1Exception {
            getLock();
            try {
                getCurImpl().setExtendedFormat(extFormat);
            } finally {
                releaseLock();
            }
        }

        public void setColHeaderSelected(boolean bSel) {
            getLock();
            try {
                getDefaultImpl().setColHeaderSelected(bSel);
            } finally {
                releaseLock();
            }
        }
        
        /**
         * Wraps the string and calls the CharBuffer overload, which takes the lock again inside
         * this one.
         */
        public int setEntry(String entry) throws F1Exception {
            getLock();
            try {
                return setEntry(new CharBuffer(entry));                
            } finally {
                releaseLock();
            }
        }
        
        /**
         * The single-cell check comes before dispatch, so no hook is called for a larger
         * selection.
         */
        public int setEntry(CharBuffer cb) throws F1Exception {
            getLock();
            
            try {
                checkOnlyOneCell();
                return getCurImpl().setEntry(cb);
            } finally {
                releaseLock();
            }            
        }
        
        public int setEntry(CharBuffer cb, MFTextRuns textRuns) throws F1Exception {
            getLock();
            
            try {
                checkOnlyOneCell();
                return getCurImpl().setEntry(cb, textRuns);
            } finally {
                releaseLock();
            }            
        }
        
        public void setRowHeaderSelected(boolean bSel) {
            getLock();
            try {
                getDefaultImpl().setRowHeaderSelected(bSel);
            } finally {
                releaseLock();
            }
        }

        /**
         * Goes through the current target, so with no hook active the default Impl clears the
         * sheets, checks the view's book and adds the new sheet.
         */
        public void setSheet(Sheet s) {
            getLock();
            
            try {
                getCurImpl().setSheet(s);
            } finally {
                releaseLock();
            }            
        }
        
        public void setTopLeftHeaderSelected(boolean bSel) {
            getLock();
            try {
                getDefaultImpl().setTopLeftHeaderSelected(bSel);
            } finally {
                releaseLock();
            }
        }
                
        /**
         * Writing needs exactly one area and a plain-text document type. The area check runs
         * first.
         */
        private void checkWriteArgs(DocumentType t) throws F1Exception {
            if (getAreaCount() != 1) {
                throw new SelectionException(SelectionException.eOnlyOneArea);
            }
            
            if (!t.isPlainText()) {
                throw new com.f1j.util.InvalidArgumentException();
            }
        }
        
        /**
         * The arguments are checked under the lock, then the default Impl opens the file and
         * writes.
         */
        public void write(File f, DocumentType t) throws F1Exception, IOException {
            getLock();
            try {
                checkWriteArgs(t);
                getDefaultImpl().write(f, t);
            } finally {
                releaseLock();
            }            
        }
        
        public void write(java.io.OutputStream os, DocumentType t) throws F1Exception, IOException {
            getLock();
            try {
                checkWriteArgs(t);
                getDefaultImpl().write(os, t);
            } finally {
                releaseLock();
            }            
        }
        
        /**
         * Lets fromAPI get from this API object back to the range that owns it.
         */
        final RangeImpl getRangeImpl() {
            return RangeImpl.this;
        }
    }

    /**
     * The three short codes describe how a hook's region relates to a range. checkHooks compares
     * hook results with eHookNone and eHookContains to decide between clearing, shared dispatch
     * and exclusive dispatch.
     */
    public interface Hook {
        short eHookNone = 0;
        short eHookOverlaps = 1;
        short eHookContains = 2;

        short checkRange(RangeImpl range);

        RangePvt getRangeAPI();
    }
}
