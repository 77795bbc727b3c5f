/*
 * Models a rectangular range of spreadsheet cells by two inclusive corners, rows 0 to 1073741823
 * and columns 0 to 32767, and offers the geometry that range code needs: containment,
 * intersection, bounding-box union, subtraction into rectangles, shifting by a cell offset, and
 * clamping. Most overloads taking TAreaConst cast to TArea and pass to the int-based forms, so all
 * results come from the four corner fields. Mutators assert isReadOnly() is false first. The rt*
 * and edge methods let an area sit in an R-tree, using coordinates converted by AnchorIndex.
 * Subtraction that returns new objects shares a static four-slot scratch array under a lock.
 */
package com.f1j.ss;

import com.f1j.impl.paint.LPoint;
import com.f1j.impl.paint.LRect;
import com.f1j.impl.paint.RTree;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Mutable;

import java.io.Serializable;

/**
 * Range value that is mutable, cloneable through CopyInfo, serializable, and usable both as an
 * R-tree item and as a two-corner cell list.
 */
public class TArea extends TAreaConst implements Mutable, Serializable, AnchorIndex.Item, AbstractCellList{
  

    /**
     * Inclusive corner coordinates; a new TArea() therefore starts as the single cell at row 0,
     * column 0. Nothing here forces row1 <= row2 or col1 <= col2; normalize() and isInvalid()
     * exist for that.
     */
    private int m_nRow2, m_nRow1, m_nCol2, m_nCol1;
    
    /**
     * Returns a new area for the common cells, or null when the two are disjoint. Example: rows
     * 2-5, cols 1-3 against rows 4-8, cols 0-2 gives rows 4-5, cols 1-2. Neither argument is
     * changed.
     */
    public static TAreaConst getIntersection(TAreaConst TArea1, TAreaConst TArea2) {
      assert TArea1 != null && TArea2 != null;
      if(TArea1.intersects(TArea2)) {
          int row1 = Math.max(TArea1.getRow1(), TArea2.getRow1());
          int row2 = Math.min(TArea1.getRow2(), TArea2.getRow2());
          int col1 = Math.max(TArea1.getCol1(), TArea2.getCol1());
          int col2 = Math.min(TArea1.getCol2(), TArea2.getCol2());
          return new TArea(row1, col1, row2, col2);
      }
      return null;
    }
    public TAreaConst getIntersection(TAreaConst TArea2) {
      return getIntersection(this, TArea2);
    }

    /**
     * Every mutator asserts against this, so a subclass that returns true here gets assertion
     * failures from any attempt to change it while assertions are on.
     */
    protected boolean isReadOnly() {
        return false;
    }

    /**
     * Shifts the area by the cell's row and column. Rows are left alone when the area already
     * spans every row, and columns when it spans every column, so full-height or full-width ranges
     * stay full. Example: rows 0-1073741823, cols 2-3 plus cell (5,1) gives cols 3-4, rows
     * unchanged.
     */
    public void add(TCell tCell) {
        assert !isReadOnly();
        if (!isWholeCols()) {
            m_nRow1 += tCell.m_nRow;
            m_nRow2 += tCell.m_nRow;
        }
        if (!isWholeRows()) {
            m_nCol1 += tCell.m_nCol;
            m_nCol2 += tCell.m_nCol;
        }
    }

    public void add(int iNumRows, int iNumCols) {
        assert !isReadOnly();
        if (!isWholeCols()) {
            m_nRow1 += iNumRows;
            m_nRow2 += iNumRows;
        }
        if (!isWholeRows()) {
            m_nCol1 += iNumCols;
            m_nCol2 += iNumCols;
        }
    }

    /**
     * A col1 of -1 means all columns, 0-32767, and any col2 passed with it is ignored.
     * Out-of-order or out-of-range values raise an F1Exception with code 7 before any field
     * changes.
     */
    public void checkCols(int col1, int col2) throws F1Exception {
        assert !isReadOnly();
        if (col1 == -1) {
            col1 = 0;
            col2 = 32767;
        }
        if (col1 < 0 || col1 > col2 || col2 > 32767) {
            throwF1Exception((short)7);
        }
        setCols(col1, col2);
    }

    /**
     * Same as checkCols for rows: -1 selects rows 0-1073741823, and a bad pair throws code 7
     * without touching the area.
     */
    public void checkRows(int row1, int row2) throws F1Exception {
        assert !isReadOnly();
        if (row1 == -1) {
            row1 = 0;
            row2 = 1073741823;
        }
        if (row1 < 0 || row1 > row2 || row2 > 1073741823) {
            throwF1Exception((short)7);
        }
        setRows(row1, row2);
    }
    
