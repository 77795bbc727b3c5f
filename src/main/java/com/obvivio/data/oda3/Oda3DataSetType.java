package com.obvivio.data.oda3;

/**
 * A data set type that an ODA 3 driver's manifest declares: its ID and the name shown for it.
 */
public class Oda3DataSetType
{
    private final String m_id;
    private final String m_displayName;

    public Oda3DataSetType(String id, String displayName)
    {
        m_id = id;
        m_displayName = displayName;
    }

    public String getID()
    {
        return m_id;
    }

    public String getDisplayName()
    {
        return m_displayName;
    }
}
