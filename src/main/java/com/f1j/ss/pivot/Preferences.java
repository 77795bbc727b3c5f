package com.f1j.ss.pivot;

import com.f1j.util.ChangeListener;
import com.f1j.util.Group;

/**
 * The pivot preferences of a Group: whether the field list is shown, and whether the cells of
 * pivot ranges can be selected by clicking them.
 */
public interface Preferences {
	public void addListener(ChangeListener listener);
	public void removeListener(ChangeListener listener);

	/**
	 * Defaults to false in PreferencesImpl.
	 */
	public boolean isShowingFieldList();
	public void setIsShowingFieldList(boolean showing);

	/**
	 * Defaults to true in PreferencesImpl.
	 */
	public boolean isSelectionEnabled();
	public void setSelectionEnabled(boolean enabled);

	/**
	 * Returns the API view of the single PreferencesImpl kept per Group, so calls with the same
	 * group share one state and one listener list.
	 */
	public static class Factory {
		public static Preferences getPreferences(Group group) {
			return PreferencesImpl.getPreferences(group).getAPI();
		}
	}
}
