package com.f1j.ss.pivot;

import com.f1j.util.Disposable;
import com.f1j.util.enums.IntentionalOrder;

/**
 * Read and write view of an area of a pivot range: its axis and its fields.
 */
public interface RWArea extends Disposable {

    /**
     * The axes of the areas. The ordinals are the area types: 1 row, 2 column, 3 page and 4 the
     * values (data) area.
     */
    @IntentionalOrder
    public enum Axis {
        axisNone,
        axisRow,
        axisCol,
        axisPage,
        axisValues
    }

    Axis getAxis();

    int getFieldCount();

    void add(RWPivotField field);

    RWSummary addSummary(RWPivotField field);

    RWPivotField getField(int index);
}
