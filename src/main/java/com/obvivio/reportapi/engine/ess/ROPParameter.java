/*
 * Holds one parameter read from the definition file: its name, the required, hidden and echo flags
 * and, for a table or struct, a list of field parameters.
 */
package com.obvivio.reportapi.engine.ess;

import com.f1j.util.StringHelpers;

import java.util.ArrayList;

public class ROPParameter {
	private final String m_name;
	private final ArrayList<ROPParameter> m_children;
	private boolean m_required;
	private boolean m_hidden;
	private boolean m_echo;
	
	ROPParameter(final String	name, 
			     final boolean	isStructOrTable) {
		m_required = false;
		m_hidden = false;
		m_echo = true;
		m_name = name;
		// Only tables and structs get a children list; for a simple parameter getChildren()
		// returns null and addChild() must not be called.
		m_children = isStructOrTable ? new ArrayList<ROPParameter>() : null;
	}
	
	public boolean isRequired() {
		return m_required;
	}

	public void setRequired(boolean required) {
		this.m_required = required;
	}

	public boolean isHidden() {
		return m_hidden;
	}

	public void setHidden(boolean hidden) {
		this.m_hidden = hidden;
	}

	public boolean isEcho() {
		return m_echo;
	}

	public void setEcho(boolean echo) {
		this.m_echo = echo;
	}

	public String getName() {
		return m_name;
	}

	public ArrayList<ROPParameter> getChildren() {
		return m_children;
	}
	
	public void addChild(ROPParameter param) {
		assert (m_children != null);
		m_children.add(param);
	}
	
	//=========================================================================
	ROPParameter findParameter(String name) {
		// Searches direct children only and returns the first match, or null; it needs a table or
		// struct parameter, since m_children is otherwise null.
		for (ROPParameter param : m_children) {
			if (StringHelpers.equals(param.getName(), name)) {
				return (param);
			}
		}
		return null;
	}
	
}
