package com.f1j.data.query;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;

import java.util.ArrayList;

/**
 * Sort keys held in a list. Two infos are equal when they hold the same keys with the same
 * orders, in the same order, so an info can key a map.
 */
public class SortingModelInfoImpl extends Obj implements SortingModelInfo
{
	/**
	 * One sort key: a field name and its order. A new key sorts ascending on no field.
	 */
	public static class SortInfoImpl extends Obj implements SortInfo
	{
		private String m_key;
		private ESortType m_sortType = ESortType.Ascending;

		public SortInfoImpl()
		{
		}

		public SortInfoImpl(String key, ESortType sortType)
		{
			m_key = key;
			m_sortType = sortType;
		}

		public Mutable newInstance(CopyInfo copyInfo)
		{
			return new SortInfoImpl();
		}

		public void copy(Const src, CopyInfo copyInfo)
		{
			set((SortInfo)src);
			super.copy(src, copyInfo);
		}

		public void get(SortInfo info)
		{
			info.set(this);
		}

		public void set(SortInfo info)
		{
			m_key = info.getKey();
			m_sortType = info.getSortType();
		}

		public String getKey()
		{
			return m_key;
		}

		public void setKey(String key)
		{
			m_key = key;
		}

		public ESortType getSortType()
		{
			return m_sortType;
		}

		public void setSortType(ESortType sortType)
		{
			m_sortType = sortType;
		}

		// Orders by field name, then by order.
		public int compare(Const other)
		{
			final SortInfo info = (SortInfo)other;
			final String key = info.getKey();
			final int result = m_key == null ? (key == null ? 0 : -1)
							   : key == null ? 1 : m_key.compareTo(key);
			return result != 0 ? result : m_sortType.getValue() - info.getSortType().getValue();
		}

		public boolean equals(Object other)
		{
			return other instanceof SortInfo && compare((SortInfo)other) == 0;
		}

		public int hashCode()
		{
			return (m_key == null ? 0 : m_key.hashCode()) * 31 + m_sortType.getValue();
		}

		public String toString()
		{
			return m_key + ' ' + m_sortType.getValue();
		}
	}

	private final ArrayList<SortInfo> m_sorts = new ArrayList<SortInfo>();

	public SortingModelInfoImpl()
	{
	}

	// A copy of \a info; null gives no sort keys.
	public SortingModelInfoImpl(SortingModelInfo info)
	{
		if (info != null)
			add(info);
	}

	public Mutable newInstance(CopyInfo copyInfo)
	{
		return new SortingModelInfoImpl();
	}

	public void copy(Const src, CopyInfo copyInfo)
	{
		set((SortingModelInfo)src);
		super.copy(src, copyInfo);
	}

	public void get(SortingModelInfo info)
	{
		info.set(this);
	}

	public void set(SortingModelInfo info)
	{
		if (info == this)
			return;
		clear();
		add(info);
	}

	public void add(SortingModelInfo info)
	{
		final int count = info.getSortCount();
		for (int i = 0; i < count; i++)
			add(info.getSortInfo(i));
	}

	public SortInfo add(String key, ESortType sortType)
	{
		final SortInfo sortInfo = new SortInfoImpl(key, sortType);
		m_sorts.add(sortInfo);
		return sortInfo;
	}

	public SortInfo add(SortInfo sortInfo)
	{
		return add(sortInfo.getKey(), sortInfo.getSortType());
	}

	public void removeSortKey(String key)
	{
		final int i = findSortKey(key);
		if (i >= 0)
			m_sorts.remove(i);
	}

	public void clear()
	{
		m_sorts.clear();
	}

	public int getSortCount()
	{
		return m_sorts.size();
	}

	public SortInfo getSortInfo(int i)
	{
		return m_sorts.get(i);
	}

	public int findSortKey(String key)
	{
		for (int i = 0; i < m_sorts.size(); i++)
		{
			if (key.equals(m_sorts.get(i).getKey()))
				return i;
		}
		return -1;
	}

	// Orders key by key, a shorter list first where one begins the other.
	public int compare(Const other)
	{
		final SortingModelInfo info = (SortingModelInfo)other;
		final int count = Math.min(getSortCount(), info.getSortCount());
		for (int i = 0; i < count; i++)
		{
			final int result = m_sorts.get(i).compare(info.getSortInfo(i));
			if (result != 0)
				return result;
		}
		return getSortCount() - info.getSortCount();
	}

	public boolean equals(Object other)
	{
		return other instanceof SortingModelInfo && compare((SortingModelInfo)other) == 0;
	}

	public int hashCode()
	{
		return m_sorts.hashCode();
	}

	public String toString()
	{
		return m_sorts.toString();
	}
}
