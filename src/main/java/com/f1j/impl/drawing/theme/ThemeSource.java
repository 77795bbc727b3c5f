/*
 * Group member that exposes its ThemeImpl and also serves as a color scheme source.
 */
package com.f1j.impl.drawing.theme;

import com.f1j.impl.drawing.color.ColorSchemeSource;
import com.f1j.util.GroupMember;

public interface ThemeSource extends GroupMember, ColorSchemeSource
	{
	ThemeImpl getTheme();
	}
