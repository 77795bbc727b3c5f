package com.f1j.ss;

import com.f1j.util.Indexed;
import com.f1j.util.StringParser;
import com.f1j.util.StringToken;

/**
 * A source of the identifiers that formulas may refer to: the query fields, the groupings or the
 * virtual names of a report. The calc engine keeps its sources in index arrays, one slot per
 * source in each shared identifier.
 */
public interface CalcIdentifierSource extends Indexed
{
    /**
     * Returns the identifier whose name is all the text left in parser, moving parser to its
     * end, or null when there is none. iRow and iCol are the cell of the formula.
     */
    public CalcIdentifier parseToken(int iRow, int iCol, StringParser parser);

    /**
     * As above, for a name that a grouping qualifies; groupId is null without one.
     */
    public CalcIdentifier parseToken(int iRow, int iCol, CalcIdentifier groupId, StringParser parser);

    /**
     * Returns the identifier with this name, or null.
     */
    public CalcIdentifier findToken(StringToken name);

    /**
     * Returns the grouping that id belongs to at the given cell, or null.
     */
    public CalcIdentifier findParent(int iRow, int iCol, CalcIdentifier id);

    /**
     * Marks the source as in use for the next write.
     */
    public void setUsed();
}
