package com.f1j.util;

/**
 * Base of the typesafe enumerations: each constant is an instance of a subclass, compared by
 * identity. A constant may carry a short code, which getValue returns.
 */
public abstract class F1Enum {

    /** The code of a constant made without one. */
    private static final short kNoValue = -1;

    private final short m_nValue;

    /** The resource class that holds the constant's message, or null, and the message's id. */
    private final Class m_rscClass;
    private final int m_nRscId;

    protected F1Enum() {
        this(kNoValue);
    }

    protected F1Enum(final short nValue) {
        this(null, nValue);
    }

    /**
     * Makes the constant of the given ordinal among the constants of cls; the ordinal is its
     * code. Where cls is a resource class, the ordinal is the id of the constant's message in it.
     */
    protected F1Enum(final Class cls, final int ordinal) {
        m_rscClass = cls;
        m_nRscId = ordinal;
        m_nValue = (short) ordinal;
    }

    /**
     * Returns the constant's message, read from its resource class in the group's user interface
     * locale, with the arguments in its %1, %2 ... places; null where the constant has no message.
     * The base message has no stack trace to add.
     */
    protected String formatString(final Group group, final String[] args, final boolean stackTrace) {
        if (m_rscClass == null) {
            return null;
        }
        final String text = RscBase.getResourcesWithoutException(m_rscClass, group, true).getString(m_nRscId);
        return args == null || args.length == 0 ? text : RscBase.formatString(text, args);
    }

    /**
     * Returns the code given to the constant, or -1 if it was made without one.
     */
    public short getValue() {
        return m_nValue;
    }
}