    public final void checkRCs(CellAxis cellAxis, int start, int end) throws F1Exception {
        cellAxis.checkRCs(this, start, end);
    }
    
    /**
     * Checks both axes together with the same -1 shorthand per axis, so either axis can be widened
     * to its full span on its own; nothing is assigned unless all four values pass.
     */
    public void checkRowsAndCols(int row1, int col1, int row2, int col2) throws F1Exception {
        assert !isReadOnly();
        if (row1 == -1) {
            row1 = 0;
            row2 = 1073741823;
        }
        if (col1 == -1) {
            col1 = 0;
            col2 = 32767;
        }
        if (row1 < 0 || row1 > row2 || row2 > 1073741823 || col1 < 0 || col1 > col2 || col2 > 32767) {
            throwF1Exception((short)7);
        }
        set(row1, col1, row2, col2);
    }

    public boolean equals(TAreaConst TArea2) {
        return equals((TArea)TArea2);
    }

    /**
     * Compares all four corners exactly; an area and its un-normalized mirror, such as rows 5-2
     * versus 2-5, are not equal.
     */
    public boolean equals(TArea TArea2) {
        return m_nRow1 == TArea2.m_nRow1 && m_nCol1 == TArea2.m_nCol1 && m_nRow2 == TArea2.m_nRow2 && m_nCol2 == TArea2.m_nCol2;
    }

    public boolean equals(int iRow1, int iCol1, int iRow2, int iCol2) {
        return m_nRow1 == iRow1 && m_nCol1 == iCol1 && m_nRow2 == iRow2 && m_nCol2 == iCol2;
    }

    public void clear() {
        assert false: getClass().getName() + ".clear() not implemented";
    }

    public void shrink() {
        assert false: getClass().getName() + ".shrink() not implemented";
    }

    /**
     * Builds the copy by calling newInstance and then copy, so a subclass that overrides
     * newInstance gets clones of its own type.
     */
    protected Const _clone(CopyInfo copyInfo) {
        Mutable obj = newInstance(copyInfo);
        obj.copy(this, copyInfo);
        return obj;
    }

    public final Const clone(CopyInfo copyInfo) {
        return _clone(copyInfo);
    }

    
    public Mutable newInstance(CopyInfo copyInfo) {
        return new TArea();
    }

    
    public void copy(Const di, CopyInfo copyInfo) {
        TArea TArea2 = (TArea)di;
        m_nRow1 = TArea2.m_nRow1;
        m_nCol1 = TArea2.m_nCol1;
        m_nRow2 = TArea2.m_nRow2;
        m_nCol2 = TArea2.m_nCol2;
    }

    /**
     * Reports only equal (0) or not equal (1); it gives no ordering.
     */
    public int compare(Const di, CopyInfo copyInfo) {
        TArea TArea2 = (TArea)di;
        return m_nRow1 == TArea2.m_nRow1 && m_nCol1 == TArea2.m_nCol1 && m_nRow2 == TArea2.m_nRow2 && m_nCol2 == TArea2.m_nCol2 ? 0 : 1;
    }

    /**
     * Clamps each of the four coordinates into its legal span on its own. It does not reorder
     * them, so an area with row1 > row2 still has that order afterwards.
     */
    public void constrain() {
        assert !isReadOnly();
        if (m_nRow1 < 0) {
            m_nRow1 = 0;
        } else if (m_nRow1 > 1073741823) {
            m_nRow1 = 1073741823;
        }
        if (m_nRow2 < 0) {
            m_nRow2 = 0;
        } else if (m_nRow2 > 1073741823) {
            m_nRow2 = 1073741823;
        }
        if (m_nCol1 < 0) {
            m_nCol1 = 0;
        } else if (m_nCol1 > 32767) {
            m_nCol1 = 32767;
        }
        if (m_nCol2 < 0) {
            m_nCol2 = 0;
        } else if (m_nCol2 > 32767) {
            m_nCol2 = 32767;
        }
    }

    /**
     * True only when every area of the region lies inside this one; an empty region gives false,
     * not the vacuous true.
     */
    public boolean contains(AbstractRegion tRegS) {
        int iAreaCnt = tRegS.getAreaCount();
        for (int i = 0; i < iAreaCnt; i++) {
            if (!contains((TArea)tRegS.getAreaConst(i))) {
                return false;
            }
        }
        return iAreaCnt > 0;
    }

    public boolean contains(TAreaConst TArea2) {
        return contains((TArea)TArea2);
    }

    public boolean contains(TArea TArea2) {
        return contains(TArea2.m_nRow1, TArea2.m_nCol1, TArea2.m_nRow2, TArea2.m_nCol2);
    }

