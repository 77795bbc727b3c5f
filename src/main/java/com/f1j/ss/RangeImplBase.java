package com.f1j.ss;

import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Group;
import com.f1j.util.Reader;
import com.f1j.util.SharedObj;

/**
 * The state under a range: the sheets it spans, its areas and which of the row, column and
 * top-left headers are selected with it. Every change calls invalidate, and each change to the
 * areas also calls areaChanged with one of the kArea codes and the index of the area.
 */
public abstract class RangeImplBase extends SharedObj implements AbstractRegion {

    /**
     * An area was added at the index, or all areas were cleared (index -1).
     */
    protected static final int kAreaAdded = 0;
    /**
     * The area at the index was replaced.
     */
    protected static final int kAreaChanged = 1;
    /**
     * The sheets changed; the index is that of the sheet, or -1 when all were cleared.
     */
    protected static final int kSheetsChanged = 2;
    /**
     * The area at the index was removed.
     */
    protected static final int kAreaRemoved = 3;

    private final Group m_group;
    private final com.f1j.util.Array<SheetImpl> m_sheets = new com.f1j.util.Array<SheetImpl>(SheetImpl.class);
    private final TArea.Array m_areas = new TArea.Array();
    private boolean m_bRowHeaderSelected;
    private boolean m_bColHeaderSelected;
    private boolean m_bTopLeftHeaderSelected;

    protected RangeImplBase(Group group) {
        m_group = group;
    }

    protected RangeImplBase(RangeImplBase src, CopyInfo ci) {
        super(src, ci);
        m_group = src.m_group;
    }

    /**
     * Sheets are mapped to their copies where the copy info has them; the areas and header flags
     * are copied as values.
     */
    protected void sharedCopy(Const src, CopyInfo ci) {
        RangeImplBase rsrc = (RangeImplBase)src;

        m_sheets.clear();
        int shCount = rsrc.m_sheets.getSize();
        for (int i = 0; i < shCount; i++) {
            m_sheets.add(Helpers.getDstCopy(rsrc.m_sheets.getObject(i), ci));
        }

        m_areas.clear();
        int arCount = rsrc.m_areas.getSize();
        for (int i = 0; i < arCount; i++) {
            m_areas.add(new TArea(rsrc.m_areas.get(i)));
        }

        m_bRowHeaderSelected = rsrc.m_bRowHeaderSelected;
        m_bColHeaderSelected = rsrc.m_bColHeaderSelected;
        m_bTopLeftHeaderSelected = rsrc.m_bTopLeftHeaderSelected;

        invalidate();
        areaChanged(kAreaAdded, -1);
    }

    /**
     * Called after every change to the range.
     */
    protected abstract void invalidate();

    /**
     * Called after each change to the areas, with a kArea code and the index of the area.
     */
    protected void areaChanged(int what, int item) {
    }

    public Group getGroup() {
        return m_group;
    }

    // ---------------- Sheets ----------------

    public int getSheetCount() {
        return m_sheets.getSize();
    }

    public SheetImpl getSheet(int idx) {
        return m_sheets.getObject(idx);
    }

    public SheetImpl[] getSheets() {
        int shCount = m_sheets.getSize();
        SheetImpl[] sheets = new SheetImpl[shCount];
        for (int i = 0; i < shCount; i++) {
            sheets[i] = m_sheets.getObject(i);
        }
        return sheets;
    }

    /**
     * A sheet the range already spans is not added again.
     */
    public void add(SheetImpl sheet) {
        if (sheet == null || m_sheets.find(sheet) >= 0) {
            return;
        }
        m_sheets.add(sheet);
        invalidate();
        areaChanged(kSheetsChanged, m_sheets.getSize() - 1);
    }

    public void removeSheet(int idx) {
        m_sheets.delete(idx, 1);
        invalidate();
        areaChanged(kSheetsChanged, idx);
    }

    public void clearSheets() {
        m_sheets.clear();
        invalidate();
        areaChanged(kSheetsChanged, -1);
    }

    /**
     * Takes the lock of the range's group.
     */
    public void getLock() {
        m_group.getLock();
    }

    public void releaseLock() {
        m_group.releaseLock();
    }

    // ---------------- Areas ----------------

    public int getAreaCount() {
        return m_areas.getSize();
    }

    public TAreaConst getAreaConst(int idx) {
        return m_areas.get(idx);
    }

    public void getArea(int idx, TArea a) {
        a.copy(m_areas.get(idx));
    }

    /**
     * The range's own areas; callers read them and must not change them.
     */
    public TArea.Array getAreas() {
        return m_areas;
    }

    /**
     * The areas as text, separated by the locale's list separator.
     */
    public CharBuffer areasToText(BasicLocaleInfo li) {
        return areasToText(li, null);
    }

    /**
     * The areas as text, each qualified by the name given, as a report group's cells are.
     */
    public CharBuffer areasToText(BasicLocaleInfo li, String sGroupName) {
        CharBuffer sb = new CharBuffer();
        Region.areasToText(m_areas, sb, false, false, null, li, sGroupName);
        return sb;
    }

