package com.f1j.ss.report;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * The run-time, view-time and system orders of the report parameters. Each order holds
 * ReportParameter and ParameterGroup elements; a group holds parameters. Names are matched
 * ignoring case. Listeners registered under a name hear only of the element of that name.
 */
public class ParameterDisplayModelImpl implements ParameterDisplayModel {

	private final List m_runTime = new ArrayList();

	private final List m_viewTime = new ArrayList();

	private final List m_system = new ArrayList();

	private final VetoableChangeSupport m_vetoableSupport = new VetoableChangeSupport(this);

	private final PropertyChangeSupport m_propertySupport = new PropertyChangeSupport(this);

	/** The listeners registered under a name, by the name in lower case. */
	private final Map m_namedVetoableSupports = new HashMap();

	private final Map m_namedPropertySupports = new HashMap();

	/** Returns null when no element of any order is named name, inside groups included. */
	public ListIterator iteratorAt(String name) {
		ListIterator i = runTimeIteratorAt(name);
		if (i == null)
			i = viewTimeIteratorAt(name);
		if (i == null)
			i = iteratorAt(m_system, name);
		return i;
	}

	public ListIterator runTimeIterator() {
		return m_runTime.listIterator();
	}

	public ListIterator runTimeIteratorAt(String name) {
		return iteratorAt(m_runTime, name);
	}

	public ListIterator viewTimeIterator() {
		return m_viewTime.listIterator();
	}

	public ListIterator viewTimeIteratorAt(String name) {
		return iteratorAt(m_viewTime, name);
	}

	public ListIterator systemIterator() {
		return m_system.listIterator();
	}

	/** The group is made empty and is in no order until it is added to one. */
	public ParameterGroup createGroup(String name, String displayName, boolean cascading) throws PropertyVetoException {
		m_vetoableSupport.fireVetoableChange("create", null, name);
		return new ParameterGroup(this, name, displayName, cascading);
	}

	/** The group that holds the named parameter, or null when it is in no group. */
	public ParameterGroup getParameterGroup(String name) {
		List[] orders = { m_runTime, m_viewTime, m_system };
		for (int n = 0; n < orders.length; n++) {
			for (int i = 0; i < orders[n].size(); i++) {
				Object o = orders[n].get(i);
				if (o instanceof ParameterGroup && indexOf(((ParameterGroup) o).getMembers(), name) >= 0)
					return (ParameterGroup) o;
			}
		}
		return null;
	}

	/** Removes the named group; the "delete" event carries the group as its old value. */
	public void deleteGroup(String definedName) throws PropertyVetoException {
		ListIterator i = iteratorAt(definedName);
		if (i == null)
			return;
		Object group = i.next();
		if (!(group instanceof ParameterGroup))
			return;
		fireVetoableChange(definedName, "delete", group, null);
		i.remove();
		firePropertyChange(definedName, "delete", group, null);
	}

	/** A group already in either order is moved to the end of the one named. */
	public void append(ParameterGroup group, boolean isViewTime) {
		m_runTime.remove(group);
		m_viewTime.remove(group);
		(isViewTime ? m_viewTime : m_runTime).add(group);
	}

	/** A parameter already in the order is moved to its end. */
	public void append(ReportParameter parameter, boolean isViewTime) {
		List order = isViewTime ? m_viewTime : m_runTime;
		order.remove(parameter);
		order.add(parameter);
	}

	public void addVetoableChangeListener(VetoableChangeListener listener) {
		m_vetoableSupport.addVetoableChangeListener(listener);
	}

	public void addVetoableChangeListener(String definedName, VetoableChangeListener listener) {
		vetoableSupport(definedName).addVetoableChangeListener(listener);
	}

	public void removeVetoableChangeListener(VetoableChangeListener listener) {
		m_vetoableSupport.removeVetoableChangeListener(listener);
	}

	public void removeVetoableChangeListener(String definedName, VetoableChangeListener listener) {
		vetoableSupport(definedName).removeVetoableChangeListener(listener);
	}

	public VetoableChangeListener[] getVetoableChangeListeners() {
		return m_vetoableSupport.getVetoableChangeListeners();
	}

