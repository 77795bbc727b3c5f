package com.f1j.ss;

/**
 * A list of cell areas whose rows and columns can be set one entry at a time.
 */
public interface AbstractCellList
{
    public void setCol(int index, int col);

    /**
     * Index 0 is the first row and any other index the second, with only the assertion rejecting
     * values beyond 1.
     */
    public void setRow(int index, int row);
}