    public boolean contains(TCell tCell) {
        return contains(tCell.m_nRow, tCell.m_nCol);
    }

    /**
     * Both corners must lie inside; because the area is a rectangle, that is enough for every cell
     * between them.
     */
    public boolean contains(int iRow1, int iCol1, int iRow2, int iCol2) {
        return contains(iRow1, iCol1) && contains(iRow2, iCol2);
    }

    public boolean contains(int iRow, int iCol) {
        return contains(m_nRow1, m_nCol1, m_nRow2, m_nCol2, iRow, iCol);
    }

    public static boolean contains(int iRow1, int iCol1, int iRow2, int iCol2, int iRow3, int iCol3) {
        return iRow3 >= iRow1 && iRow3 <= iRow2 && iCol3 >= iCol1 && iCol3 <= iCol2;
    }

    /**
     * Static form of the corner test: the second rectangle (corners 3 and 4) lies inside the first
     * (corners 1 and 2).
     */
    public static boolean contains(int iRow1, int iCol1, int iRow2, int iCol2, int iRow3, int iCol3, int iRow4, int iCol4) {
        return contains(iRow1, iCol1, iRow2, iCol2, iRow3, iCol3) && contains(iRow1, iCol1, iRow2, iCol2, iRow4, iCol4);
    }

    public boolean isContainedBy(int iRow1, int iCol1, int iRow2, int iCol2) {
        return m_nRow1 >= iRow1 && m_nCol1 >= iCol1 && m_nRow2 <= iRow2 && m_nCol2 <= iCol2;
    }

    public boolean isContainedBy(TAreaConst TArea2) {
        return isContainedBy((TArea)TArea2);
    }

    public boolean isContainedBy(TArea TArea2) {
        return m_nRow1 >= TArea2.m_nRow1 && m_nCol1 >= TArea2.m_nCol1 && m_nRow2 <= TArea2.m_nRow2 && m_nCol2 <= TArea2.m_nCol2;
    }

    public boolean isWithinRows(int iRow1, int iRow2) {
        return m_nRow1 >= iRow1 && m_nRow2 <= iRow2;
    }

    public boolean isWithinCols(int iCol1, int iCol2) {
        return m_nCol1 >= iCol1 && m_nCol2 <= iCol2;
    }

    public void copy(TAreaConst tArea) {
        copy((TArea)tArea);
    }

    public void copy(TArea tArea) {
        assert !isReadOnly();
        m_nRow1 = tArea.m_nRow1;
        m_nCol1 = tArea.m_nCol1;
        m_nRow2 = tArea.m_nRow2;
        m_nCol2 = tArea.m_nCol2;
    }

    /**
     * True only when this area is exactly one cell and that cell is tCell.
     */
    public boolean equals(TCell tCell) {
        return tCell.m_nRow == m_nRow1 && m_nRow1 == m_nRow2 && tCell.m_nCol == m_nCol1 && m_nCol1 == m_nCol2;
    }

    public final int getCol1() {
        return m_nCol1;
    }

    public final int getCol2() {
        return m_nCol2;
    }

    /**
     * Inclusive count: cols 3-3 gives 1. An un-normalized area gives zero or a negative count.
     */
    public int getNrCols() {
        return m_nCol2 - m_nCol1 + 1;
    }

    public int getNrRows() {
        return m_nRow2 - m_nRow1 + 1;
    }

    public final int getRow1() {
        return m_nRow1;
    }

    public final int getRow2() {
        return m_nRow2;
    }

    public boolean intersect(int iRow1, int iCol1, int iRow2, int iCol2) {
        assert !isReadOnly();
        return intersect(this, iRow1, iCol1, iRow2, iCol2);
    }

    public boolean intersect(TAreaConst tArea2) {
        assert !isReadOnly();
        return intersect(this, (TArea)tArea2);
    }

    public boolean intersect(TArea TArea) {
        assert !isReadOnly();
        return intersect(this, TArea);
    }

    public boolean intersect(TAreaConst TArea1, TAreaConst TArea2) {
        return intersect((TArea)TArea1, (TArea)TArea2);
    }

    /**
     * Overwrites this area with the overlap of TArea1 and TArea2. Because the other operand's
     * corners are read first, this may be either input.
     */
    public boolean intersect(TArea TArea1, TArea TArea2) {
        return intersect(TArea1, TArea2.m_nRow1, TArea2.m_nCol1, TArea2.m_nRow2, TArea2.m_nCol2);
    }

