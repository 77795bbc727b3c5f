package com.f1j.util;

import java.lang.reflect.Constructor;

/**
 * Makes instances of a class that is looked up by name, so that the class need not be present
 * when the code that uses it is compiled.
 */
public class ReflectionHelper
{
    private final Class m_class;

    /**
     * @throws ClassNotFoundException if there is no such class
     */
    public ReflectionHelper(String className) throws ClassNotFoundException
    {
        m_class = Class.forName(className);
    }

    /**
     * Makes an instance with the public constructor that takes the arguments.
     */
    public Object newInstance(Object[] args) throws Exception
    {
        for (Constructor c : m_class.getConstructors())
        {
            Class[] types = c.getParameterTypes();
            if (types.length != args.length)
                continue;
            boolean bFits = true;
            for (int i = 0; i < types.length && bFits; i++)
                bFits = args[i] == null ? !types[i].isPrimitive() : types[i].isInstance(args[i]);
            if (bFits)
                return c.newInstance(args);
        }
        throw new NoSuchMethodException(m_class.getName() + ".<init>");
    }
}
