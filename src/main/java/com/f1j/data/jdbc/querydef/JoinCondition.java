package com.f1j.data.jdbc.querydef;

/**
 * A join between a column of one table and a column of another table of a query def.
 */
public interface JoinCondition {
    EJoinType getType();

    void setType(EJoinType type) throws BadJoinConditionException;

    EJoinOperator getOperator();

    void setOperator(EJoinOperator operator);

    ColumnReference getLeftColumn();

    void setLeftColumn(ColumnReference left) throws BadJoinConditionException;

    ColumnReference getRightColumn();

    void setRightColumn(ColumnReference right) throws BadJoinConditionException;

    void swapColumns() throws BadJoinConditionException, IllegalStateException;
}