    /**
     * Sets this area to the overlap and returns whether it is valid. Example: rows 2-5 with rows
     * 7-8 gives row1 7 > row2 5, so false, yet the fields keep those crossed values and callers
     * must not use them.
     */
    public boolean intersect(TArea TArea, int iRow1, int iCol1, int iRow2, int iCol2) {
        assert !isReadOnly();
        m_nCol1 = TArea.m_nCol1 > iCol1 ? TArea.m_nCol1 : iCol1;
        m_nCol2 = TArea.m_nCol2 < iCol2 ? TArea.m_nCol2 : iCol2;
        m_nRow1 = TArea.m_nRow1 > iRow1 ? TArea.m_nRow1 : iRow1;
        m_nRow2 = TArea.m_nRow2 < iRow2 ? TArea.m_nRow2 : iRow2;
        return !isInvalid();
    }

    /**
     * Two inclusive rectangles share a cell unless one lies wholly beyond an edge of the other;
     * cells on a shared border count as overlapping.
     */
    public static boolean intersects(int iRow1, int iCol1, int iRow2, int iCol2, int iRow3, int iCol3, int iRow4, int iCol4) {
        return iRow1 <= iRow4 && iRow2 >= iRow3 && iCol1 <= iCol4 && iCol2 >= iCol3;
    }

    public boolean intersects(int iRow1, int iCol1, int iRow2, int iCol2) {
        return intersects(m_nRow1, m_nCol1, m_nRow2, m_nCol2, iRow1, iCol1, iRow2, iCol2);
    }

    public boolean intersects(TAreaConst TArea2) {
        return intersects((TArea)TArea2);
    }

    public boolean intersects(TArea TArea2) {
        return intersects(TArea2.m_nRow1, TArea2.m_nCol1, TArea2.m_nRow2, TArea2.m_nCol2);
    }

    /**
     * True when the corners are crossed or lie outside the sheet bounds; intersect() uses this to
     * report an empty overlap.
     */
    public boolean isInvalid() {
        return m_nRow1 < 0 || m_nRow1 > m_nRow2 || m_nRow2 > 1073741823 || m_nCol1 < 0 || m_nCol1 > m_nCol2 || m_nCol2 > 32767;
    }

    /**
     * Partial overlap: the rectangles meet but the second is not wholly inside the first. A second
     * rectangle that encloses the first still counts, since only one direction of containment is
     * tested.
     */
    public static boolean overlaps(int iRow1, int iCol1, int iRow2, int iCol2, int iRow3, int iCol3, int iRow4, int iCol4) {
        return intersects(iRow1, iCol1, iRow2, iCol2, iRow3, iCol3, iRow4, iCol4) && !contains(iRow1, iCol1, iRow2, iCol2, iRow3, iCol3, iRow4, iCol4);
    }

    public boolean overlaps(int iRow1, int iCol1, int iRow2, int iCol2) {
        return overlaps(m_nRow1, m_nCol1, m_nRow2, m_nCol2, iRow1, iCol1, iRow2, iCol2);
    }

    public boolean overlaps(TAreaConst TArea) {
        return overlaps((TArea)TArea);
    }

    public boolean overlaps(TArea TArea) {
        return overlaps(TArea.m_nRow1, TArea.m_nCol1, TArea.m_nRow2, TArea.m_nCol2);
    }

    /**
     * Needs more than one row and more than one column; a single row or column is not enough.
     */
    public boolean isMultipleLevels() {
        return getNrRows() > 1 && getNrCols() > 1;
    }

    public boolean isSingleCell() {
        return m_nRow1 == m_nRow2 && m_nCol1 == m_nCol2;
    }

    public boolean isSingleCol() {
        return m_nCol1 == m_nCol2;
    }

    public boolean isSingleRow() {
        return m_nRow1 == m_nRow2;
    }

    /**
     * Spans every row of the sheet, 1073741824 rows from 0 to 1073741823, so the range is a set of
     * whole columns.
     */
    public boolean isWholeCols() {
        return getNrRows() == 1073741824;
    }

    /**
     * Spans all 32768 columns, so the range is a set of whole rows.
     */
    public boolean isWholeRows() {
        return getNrCols() == 32768;
    }

    public boolean isWholeSheet() {
        return isWholeCols() & isWholeRows();
    }

    /**
     * Swaps each axis separately so that row1 <= row2 and col1 <= col2 hold afterwards.
     */
    public void normalize() {
        assert !isReadOnly();
        if (m_nRow1 > m_nRow2) {
            switchRows();
        }
        if (m_nCol1 > m_nCol2) {
            switchCols();
        }
    }

    public void set(int iRow, int iCol) {
        assert !isReadOnly();
        m_nRow2 = iRow;
        m_nRow1 = iRow;
        m_nCol2 = iCol;
        m_nCol1 = iCol;
    }

