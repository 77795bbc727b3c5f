/*
 * Holds a list of rectangular areas, optionally tied to a sheet, with a second list used to save
 * and restore areas for undo. Adding an area can merge it into existing ones: coalesce unions it
 * with any area it contains or, under YES, with one of equal width or height that overlaps or
 * borders it, restarting the scan after each merge. subtract removes areas or splits them into
 * fragments, and the queries scan every area in turn. add and getBounds share one scratch area, so
 * a bounds result is overwritten by the next add or getBounds.
 */
package com.f1j.ss;

import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.CharToken;
import com.f1j.util.Const;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;
import com.f1j.util.ParseConstants;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * <p>
 * A Region, in this context, is one or more Areas.
 */

public class Region extends Obj implements ParseConstants, Serializable, AbstractRegion {

    /**
     * Areas in insertion order; getAreas and getArea(int) hand out the stored objects, so callers
     * can change them without any coalescing.
     */
    private final TArea.Array m_areas;

    /**
     * For UNDO purposes.
     */
    private final TArea.Array m_undoAreas;
    /**
     * Set to null by clear(), which is why both copy methods assign it only after clearing.
     */
    public SheetImpl m_sheet;
    /**
     * Scratch area reused by add() as the coalesce candidate and by getBounds() as its result;
     * being transient, readObject must recreate it.
     */
    private transient TArea m_tmpArea = new TArea();

    // -----------------------------------------------------------------------------------------------------------------

    /**
     * Construct an empty region
     */
    public Region() {

        // Both lists are final, so clear() and clearAreas() empty them rather than replace them.
        m_areas = new TArea.Array();
        m_undoAreas = new TArea.Array();
    }

    /**
     * Construct an empty region for a given sheet
     */
    public Region(SheetImpl sheet) {
        this();
        m_sheet = sheet;
    }

    /**
     * Construct with a copy
     */
    public Region(Region r) {
        // Areas are added with Coalesce.NO, so duplicates and overlaps in the source are kept as
        // they are.
        this();
        m_sheet = r.m_sheet;
        add(r);
    }

    public Region(TAreaConst area) {
        this();
        add(area);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Default deserialization leaves the transient scratch area null, which would break add()
        // and getBounds().
        m_tmpArea = new TArea();
    }

    // ****************************************** Copying ********************************************

    @Override
    public Mutable newInstance(com.f1j.util.CopyInfo info) {
        // Returns an empty region; copy() then fills it from the source.
        return new Region();
    }

    @Override
    public void copy(Const arg0, com.f1j.util.CopyInfo arg1) {

        super.copy(arg0, arg1);

        // arg1 must be this package's CopyInfo and arg0 a Region, otherwise the casts throw
        // ClassCastException.
        CopyInfo aci = (CopyInfo) arg1;
        Region aho = (Region) arg0;

        // clear() also nulls m_sheet, so the result has no sheet when the source has none.
        clear();

        if (aho.m_sheet != null) {
            // During undo or a copy between sheets the region points at the destination sheet
            // instead of the source's.
            m_sheet = (aci.isUndo() || aci.isCopyBetweenSheets()) ? aci.getDstSheet() : aho.m_sheet;
        }

        // areas
        int aicnt = aho.getAreaCount();

        // Normal path: each source area is copied into a fresh area; in undo-save mode the source
        // area objects themselves are also recorded in this region's undo list, replacing any
        // earlier save.
        if (!aci.isUndoRollback()) {
            if (aci.isUndoSave()) {
                m_undoAreas.clear();
            }

            for (int i = 0; i < aicnt; ++i) {
                TArea src = aho.m_areas.get(i);
                TArea dest = createNewArea();

                dest.copy(src, arg1);
                m_areas.add(dest);

                if (aci.isUndoSave()) {
                    m_undoAreas.add(src);
                }
            }
        } else {
            // RollBack using Undo Areas
            for (int i = 0; i < aicnt; ++i) {
                // Rollback path: the source's undo areas are matched to its current areas by
                // index, so it needs at least as many undo areas as areas; each undo area is
                // overwritten with the current area's values and then added.
                TArea uarea = aho.m_undoAreas.get(i);

                // Change area
                uarea.copy(aho.m_areas.get(i), arg1);

                // Get Area
                m_areas.add(uarea);
            }
        }
    }

