package com.f1j.data.query;

import com.f1j.util.InvalidNameException;

//  An index of a query: a named order of its rows that the cache keeps.
//
//  @see DataQuery#addIndex

public interface Index
{
	// Get and set the name of the index.
	public String getName();
	public void setName(String name) throws InvalidNameException;

	// Get the sort keys of the index.
	public SortingModelInfo getSortingModelInfo();

	// Make the sort keys the given fields, each ascending or descending.
	public void setSortInfo(String[] fields, boolean[] ascending);

	// Was the index made by the cache rather than by the user?
	public boolean wasAutoCreated();
}
