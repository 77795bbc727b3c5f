package com.f1j.data.jdbc.querydef;

import com.f1j.impl.data.jdbc.querydef.Resources;
import com.f1j.util.F1Exception;

/**
 * Thrown when a join condition can't be added to or changed in a query def.
 */
public class BadJoinConditionException extends F1Exception {

    /** both columns are of the same table */
    public static final F1Exception.EType eIllegalSelfJoin = new F1Exception.EType(Resources.class,
        Resources.rscIllegalSelfJoin);

    /** the same join is there already */
    public static final F1Exception.EType eIllegalDuplicateJoin = new F1Exception.EType(Resources.class,
        Resources.rscIllegalDuplicateJoin);

    /** the same join with the columns swapped is there already */
    public static final F1Exception.EType eIllegalInverseJoinExists = new F1Exception.EType(Resources.class,
        Resources.rscIllegalInverseJoinExists);

    /** another join of the same tables has another join type */
    public static final F1Exception.EType eIllegalJoinTypeMismatch = new F1Exception.EType(Resources.class,
        Resources.rscIllegalJoinTypeMismatch);

    /** the join would close a cycle of joins */
    public static final F1Exception.EType eIllegalJoinCycle = new F1Exception.EType(Resources.class,
        Resources.rscIllegalJoinCycle);

    public BadJoinConditionException(F1Exception.EType type) {
        super(type);
    }
}
