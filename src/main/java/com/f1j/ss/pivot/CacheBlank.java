package com.f1j.ss.pivot;

import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Group;
import com.f1j.util.Mutable;
import com.f1j.util.Value;

/**
 * The blank item of a cache field, standing for the empty cells of its source. A field has at
 * most one; its name is empty.
 */
public class CacheBlank extends CacheItem
{

	CacheBlank()
	{
		super();
	}

	CacheBlank(CacheBlank src, CopyInfo ci)
	{
		super(src, ci);
	}

	// Mutable

	public Mutable sharedNewInstance(CopyInfo ci)
	{
		return new CacheBlank(this, ci);
	}

	// Package-private interface

	/**
	 * The blank item is not hashed; the field holds it apart.
	 */
	Object getKey()
	{
		return null;
	}

	public int compare(Const constOther)
	{
		// Cross-type order: blanks sort last.
		if (constOther instanceof CacheBlank)
		{
			return 0;
		}

		return 1;
	}

	CharBuffer getValueAsCharBuffer(Group group)
	{
		return new CharBuffer();
	}

	void getValueInValue(Value value)
	{
		value.setEmpty();
	}

	int getSortingPriority()
	{
		return 5;
	}

	int compare(Group group, CacheItem other, boolean sortAscending, boolean caseSensitive)
	{
		return 0;
	}
}
