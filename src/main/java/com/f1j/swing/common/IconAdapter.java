package com.f1j.swing.common;

import com.f1j.impl.paint.Icon;

/**
 * A Swing icon as the painting code's icon; DC.drawIcon paints it on the adapter's container.
 */
public class IconAdapter implements Icon
{
	private final javax.swing.Icon m_icon;

	public IconAdapter(javax.swing.Icon icon)
	{
		m_icon = icon;
	}

	public javax.swing.Icon getIcon()
	{
		return m_icon;
	}

	public int getWidth()
	{
		return m_icon == null ? 0 : m_icon.getIconWidth();
	}

	public int getHeight()
	{
		return m_icon == null ? 0 : m_icon.getIconHeight();
	}
}
