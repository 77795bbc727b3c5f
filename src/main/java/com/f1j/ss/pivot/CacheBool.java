package com.f1j.ss.pivot;

import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Group;
import com.f1j.util.Mutable;
import com.f1j.util.Value;

/**
 * A logical item of a cache field. A field has at most one item of each value, kept in its slots
 * for true (0) and false (1).
 */
public class CacheBool extends CacheItem
{

	private final boolean m_value;

	CacheBool(boolean value)
	{
		super();
		m_value = value;
	}

	CacheBool(CacheBool src, CopyInfo ci)
	{
		super(src, ci);
		m_value = src.m_value;
	}

	// Mutable

	public Mutable sharedNewInstance(CopyInfo ci)
	{
		return new CacheBool(this, ci);
	}

	// Package-private interface

	boolean getValueAsBoolean()
	{
		return m_value;
	}

	Object getKey()
	{
		return Boolean.valueOf(m_value);
	}

	public int compare(Const constOther)
	{
		// Cross-type order: after doubles and strings; false before true.
		if (constOther instanceof CacheBool)
		{
			return Boolean.compare(m_value, ((CacheBool)constOther).m_value);
		}

		if (constOther instanceof CacheString || constOther instanceof CacheDouble)
		{
			return 1;
		}

		if (constOther instanceof CacheItem)
		{
			return Integer.compare(getSortingPriority(), ((CacheItem)constOther).getSortingPriority());
		}

		return 1;
	}

	CharBuffer getValueAsCharBuffer(Group group)
	{
		CharBuffer cb = new CharBuffer();
		cb.append(m_value, group);
		return cb;
	}

	void getValueInValue(Value value)
	{
		value.setValue(m_value);
	}

	int getSortingPriority()
	{
		return 3;
	}

	int compare(Group group, CacheItem other, boolean sortAscending, boolean caseSensitive)
	{
		// other must be a CacheBool or the cast throws.
		return Boolean.compare(m_value, ((CacheBool)other).m_value);
	}
}
