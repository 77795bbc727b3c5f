package com.f1j.data.query;

import com.f1j.util.F1Exception;

//  Reads and changes the sort keys of something, such as a query or a data range.

public interface SortingModelInfoModifier
{
	// Get a copy of the sort keys.
	public SortingModelInfo getSortingModelInfo();

	// Make the sort keys those of \a sortingModelInfo.
	public void applySortingModelInfo(SortingModelInfo sortingModelInfo) throws F1Exception;
}
