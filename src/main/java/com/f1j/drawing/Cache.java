package com.f1j.drawing;

import com.f1j.impl.paint.Brush;
import com.f1j.util.GUID;
import com.f1j.util.Group;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The textures of one group, found by GUID, and the stock textures and pattern images, which
 * carry the GUIDs of the brush styles they stand for. Stock textures are brush styles 65 to 88;
 * the 48 patterns, in the order of FillFormat.m_patterns, are brush styles 2 to 49.
 */
public class Cache
{
    private static final Map<Group, Cache> s_caches = new WeakHashMap<Group, Cache>();

    /**
     * Textures by the text of their GUID, since GUID does not hash by value.
     */
    private final Map<String, Texture> m_textures = new HashMap<String, Texture>();
    private final Texture[] m_stockTextures = new Texture[89];
    private final Texture[] m_patterns = new Texture[FillFormat.m_patterns.length];

    private Cache()
    {
    }

    public static Cache getCache(Group group)
    {
        synchronized (s_caches)
        {
            Cache cache = s_caches.get(group);
            if (cache == null)
            {
                cache = new Cache();
                s_caches.put(group, cache);
            }
            return cache;
        }
    }

    public synchronized Texture getTexture(GUID guid)
    {
        return guid == null ? null : m_textures.get(guid.toString());
    }

    public synchronized void addTexture(Texture texture)
    {
        m_textures.put(texture.getGUID().toString(), texture);
    }

    /**
     * Returns the stock texture of a brush style from 65 to 88.
     */
    public synchronized Texture getTexture(int nTextureID)
    {
        if (!Brush.isStandardTexture(nTextureID))
            return null;
        if (m_stockTextures[nTextureID] == null)
        {
            Brush.initGUIDs();
            m_stockTextures[nTextureID] = new Texture(null, null, Brush.s_guids[nTextureID], nTextureID);
            addTexture(m_stockTextures[nTextureID]);
        }
        return m_stockTextures[nTextureID];
    }

    /**
     * Returns the stock texture an image's fill index names, or null when the index names none.
     */
    public Texture getStockTexture(int nIndex)
    {
        return getTexture(nIndex);
    }

    /**
     * Returns the image of the pattern at the given position of FillFormat.m_patterns.
     */
    public synchronized Texture getPattern(int index)
    {
        if (m_patterns[index] == null)
        {
            Brush.initGUIDs();
            m_patterns[index] = new Texture(null, null, Brush.s_guids[index + 2], index + 2);
            addTexture(m_patterns[index]);
        }
        return m_patterns[index];
    }

    /**
     * Returns the position in FillFormat.m_patterns of the pattern with the given GUID, or 0 when
     * no pattern has it.
     */
    public int getPatternIndex(GUID guid)
    {
        for (int i = 0; i < m_patterns.length; i++)
            if (getPattern(i).getGUID().equals(guid))
                return i;
        return 0;
    }
}
