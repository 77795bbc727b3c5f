package com.f1j.ss.report;

import com.f1j.ss.Cell;

/**
 * Visits the cells of a range row by row. Each method returns false to stop the visit.
 */
public interface CellVisitor
{
    public boolean onStartRow(int row);

    /** cell is null where the sheet holds no cell. */
    public boolean onCell(int row, int col, Cell cell);

    public boolean onEndRow(int row);
}
