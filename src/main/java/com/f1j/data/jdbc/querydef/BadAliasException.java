package com.f1j.data.jdbc.querydef;

import com.f1j.impl.data.jdbc.querydef.Resources;
import com.f1j.util.F1Exception;

/**
 * Thrown when an alias given to a query field or table can't be used.
 */
public class BadAliasException extends F1Exception {

    /** a literal field has no alias */
    public static final F1Exception.EType eNullLiteralAlias = new F1Exception.EType(Resources.class,
        Resources.rscNullLiteralAlias);

    /** another field of the result set has the alias */
    public static final F1Exception.EType eDuplicateResultSetColumn = new F1Exception.EType(Resources.class,
        Resources.rscDuplicateResultSetColumn);

    public BadAliasException(F1Exception.EType type) {
        super(type);
    }
}
