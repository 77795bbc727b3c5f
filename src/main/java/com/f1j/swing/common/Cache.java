package com.f1j.swing.common;

import com.f1j.util.Group;

import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The fonts the Swing device contexts of a group draw with. The fonts used last are kept, the
 * one used last first, so that switching between a few fonts creates none. The images of named
 * texture files are kept here too, for all groups.
 */
public class Cache
{
	private static final int kFontCount = 16;
	private static final Map<Group, Cache> s_caches = new WeakHashMap<Group, Cache>();
	/** The images of named texture files, by file name; an entry may hold null for no image. */
	private static final Map<String, BufferedImage> s_textures = new HashMap<String, BufferedImage>();

	/** The fonts kept; entry 0 is the one got last. Entries are null until filled. */
	public final CachedFont[] m_fntCache = new CachedFont[kFontCount];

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

	/**
	 * The font of that name, size in pixels and style; it becomes entry 0.
	 */
	public synchronized CachedFont getCachedFont(String strName, int nHeight, boolean bBold, boolean bItalic)
	{
		int i = 0;
		while (i < kFontCount - 1 && m_fntCache[i] != null && !m_fntCache[i].matches(strName, nHeight, bBold, bItalic))
			i++;
		CachedFont font = m_fntCache[i];
		if (font == null || !font.matches(strName, nHeight, bBold, bItalic))
			font = new CachedFont(strName, nHeight, bBold, bItalic);
		System.arraycopy(m_fntCache, 0, m_fntCache, 1, i);
		m_fntCache[0] = font;
		return font;
	}

	/**
	 * The image of the texture file, read once; null if it can't be read.
	 */
	static BufferedImage getTextureImage(String strName)
	{
		synchronized (s_textures)
		{
			if (!s_textures.containsKey(strName))
				s_textures.put(strName, BrushCache.toBufferedImage(
					new FinishImage().finishIt(Toolkit.getDefaultToolkit().createImage(strName))));
			return s_textures.get(strName);
		}
	}

	/**
	 * The texture file changed: its image is read again when next painted.
	 */
	public static void refreshCachedBrush(String strName)
	{
		synchronized (s_textures)
		{
			s_textures.remove(strName);
		}
	}
}