    public void set(int iRow1, int iCol1, int iRow2, int iCol2) {
        assert !isReadOnly();
        m_nRow1 = iRow1;
        m_nCol1 = iCol1;
        m_nRow2 = iRow2;
        m_nCol2 = iCol2;
    }

    public void set(TCell tCell1, TCell tCell2) {
        assert !isReadOnly();
        m_nRow1 = tCell1.m_nRow;
        m_nCol1 = tCell1.m_nCol;
        m_nRow2 = tCell2.m_nRow;
        m_nCol2 = tCell2.m_nCol;
    }

    public void set(TCellConst tCellConst) {
        assert !isReadOnly();
        m_nRow2 = tCellConst.getRow();
        m_nRow1 = m_nRow2;
        m_nCol2 = tCellConst.getCol();
        m_nCol1 = m_nCol2;
    }

    public void setCell1(TCell tCell) {
        assert !isReadOnly();
        m_nRow1 = tCell.m_nRow;
        m_nCol1 = tCell.m_nCol;
    }

    public void setCell2(TCell tCell) {
        assert !isReadOnly();
        m_nRow2 = tCell.m_nRow;
        m_nCol2 = tCell.m_nCol;
    }

    public void setCol1(int col) {
        assert !isReadOnly();
        m_nCol1 = col;
    }

    public void setCol2(int col) {
        assert !isReadOnly();
        m_nCol2 = col;
    }

    public void setCols(int col) {
        assert !isReadOnly();
        m_nCol2 = col;
        m_nCol1 = col;
    }

    public void setCols(int col1, int col2) {
        assert !isReadOnly();
        m_nCol1 = col1;
        m_nCol2 = col2;
    }

    public final void setRC1(CellAxis cellAxis, int start) {
        cellAxis.setRC1(this, start);
    }
    
    public final void setRC2(CellAxis cellAxis, int end) {
        cellAxis.setRC2(this, end);
    }
    
    /**
     * Hands the single position as both start and end, so the area covers one row or one column on
     * that axis.
     */
    public final void setRCs(CellAxis cellAxis, int position) {
        cellAxis.setRCs(this, position, position);
    }
    
    public final void setRCs(CellAxis cellAxis, int start, int end) {
        cellAxis.setRCs(this, start, end);
    }

    /**
     * Picks the row or column count by the axis, so axis-generic code can work without branching
     * on rows versus columns.
     */
    public final int getNrRCs(CellAxis cellAxis) {
        return cellAxis.isRows() ? getNrRows() : getNrCols();
    }

    /**
     * True when the area is made of whole rows (rows axis) or whole columns (columns axis).
     */
    public final boolean isWholeRCs(CellAxis cellAxis) {
        return cellAxis.isRows() ? isWholeRows() : isWholeCols();
    }
    
    public final void setRow1(int row) {
        assert !isReadOnly();
        m_nRow1 = row;
    }

    public final void setRow2(int row) {
        assert !isReadOnly();
        m_nRow2 = row;
    }

    public void setRows(int row1) {
        assert !isReadOnly();
        m_nRow2 = row1;
        m_nRow1 = row1;
    }

    public void setRows(int row1, int row2) {
        assert !isReadOnly();
        m_nRow1 = row1;
        m_nRow2 = row2;
    }

    public TArea[] subtract(TAreaConst exclude) {
        return subtract((TArea)exclude);
    }

    /**
     * Returns fresh objects, because the shared scratch slots are overwritten by the next caller.
     * The lock keeps two threads from filling the same slots at once.
     */
    public TArea[] subtract(TArea exclude) {
        // method roughly duplicates subtract(TArea, TArea[]) but creates return objects
        int nCnt, returnCnt;
        TArea[] newTArea = null;
        synchronized(m_subtractRanges) {
            returnCnt = subtract(exclude, m_subtractRanges);
            newTArea = new TArea[returnCnt];
            for (nCnt = 0; nCnt < returnCnt; nCnt++) {
                newTArea[nCnt] = new TArea(m_subtractRanges[nCnt]); 
            }
        }
        return newTArea;
    }

    /**
     * Four slots is the most subtract(TArea, TArea[]) ever writes: one each for top, left, right
     * and bottom.
     */
    private static TArea[] m_subtractRanges = {
        new TArea(), new TArea(), new TArea(), new TArea()
    };

    public int subtract(TAreaConst exclude, TAreaConst[] newTArea) {
        return subtract((TArea)exclude, (TArea[])newTArea);
    }

