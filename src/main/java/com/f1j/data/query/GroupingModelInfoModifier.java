package com.f1j.data.query;

import com.f1j.util.F1Exception;

//  Reads and changes the grouping of something, such as a data range.

public interface GroupingModelInfoModifier
{
	// Get a copy of the grouping.
	public GroupingModelInfo getGroupingModelInfo();

	// Make the grouping that of \a groupingModelInfo.
	public void applyGroupingModelInfo(GroupingModelInfo groupingModelInfo) throws F1Exception;
}
