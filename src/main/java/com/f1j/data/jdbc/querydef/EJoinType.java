package com.f1j.data.jdbc.querydef;

/**
 * The type of a join between two tables. Query defs are saved by ordinal: don't reorder the
 * constants.
 */
public enum EJoinType {
    INNER,
    LEFT,
    RIGHT;

    /**
     * Returns true for the outer joins (LEFT and RIGHT).
     */
    public boolean isOuter() {
        return this != INNER;
    }
}