    public void add(int nRow, int nCol) {
        add(nRow, nCol, nRow, nCol);
    }

    public void add(int nRow1, int nCol1, int nRow2, int nCol2) {
        addArea(nRow1, nCol1, nRow2, nCol2);
    }

    /**
     * Subclasses such as Selection override add to fill in their own state and then come back
     * here through add(corner1, corner2), so this must not call add again.
     */
    private void addArea(int nRow1, int nCol1, int nRow2, int nCol2) {
        m_areas.add(new TArea(nRow1, nCol1, nRow2, nCol2));
        invalidate();
        areaChanged(kAreaAdded, m_areas.getSize() - 1);
    }

    public void add(TAreaConst tac) {
        add(tac.getRow1(), tac.getCol1(), tac.getRow2(), tac.getCol2());
    }

    public void add(TCellConst cell) {
        add(cell.getRow(), cell.getCol());
    }

    /**
     * Adds the area that the two cells are opposite corners of, in whichever order they come.
     */
    public void add(TCellConst corner1, TCellConst corner2) {
        addArea(Math.min(corner1.getRow(), corner2.getRow()), Math.min(corner1.getCol(), corner2.getCol()),
            Math.max(corner1.getRow(), corner2.getRow()), Math.max(corner1.getCol(), corner2.getCol()));
    }

    public void add(TArea.Array areas) {
        int arCount = areas.getSize();
        for (int i = 0; i < arCount; i++) {
            add(areas.get(i));
        }
    }

    /**
     * Replaces all areas with the one given.
     */
    public void set(TAreaConst tac) {
        clearAreas();
        add(tac);
    }

    /**
     * Replaces the sheets and areas with the one sheet and area given.
     */
    public void set(SheetImpl sheet, TAreaConst tac) {
        clearSheets();
        add(sheet);
        set(tac);
    }

    /**
     * An index one past the last area adds the area, so setArea(0, ...) also fills an empty range,
     * as a selection's active range is before its first cell is set.
     */
    public void setArea(int idx, int nRow1, int nCol1, int nRow2, int nCol2) {
        if (idx == m_areas.getSize()) {
            addArea(nRow1, nCol1, nRow2, nCol2);
            return;
        }
        m_areas.get(idx).set(nRow1, nCol1, nRow2, nCol2);
        invalidate();
        areaChanged(kAreaChanged, idx);
    }

    public void setArea(int idx, TAreaConst tac) {
        setArea(idx, tac.getRow1(), tac.getCol1(), tac.getRow2(), tac.getCol2());
    }

    public void setArea(int idx, TCellConst cell) {
        setArea(idx, cell.getRow(), cell.getCol(), cell.getRow(), cell.getCol());
    }

    public void removeArea(int idx) {
        m_areas.delete(idx, 1);
        invalidate();
        areaChanged(kAreaRemoved, idx);
    }

    public void clearAreas() {
        m_areas.clear();
        invalidate();
        areaChanged(kAreaAdded, -1);
    }

    /**
     * Clears the sheets, the areas and the header flags.
     */
    public void clear() {
        clearSheets();
        clearAreas();
        clearHeaders();
    }

    /**
     * The direct forms are for file readers: they change the areas without telling
     * invalidate or areaChanged.
     */
    void clearAreasDirect(Reader reader) {
        assert Reader.Auditor.verify(reader, RangeImplBase.class);
        m_areas.clear();
    }

    void addAreaDirect(int nRow1, int nCol1, int nRow2, int nCol2, Reader reader) {
        assert Reader.Auditor.verify(reader, RangeImplBase.class);
        m_areas.add(new TArea(nRow1, nCol1, nRow2, nCol2));
    }

    // ---------------- Headers ----------------

    public boolean isRowHeaderSelected() {
        return m_bRowHeaderSelected;
    }

    public boolean isColHeaderSelected() {
        return m_bColHeaderSelected;
    }

    public boolean isTopLeftHeaderSelected() {
        return m_bTopLeftHeaderSelected;
    }

    public boolean isAnyHeaderSelected() {
        return m_bRowHeaderSelected || m_bColHeaderSelected || m_bTopLeftHeaderSelected;
    }

    public void setRowHeaderSelected(boolean bSel) {
        if (m_bRowHeaderSelected != bSel) {
            m_bRowHeaderSelected = bSel;
            invalidate();
        }
    }

    public void setColHeaderSelected(boolean bSel) {
        if (m_bColHeaderSelected != bSel) {
            m_bColHeaderSelected = bSel;
            invalidate();
        }
    }

    public void setTopLeftHeaderSelected(boolean bSel) {
        if (m_bTopLeftHeaderSelected != bSel) {
            m_bTopLeftHeaderSelected = bSel;
            invalidate();
        }
    }

    /**
     * @return whether any header was selected before
     */
    public boolean clearHeaders() {
        boolean bModified = isAnyHeaderSelected();
        m_bRowHeaderSelected = false;
        m_bColHeaderSelected = false;
        m_bTopLeftHeaderSelected = false;
        if (bModified) {
            invalidate();
        }
        return bModified;
    }
}
