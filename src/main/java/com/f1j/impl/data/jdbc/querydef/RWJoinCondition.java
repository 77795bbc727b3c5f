/*
 * Read access to a join condition: its join type, operator, and left and right column references.
 */
package com.f1j.impl.data.jdbc.querydef;

import com.f1j.data.jdbc.querydef.EJoinOperator;
import com.f1j.data.jdbc.querydef.EJoinType;

/**
 * Interface for the SQL join condition.
 */
public interface RWJoinCondition {
    EJoinType getType();

    EJoinOperator getOperator();

    RWColumnReference getLeftColumn();

    RWColumnReference getRightColumn();

}
