package com.f1j.mvc;

import com.f1j.util.Group;

import java.awt.GraphicsEnvironment;

/**
 * What a model asks of the platform without going through a view, such as the names of the fonts
 * that are installed. Names are given in the user interface language of the group.
 */
public class ModelAdapter
{
	private final Group m_group;

	protected ModelAdapter(Group group)
	{
		m_group = group;
	}

	public static ModelAdapter getInstance(Group group)
	{
		return new ModelAdapter(group);
	}

	/**
	 * The family names of the installed fonts.
	 */
	public String[] getAvailableFontNames()
	{
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		return m_group == null ? env.getAvailableFontFamilyNames()
			: env.getAvailableFontFamilyNames(m_group.getJavaUILocale());
	}
}
