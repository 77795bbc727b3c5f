package com.f1j.ss.pivot;

import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Group;
import com.f1j.util.Mutable;
import com.f1j.util.Value;

/**
 * A number item of a cache field. Its key in the field's hash table is the boxed value.
 */
public class CacheDouble extends CacheItem
{

	final double m_double;

	CacheDouble(double value)
	{
		super();
		m_double = value;
	}

	CacheDouble(CacheDouble src, CopyInfo ci)
	{
		super(src, ci);
		m_double = src.m_double;
	}

	// Mutable

	public Mutable sharedNewInstance(CopyInfo ci)
	{
		return new CacheDouble(this, ci);
	}

	// Package-private interface

	Object getKey()
	{
		return Double.valueOf(m_double);
	}

	public int compare(Const constOther)
	{
		// Cross-type order: doubles sort before every other kind.
		if (constOther instanceof CacheDouble)
		{
			return Double.compare(m_double, ((CacheDouble)constOther).m_double);
		}

		return -1;
	}

	@Override
	boolean isNumeric()
	{
		return true;
	}

	@Override
	double getValueAsDouble()
	{
		return m_double;
	}

	CharBuffer getValueAsCharBuffer(Group group)
	{
		CharBuffer cb = new CharBuffer();
		appendNum(group, cb, m_double);
		return cb;
	}

	void getValueInValue(Value value)
	{
		value.setValue(m_double);
	}

	int getSortingPriority()
	{
		return 0;
	}

	int compare(Group group, CacheItem other, boolean sortAscending, boolean caseSensitive)
	{
		// other must be a CacheDouble or the cast throws.
		return Double.compare(m_double, ((CacheDouble)other).m_double);
	}
}
