/*
 * A string cache item that also carries an ordered list of other cache items, added with addItem
 * and read back by index. Copying first makes a new item with the same string and an empty list,
 * then shallow-copies the source's list into it.
 */
package com.f1j.ss.pivot;

import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

/**
 * A grouped cache string item
 */
public class CacheGroupString extends CacheString
{
	private final CacheItem.Array m_items = new CacheItem.Array();
	
	CacheGroupString(CharBuffer value)
	{
		super(value);
	}

	// Mutable
	
	public Mutable sharedNewInstance(CopyInfo ci)
	{
		return new CacheGroupString(getValue());
	}
	
	public void sharedCopy(Const src, CopyInfo ci)
	{
		CacheGroupString srcItem = (CacheGroupString)src;
		
		// Base
		super.sharedCopy(src, ci);
		
		// Mine
		m_items.shallowCopy(srcItem.m_items, ci);
	}
	
	int getItemCount()
	{
		return m_items.getSize();
	}
	
	CacheItem getItem(int index)
	{
		return m_items.get(index);
	}
	
	void addItem(CacheItem item)
	{
		m_items.add(item);
	}
}