    /**
     * Allow derived classes to create non TArea derived areas
     */
    protected TArea createNewArea() {
        // Used by newArea() and copy(), so every area this class creates comes from here.
        return new TArea();
    }

    /**
     * add a new Area
     */
    private TArea newArea() {
        // The area is appended before its bounds are set, so callers must set them straight after.
        TArea a = createNewArea();

        m_areas.add(a);

        return a;
    }

    /**
     * Returns the areas of this region
     */
    public TArea.Array getAreas() {
        return m_areas;
    }

    /**
     * Coalesce rule : NO - the areas will remain distinct as is YES_EXCLUDE_BORDERING - when adding or setting area,
     * coalesce only overlapping areas YES - when adding or setting area, coalesce bordering and overlapping areas
     */

    public static final class Coalesce {
        /**
         * Compared by identity; each constant is a distinct instance with no state.
         */
        public static final Coalesce NO = new Coalesce();
        public static final Coalesce YES_EXCLUDE_BORDERING = new Coalesce();
        public static final Coalesce YES = new Coalesce();
    }

    /**
     * True when both span the same columns and a2 meets a1 grown by one row up and down, i.e.
     * overlapping or directly above or below; the bounds are clamped to 0 and 1073741823. Example:
     * a1 rows 5-7 and a2 rows 8-10 in the same columns gives the range 4-8, which meets a2.
     */
    private static boolean sameWidthAndTouching(TArea a1, TArea a2) {
        return (a1.getCol1() == a2.getCol1()) && (a1.getCol2() == a2.getCol2())
                && a2.intersects(Math.max(0, a1.getRow1() - 1), a1.getCol1(), Math.min(a1.getRow2() + 1, 1073741823),
                        a1.getCol2());
    }

    /**
     * Same test across columns: equal rows, and a2 meets a1 grown by one column each side, clamped
     * to 0 and 32767.
     */
    private static boolean sameHeightAndTouching(TAreaConst a1, TAreaConst a2) {

        return (a1.getRow1() == a2.getRow1()) && (a1.getRow2() == a2.getRow2())
                && a2.intersects(a1.getRow1(), Math.max(0, a1.getCol1() - 1), a1.getRow2(), Math.min(a1.getCol2() + 1,
                        32767));
    }

    /**
     * Coalesces all overlapping areas with an area
     * 
     * @return true if the passed in area was removed
     */
    public boolean coalesce(TArea a1, Coalesce how) {

        boolean aReturn = false;

        // An empty region or Coalesce.NO returns false at once, so the caller keeps the area
        // distinct.
        if (getAreaCount() > 0 && how != Coalesce.NO) {
            boolean bContinue = true;
            TArea aNewArea = a1;

            // Each pass stops at the first other area that either contains the candidate (the
            // candidate is dropped and the loop ends) or can merge with it (that area grows, the
            // candidate leaves the list, the grown area becomes the candidate and the scan
            // restarts). Example under YES in one column: with rows 0-1 and 3-4 present, adding
            // row 2 gives rows 0-2, then that merges with rows 3-4 into rows 0-4.
            while (bContinue) {
                bContinue = false;

                for (TArea areai : m_areas) {
                    if (areai != aNewArea) {
                        // Discard if new area is contained in another area
                        if (areai.contains(aNewArea)) {
                            if (m_areas.contains(aNewArea)) {
                                removeArea(aNewArea);
                            }

                            aNewArea = null;

                            break;
                        } else if (aNewArea.contains(areai)
                                || (how != Coalesce.YES_EXCLUDE_BORDERING && (sameWidthAndTouching(aNewArea, areai) || sameHeightAndTouching(
                                        aNewArea, areai)))) {
                            // Expand this area to include the new area
                            areai.union(aNewArea);

                            if (m_areas.contains(aNewArea)) {
                                removeArea(aNewArea);
                            }

                            aNewArea = areai;
                            bContinue = true;
                            break;
                        }
                    }
                }
            }

            // True whenever the passed area was absorbed or dropped; false means the caller must
            // still store it itself.
            aReturn = (aNewArea != a1);
        }

        return aReturn;
    }

