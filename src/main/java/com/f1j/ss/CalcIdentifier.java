package com.f1j.ss;

import com.f1j.util.CharBuffer;
import com.f1j.util.StringToken;

/**
 * A name that a formula can refer to and that a CalcIdentifierSource serves: a query field, a
 * grouping or a virtual name of a report.
 */
public interface CalcIdentifier
{
    /**
     * The name as the formula text holds it.
     */
    public StringToken getUnparsedToken();

    /**
     * Appends the name to buf as formula text.
     */
    public void unparse(CharBuffer buf);

    /**
     * The identifier that stands for this one once the data extensions are fixed up, or null
     * when it is dropped.
     */
    public CalcIdentifier getFixup();

    /**
     * The value a query field is bound to, or null when it has none.
     */
    public CalcFieldValue getBoundValue();
}
