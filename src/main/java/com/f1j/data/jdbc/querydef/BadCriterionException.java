package com.f1j.data.jdbc.querydef;

import com.f1j.impl.data.jdbc.querydef.Resources;
import com.f1j.util.F1Exception;

/**
 * Thrown when a criterion can't be set on a query field.
 */
public class BadCriterionException extends F1Exception {

    /** the level of the criterion is negative */
    public static final F1Exception.EType eNegativeCriterionLevel = new F1Exception.EType(Resources.class,
        Resources.rscNegativeCriterionLevel);

    public BadCriterionException(F1Exception.EType type) {
        super(type);
    }
}
