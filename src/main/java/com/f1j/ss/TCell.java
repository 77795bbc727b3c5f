package com.f1j.ss;

/**
 * A cell position, zero-based row and column, that callers read and write through m_nRow and
 * m_nCol.
 */
public class TCell extends TCellConst implements AbstractCellList {

    public int m_nRow;
    public int m_nCol;

    public TCell() {
    }

    public TCell(int row, int col) {
        m_nRow = row;
        m_nCol = col;
    }

    public TCell(TCellConst cell) {
        copy(cell);
    }

    public TCell cloneTCell() {
        return new TCell(this);
    }

    public final int getRow() {
        return m_nRow;
    }

    public final int getCol() {
        return m_nCol;
    }

    public void set(int row, int col) {
        m_nRow = row;
        m_nCol = col;
    }

    public void setRow(int row) {
        m_nRow = row;
    }

    public void setCol(int col) {
        m_nCol = col;
    }

    /**
     * A cell is a list of one cell, so the index is not looked at.
     */
    public void setRow(int index, int row) {
        m_nRow = row;
    }

    public void setCol(int index, int col) {
        m_nCol = col;
    }

    public boolean equals(int row, int col) {
        return m_nRow == row && m_nCol == col;
    }

    public void copy(TCellConst cell) {
        m_nRow = cell.getRow();
        m_nCol = cell.getCol();
    }

    /**
     * Moves the row by the offset and returns the new row, which may fall off the sheet.
     */
    public int addRow(int offset) {
        m_nRow += offset;
        return m_nRow;
    }

    /**
     * Moves the column by the offset and returns the new column, which may fall off the sheet.
     */
    public int addCol(int offset) {
        m_nCol += offset;
        return m_nCol;
    }

    /**
     * Leaves the offsets from the other cell: row and column minus the other's.
     */
    public void subtract(TCell cell) {
        m_nRow -= cell.m_nRow;
        m_nCol -= cell.m_nCol;
    }

    /**
     * Moves the cell to the nearest cell of the area; a cell inside it stays.
     */
    public void bringInside(TAreaConst area) {
        m_nRow = Math.max(area.getRow1(), Math.min(area.getRow2(), m_nRow));
        m_nCol = Math.max(area.getCol1(), Math.min(area.getCol2(), m_nCol));
    }

    /**
     * Orders cells by row, then by column: negative when this comes first, 0 for the same cell.
     */
    public int compare(TCell cell) {
        if (m_nRow != cell.m_nRow) {
            return m_nRow < cell.m_nRow ? -1 : 1;
        }
        if (m_nCol != cell.m_nCol) {
            return m_nCol < cell.m_nCol ? -1 : 1;
        }
        return 0;
    }
}
