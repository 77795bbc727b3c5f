package com.f1j.ss;

/**
 * A read-only cell position: a zero-based row and column. TCell is the one that can be changed.
 */
public abstract class TCellConst {

    public abstract int getRow();

    public abstract int getCol();

    /**
     * The row or the column, along the axis.
     */
    public final int getRC(CellAxis cellAxis) {
        return cellAxis.isRows() ? getRow() : getCol();
    }
}
