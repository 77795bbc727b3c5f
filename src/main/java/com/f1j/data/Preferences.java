package com.f1j.data;

import com.f1j.util.ChangeListener;
import com.f1j.util.Group;

import java.util.Properties;

public interface Preferences {
	public void addListener(ChangeListener listener);
	public void removeListener(ChangeListener listener);

	/** get the default xmlOptionSets stored for this preferences.
	 * The xml keys and values are set in the Properties.
	 */
	public Properties getDefaultIntermediateXmlOptions();

	/** set the defaultxmlOptionSets for this preferences.
	 * The xml keys and values are expected as the Properties' keys and values.
	 */
	public void setDefaultIntermediateXmlOptions(Properties options);

	/**
	 * Defaults to true in PreferencesImpl.
	 */
	public boolean isCacheQuery();
	public void setCacheQuery(boolean useCache);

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
