package com.f1j.data.query;

import com.f1j.util.Shared;

//  A group of a query's metadata: a field that the rows are grouped on.
//
//  @see QueryMetaData

public interface QueryGroup extends Shared
{
	// Get the name of the group.
	public String getName();

	// Get the index of the group's field.
	public int getFieldIndex();
}
