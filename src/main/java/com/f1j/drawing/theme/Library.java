/*
 * Gives access to a group's default theme and its built-in and custom theme lists, with the
 * Factory obtaining the library while holding the group lock.
 */
package com.f1j.drawing.theme;

import com.f1j.impl.drawing.theme.LibraryImpl;
import com.f1j.util.Group;

import java.util.List;

public interface Library
{
	public Theme getDefaultTheme();
	
	public List<Theme> getOfficeThemes();
	
	public List<Theme> getCustomThemes();
	
	public static class Factory
	{
		public static Library getLibrary(Group group)
		{
			// The lock is released in the finally block, so an exception from the lookup still
			// frees the group.
			group.getLock();
			try
			{
				return LibraryImpl.getLibrary(group, null).getAPI();
			}
			finally
			{
				group.releaseLock();
			}
		}
	}
}
