package com.f1j.data.wizard;

import com.f1j.data.DataRangeGenerator;
import com.f1j.data.Resources;
import com.f1j.data.wizard.layout.AlignLeft;
import com.f1j.data.wizard.layout.AlignRight;
import com.f1j.data.wizard.layout.Outline;
import com.f1j.data.wizard.layout.Simple;
import com.f1j.data.wizard.layout.Stepped;
import com.f1j.util.Group;
import com.f1j.util.RscBase;

import javax.swing.ImageIcon;

/**
 * Keeps the layouts and styles the wizards offer, and the ones selected for a generator. They
 * are known by their ids, the same in every language; the first of each is selected until
 * another is.
 */
public class Manager
{
	/*
	 * resource ids of the name and description of the style, after those of the layouts
	 */
	private static final int kStyleName = 1073741836;
	private static final int kStyleDescription = 1073741837;

	private final com.f1j.data.wizard.layout.Layout[] m_layouts;
	private final Style[] m_styles;
	private int m_nSelectedLayout = 0;
	private int m_nSelectedStyle = 0;

	public Manager(DataRangeGenerator.Generate generator, Group group)
	{
		m_layouts = createLayouts(group);
		for (int i = 0; i < m_layouts.length; i++)
			m_layouts[i].initialize(generator);
		m_styles = createStyles(group);
	}

	private static com.f1j.data.wizard.layout.Layout[] createLayouts(Group group)
	{
		RscBase rsc = Resources.getResources(group);
		return new com.f1j.data.wizard.layout.Layout[] {
			new Simple(rsc, group),
			new Stepped(rsc, group),
			new Outline(rsc, group),
			new AlignLeft(rsc, group),
			new AlignRight(rsc, group)
		};
	}

	private static Style[] createStyles(Group group)
	{
		return new Style[] {
			new Style(Resources.getResources(group), group, kStyleName, kStyleDescription)
		};
	}

	private static String[] getNames(LayoutStyleBase[] items)
	{
		String[] names = new String[items.length];
		for (int i = 0; i < items.length; i++)
			names[i] = items[i].getId();
		return names;
	}

	/*
	 * The index of the item with that id, or -1; ids compare ignoring case.
	 */
	private static int find(LayoutStyleBase[] items, String name)
	{
		for (int i = 0; name != null && i < items.length; i++)
		{
			if (name.equalsIgnoreCase(items[i].getId()))
				return i;
		}
		return -1;
	}

	/**
	 * The ids of the layouts, in the order the wizards list them.
	 */
	public static String[] getLayoutNames(Group group)
	{
		return getNames(createLayouts(group));
	}

	public static String[] getStyleNames(Group group)
	{
		return getNames(createStyles(group));
	}

	/**
	 * The pictures of the layouts, one for each name; null where the resources hold none.
	 */
	public static ImageIcon[] getLayoutIcons(Group group)
	{
		return new ImageIcon[createLayouts(group).length];
	}

	public static ImageIcon[] getStyleIcons(Group group)
	{
		return new ImageIcon[createStyles(group).length];
	}

	public String[] getLayoutNames()
	{
		return getNames(m_layouts);
	}

	/**
	 * The layout with that id, or the first if none has it.
	 */
	public Layout getLayout(String name)
	{
		return m_layouts[Math.max(find(m_layouts, name), 0)];
	}

	public Style getStyle(String name)
	{
		return m_styles[Math.max(find(m_styles, name), 0)];
	}

	/**
	 * Selects the layout with that id; an unknown id leaves the selection as it is.
	 */
	public void setSelectedLayout(String name)
	{
		int index = find(m_layouts, name);
		if (index >= 0)
			m_nSelectedLayout = index;
	}

	public void setSelectedStyle(String name)
	{
		int index = find(m_styles, name);
		if (index >= 0)
			m_nSelectedStyle = index;
	}

	public Layout getSelectedLayout()
	{
		return m_layouts[m_nSelectedLayout];
	}

	public Style getSelectedStyle()
	{
		return m_styles[m_nSelectedStyle];
	}

	public String getSelectedLayoutName()
	{
		return m_layouts[m_nSelectedLayout].getId();
	}

	public String getSelectedStyleName()
	{
		return m_styles[m_nSelectedStyle].getId();
	}
}
