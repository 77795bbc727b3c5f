package com.f1j.data.query;

import com.f1j.util.F1Enum;

/**
 * The kind of result that a query gives: rows, text or a DOM. The codes are the values stored
 * with cached results.
 */
public final class ResultTypeInfo extends F1Enum
{
    private static final ResultTypeInfo s_rowSource = new ResultTypeInfo(0);
    private static final ResultTypeInfo s_textSource = new ResultTypeInfo(1);
    private static final ResultTypeInfo s_domSource = new ResultTypeInfo(2);

    private static final ResultTypeInfo[] s_types = { s_rowSource, s_textSource, s_domSource };

    private ResultTypeInfo(int value)
    {
        super((short)value);
    }

    public static ResultTypeInfo getRowSourceTypeInfo()
    {
        return s_rowSource;
    }

    public static ResultTypeInfo getTextSourceTypeInfo()
    {
        return s_textSource;
    }

    public static ResultTypeInfo getDomSourceTypeInfo()
    {
        return s_domSource;
    }

    /**
     * The result type of a stored code, or null for a code that names none.
     */
    public static ResultTypeInfo getResultTypeInfo(int value)
    {
        return value >= 0 && value < s_types.length ? s_types[value] : null;
    }

    public boolean isRowSourceType()
    {
        return this == s_rowSource;
    }

    public boolean isTextSourceType()
    {
        return this == s_textSource;
    }

    public boolean isDomSourceType()
    {
        return this == s_domSource;
    }
}
