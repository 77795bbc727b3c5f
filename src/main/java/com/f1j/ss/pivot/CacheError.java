package com.f1j.ss.pivot;

import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Group;
import com.f1j.util.Mutable;
import com.f1j.util.Value;

/**
 * An error item of a cache field. The error is held as a Value error code; Excel codes are
 * converted when the item is made. Its key in the field's hash table is the boxed code.
 */
public class CacheError extends CacheItem
{

	private final int m_error;

	CacheError(int value, boolean isExcelError)
	{
		super();
		m_error = isExcelError ? Value.cvtFromExcelError(value) : value;
	}

	CacheError(CacheError src, CopyInfo ci)
	{
		super(src, ci);
		m_error = src.m_error;
	}

	// Mutable

	public Mutable sharedNewInstance(CopyInfo ci)
	{
		return new CacheError(this, ci);
	}

	// Package-private interface

	/**
	 * @return the Value error code
	 */
	int getValue()
	{
		return m_error;
	}

	Object getKey()
	{
		return Integer.valueOf(m_error);
	}

	public int compare(Const constOther)
	{
		// Cross-type order: after doubles and strings; errors by their codes.
		if (constOther instanceof CacheError)
		{
			return Integer.compare(m_error, ((CacheError)constOther).m_error);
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
		cb.append(Value.getValueErrorToken((short)m_error, group));
		return cb;
	}

	void getValueInValue(Value value)
	{
		value.setError((short)m_error);
	}

	int getSortingPriority()
	{
		return 4;
	}

	int compare(Group group, CacheItem other, boolean sortAscending, boolean caseSensitive)
	{
		// other must be a CacheError or the cast throws.
		return Integer.compare(m_error, ((CacheError)other).m_error);
	}
}