    /**
     * newTArea needs at least four preset elements. The top and bottom pieces take the full width
     * and the left and right pieces only the overlap rows, so the pieces never share a cell.
     * Example: rows 0-9, cols 0-9 minus rows 3-5, cols 2-4 gives rows 0-2; rows 3-5, cols 0-1;
     * rows 3-5, cols 5-9; rows 6-9, so 4. If the exclude area covers everything, the result is 0.
     */
    public int subtract(TArea exclude, TArea[] newTArea) {
        // returns the number of areas written to newTArea; without an intersection
        // that is the single unchanged copy of this area
        int totalNewAreas = 1;
        // Working from a private copy keeps the result right even when this area is one of the
        // output slots, since slot 0 is changed before the later edges are read.
        TArea sourceTArea = new TArea(this); // source area
        newTArea[0].copy(this);
        TArea overlap = new TArea();
        // Without an intersection the method returns 1, with slot 0 holding an unchanged copy.
        if (overlap.intersect(sourceTArea, exclude)) { // get overlap
            // handle top of TArea
            if (sourceTArea.getRow1() < overlap.getRow1()) {
                newTArea[0].setRow2(overlap.getRow1() - 1);
            } else {
                // No strip above the overlap, so slot 0 is free to be reused by the next piece
                // found.
                totalNewAreas = 0;
            }

            // left side
            if (sourceTArea.getCol1() < overlap.getCol1()) {
                newTArea[totalNewAreas++].set(overlap.getRow1(), sourceTArea.getCol1(), overlap.getRow2(), overlap.getCol1() - 1);
            }

            // right side
            if (sourceTArea.getCol2() > overlap.getCol2()) {
                newTArea[totalNewAreas++].set(overlap.getRow1(), overlap.getCol2() + 1, overlap.getRow2(), sourceTArea.getCol2());
            }

            // bottom of TArea
            if (sourceTArea.getRow2() > overlap.getRow2()) {
                newTArea[totalNewAreas++].set(overlap.getRow2() + 1, sourceTArea.getCol1(), sourceTArea.getRow2(), sourceTArea.getCol2());
            }
        }

        return totalNewAreas;
    }

    /**
     * Inverse of add(TCell), with the same rule of leaving an axis alone when the area spans all
     * of it.
     */
    public void subtract(TCell tCell) {
        assert !isReadOnly();
        if (!isWholeCols()) {
            m_nRow1 -= tCell.m_nRow;
            m_nRow2 -= tCell.m_nRow;
        }
        if (!isWholeRows()) {
            m_nCol1 -= tCell.m_nCol;
            m_nCol2 -= tCell.m_nCol;
        }
    }

    public TArea(int iRow, int iCol) {
        m_nRow2 = iRow;
        m_nRow1 = iRow;
        m_nCol2 = iCol;
        m_nCol1 = iCol;
    }

    public TArea(TCell tCell1, TCell tCell2) {
        m_nRow1 = tCell1.m_nRow;
        m_nCol1 = tCell1.m_nCol;
        m_nRow2 = tCell2.m_nRow;
        m_nCol2 = tCell2.m_nCol;
    }

    public TArea(TCell tCell) {
        m_nCol1 = m_nCol2 = tCell.m_nCol;
        m_nRow1 = m_nRow2 = tCell.m_nRow;
    }

    public TArea() {
    }

    protected TArea(TArea tArea, CopyInfo copyInfo) {
        super(tArea, copyInfo);
    }

    public TArea(TAreaConst tArea) {
        this((TArea)tArea);
    }

    public TArea(TArea tArea) {
        m_nRow1 = tArea.m_nRow1;
        m_nCol1 = tArea.m_nCol1;
        m_nRow2 = tArea.m_nRow2;
        m_nCol2 = tArea.m_nCol2;
    }

    public TArea(int iRow1, int iCol1, int iRow2, int iCol2) {
        m_nRow1 = iRow1;
        m_nCol1 = iCol1;
        m_nRow2 = iRow2;
        m_nCol2 = iCol2;
    }

    /**
     * Swaps the row and column roles of both corners; it does not check the read-only flag or the
     * bounds afterwards.
     */
    public void transpose() {
        int i;
        i = m_nRow1;
        m_nRow1 = m_nCol1;
        m_nCol1 = i;
        i = m_nRow2;
        m_nRow2 = m_nCol2;
        m_nCol2 = i;
    }

    public void union(TAreaConst tArea) {
        union(this, (TArea)tArea);
    }

    public void union(int iRow1, int iCol1, int iRow2, int iCol2) {
        union(this, iRow1, iCol1, iRow2, iCol2);
    }

    public void union(TAreaConst TArea1, TAreaConst TArea2) {
        union((TArea)TArea1, (TArea)TArea2);
    }

    public void union(TArea TArea1, TArea TArea2) {
        union(TArea1, TArea2.getRow1(), TArea2.getCol1(), TArea2.getRow2(), TArea2.getCol2());
    }

