/*
 * Holds the folders from which built-in and custom themes are loaded. Each folder has a default
 * and a current value, and the current one can be changed. Setters reject bad paths with
 * InvalidArgumentException, and change listeners can be registered. The Factory resolves the
 * preferences for a group.
 */
package com.f1j.drawing.theme;

import com.f1j.impl.drawing.theme.PreferencesImpl;
import com.f1j.util.ChangeListener;
import com.f1j.util.Group;
import com.f1j.util.InvalidArgumentException;
import com.f1j.util.Lockable;

public interface Preferences extends Lockable
{
	public void addListener(ChangeListener listener);
	
	public void removeListener(ChangeListener listener);
	
	public String getDefaultOfficeThemesLocation();
	
	public String getOfficeThemesLocation();
	
	public void setOfficeThemesLocation(String path) throws InvalidArgumentException;
	
	public String getDefaultCustomThemesLocation();
	
	public String getCustomThemesLocation();
	
	public void setCustomThemesLocation(String path) throws InvalidArgumentException;
	
	public static class Factory
	{
		public static Preferences getPreferences(Group group)
		{
			// Unlike Library.Factory, this lookup takes no group lock itself.
			return PreferencesImpl.getPreferences(group).getAPI();
		}
		
	}
}
