package com.f1j.util;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

/**
 * Checks, while assertions are on, that classes implement the methods the copying machinery
 * calls back into. Each class is checked once.
 */
public final class Validator
{
    /** the classes checked so far */
    private static final Set<Class> s_checked = new HashSet<Class>();

    private Validator()
    {
    }

    /**
     * Tells whether the class still has to be checked; it counts as checked from then on.
     */
    public static boolean needsChecked(Class c)
    {
        synchronized (s_checked)
        {
            return s_checked.add(c);
        }
    }

    /**
     * Tells whether c, or a class it extends, implements the method with the given parameter
     * types.
     */
    public static boolean assertImpl(Class c, String name, Class[] args)
    {
        return assertImpl(c, name, args, null);
    }

    /**
     * Tells whether c, or a class it extends up to base, implements the method with the given
     * parameter types. Without a base any superclass counts.
     */
    public static boolean assertImpl(Class c, String name, Class[] args, Class base)
    {
        for (Class k = c; k != null; k = k.getSuperclass())
        {
            try
            {
                Method m = k.getDeclaredMethod(name, args);
                return !Modifier.isAbstract(m.getModifiers());
            }
            catch (NoSuchMethodException e)
            {
                // look further up
            }
            if (k == base)
                break;
        }
        return false;
    }
}
