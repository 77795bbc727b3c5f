package com.f1j.ss.report;

import com.f1j.ss.CalcFieldValue;
import com.f1j.ss.CalcIdentifier;
import com.f1j.util.CharBuffer;
import com.f1j.util.StringToken;

/**
 * A virtual name, held as the token that formulas match it by.
 */
public class VirtualNameImpl implements VirtualName
{
    private final StringToken m_name;

    public VirtualNameImpl(StringToken name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name.toString();
    }

    public StringToken getUnparsedToken()
    {
        return m_name;
    }

    public void unparse(CharBuffer buf)
    {
        buf.append(m_name.m_chars);
    }

    /**
     * A virtual name stays as it is when the data extensions are fixed up.
     */
    public CalcIdentifier getFixup()
    {
        return this;
    }

    /**
     * A virtual name stands for a region, not a field value.
     */
    public CalcFieldValue getBoundValue()
    {
        return null;
    }

    public String toString()
    {
        return getName();
    }
}
