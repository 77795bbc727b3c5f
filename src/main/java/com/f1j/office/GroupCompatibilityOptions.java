package com.f1j.office;

import com.f1j.util.Group;
import com.f1j.util.GroupLocal;

/**
 * The compatibility settings of a group. Documents keep to the more restrictive of their own mode
 * and the group's, and new style sheets take the group's palette mode. By default nothing is
 * restricted and the palette is the legacy one.
 */
public final class GroupCompatibilityOptions
{
	private static final GroupLocal<GroupCompatibilityOptions> s_groupLocal = new GroupLocal<GroupCompatibilityOptions>()
	{
		protected GroupCompatibilityOptions initialValue(Group group)
		{
			return new GroupCompatibilityOptions();
		}
	};

	private CompatibilityMode m_compatibilityMode = CompatibilityMode.ACTUATE_CURRENT_VERSION;
	private PaletteMode m_defaultPaletteMode = PaletteMode.LEGACY;

	private GroupCompatibilityOptions()
	{
	}

	public static GroupCompatibilityOptions getInstance(Group group)
	{
		return s_groupLocal.get(group);
	}

	public CompatibilityMode getCompatibilityMode()
	{
		return m_compatibilityMode;
	}

	public void setCompatibilityMode(CompatibilityMode compatibilityMode)
	{
		m_compatibilityMode = compatibilityMode;
	}

	public PaletteMode getDefaultPaletteMode()
	{
		return m_defaultPaletteMode;
	}

	public void setDefaultPaletteMode(PaletteMode defaultPaletteMode)
	{
		m_defaultPaletteMode = defaultPaletteMode;
	}
}
