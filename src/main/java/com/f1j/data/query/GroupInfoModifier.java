package com.f1j.data.query;

import com.f1j.util.F1Exception;

//  Reads and changes one group of a grouping.

public interface GroupInfoModifier
{
	// Get the group.
	public GroupingModelInfo.GroupInfo getGroupInfo();

	// Make the group \a groupInfo.
	public void setGroupInfo(GroupingModelInfo.GroupInfo groupInfo) throws F1Exception;

	// Can the group be bound to the data?
	public boolean isDataBindingValid(GroupingModelInfo.GroupInfo groupInfo);
}
