package com.f1j.data.jdbc.querydef;

/**
 * The sort order of a query field. Query defs are saved by ordinal: don't reorder the constants.
 */
public enum ESortType {
    NONE,
    ASCENDING,
    DESCENDING
}
