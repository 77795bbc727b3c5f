package com.f1j.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * An object made for one locale, such as a resource table or a weight table, and cached in
 * LocaleObjCaches under its kind (the object type, one per class) and its format and user
 * interface locales.
 */
public abstract class LocaleObj
{
    /** the last object type handed out */
    private static final AtomicInteger s_nLastObjType = new AtomicInteger();

    /** the kind of object */
    protected final int m_nObjType;
    /** the locale of formats and sorting */
    public int m_lcidFormat;
    /** the locale of the user interface */
    public int m_lcidUI;

    protected LocaleObj(int nObjType, int lcidFormat, int lcidUI)
    {
        m_nObjType = nObjType;
        m_lcidFormat = lcidFormat;
        m_lcidUI = lcidUI;
    }

    /**
     * Returns a new object type, for a class of locale objects to tell its objects apart from
     * those of other classes in a shared cache.
     */
    public static int getNextObjType()
    {
        return s_nLastObjType.incrementAndGet();
    }

    /**
     * Tells whether this is the object of the given kind for the given locales.
     */
    boolean matches(int nObjType, int lcidFormat, int lcidUI)
    {
        return m_nObjType == nObjType && m_lcidFormat == lcidFormat && m_lcidUI == lcidUI;
    }
}
