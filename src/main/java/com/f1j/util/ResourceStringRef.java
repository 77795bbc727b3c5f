package com.f1j.util;

/**
 * Names a string of a resource class, to be looked up in the user's language when it is needed.
 */
public class ResourceStringRef
{
    private final Class m_class;
    private final int m_nId;

    public ResourceStringRef(Class clazz, int nId)
    {
        m_class = clazz;
        m_nId = nId;
    }

    /**
     * Returns the string in the language of the group the current thread holds, if any.
     */
    @Override
    public String toString()
    {
        return Group.getString(m_class, m_nId);
    }

    public String toLocalizedString()
    {
        return Group.getLocalizedString(m_class, m_nId);
    }

    /**
     * Returns the string in the user interface language of the group.
     */
    public String toLocalizedString(Group group)
    {
        return RscBase.getResourcesWithoutException(m_class, group, true).getString(m_nId);
    }
}
