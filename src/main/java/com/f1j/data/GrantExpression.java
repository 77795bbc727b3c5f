package com.f1j.data;

import com.f1j.util.F1Exception;

/**
 * A named grant expression of a book. Its expressions are evaluated against the fields of a
 * data set, a sheet or a section, and give the security ids that are granted access; a user
 * sees what one of his security ids is granted.
 */
public interface GrantExpression {
    String getName();

    void setName(String name) throws F1Exception;

    /**
     * The expression text in the book's locale.
     */
    String getExpression();

    void setExpression(String expression) throws F1Exception;
}
