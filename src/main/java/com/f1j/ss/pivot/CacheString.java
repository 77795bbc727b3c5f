/*
 * A cache item holding a string value plus a calculated-item flag, ordered by its characters and
 * given sort priority 2. Its nested Hashtable is a Map that wraps each CharBuffer key in a
 * HashKey, so hashing and equality of keys come from a StringComparator rather than from
 * CharBuffer's own equals and hashCode.
 */
package com.f1j.ss.pivot;

import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Group;
import com.f1j.util.Mutable;
import com.f1j.util.StringComparator;
import com.f1j.util.Value;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class CacheString extends CacheItem
{

	private final CharBuffer m_value;
	private boolean m_isCalcItem;

	CacheString(CharBuffer value)
	{
		super();
		assert value != null;
		m_value = new CharBuffer(value);
		m_isCalcItem = false;
	}

	CacheString(CacheString src, CopyInfo ci)
	{
		super(src, ci);
		m_value = new CharBuffer(src.m_value);
	}

	// Mutable

	public Mutable sharedNewInstance(CopyInfo ci)
	{
		return new CacheString(this, ci);
	}

	public void sharedCopy(Const src, CopyInfo ci)
	{
		// Only the calculated flag is carried over here; the value is set by the copy constructor
		// that sharedNewInstance calls.
		m_isCalcItem = ((CacheString)src).m_isCalcItem;
		// Base
		super.sharedCopy(src, ci);
	}

	// Package-private interface

	Object getKey()
	{
		return m_value;
	}

	public int compare(Const constOther)
	{
		// Strings compare by their characters; a string sorts after a CacheDouble and before any
		// other kind of Const.
		if (constOther instanceof CacheString)
		{
			CacheString other = (CacheString)constOther;
			return m_value.compareCharBuffer(other.m_value);
		}

		if (constOther instanceof CacheDouble)
		{
			return 1;
		}

		return -1;
	}

	CharBuffer getValueAsCharBuffer(Group group)
	{
		return m_value;
	}

	CharBuffer getValue()
	{
		return m_value;
	}

	void getValueInValue(Value value)
	{
		value.setCharBuffer(m_value);
	}

	private static class HashKey
	{
		private final CharBuffer m_value;
		private final int m_hashCode;
		private final StringComparator m_comparator;

		HashKey(CharBuffer value, StringComparator comparator)
		{
			// make a copy of the value so that the key doesn't reflect
			// later changes to the original value
			m_value = new CharBuffer(value);
			m_comparator = comparator;
			// The hash is taken once from the stored copy, and equals asks the same comparator, so
			// keys that compare equal must get equal hashes from it for lookups to find them.
			m_hashCode = comparator.hashCode(m_value.getChars(), m_value.length());
		}

		public boolean equals(Object obj)
		{
			assert obj instanceof HashKey;
			HashKey other = (HashKey)obj;
			int result = m_comparator.compare(m_value.getChars(), m_value.length(), other.m_value.getChars(),
					other.m_value.length(), true);
			return result == 0;
		}

		public int hashCode()
		{
			return m_hashCode;
		}
	}

	static class Hashtable implements Map
	{
		private final java.util.Hashtable m_hashTable;

		private final StringComparator m_strComparator;

		/**
		 * Every keyed call goes through here, so each get, put, containsKey or remove builds a new
		 * HashKey; a key that is not a CharBuffer fails the assertion or the cast.
		 */
		private Object getKey(Object key)
		{
			assert key instanceof CharBuffer;
			HashKey hashKey = new HashKey((CharBuffer)key, m_strComparator);
			return hashKey;
		}

		Hashtable(StringComparator comparator, int initialCapacity)
		{
			m_strComparator = comparator;
			m_hashTable = new java.util.Hashtable(initialCapacity);
		}

		// begin implementation of Map interface

		public void clear()
		{
			m_hashTable.clear();
		}

		public boolean containsKey(Object key)
		{
			return m_hashTable.containsKey(getKey(key));
		}

		public boolean containsValue(Object value)
		{
			return m_hashTable.containsValue(value);
		}

		public Set entrySet()
		{
			return m_hashTable.entrySet();
		}

		public Object get(Object key)
		{
			return m_hashTable.get(getKey(key));
		}

		public boolean isEmpty()
		{
			return m_hashTable.isEmpty();
		}

		public Set keySet()
		{
			// Keys come back as HashKey wrappers, not as the CharBuffers that were passed to put.
			return m_hashTable.keySet();
		}

		public Object put(Object key, Object value)
		{
			return m_hashTable.put(getKey(key), value);
		}

		public void putAll(Map map)
		{
			m_hashTable.putAll(map);
		}

		public Object remove(Object key)
		{
			return m_hashTable.remove(getKey(key));
		}

		public int size()
		{
			return m_hashTable.size();
		}

		public Collection values()
		{
			return m_hashTable.values();
		}

		// end implementation of Map interface
	}

	int getSortingPriority()
	{
		// Shared by every string item, grouped ones included, since CacheGroupString inherits it.
		return 2;
	}

	int compare(Group group, CacheItem other, boolean sortAscending, boolean caseSensitive)
	{
		// Precondition: other is a CacheString; any other kind throws ClassCastException.
		CacheString item = (CacheString)other;
		return m_value.compare(group, item.m_value, caseSensitive);
	}
	
	@Override
	public boolean isCalculated()
	{
		return m_isCalcItem;
	}

	void setCalcItem(boolean calcItem)
	{
		m_isCalcItem = calcItem;
	}
}
