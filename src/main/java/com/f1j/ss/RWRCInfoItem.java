package com.f1j.ss;

import com.f1j.ss.styles.RWFormat;

/**
 * Reader/Writer interface for row/col info items.
 */
public interface RWRCInfoItem {

    /**
     * Return whether or not the size of the row/column has been automatically set.
     *
     * @return true if automatically set, false otherwise
     */
    boolean isAutoSize();

    /**
     * Return whether or not the row/column is collapsed.
     *
     * @return true if collapsed, false otherwise
     */
    boolean isCollapsed();

    /**
     * Return the row/col info item adjacent to this one.
     *
     * @param item RWRCInfoItem referencing an adjacent row/col info item
     * @return RWRCInfoItem on success, null otherwise
     */
    RWRCInfoItem getNext(RWRCInfoItem item);

    /**
     * Return the index of the first row or column.
     *
     * @return int index of the first row or column
     */
    int getFirstRC();

    /**
     * Return the index of the last row or column.
     *
     * @return int index of the last row or column
     */
    int getLastRC();

    /**
     * Return whether or not the row/column is hidden.
     *
     * @return true if hidden, false otherwise
     */
    boolean isHidden();

    /**
     * The size is the one value for the whole span from getFirstRC to getLastRC, next to the
     * hidden, collapsed and autosize flags.
     */
    int getActualSize();

    /**
     * Return the outline level of the row/column.
     *
     * @return int outline level of the row/column
     */
    int getOutlineLevel();

    /**
     * Return the formatting of the row/column.
     *
     * @return RWFormat the formating for the row/column
     */
    RWFormat getFormat();

    /**
     * Return whether this is the last row/col info item.
     */
    boolean isLast();
}
