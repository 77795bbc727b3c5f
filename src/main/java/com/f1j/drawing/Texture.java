package com.f1j.drawing;

import com.f1j.util.GUID;

/**
 * The bytes of a texture or pattern image, known by its GUID so that the images of a drawing
 * group share it. The index is the stock texture it stands for, or 255 for a user texture.
 */
public class Texture
{
    private String m_strName;
    public byte[] m_data;
    public GUID m_guid;
    public int m_nIndex;

    public Texture(String strName, byte[] data, GUID guid, int nIndex)
    {
        m_strName = strName;
        m_data = data == null ? new byte[0] : data;
        m_guid = guid;
        m_nIndex = nIndex;
    }

    public GUID getGUID()
    {
        return m_guid;
    }

    /**
     * The texture's name, such as the file it was read from, or null.
     */
    public String getName()
    {
        return m_strName;
    }

    /**
     * Drops the bytes and the name; the GUID and index stay.
     */
    public void clear()
    {
        m_strName = null;
        m_data = new byte[0];
    }
}