    /**
     * Coalesce all like areas
     */
    public void coalesce(Coalesce how) {

        // The count is read again on each pass because merges shrink the list.
        if (getAreaCount() > 1 && how != Coalesce.NO) {
            for (int i = 0; i < getAreaCount(); i++) {
                coalesce(getArea(i), how);
            }
        }
    }

    /**
     * Coalesce all like areas
     */
    public void coalesce() {
        coalesce(Coalesce.YES);
    }

    // ************************************************ Add Functions ***************************************************

    /**
     * Add the area directly without coalescing
     */
    public void addDirect(TAreaConst a) {
        m_areas.add(a);
    }

    public TArea add(int row1, int col1, int row2, int col2, Coalesce how) {

        // The candidate lives in the scratch area, so nothing is allocated when it is absorbed,
        // and since it is never in the list, coalesce never removes it.
        m_tmpArea.set(row1, col1, row2, col2);

        if (coalesce(m_tmpArea, how)) {
            // Null means the area was merged into or covered by an existing one; with Coalesce.NO
            // this branch is never taken.
            return null;
        } else {
            TArea newArea = newArea();
            newArea.set(row1, col1, row2, col2);

            return newArea;
        }
    }

    /**
     * Uses Coalesce.NO, so these overloads always append a new area and never return null.
     */
    public TArea add(int row1, int col1, int row2, int col2) {
        return add(row1, col1, row2, col2, Coalesce.NO);
    }

    public TArea add(int row, int col, Coalesce how) {
        return add(row, col, row, col, how);
    }

    public TArea add(int row, int col) {
        return add(row, col, Coalesce.NO);
    }

    public TArea add(TCell cell) {
        return add(cell.getRow(), cell.getCol());
    }

    public TArea add(TCell cell1, TCell cell2) {
        return add(cell1.getRow(), cell1.getCol(), cell2.getRow(), cell2.getCol());
    }

    public TArea add(TAreaConst a, Coalesce how) {
        return add(a.getRow1(), a.getCol1(), a.getRow2(), a.getCol2(), how);
    }

    public TArea add(TAreaConst a) {
        return add(a.getRow1(), a.getCol1(), a.getRow2(), a.getCol2());
    }

    public void add(Region region, Coalesce how) {

        // Each incoming area is coalesced against the areas already here, including ones added
        // earlier in this call.
        int regionCount = region.getAreaCount();

        for (int i = 0; i < regionCount; i++) {
            add(region.getAreaConst(i), how);
        }
    }

    public void add(Region region) {
        add(region, Coalesce.NO);
    }

    // ****************************************** Subtract Area and Region *********************************

    void subtract(TAreaConst a, boolean fragmentless) {

        TArea intersect = new TArea();

        for (int i = 0; i < getAreaCount(); i++) {
            TArea add1 = getArea(i);

            // An exactly equal area is removed and the scan stops, leaving later areas untouched.
            if (a.equals(add1)) {
                removeArea(add1);

                break;
            }

            // With fragmentless set only exact matches are removed; otherwise an overlapping area
            // is removed and, unless the subtracted rectangle covers it, replaced by the fragments
            // that differ from the intersection, appended without coalescing.
            if (!fragmentless && (intersect.intersect(a, add1))) {
                removeArea(add1);

                if (!a.contains(add1)) {
                    TArea.Array fragments = add1.fragment(intersect.getRow1(), intersect.getCol1(),
                            intersect.getRow2(), intersect.getCol2());

                    for (int j = 0, cnt = fragments.getSize(); j < cnt; j++) {
                        TArea ta = fragments.get(j);

                        if (!ta.equals(intersect)) {
                            add(ta);
                        }
                    }
                }

                // Steps back so the area shifted into slot i by the removal is still examined.
                i--;
            }
        }
    }

