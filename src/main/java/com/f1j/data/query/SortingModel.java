package com.f1j.data.query;

import java.util.Comparator;

//  The order of a result cache: its sort keys, and a comparator of rows by them.
//
//  @see SortingModelImpl

public interface SortingModel
{
	// Get and set the sort keys.
	public SortingModelInfo getSortingModelInfo();
	public void setSortingModelInfo(SortingModelInfo sortingModelInfo);

	// Get a comparator of Rows in this order.
	public Comparator getComparator();
}
