/*
 * Base for pivot cache values, whose kinds the read/write wrapper tells apart by runtime subclass;
 * it supplies defaults for the item interface and leaves key, text, sort priority and comparison
 * to each kind. The inner wrapper answers type queries with instanceof checks and value queries by
 * casting to the matching subclass, and fromRWCacheItem unwraps it again. The nested Array stores
 * items and finds one by its text.
 */
package com.f1j.ss.pivot;

import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1UnsupportedOperationException;
import com.f1j.util.Group;
import com.f1j.util.IndexArray;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;
import com.f1j.util.SharedIndexObj;
import com.f1j.util.Value;

import java.util.Calendar;

/**
 * Base class for cache items.
 */
public abstract class CacheItem extends SharedIndexObj implements AbstractItem
{

	/**
	 * Unused flag read and written through the read/write wrapper; it is separate from the
	 * used-index flag that setUsed sets.
	 */
	private boolean m_isUnused;

	// Ctors

	CacheItem()
	{
		super();
	}

	CacheItem(CacheItem src, CopyInfo ci)
	{
		super(src, ci);
	}

	void setIsUnused(boolean isUnused)
	{
		m_isUnused = isUnused;
	}

	boolean isUnused()
	{
		return m_isUnused;
	}

	// Static members

	static void appendNum(Group group, CharBuffer cb, double value)
	{
		// Integral values that fit in an int print as plain digits, e.g. 3.0 gives "3"; anything
		// else, such as 2.5, 3e10 (outside int range), NaN or infinity (whose remainder by 1 is
		// NaN), is formatted by the group with the locale's decimal separator.
		if ((Math.IEEEremainder(value, 1) == 0) && (value <= Integer.MAX_VALUE) && (value >= Integer.MIN_VALUE))
		{
			cb.append(String.valueOf((int)value));
		}
		else
		{
			BasicLocaleInfo li = group.getBasicLocaleInfo();
			group.append(value, cb, li.m_ctDecimalSeparator);
		}
	}

	/**
	 * Marks the item as in use, so it is kept when unused objects are dropped.
	 */
	void setUsed()
	{
		setUsedIndexFlag();
	}

	boolean isNumeric()
	{
		return false;
	}

	// AbstractItem / Item

	@Override
	public CharBuffer getName()
	{
		// Getters that assert false must not be reached on cache items; with assertions off they
		// return null.
		assert false;
		return null;
	}

	@Override
	public boolean isCalculated()
	{
		return false;
	}

	@Override
	public boolean isHit()
	{
		return false;
	}

	@Override
	public boolean isNullItem()
	{
		return false;
	}

	@Override
	public boolean isShowingDetail()
	{
		return false;
	}

	@Override
	public boolean isSummary()
	{
		return false;
	}

	@Override
	public boolean isVisible()
	{
		return false;
	}

	@Override
	public String getFormula(BasicLocaleInfo li)
	{
		return null;
	}

	@Override
	public Group getGroup()
	{
		assert false;
		return null;
	}

	@Override
	public int getPosition()
	{
		return 0;
	}

	@Override
	public CharBuffer getSourceName()
	{
		assert false;
		return null;
	}

	// Item

	@Override
	public void setFormula(String formula, BasicLocaleInfo li)
	{
		// Renaming and formulas are rejected with an exception, while the hit, position, detail
		// and visibility setters below silently do nothing.
		throw new F1UnsupportedOperationException();
	}

	@Override
	public void checkName(CharBuffer name)
	{
		throw new F1UnsupportedOperationException();
	}

	@Override
	public void setName(CharBuffer name)
	{
		throw new F1UnsupportedOperationException();
	}

	@Override
	public void setHit()
	{
	}

	@Override
	public void clearHit()
	{
	}

	@Override
	public void setPosition(int position)
	{
	}

	@Override
	public void setShowDetail(boolean show)
	{
	}

	@Override
	public void setVisibility(boolean visible)
	{
	}

	@Override
	public Item getItemAPI()
	{
		return null;
	}

	double getValueAsDouble()
	{
		return 0;
	}

	// Package-private interface

	abstract CharBuffer getValueAsCharBuffer(Group group);

	abstract Object getKey();

	abstract void getValueInValue(Value value);

	abstract int getSortingPriority();

	abstract int compare(Group group, CacheItem other, boolean sortAscending, boolean caseSensitive);

