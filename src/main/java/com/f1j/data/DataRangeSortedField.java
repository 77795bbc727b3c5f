package com.f1j.data;

/**
 * A field a data range is sorted by, with its sort order. Instances don't change.
 */
public class DataRangeSortedField
{
	private final String m_name;
	private final int m_sortOrder;

	public DataRangeSortedField(String name, int sortOrder)
	{
		m_name = name;
		m_sortOrder = sortOrder;
	}

	public String getName()
	{
		return m_name;
	}

	public int getSortOrder()
	{
		return m_sortOrder;
	}
}
