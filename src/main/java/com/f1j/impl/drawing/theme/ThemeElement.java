/*
 * Named, cloneable base for theme parts whose equality requires the same runtime class and the
 * same name, ignoring case.
 */
package com.f1j.impl.drawing.theme;

import com.f1j.util.PublicCloneable;

public abstract class ThemeElement implements PublicCloneable
	{
	private String m_name;

	public boolean equals(Object o)
		{
		if (getClass() != o.getClass())
			return false;
		ThemeElement that = (ThemeElement) o;
		return m_name.equalsIgnoreCase(that.m_name);
		}

	public int hashCode()
		{
		return m_name.hashCode();
		}

	public Object clone() throws CloneNotSupportedException
		{
		return super.clone();
		}

	final String getName()							{ return m_name; }
	final void setName(String name)					{ m_name = name; }
	}