	RWCacheItem getRWCacheItem(RWBase parent, Group group)
	{
		// Each call builds a fresh wrapper bound to this item and the given group; the group is
		// what string and error values are rendered with.
		return new RWCacheItemImpl(parent, group);
	}

	private class RWCacheItemImpl extends RWBase implements RWCacheItem
	{
		private final Group m_group;

		final CacheItem getCacheItem()
		{
			return CacheItem.this;
		}

		private RWCacheItemImpl(RWBase parent, Group group)
		{
			super(parent);
			m_group = group;
		}

		@Override
		public boolean isBlank()
		{
			// Type queries test the runtime class, so subclasses answer true as well, e.g. a
			// CacheGroupString reports isString.
			return CacheItem.this instanceof CacheBlank;
		}

		@Override
		public boolean isBoolean()
		{
			return CacheItem.this instanceof CacheBool;
		}

		@Override
		public boolean isCalculated()
		{
			// Only string items can be calculated items
			assert !CacheItem.this.isCalculated() || isString();
			return CacheItem.this.isCalculated();
		}

		@Override
		public boolean isDate()
		{
			return CacheItem.this instanceof CacheDateTime;
		}

		@Override
		public boolean isError()
		{
			return CacheItem.this instanceof CacheError;
		}

		@Override
		public boolean isNumber()
		{
			return CacheItem.this instanceof CacheDouble;
		}

		@Override
		public boolean isString()
		{
			return CacheItem.this instanceof CacheString;
		}

		@Override
		public boolean isUnused()
		{
			return CacheItem.this.isUnused();
		}

		@Override
		public void setIsUnused(boolean value)
		{
			CacheItem.this.setIsUnused(value);
		}

		@Override
		public boolean getBooleanValue()
		{
			// Each value getter needs its matching type check to hold; with assertions off, the
			// boolean and date getters would throw ClassCastException from the cast instead.
			assert isBoolean();
			return ((CacheBool)CacheItem.this).getValueAsBoolean();
		}

		@Override
		public Calendar getDateValue()
		{
			assert isDate();
			return ((CacheDateTime)CacheItem.this).getValueAsCalendar();
		}

		@Override
		public String getErrorValue()
		{
			assert isError();
			return CacheItem.this.getValueAsCharBuffer(m_group).toString();
		}

		@Override
		public double getNumberValue()
		{
			assert isNumber();
			return CacheItem.this.getValueAsDouble();
		}

		@Override
		public String getStringValue()
		{
			assert isString();
			return CacheItem.this.getValueAsCharBuffer(m_group).toString();
		}

		@Override
		public int getIndex()
		{
			return CacheItem.this.getLegacyNewIndex();
		}

	}

	static CacheItem fromRWCacheItem(RWCacheItem rwCacheItem)
	{
		// Accepts only wrappers made by getRWCacheItem; any other RWCacheItem fails the cast.
		return ((RWCacheItemImpl)rwCacheItem).getCacheItem();
	}

	public static class Array extends IndexArray
	{
		private CacheItem[] m_items;

		public Array()
		{
			super(CacheItem.class);
		}

		protected Mutable sharedNewInstance(CopyInfo ci)
		{
			return new Array();
		}

		protected void setObjects(Object[] objs)
		{
			// The base class is updated first, then the same array is kept as CacheItem[] so get
			// can index it without a cast.
			super.setObjects(objs);
			m_items = (CacheItem[])objs;
		}

		public int getGrowSize()
		{
			// Returns the current size clamped to 100..25000: size 0 gives 100, 5000 gives 5000,
			// 100000 gives 25000.
			return Math.min(25000, Math.max(100, getSize()));
		}

		CacheItem get(int index)
		{
			return m_items[index];
		}

		int findByValue(CharBuffer value, Group group)
		{
			// Scans from the last index down, so with duplicate values the highest index wins;
			// items whose text is null are skipped and -1 means no match. The third argument is
			// passed as true, in the slot CacheString.compare uses for caseSensitive.
			for (int i = getSize(); --i >= 0;)
			{
				CacheItem item = get(i);
				CharBuffer v = item.getValueAsCharBuffer(group);
				if ((v != null) && (0 == v.compare(group, value, true)))
				{
					return i;
				}
			}
			return -1;
		}
	}

}
