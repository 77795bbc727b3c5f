package com.f1j.ss;

/**
 * A region made of one or more cell areas.
 */
public interface AbstractRegion
{
    /**
     * @return TAreaConst at index, read-only
     */
    public TAreaConst getAreaConst(int index);

    /**
     * @return number of Areas in this Region
     */
    public int getAreaCount();
}
