package com.f1j.data.query;

import com.f1j.util.Mutable;

import java.util.NoSuchElementException;

//  The sort keys of a result, most significant first: each names a field and its order.
//
//  @see SortingModelInfoImpl

public interface SortingModelInfo extends Mutable
{
	// One sort key.
	public interface SortInfo extends Mutable
	{
		// Copy this sort key into \a info.
		public void get(SortInfo info);

		// Copy \a info into this sort key.
		public void set(SortInfo info);

		// Get and set the name of the field sorted on.
		public String getKey();
		public void setKey(String key);

		// Get and set the order.
		public ESortType getSortType();
		public void setSortType(ESortType sortType);
	}

	// Iterates over the sort keys of a sorting model info.
	public static class Iterator implements java.util.Iterator
	{
		private final SortingModelInfo m_info;
		private int m_next;

		public Iterator(SortingModelInfo info)
		{
			m_info = info;
		}

		public boolean hasNext()
		{
			return m_next < m_info.getSortCount();
		}

		public Object next()
		{
			if (!hasNext())
				throw new NoSuchElementException();
			return m_info.getSortInfo(m_next++);
		}

		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}

	// Copy these sort keys into \a info.
	public void get(SortingModelInfo info);

	// Make the sort keys those of \a info.
	public void set(SortingModelInfo info);

	// Add the sort keys of \a info after these.
	public void add(SortingModelInfo info);

	// Add a sort key; returns it.
	public SortInfo add(String key, ESortType sortType);
	public SortInfo add(SortInfo sortInfo);

	// Remove the sort key on the field \a key.
	public void removeSortKey(String key);

	// Remove all the sort keys.
	public void clear();

	// Get the number of sort keys.
	public int getSortCount();

	// Get the sort key at index \a i.
	public SortInfo getSortInfo(int i);

	// Find the index of the sort key on the field \a key, or -1.
	public int findSortKey(String key);
}
