/*
 * A named theme with its color scheme, an equality test and image bytes fetched for a group.
 */
package com.f1j.drawing.theme;

import com.f1j.util.Group;

public interface Theme
{
	public String getName();
	
	public ColorScheme getColorScheme();
	
	public boolean isEqualTo(Theme other);
	
	public byte[] getImage(Group group);
}
