package com.f1j.util;

import java.util.LinkedList;

/**
 * A small cache of locale objects. When it is full, adding drops the object used least recently.
 */
public class LocaleObjCache
{
    private final int m_nMaxSize;
    private final LinkedList<LocaleObj> m_objects = new LinkedList<LocaleObj>();

    public LocaleObjCache(int nMaxSize)
    {
        m_nMaxSize = nMaxSize;
    }

    /**
     * Returns the object of the given kind for the given locales, or null.
     */
    public LocaleObj get(int nObjType, int lcidFormat, int lcidUI)
    {
        for (LocaleObj obj : m_objects)
        {
            if (obj.matches(nObjType, lcidFormat, lcidUI))
                return touch(obj);
        }
        return null;
    }

    /**
     * Returns the object for the given locales, in a cache that holds objects of one kind only.
     */
    public LocaleObj get(int lcidFormat, int lcidUI)
    {
        for (LocaleObj obj : m_objects)
        {
            if (obj.m_lcidFormat == lcidFormat && obj.m_lcidUI == lcidUI)
                return touch(obj);
        }
        return null;
    }

    public void add(LocaleObj obj)
    {
        m_objects.remove(obj);
        m_objects.addFirst(obj);
        while (m_objects.size() > m_nMaxSize)
            m_objects.removeLast();
    }

    private LocaleObj touch(LocaleObj obj)
    {
        if (m_objects.getFirst() != obj)
        {
            m_objects.remove(obj);
            m_objects.addFirst(obj);
        }
        return obj;
    }
}
