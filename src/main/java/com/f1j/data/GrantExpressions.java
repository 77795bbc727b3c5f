package com.f1j.data;

import com.f1j.util.F1Exception;
import java.util.Collection;
import java.util.Iterator;

/**
 * The grant expressions of a book, with the security ids of the user the book is run for.
 */
public interface GrantExpressions extends Iterable<GrantExpression> {
    GrantExpression add(String name, String expression) throws F1Exception;

    void remove(String name);

    /**
     * Returns the expression with that name, or null.
     */
    GrantExpression get(String name);

    GrantExpression get(int index);

    int getCount();

    Iterator<GrantExpression> iterator();

    /**
     * The security ids of the current user, as strings.
     */
    Iterator getSecurityIds();

    void setSecurityIds(Collection securityIds);
}
