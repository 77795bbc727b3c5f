package com.f1j.ss.filter;

import com.f1j.ss.RangeRef;
import com.f1j.util.F1Exception;
import com.f1j.util.InvalidIndexException;
import com.f1j.util.Lockable;

/**
 * The AutoFilter of a worksheet: one Filter per column of its range, each shown as a drop-down in
 * the header row. Sheet.getAutoFilter returns it, or null when the sheet has none.
 */
public interface AutoFilter extends Lockable
{
    /**
     * Returns the number of filters, one per column of the range.
     */
    public int getNumFilters();

    /**
     * Returns the filter of a column, indexed from zero within the range.
     * @throws InvalidIndexException index is not that of a filter
     */
    public Filter getFilter(int index) throws InvalidIndexException;

    /**
     * Returns the range filtered, header row included.
     */
    public RangeRef getRange();

    /**
     * Removes the AutoFilter and shows every row again.
     */
    public void stop() throws F1Exception;
}
