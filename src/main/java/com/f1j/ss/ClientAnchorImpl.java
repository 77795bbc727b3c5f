/*
 * Anchors a drawing object to a cell range with sub-cell offsets, plus flags that decide whether
 * it follows row and column changes. Before such a change, prepareForFixup records the object's
 * pixel rectangle from the current layout. Afterwards, fixup recomputes the cell corners from the
 * new layout, so a non-sizing object keeps its pixel size and a non-moving one also keeps its
 * pixel position. The crop, intersect and containment methods all read a zero end offset as ending
 * at the very start of that row or column.
 */
package com.f1j.ss;

import com.f1j.drawing.ClientAnchor;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

public class ClientAnchorImpl extends PosRange implements ClientAnchor, ShapeClient {
    public ClientAnchorImpl() {
    }

    public ClientAnchorImpl(ShapeAnchorImpl son, SheetImpl sheet) {
        this();
        copy(son, sheet);
    }

    public Mutable newInstance(CopyInfo cm) {
        return new ClientAnchorImpl();
    }

    public void copy(Const src, CopyInfo cm) {
        super.copy(src, cm);
        ClientAnchorImpl son = (ClientAnchorImpl) src;
        m_bDontMove = son.m_bDontMove;
        m_bDontSize = son.m_bDontSize;
    }

    public void copy(ShapeAnchorImpl son, SheetImpl sheet) {
        super.copy(son);
        m_bDontMove = son.m_bDontMove;
        m_bDontSize = son.m_bDontSize;
    }

    public void prepareForFixup(SheetImpl sheet) {
        // The asserted rule is that an object that doesn't move must also not size, so not moving
        // while sizing is never expected here.
        assert (m_bDontSize || !m_bDontMove);
        if (m_bDontSize) {
            // Only non-sizing objects need a snapshot; sizing ones simply keep their cell corners.
            // Size comes from corner pixel positions, e.g. corner 1 at 120px and corner 2 at 300px
            // gives m_nWidth 180.
            m_x = sheet.m_colInfo.getLPosPixels(getCol1(), m_nC1);
            m_y = sheet.m_rowInfo.getLPosPixels(getRow1(), m_nR1);
            m_nWidth = sheet.m_colInfo.getLPosPixels(getCol2(), m_nC2) - m_x;
            m_nHeight = sheet.m_rowInfo.getLPosPixels(getRow2(), m_nR2) - m_y;
        }
    }

    public void fixup(SheetImpl sheet) {
        assert (m_bDontSize || !m_bDontMove);
        if (m_bDontSize) {
            if (m_bDontMove) {
                // A non-moving object puts its top-left corner back at the recorded pixel
                // position, finding the cell and remainder offset at that point.
                sheet.m_colInfo.calcRCFromLPosPixels(m_x);
                setCol1(sheet.m_colInfo.m_nRCFromLPos_RC);
                m_nC1 = (short) sheet.m_colInfo.m_nRCFromLPos_Offset;
                sheet.m_rowInfo.calcRCFromLPosPixels(m_y);
                setRow1(sheet.m_rowInfo.m_nRCFromLPos_RC);
                m_nR1 = (short) sheet.m_rowInfo.m_nRCFromLPos_Offset;
            } else {
                // A moving object keeps its top-left cell and offset but refreshes its pixel
                // origin from the new layout.
                m_x = sheet.m_colInfo.getLPosPixels(getCol1(), m_nC1);
                m_y = sheet.m_rowInfo.getLPosPixels(getRow1(), m_nR1);
            }
            // Both cases rebuild the bottom-right corner from origin plus recorded size, so the
            // pixel size survives the change.
            sheet.m_colInfo.calcRCFromLPosPixels(m_x + m_nWidth);
            setCol2(sheet.m_colInfo.m_nRCFromLPos_RC);
            m_nC2 = (short) sheet.m_colInfo.m_nRCFromLPos_Offset;
            sheet.m_rowInfo.calcRCFromLPosPixels(m_y + m_nHeight);
            setRow2(sheet.m_rowInfo.m_nRCFromLPos_RC);
            m_nR2 = (short) sheet.m_rowInfo.m_nRCFromLPos_Offset;
        }
    }

    public void union(ClientAnchor anchor) {
        ClientAnchorImpl ca = (ClientAnchorImpl) anchor;
        union(this, ca);
    }

    public void addSize(int rows, int cols) {
        setRow2(getRow2() + rows);
        setCol2(getCol2() + cols);
    }

    public void cropTop(int n_row) {
        super.setRow1(n_row);
        m_nR1 = 0;
    }

    public void cropLeft(int n_col) {
        super.setCol1(n_col);
        m_nC1 = 0;
    }

    public void cropBottom(int n_row) {
        // The new end lies at the top of the next row with zero offset, which intersects and
        // isContainedBy read as ending on n_row itself.
        super.setRow2(n_row + 1);
        m_nR2 = 0;
    }

    public void cropRight(int n_col) {
        super.setCol2(n_col + 1);
        m_nC2 = 0;
    }

    public boolean intersects(int row1, int col1, int row2, int col2) {
        // A zero end offset means the object stops exactly at the top of row2, so the last row it
        // covers is row2 - 1; e.g. rows 2..5 with m_nR2 0 covers rows 2 to 4 and doesn't intersect
        // a query starting at row 5.
        return row1 <= ((m_nR2 == 0) ? getRow2() - 1 : getRow2())
                && row2 >= getRow1()
                && col1 <= ((m_nC2 == 0) ? getCol2() - 1 : getCol2())
                && col2 >= getCol1();
    }

    public boolean isContainedBy(int row1, int col1, int row2, int col2) {
        return getRow1() >= row1
                && getCol1() >= col1
                && ((m_nR2 == 0) ? getRow2() - 1 : getRow2()) <= row2
                && ((m_nC2 == 0) ? getCol2() - 1 : getCol2()) <= col2;
    }

    public boolean m_bDontMove;  // don't move with cells
    public boolean m_bDontSize;  // don't size with cells
    public long m_x;           // pixel distance from A for partial cell
    public long m_y;           // pixel distance from 1 for partial cell
    public long m_nWidth;      // width of object in pixels
    public long m_nHeight;     // height of object in pixels
}
