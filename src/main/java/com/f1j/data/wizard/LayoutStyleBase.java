package com.f1j.data.wizard;

import com.f1j.util.Group;
import com.f1j.util.RscBase;

/**
 * The common part of the wizard's layouts and styles: the name, from the resources in the
 * language of the given group, and the id by which the wizards list and select them.
 */
public class LayoutStyleBase
{
	private final String m_strName;

	public LayoutStyleBase(RscBase rscBase, Group lang, int nStyleName, int nStyleDescription)
	{
		m_strName = rscBase.getString(nStyleName);
	}

	public String getName()
	{
		return m_strName;
	}

	/**
	 * What tells the layout or style from the others whatever the language: its class's name.
	 */
	public String getId()
	{
		return getClass().getSimpleName();
	}
}