    /**
     * Sets this area to the bounding box of both, which can include cells in neither. Example:
     * rows 0-1, cols 0-0 with rows 5-6, cols 3-3 gives rows 0-6, cols 0-3.
     */
    public void union(TArea TArea, int iRow1, int iCol1, int iRow2, int iCol2) {
        assert !isReadOnly();
        m_nCol1 = TArea.getCol1() < iCol1 ? TArea.getCol1() : iCol1;
        m_nCol2 = TArea.getCol2() > iCol2 ? TArea.getCol2() : iCol2;
        m_nRow1 = TArea.getRow1() < iRow1 ? TArea.getRow1() : iRow1;
        m_nRow2 = TArea.getRow2() > iRow2 ? TArea.getRow2() : iRow2;
    }

    void switchRows() {
        assert !isReadOnly();
        int iTemp = m_nRow1;
        m_nRow1 = m_nRow2;
        m_nRow2 = iTemp;
    }

    void switchCols() {
        assert !isReadOnly();
        int iTemp = m_nCol1;
        m_nCol1 = m_nCol2;
        m_nCol2 = iTemp;
    }

    final void switchRCS(CellAxis cellAxis) {
        cellAxis.switchRCs(this);
    }

    /**
     * Moves the cell onto the nearest cell of this area on each axis; nearestInRange does the same
     * with min/max.
     */
    public void putCellInRange(TCell tCell) {
        if (tCell.getRow() < m_nRow1) {
            tCell.setRow(m_nRow1);
        } else if (tCell.getRow() > m_nRow2) {
            tCell.setRow(m_nRow2);
        }
        if (tCell.getCol() < m_nCol1) {
            tCell.setCol(m_nCol1);
        } else if (tCell.getCol() > m_nCol2) {
            tCell.setCol(m_nCol2);
        }
    }

    public String toString() {
        CharBuffer cb = new CharBuffer();
        Helpers.formatArea(m_nRow1, m_nCol1, m_nRow2, m_nCol2, false, false, false, false, false, cb);
        return cb.toString();
    }

    public void rtOnAdd(RTree tree) {
    }

    public void rtOnRemove(RTree tree) {
    }

    /**
     * Edge coordinates for the R-tree come from AnchorIndex conversion, so the rt* measures below
     * work in those units, not in raw row and column counts.
     */
    protected long left() {
        return AnchorIndex.makeLeft(m_nCol1);
    }

    protected long top() {
        return AnchorIndex.makeTop(m_nRow1);
    }

    protected long right() {
        return AnchorIndex.makeRight(m_nCol2);
    }

    protected long bottom() {
        return AnchorIndex.makeBottom(m_nRow2);
    }

    public RTree.Node rtGetNode() {
        return null;
    }

    public RTree.Item.EType rtGetType() {
        return null;
    }

    /**
     * Area of the box around both items, in long so large sheet spans do not overflow an int; the
     * R-tree can compare it with rtGetArea when choosing where to insert.
     */
    public long rtGetUnionArea(RTree.Item item) {
        final TArea tOtherArea = ((AnchorIndex.Item)item).getRangeDirect();
        long left = Math.min(left(), tOtherArea.left());
        long top = Math.min(top(), tOtherArea.top());
        long width = Math.max(right(), tOtherArea.right()) - left;
        long height = Math.max(bottom(), tOtherArea.bottom()) - top;
        return width * height;
    }

    /**
     * Returns 0 for disjoint items and for items that only touch, since touching edges give zero
     * width or height.
     */
    public long rtGetIntersectionArea(RTree.Item item) {
        final TArea tOtherArea = ((AnchorIndex.Item)item).getRangeDirect();
        long left = Math.max(this.left(), tOtherArea.left());
        long top = Math.max(this.top(),  tOtherArea.top());
        long right = Math.min(this.right(), tOtherArea.right());
        long bottom = Math.min(this.bottom(), tOtherArea.bottom());
        if (right < left || bottom < top) {
            return 0;
        }
        return (right - left) * (bottom - top);
    }


    public long rtGetArea() {
        return (right() - left()) * (bottom() - top());
    }

    public void rtGetRect(LRect rect) {
        rect.left = left();
        rect.top = top();
        rect.right = right();
        rect.bottom = bottom();
    }

    public long rtGetUnionArea(LRect rect) {
        long left = Math.min(left(),   rect.left);
        long top = Math.min(top(),     rect.top);
        long right = Math.max(right(),   rect.right);
        long bottom = Math.max(bottom(),  rect.bottom);
        long width = right - left;
        long height = bottom - top;
        return width * height;
    }

