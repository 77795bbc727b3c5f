package com.f1j.data.jdbc.querydef;

/**
 * One criterion of a query field: its text and its level, the index in the field's criterion list.
 */
public interface Criterion {
    String getCriterionString();

    int getLevel();
}
