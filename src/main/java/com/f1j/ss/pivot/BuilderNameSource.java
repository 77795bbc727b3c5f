package com.f1j.ss.pivot;

import com.f1j.util.CharBuffer;
import com.f1j.util.Value;

/**
 * Names a body cell of a pivot range by its summary and the field items that lead to it, so that
 * a formula referring to the cell can name it rather than its address.
 */
public interface BuilderNameSource {

    /**
     * Reads the names of the cell at row, col of the pivot range's sheet.
     */
    void init(int row, int col);

    /**
     * The name of the summary of the cell, or null when the cell has none.
     */
    CharBuffer getSummaryName();

    /**
     * True when the cell can not be named.
     */
    boolean isBadRef();

    /**
     * The number of field and item pairs.
     */
    int getNameCount();

    /**
     * The name of the field of pair index.
     */
    CharBuffer getFieldName(int index);

    /**
     * The value of the item of pair index.
     */
    Value getItemValue(int index);

    /**
     * True when the item of pair index is a date.
     */
    boolean isDateTime(int index);
}
