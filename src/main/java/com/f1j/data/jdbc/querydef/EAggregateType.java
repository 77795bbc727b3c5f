package com.f1j.data.jdbc.querydef;

/**
 * How a query field takes part in aggregation. The order of the constants is the order of the
 * legacy query model's codes (0 to 7), and query defs are saved by ordinal: don't reorder them.
 */
public enum EAggregateType {
    GROUP("Group"),
    SUM("Sum"),
    AVG("Avg"),
    MIN("Min"),
    MAX("Max"),
    COUNT("Count"),
    WHERE("Where"),
    NONE("");

    private final String m_string;

    private EAggregateType(String string) {
        m_string = string;
    }

    /**
     * Returns the name of the aggregate function, as it is written in SQL, for example "Sum".
     */
    public String getString() {
        return m_string;
    }

    /**
     * Returns true for the aggregate functions (SUM, AVG, MIN, MAX and COUNT); false for GROUP,
     * WHERE and NONE.
     */
    public boolean isAggregateFunction() {
        return this != GROUP && this != WHERE && this != NONE;
    }

    public String toString() {
        return m_string;
    }
}
