/*
 * Declares a data summary field: it adds subtotal, show-data-as, base field, base item and value
 * format to RWPivotField's members.
 */
package com.f1j.ss.pivot;

import com.f1j.util.RWValueFormat;

public interface RWSummary extends RWPivotField {
    void resetIndexes();

    void setSubtotal(int subtotal);

    int getSubtotal();

    void setShowDataAs(int value);

    int getShowDataAs();

    void setBaseField(int field);

    int getBaseField();

    void setBaseItem(int item);

    int getBaseItem();

    void setValueFormat(RWValueFormat valueFormat);

    RWValueFormat getValueFormat();
}
