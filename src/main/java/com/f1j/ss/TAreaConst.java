package com.f1j.ss;

import com.f1j.util.CopyInfo;
import com.f1j.util.ObjConst;

/**
 * A read-only rectangular block of cells with inclusive bounds. TArea is the one that can be
 * changed; its methods cast a TAreaConst back to TArea.
 */
public abstract class TAreaConst extends ObjConst {

    protected TAreaConst() {
    }

    protected TAreaConst(TAreaConst tArea, CopyInfo copyInfo) {
        super(tArea, copyInfo);
    }

    public abstract int getRow1();

    public abstract int getCol1();

    public abstract int getRow2();

    public abstract int getCol2();

    /**
     * The first row or column along the axis.
     */
    public final int getRC1(CellAxis cellAxis) {
        return cellAxis.isRows() ? getRow1() : getCol1();
    }

    /**
     * The last row or column along the axis.
     */
    public final int getRC2(CellAxis cellAxis) {
        return cellAxis.isRows() ? getRow2() : getCol2();
    }

    public abstract int getNrRows();

    public abstract int getNrCols();

    public abstract boolean contains(AbstractRegion region);

    public abstract boolean contains(TAreaConst area);

    public abstract boolean contains(TCell cell);

    public abstract boolean contains(int row, int col);

    public abstract boolean intersects(TAreaConst area);

    public abstract boolean intersects(int row1, int col1, int row2, int col2);

    public abstract boolean isContainedBy(int row1, int col1, int row2, int col2);

    public abstract boolean isSingleCell();

    public abstract boolean isWholeCols();

    public abstract boolean isWholeRows();

    public abstract boolean isWholeSheet();

    /**
     * Returns the parts of this area that lie outside the excluded one.
     */
    public abstract TArea[] subtract(TAreaConst exclude);
}
