package com.f1j.util;

/**
 * Base of the typesafe enumerations: each constant is an instance of a subclass, compared by
 * identity. A constant may carry a short code, which getValue returns.
 */
public abstract class F1Enum {

    /** The code of a constant made without one. */
    private static final short kNoValue = -1;

    private final short m_nValue;

    protected F1Enum() {
        this(kNoValue);
    }

    protected F1Enum(final short nValue) {
        m_nValue = nValue;
    }

    /**
     * Makes the constant of the given ordinal among the constants of cls; the ordinal is its
     * code.
     */
    protected F1Enum(final Class cls, final int ordinal) {
        this((short) ordinal);
    }

    /**
     * Returns the code given to the constant, or -1 if it was made without one.
     */
    public short getValue() {
        return m_nValue;
    }
}
