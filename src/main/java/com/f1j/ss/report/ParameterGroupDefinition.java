package com.f1j.ss.report;

import com.f1j.util.F1Exception;

/** The settings of a parameter group, edited apart from the group and then applied to it. */
public interface ParameterGroupDefinition {

	public String getName();

	/** Throws F1Exception for an empty name. */
	public void setName(String name) throws F1Exception;

	public String getDisplayName();

	public void setDisplayName(String displayName) throws F1Exception;

	/** Whether a new group goes into the view-time order rather than the run-time order. */
	public boolean isView();

	public void setView(boolean view);
}
