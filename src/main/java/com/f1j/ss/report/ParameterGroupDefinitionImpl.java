/*
 * Holds a parameter group's name, display name and view flag apart from the group; setName trims
 * the name and throws F1Exception when StringHelpers.isNullOrEmpty rejects it, and setDisplayName
 * passes its value through StringHelpers.toNullIfPossible.
 */
package com.f1j.ss.report;

import com.f1j.util.F1Exception;
import com.f1j.util.StringHelpers;

public class ParameterGroupDefinitionImpl implements ParameterGroupDefinition {

	private String m_name;

	private String m_displayName;

	private boolean m_view;

	public ParameterGroupDefinitionImpl() {
	}

	/**
	 * Stores the values unchecked; ParameterGroup.getParameterDefinition uses it to copy a group's
	 * settings.
	 */
	ParameterGroupDefinitionImpl(String name, String displayName, boolean view) {
		m_name = name;
		m_displayName = displayName;
		m_view = view;
	}

	public String getName() {
		return m_name;
	}

	public void setName(String name) throws F1Exception {
		if (StringHelpers.isNullOrEmpty(name, true))
			throw new F1Exception((short) 2);
		m_name = name.trim();
	}

	public String getDisplayName() {
		return m_displayName;
	}

	/** A blank display name is kept as null, so the group shows its name. */
	public void setDisplayName(String displayName) throws F1Exception {
		m_displayName = StringHelpers.toNullIfPossible(displayName, true);
	}

	public boolean isView() {
		return m_view;
	}

	public void setView(boolean view) {
		m_view = view;
	}
}
