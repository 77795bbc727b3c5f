package com.f1j.util;

import java.io.File;

/**
 * A name within a parent name, such as a file of a cache within the folder of the cache that owns
 * it. A name with no parent stands for a file or folder of its own.
 */
public class QualifiedName
{
    private final String m_name;
    private final QualifiedName m_parent;

    private QualifiedName(String name, QualifiedName parent)
    {
        m_name = name;
        m_parent = parent;
    }

    /**
     * Returns the name called name within parent, which may be null.
     */
    public static QualifiedName create(String name, QualifiedName parent)
    {
        return new QualifiedName(name, parent);
    }

    /**
     * Returns a name with the simple name of name, within parent.
     */
    public static QualifiedName create(QualifiedName name, QualifiedName parent)
    {
        return new QualifiedName(name.getName(), parent);
    }

    /**
     * Returns the simple name, without the parent's.
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * Returns the file this name stands for: the file of the same name in the parent's folder.
     */
    public File getFile()
    {
        return m_parent == null ? new File(m_name) : new File(m_parent.getFile(), m_name);
    }

    @Override
    public String toString()
    {
        return getFile().getPath();
    }
}