    public void rtUnion(LRect rect) {
        rect.left = Math.min(rect.left, left());
        rect.top = Math.min(rect.top, top());
        rect.right = Math.max(rect.right, right());
        rect.bottom = Math.max(rect.bottom, bottom());
    }

    /**
     * Strict comparisons, so rectangles that only share an edge do not count as intersecting here.
     */
    public boolean rtIntersects(LRect rect) {
        return  rect.left  < right()  &&
                rect.top   < bottom() &&
                rect.right > left()   &&
                rect.bottom > top();
    }

    public boolean rtIsContainedBy(LRect rect) {
        return  rect.left <= left() &&
                rect.top <= top() &&
                rect.right >= right() &&
                rect.bottom >= bottom();
    }

    /**
     * Half-open test: left and top edges are inside, right and bottom edges are not.
     */
    public boolean rtContains(LPoint pt) {
        return  pt.x >= left() &&
                pt.x <  right() &&
                pt.y >= top() &&
                pt.y <  bottom();
    }
    public final void nearestInRange(TCell tCell) {
        tCell.m_nRow = Math.max(m_nRow1, Math.min(m_nRow2, tCell.m_nRow));
        tCell.m_nCol = Math.max(m_nCol1, Math.min(m_nCol2, tCell.m_nCol));
    }

    public TArea getRangeDirect() {
        return this;
    }

    /**
     * Splits this area around the requested rectangle after clamping that rectangle to it. The
     * pieces come out as the full-height left and right strips, then the top and bottom strips
     * within the overlap's columns, and the overlap last, so they tile this area without sharing
     * cells. Example: rows 0-9, cols 0-9 with rows 3-5, cols 2-4 yields five pieces; without an
     * intersection the array is empty.
     */
    public Array fragment(int iRow1, int iCol1, int iRow2, int iCol2) {
        Array arr = new Array();
        TArea anotherTArea = new TArea(iRow1, iCol1, iRow2, iCol2);
        if (anotherTArea.intersect(this)) {
            if (anotherTArea.getCol1() > getCol1() && anotherTArea.getCol1() <= getCol2()) {
                arr.add(new TArea(getRow1(), getCol1(), getRow2(), anotherTArea.getCol1() - 1));
            }
            if (anotherTArea.getCol2() >= getCol1() && anotherTArea.getCol2() < getCol2()) {
                arr.add(new TArea(getRow1(), anotherTArea.getCol2() + 1, getRow2(), getCol2()));
            }
            if (anotherTArea.getRow1() > getRow1() && anotherTArea.getRow1() <= getRow2()) {
                arr.add(new TArea(getRow1(), anotherTArea.getCol1(), anotherTArea.getRow1() - 1, anotherTArea.getCol2()));
            }
            if (anotherTArea.getRow2() >= getRow1() && anotherTArea.getRow2() < getRow2()) {
                arr.add(new TArea(anotherTArea.getRow2() + 1, anotherTArea.getCol1(), getRow2(), anotherTArea.getCol2()));
            }
            if (contains(anotherTArea)) {
                arr.add(new TArea(anotherTArea));
            }
        }
        return arr;
    }

    /**
     * Index 0 addresses the first corner and 1 the second, matching getCellCount() of 2.
     */
    public void setRow(int index, int row) {
        assert index == 0 || index == 1;
        if (index == 0) {
            m_nRow1 = row;
        } else {
            m_nRow2 = row;
        }
    }
    
    public void setCol(int index, int col) {
        assert index == 0 || index == 1;
        if (index == 0) {
            m_nCol1 = col;
        } else {
            m_nCol2 = col;
        }
    }
    
    public int getRow(int index) {
        assert index == 0 || index == 1;
        return index == 0 ? m_nRow1 : m_nRow2;
    }
    
    public int getCol(int index) {
        assert index == 0 || index == 1;
        return index == 0 ? m_nCol1 : m_nCol2;
    }
    
    public int getCellCount() {
        return 2;
    }

    /**
     * Typed array of areas that keeps its own reference to the backing storage, so get() can index
     * without a cast.
     */
    public static class Array extends com.f1j.util.Array<TArea> {

        public Array() {
            super(TArea.class);
        }

        public Mutable newInstance(CopyInfo copyInfo) {
            return new Array();
        }

        /**
         * Called when the parent array replaces its storage; refreshing m_items here keeps get()
         * reading the current elements.
         */
        protected void setObjects(Object[] objects) {
            super.setObjects(objects);
            m_items = (TArea[])objects;
        }

        public TArea get(int index) {
            assert index < getSize();
            return m_items[index];
        }

        private TArea[] m_items;

    }
    
}
