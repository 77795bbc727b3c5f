package com.f1j.data.query;

/**
 * The flags of a database query parameter. A value never changes; setFlag gives a new one.
 * 0x01 input, 0x02 output, 0x04 named, 0x08 nullable, 0x40 required, 0x80 hidden. Bits 0x18 hold
 * the ad hoc kind, DatabaseQueryParameter.eAdHocTrue or eAdHocFalse shifted left by three.
 */
public final class ParameterFlags
{
    private static final int kInput = 0x01;
    private static final int kOutput = 0x02;
    private static final int kNamed = 0x04;
    private static final int kNullable = 0x08;
    private static final int kAdHocShift = 3;
    private static final int kAdHocMask = 0x18;
    private static final int kRequired = 0x40;
    private static final int kHidden = 0x80;

    private final int m_flags;

    public ParameterFlags(int flags)
    {
        m_flags = flags;
    }

    public int getFlags()
    {
        return m_flags;
    }

    // Returns the flags with the bits of flag set as well.
    public ParameterFlags setFlag(int flag)
    {
        return new ParameterFlags(m_flags | flag);
    }

    public boolean isInputParameter()
    {
        return (m_flags & kInput) != 0;
    }

    public boolean isOutputParameter()
    {
        return (m_flags & kOutput) != 0;
    }

    public boolean isNamedParameter()
    {
        return (m_flags & kNamed) != 0;
    }

    public boolean isNullable()
    {
        return (m_flags & kNullable) != 0;
    }

    public boolean isAdHocParameter()
    {
        return (m_flags & kAdHocMask) != 0;
    }

    public boolean isAdHocTrueParameter()
    {
        return ((m_flags & kAdHocMask) >> kAdHocShift) == DatabaseQueryParameter.eAdHocTrue;
    }

    public boolean isRequired()
    {
        return (m_flags & kRequired) != 0;
    }

    public boolean isHidden()
    {
        return (m_flags & kHidden) != 0;
    }
}
