package com.f1j.ss.report;

import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * A named group of report parameters in the parameter display model. Changes to the group go
 * through the model's vetoable change listeners first, then are reported to its property change
 * listeners.
 */
public class ParameterGroup {

	private final ParameterDisplayModelImpl m_model;

	private String m_name;

	private String m_displayName;

	private boolean m_cascading;

	/** The group's parameters, in display order. */
	private final List m_members = new ArrayList();

	ParameterGroup(ParameterDisplayModelImpl model, String name, String displayName, boolean cascading) {
		m_model = model;
		m_name = name;
		m_displayName = displayName;
		m_cascading = cascading;
	}

	public String getName() {
		return m_name;
	}

	public void setName(String name) throws PropertyVetoException {
		String old = m_name;
		m_model.fireVetoableChange(old, "name", old, name);
		m_name = name;
		m_model.firePropertyChange(old, "name", old, name);
	}

	/** The display name, or null when the group shows its name. */
	public String getDisplayName() {
		return m_displayName;
	}

	/** Whether each parameter of the group offers values that depend on those before it. */
	public boolean getCascading() {
		return m_cascading;
	}

	public void setCascading(boolean cascading) throws PropertyVetoException {
		Boolean old = Boolean.valueOf(m_cascading);
		m_model.fireVetoableChange(m_name, "cascading", old, Boolean.valueOf(cascading));
		m_cascading = cascading;
		m_model.firePropertyChange(m_name, "cascading", old, Boolean.valueOf(cascading));
	}

	/** An iterator over the group's parameters; adding through it adds to the group. */
	public ListIterator listIterator() {
		return m_members.listIterator();
	}

	/**
	 * An iterator whose next() returns the named parameter, or null when the group does not hold
	 * it.
	 */
	public ListIterator listIteratorAt(String name) {
		int i = m_model.indexOf(m_members, name);
		return i < 0 ? null : m_members.listIterator(i);
	}

	/** A parameter already in the display model, in a group or not, is moved to the end of this group. */
	public void append(ReportParameter parameter) {
		ListIterator at = m_model.iteratorAt(parameter);
		if (at != null) {
			at.next();
			at.remove();
		}
		m_members.add(parameter);
	}

	/**
	 * In a cascading group each parameter offers values that depend on those before it, so it must
	 * take them from a dynamic selection list; any parameter is valid in another group.
	 */
	public boolean isParameterValid(ReportParameter parameter) {
		return !m_cascading || (parameter.usesSelectionList() && parameter.getUseDynamicSelList());
	}

	/** A copy of the group's settings, to be edited and then applied with setDefinition. */
	public ParameterGroupDefinition getParameterDefinition() {
		return new ParameterGroupDefinitionImpl(m_name, m_displayName, m_model.isViewTimeGroup(m_name));
	}

	/** Takes the name and display name of the definition; the group stays in its order. */
	public void setDefinition(ParameterGroupDefinition definition) throws PropertyVetoException {
		String old = m_displayName;
		m_model.fireVetoableChange(m_name, "displayName", old, definition.getDisplayName());
		m_displayName = definition.getDisplayName();
		m_model.firePropertyChange(m_name, "displayName", old, m_displayName);
		if (!m_name.equals(definition.getName()))
			setName(definition.getName());
	}

	List getMembers() {
		return m_members;
	}
}