    public void subtract(TAreaConst a) {
        subtract(a, false);
    }

    public final void clearAreas() {
        // Keeps m_sheet and the undo list.
        m_areas.clear();
    }

    /**
     * Clear all areas
     */
    @Override
    public void clear() {
        clearAreas();
        m_sheet = null;
    }

    public boolean contains(int row1, int col1, int row2, int col2) {

        // True only if one single area covers the whole rectangle; a rectangle split across two
        // areas gives false.
        int acnt = getAreaCount();
        for (int i = 0; i < acnt; ++i) {
            if (m_areas.get(i).contains(row1, col1, row2, col2)) {
                return true;
            }
        }

        return false;
    }

    public boolean contains(TAreaConst a) {
        return contains(a.getRow1(), a.getCol1(), a.getRow2(), a.getCol2());
    }

    public boolean contains(int row, int col) {
        return contains(row, col, row, col);
    }

    public void copy(Region r) {
        clear();

        // Like the copy constructor, the areas are added without coalescing.
        m_sheet = r.m_sheet;

        add(r);
    }

    public boolean equals(Region other) {

        // Compares areas pairwise by index, so the same areas in a different order are unequal;
        // this overloads rather than overrides Object.equals.
        int acnt = getAreaCount();

        if (acnt == other.getAreaCount()) {
            for (int i = 0; i < acnt; i++) {
                if (!m_areas.get(i).equals(other.m_areas.get(i))) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * @return number of Areas in this Region
     */
    @Override
    public final int getAreaCount() {
        return m_areas.getSize();
    }

    /**
     * @return area at index, modifiable
     */
    public final TArea getArea(int index) {
        return m_areas.get(index);
    }

    /**
     * @return TAreaConst at index, read-only
     */
    @Override
    public final TAreaConst getAreaConst(int index) {
        return m_areas.get(index);
    }

    /**
     * Get area at index
     */
    public void getArea(int i, TArea a) {
        // Copies the values into the caller's area, leaving the stored one unshared.
        a.copy(getAreaConst(i));
    }

    protected void removeArea(TArea a) {
        m_areas.remove(a);
    }

    boolean hasEqualArea(TAreaConst a) {
        return m_areas.findEquals(a) >= 0;
    }

    public boolean hasArea(TAreaConst a) {
        return m_areas.find(a) >= 0;
    }

    /**
     * true, if at least one area is in this region
     */
    public boolean hasArea() {
        return getAreaCount() > 0;
    }

    /**
     * Is this a single area region
     */
    public boolean isSingleArea() {
        return getAreaCount() == 1;
    }

    /**
     * Get area as a string
     */
    public CharBuffer areasToText(BasicLocaleInfo li) {
        return areasToText(li, false, false, null, null);
    }

    /**
     * Get area as a string with sheet name prefixed
     */
    public CharBuffer areasToText(BasicLocaleInfo li, String sSheetName) {
        return areasToText(li, false, false, null, sSheetName);
    }

    /**
     * This is a helper version of the above function.
     */
    public CharBuffer areasToText(BasicLocaleInfo li, boolean bAbsRow, boolean bAbsCol, SheetImpl m, String sSheetName) {

        CharBuffer sb = new CharBuffer();

        areasToText(m_areas, sb, bAbsRow, bAbsCol, m, li, sSheetName);

        return sb;
    }

    /**
     * Get area as a string
     */
    public static void areasToText(TArea.Array areas, CharBuffer arTxt, boolean bAbs, SheetImpl hostSheet,
            BasicLocaleInfo li) {
        areasToText(areas, arTxt, bAbs, bAbs, hostSheet, li, null);
    }

    /**
     * Get area as a string
     */
    public static void areasToText(TArea.Array areas, CharBuffer arTxt, boolean bAbsRow, boolean bAbsCol,
            SheetImpl hostSheet, BasicLocaleInfo li, String sSheetName) {

        // The locale's list separator goes between areas, never before the first.
        CharToken AreaSep = li.m_ctListSeparator;
        arTxt.clear();

        for (int i = 0, cnt = areas.getSize(); i < cnt; ++i) {
            TArea a = areas.get(i);

            if (arTxt.length() != 0) {
                arTxt.append(AreaSep);
            }

            // A sheet name gives an "@name!" prefix and a host sheet a quoted "'name'!" prefix;
            // both can appear together.
            if (sSheetName != null) {
                arTxt.append('@');
                arTxt.append(sSheetName);
                arTxt.append('!');
            }

            if (hostSheet != null) {
                arTxt.append('\'');
                arTxt.append(hostSheet.getName());
                arTxt.append('\'');
                arTxt.append('!');
            }

            if (sSheetName != null) {
                // When a sheet name is given, only the top-left cell of each area is written.
                Helpers.formatArea(a.getRow1(), a.getCol1(), a.getRow1(), a.getCol1(), bAbsRow, bAbsCol, bAbsRow,
                        bAbsCol, false, arTxt);
            } else {
                Helpers.formatArea(a.getRow1(), a.getCol1(), a.getRow2(), a.getCol2(), bAbsRow, bAbsCol, bAbsRow,
                        bAbsCol, false, arTxt);
            }
        }
    }

    /**
     * Set to specified area and return that area, useful for region that always has a single area
     */
    public final TArea set(SheetImpl hostSheet, int src1Row, int src1Col, int src2Row, int src2Col) {
        // Replaces every area with one new area; the undo list is left as it was.
        m_sheet = hostSheet;
        clearAreas();
        TArea a = newArea();
        a.set(src1Row, src1Col, src2Row, src2Col);

        return a;
    }

    /**
     * Same behavior as above for the same sheet
     */
    public final TArea set(int src1Row, int src1Col, int src2Row, int src2Col) {
        return set(m_sheet, src1Row, src1Col, src2Row, src2Col);
    }

    /**
     * @return true, if the region has an area intersecting the given column
     */
    public boolean intersectsColumn(int col) {

        // A column is tested as rows 0 to 1073741823, the same row limit used by
        // sameWidthAndTouching; intersectsRow uses columns 0 to 32767.
        return intersects(0, col, 1073741823, col);
    }

    public boolean intersectsRow(int row) {

        return intersects(row, 0, row, 32767);
    }

    public boolean intersects(int row1, int col1, int row2, int col2) {

        int acnt = getAreaCount();
        for (int i = 0; i < acnt; ++i) {
            if (m_areas.get(i).intersects(row1, col1, row2, col2)) {
                return true;
            }
        }

        return false;
    }

    public TAreaConst getBounds() {
        // An empty region yields the area set from (0, 0).
        m_tmpArea.set(0, 0); // to be safe

        int acnt = getAreaCount();
        for (int i = 0; i < acnt; ++i) {
            TAreaConst a = getAreaConst(i);

            if (i == 0) {
                m_tmpArea.copy(a);
            } else {
                m_tmpArea.union(a);
            }
        }

        // Returns the shared scratch area, so a caller must copy it before the next add() or
        // getBounds().
        return m_tmpArea;
    }

    /**
     * Convert areas to a String
     * 
     * @return String containing all areas
     */
    @Override
    public String toString() {

        StringBuffer result = new StringBuffer();

        // Areas are joined with ";" using each area's own toString, and an empty region prints
        // "EMPTY REGION".
        for (int i = 0, cnt = getAreaCount(); i < cnt; i++) {
            if (i > 0) {
                result.append(";");
            }
            result.append(getArea(i));
        }

        if (result.length() == 0) {
            result.append("EMPTY REGION");
        }

        return result.toString();
    }

}
