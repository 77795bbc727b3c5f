package com.f1j.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Copies a doubly linked list that is kept in its items themselves: each item links to its
 * neighbours in fields m_prev and m_next, makes an unlinked copy of itself with clone(), and may
 * take its members from another item, mapped for a copy, in copy(item, CopyInfo).
 */
public final class LightweightLinkedList
{
    private LightweightLinkedList()
    {
    }

    /**
     * Returns the first item of a copy of the list that starts with first, or null for an empty
     * list.
     */
    public static Object clone(Object first, CopyInfo info)
    {
        if (first == null)
            return null;
        try
        {
            Class c = first.getClass();
            Field next = findField(c, "m_next");
            Field prev = findField(c, "m_prev");
            Method cloneMethod = c.getMethod("clone");
            Method copyMethod = findMethod(c, "copy", new Class[] { c, CopyInfo.class });
            Object head = null;
            Object last = null;
            for (Object item = first; item != null; item = next.get(item))
            {
                Object copy = cloneMethod.invoke(item);
                if (copyMethod != null)
                    copyMethod.invoke(copy, item, info);
                prev.set(copy, last);
                next.set(copy, null);
                if (last == null)
                    head = copy;
                else
                    next.set(last, copy);
                last = copy;
            }
            return head;
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static Field findField(Class c, String name) throws NoSuchFieldException
    {
        for (Class k = c; k != null; k = k.getSuperclass())
        {
            try
            {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e)
            {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static Method findMethod(Class c, String name, Class[] args)
    {
        for (Class k = c; k != null; k = k.getSuperclass())
        {
            try
            {
                Method m = k.getDeclaredMethod(name, args);
                m.setAccessible(true);
                return m;
            }
            catch (NoSuchMethodException e)
            {
                // look in the superclass
            }
        }
        return null;
    }
}
