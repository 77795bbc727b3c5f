/*
 * Holds a shape kind, a property container and a rectangle, with -1 as the kind when there is
 * none. Hashing and equality use the kind, the rectangle's width and height and property set 320,
 * but ignore the rectangle's position.
 */
package com.f1j.swing.common;

import com.f1j.drawing.PropertyContainer;
import com.f1j.impl.paint.Rect;

public class ShapeKey
{
	short m_shape;
	PropertyContainer m_opt;
	Rect m_rc;

	public ShapeKey() {}

	public ShapeKey(PropertyContainer opt, Rect rc)
	{
		this((short) -1, opt, rc);
	}

	public ShapeKey(short shape, PropertyContainer opt, Rect rc)
	{
		set(shape, opt, rc);
	}

	public void clear()
	{
		m_shape = -1;
		m_opt = null;
		m_rc = null;
	}

	public void set(PropertyContainer opt, Rect rc)
	{
		set((short) -1, opt, rc);
	}

	public void set(short shape, PropertyContainer opt, Rect rc)
	{
		m_shape = shape;
		m_opt = opt;
		m_rc = rc;
	}

	public int hashCode()
	{
		// Example: kind 1, width 10, height 5 gives 1 ^ propertyHash ^ 40 ^ 80.
		return m_shape ^ m_opt.getHashCode((short) 320) ^ (m_rc.getWidth() << 2) ^ (m_rc.getHeight() << 4);
	}

	/**
	 * For any object that is not a key, this delegates to that object's equals, which lets a
	 * ShapeAdapter compare equal to its own key in either direction.
	 */
	public boolean equals(Object comparison)
	{
		if (comparison instanceof ShapeKey)
		{
			ShapeKey k = (ShapeKey)comparison;
			return 	(m_shape == k.m_shape &&
						 m_rc.getWidth() == k.m_rc.getWidth() &&
						 m_rc.getHeight() == k.m_rc.getHeight() &&
						 m_opt.equalsSet(k.m_opt, (short) 320));
		}
		else
			return comparison == this  || (comparison != null && comparison.equals(this));
	}
}
