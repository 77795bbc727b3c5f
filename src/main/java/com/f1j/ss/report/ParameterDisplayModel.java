/*
 * Declares the model that orders report parameters and parameter groups in separate run-time and
 * view-time lists, with a further system iterator. It also lets callers create, move and delete
 * groups and add parameters to them. Group creation and deletion can be vetoed, which surfaces as
 * PropertyVetoException. Listeners for vetoable and ordinary property changes can be registered
 * for all changes or for one defined name.
 */
package com.f1j.ss.report;

import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.ListIterator;

/** This model describes the order and the set of elements in the run time and view time views. */
public interface ParameterDisplayModel {

	public ListIterator iteratorAt(String name);

	public ListIterator runTimeIterator();

	/**
	 * ParameterDefinitionImpl.get looks a parameter up by name here and, on a null result, appends
	 * it through runTimeIterator; the view-time pair is used the same way.
	 */
	public ListIterator runTimeIteratorAt(String name);

	public ListIterator viewTimeIterator();

	public ListIterator viewTimeIteratorAt(String name);

	public ListIterator systemIterator();

	public ParameterGroup createGroup(String name, String displayName, boolean isViewGroup) throws PropertyVetoException;

	public ParameterGroup getParameterGroup(String name);

	public void deleteGroup(String definedName) throws PropertyVetoException;

	/**
	 * Both append overloads take an isViewTime flag that selects which of the two lists receives
	 * the group or parameter.
	 */
	public void append(ParameterGroup group, boolean isViewTime);

	public void append(ReportParameter parameter, boolean isViewTime);

	public void addVetoableChangeListener(VetoableChangeListener listener);

	public void addVetoableChangeListener(String definedName, VetoableChangeListener listener);

	public void removeVetoableChangeListener(VetoableChangeListener listener);

	public void removeVetoableChangeListener(String definedName, VetoableChangeListener listener);

	public VetoableChangeListener[] getVetoableChangeListeners();

	public VetoableChangeListener[] getVetoableChangeListeners(String definedName);

	public void addPropertyChangeListener(PropertyChangeListener listener);

	public void addPropertyChangeListener(String definedName, PropertyChangeListener listener);

	public void removePropertyChangeListener(PropertyChangeListener listener);

	public void removePropertyChangeListener(String name, PropertyChangeListener listener);

	public PropertyChangeListener[] getPropertyChangeListeners();

	public PropertyChangeListener[] getPropertyChangeListeners(String definedName);

	public ParameterGroup createAndAddGroup(ParameterGroupDefinition definition, boolean isViewGroup) throws PropertyVetoException;

	public void addParameterToGroup(String name, ReportParameter parameter);

	public void moveGroup(String groupName);

	public boolean isViewTimeGroup(String groupName);

	public ListIterator iterator(ReportParameter parameter);

	public ListIterator iteratorAt(ReportParameter parameter);
}
