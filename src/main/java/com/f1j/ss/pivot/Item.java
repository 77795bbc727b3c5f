package com.f1j.ss.pivot;

import com.f1j.util.F1Exception;

/**
 * An item of a pivot field: a value of the field, a calculated item, or a summary of the data
 * area. Each call takes its pivot range's lock.
 */
public interface Item {
    String getName();

    /**
     * @return whether the lines under this item are shown
     */
    boolean isShowingDetail();

    /**
     * @return the formula of a calculated item, in the group's locale, or null for other items
     */
    String getFormulaLocal();

    /**
     * Sets the formula of a calculated item, given in the group's locale.
     */
    void setFormulaLocal(String formula) throws F1Exception;
}
