package com.f1j.swing.designer.editor.jdbc;

import com.f1j.util.enums.IntentionalOrder;

/**
 * Order matters: isCriteriaRow treats CRITERIA_FIRST and every later constant as a criteria row.
 */
@IntentionalOrder
public enum FieldRowType {
    /**
     * Header row with table name.
     */
    TABLE,

    /**
     * Header row with column name.
     */
    FIELD,

    /**
     * Totals row.
     */
    TOTAL,

    /**
     * Sort row.
     */
    SORT,

    /**
     * Show row.
     */
    SHOW,

    /**
     * Alias row.
     */
    ALIAS,

    /**
     * First row of criteria.
     */
    CRITERIA_FIRST,

    /**
     * Second row of criteria.
     */
    CRITERIA_OR,

    /**
     * Other criteria rows.
     */
    CRITERIA_REST;

    /**
     * @return true for criteria rows, else false
     */
    public boolean isCriteriaRow()
    {
        // A new non-criteria row must be declared before CRITERIA_FIRST, or it will count as
        // criteria.
        return ordinal() >= CRITERIA_FIRST.ordinal();
    }
}
