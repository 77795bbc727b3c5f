package com.f1j.ss;

import com.f1j.util.Const;
import com.f1j.util.IndexObj;
import com.f1j.util.StringParser;
import com.f1j.util.StringToken;

import java.util.Enumeration;

/**
 * A source that serves the identifiers its subclass enumerates. Names are matched by their
 * weights, so the match follows the group's collation.
 */
public abstract class CalcIdentifierSourceImpl extends IndexObj implements CalcIdentifierSource
{
    /**
     * The identifiers of the source, as CalcIdentifier objects.
     */
    protected abstract Enumeration getElements();

    public CalcIdentifier parseToken(int iRow, int iCol, StringParser parser)
    {
        return parseToken(iRow, iCol, parser, getElements());
    }

    /**
     * The base takes no account of the grouping.
     */
    public CalcIdentifier parseToken(int iRow, int iCol, CalcIdentifier groupId, StringParser parser)
    {
        return parseToken(iRow, iCol, parser);
    }

    /**
     * Returns the first of elements whose name is all the text left in parser, and moves parser
     * to its end; parser is left where it is when none matches.
     */
    protected CalcIdentifier parseToken(int iRow, int iCol, StringParser parser, Enumeration elements)
    {
        while (elements.hasMoreElements()) {
            CalcIdentifier id = (CalcIdentifier) elements.nextElement();
            StringToken name = id == null ? null : id.getUnparsedToken();
            if (name != null && name.equalsWeights(parser.m_weights, parser.m_nNext, parser.m_nLength)) {
                parser.m_nNext = parser.m_nLength;
                return id;
            }
        }
        return null;
    }

    public CalcIdentifier findToken(StringToken name)
    {
        for (Enumeration e = getElements(); e.hasMoreElements();) {
            CalcIdentifier id = (CalcIdentifier) e.nextElement();
            if (id != null && name.equals((Object) id.getUnparsedToken())) {
                return id;
            }
        }
        return null;
    }

    /**
     * Sources are told apart by identity.
     */
    public int compare(Const other)
    {
        return this == other ? 0 : 1;
    }

    /**
     * The identifiers of this source have no groupings.
     */
    public CalcIdentifier findParent(int iRow, int iCol, CalcIdentifier id)
    {
        return null;
    }
}
