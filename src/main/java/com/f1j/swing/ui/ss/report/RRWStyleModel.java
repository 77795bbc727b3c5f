package com.f1j.swing.ui.ss.report;

import com.f1j.data.wizard.Manager;
import com.f1j.util.Group;

public class RRWStyleModel {
	public RRWStyleModel(Group group) {
		m_grp = group;
	}

	public void setStyle(String strStyle) {
		m_strStyle = strStyle;
	}


	/*
	 * Returns the default style the first time it is called.
	 */
	public String getStyle() {
		// This falls back to the group's first style name, both before any setStyle() call and
		// after setStyle(null).
		if (m_strStyle == null) {
			m_strStyle = Manager.getStyleNames(m_grp)[0];
		}

		return m_strStyle;
	}

	private String m_strStyle;
	private Group m_grp;
}
