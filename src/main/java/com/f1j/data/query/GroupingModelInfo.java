package com.f1j.data.query;

import com.f1j.util.F1Exception;
import com.f1j.util.InvalidNameException;
import com.f1j.util.Mutable;

import java.util.Iterator;

//  The grouping of a result: its groups, outermost first, and the sort keys of the detail rows
//  within the innermost group.
//
//  @see GroupingModelInfoImpl

public interface GroupingModelInfo extends Mutable
{
	// One group: its name, the field it groups on, and how the groups are sorted.
	public interface GroupInfo extends Mutable
	{
		public String getName();
		public void setName(String name);

		// Get and set the name of the field grouped on.
		public String getKeyName();
		public void setKeyName(String keyName);

		// Get and set the sort key of the groups.
		public SortingModelInfo.SortInfo getSortInfo();
		public void setSortInfo(SortingModelInfo.SortInfo sortInfo);
	}

	// Copy this grouping into \a info.
	public void get(GroupingModelInfo info) throws F1Exception;

	// Make the grouping that of \a info.
	public void set(GroupingModelInfo info) throws F1Exception;

	// Add a group inside the others. Its name must differ from theirs.
	public void add(GroupInfo groupInfo) throws InvalidNameException;

	// Get the number of groups.
	public int getGroupCount();

	// Get the group at index \a i, outermost first.
	public GroupInfo getGroupInfo(int i);

	// Get an iterator over the groups, outermost first.
	public Iterator iterator();

	// Get the sort keys of the whole result: those of the groups, then those of the details.
	public SortingModelInfo getSortingModelInfo();

	// Get and set the sort keys of the detail rows.
	public SortingModelInfo getDetailSortingModelInfo();
	public void applyDetailSortingModelInfo(SortingModelInfo sortingModelInfo) throws F1Exception;
}