	public VetoableChangeListener[] getVetoableChangeListeners(String definedName) {
		return vetoableSupport(definedName).getVetoableChangeListeners();
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		m_propertySupport.addPropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String definedName, PropertyChangeListener listener) {
		propertySupport(definedName).addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		m_propertySupport.removePropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(String name, PropertyChangeListener listener) {
		propertySupport(name).removePropertyChangeListener(listener);
	}

	public PropertyChangeListener[] getPropertyChangeListeners() {
		return m_propertySupport.getPropertyChangeListeners();
	}

	public PropertyChangeListener[] getPropertyChangeListeners(String definedName) {
		return propertySupport(definedName).getPropertyChangeListeners();
	}

	/** Creates a group from the definition and adds it to the end of the order it names. */
	public ParameterGroup createAndAddGroup(ParameterGroupDefinition definition, boolean cascading) throws PropertyVetoException {
		ParameterGroup group = createGroup(definition.getName(), definition.getDisplayName(), cascading);
		append(group, definition.isView());
		return group;
	}

	/** Adds the parameter to the end of the named group; nothing happens when there is no such group. */
	public void addParameterToGroup(String name, ReportParameter parameter) {
		ListIterator i = iteratorAt(name);
		if (i != null) {
			Object group = i.next();
			if (group instanceof ParameterGroup)
				((ParameterGroup) group).append(parameter);
		}
	}

	/** Moves the named group from the run-time order to the end of the view-time order, or back. */
	public void moveGroup(String groupName) {
		boolean isViewTime = isViewTimeGroup(groupName);
		ListIterator i = isViewTime ? viewTimeIteratorAt(groupName) : runTimeIteratorAt(groupName);
		if (i != null) {
			Object group = i.next();
			i.remove();
			(isViewTime ? m_runTime : m_viewTime).add(group);
		}
	}

	public boolean isViewTimeGroup(String groupName) {
		int i = indexOf(m_viewTime, groupName);
		return i >= 0 && m_viewTime.get(i) instanceof ParameterGroup;
	}

	/** An iterator at the start of the order that the parameter belongs to. */
	public ListIterator iterator(ReportParameter parameter) {
		return parameter.isView() ? viewTimeIterator() : runTimeIterator();
	}

	/** Returns null when the parameter is in no order. */
	public ListIterator iteratorAt(ReportParameter parameter) {
		return iteratorAt(parameter.getName());
	}

	/**
	 * An iterator whose next() returns the named element of the list, or of a group in it; null
	 * when there is none.
	 */
	private ListIterator iteratorAt(List list, String name) {
		int i = indexOf(list, name);
		if (i >= 0)
			return list.listIterator(i);
		for (i = 0; i < list.size(); i++) {
			Object o = list.get(i);
			if (o instanceof ParameterGroup) {
				ListIterator at = ((ParameterGroup) o).listIteratorAt(name);
				if (at != null)
					return at;
			}
		}
		return null;
	}

	/** The index of the element named name in the list itself, or -1. */
	int indexOf(List list, String name) {
		if (name == null)
			return -1;
		for (int i = 0; i < list.size(); i++) {
			Object o = list.get(i);
			String s = o instanceof ParameterGroup ? ((ParameterGroup) o).getName()
					: o instanceof ReportParameter ? ((ReportParameter) o).getName() : null;
			if (name.equalsIgnoreCase(s))
				return i;
		}
		return -1;
	}

	void fireVetoableChange(String name, String property, Object oldValue, Object newValue) throws PropertyVetoException {
		m_vetoableSupport.fireVetoableChange(property, oldValue, newValue);
		if (name != null)
			vetoableSupport(name).fireVetoableChange(property, oldValue, newValue);
	}

	void firePropertyChange(String name, String property, Object oldValue, Object newValue) {
		m_propertySupport.firePropertyChange(property, oldValue, newValue);
		if (name != null)
			propertySupport(name).firePropertyChange(property, oldValue, newValue);
	}

	private VetoableChangeSupport vetoableSupport(String name) {
		String key = name.toLowerCase();
		VetoableChangeSupport support = (VetoableChangeSupport) m_namedVetoableSupports.get(key);
		if (support == null) {
			support = new VetoableChangeSupport(this);
			m_namedVetoableSupports.put(key, support);
		}
		return support;
	}

	private PropertyChangeSupport propertySupport(String name) {
		String key = name.toLowerCase();
		PropertyChangeSupport support = (PropertyChangeSupport) m_namedPropertySupports.get(key);
		if (support == null) {
			support = new PropertyChangeSupport(this);
			m_namedPropertySupports.put(key, support);
		}
		return support;
	}
}
