/*
 * Holds a query's grouping as a list of group copies, outermost first, plus one detail sort model
 * that is set in place and never replaced. Groups come in only through add, set, copy or the
 * copying constructor, and each is stored as a fresh GroupInfoImpl copy, not as the caller's
 * object. getSortingModelInfo joins the keys of all groups and then the detail keys into a new
 * model, and compare uses that joined model once group counts match.
 */
package com.f1j.data.query;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.InvalidNameException;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Groups held in a list, with the sort keys of the detail rows. Group names are unique.
 */
public class GroupingModelInfoImpl extends Obj implements GroupingModelInfo
{
	/**
	 * One group. A new group has no name and no field, and sorts its groups ascending.
	 */
	public static class GroupInfoImpl extends Obj implements GroupInfo
	{
		private String m_name;
		private String m_keyName;
		/**
		 * Final, so setSortInfo and set write values into this one object and never keep a
		 * reference to the caller's sort info.
		 */
		private final SortingModelInfo.SortInfo m_sortInfo = new SortingModelInfoImpl.SortInfoImpl();

		public GroupInfoImpl()
		{
		}

		// A copy of \a info.
		public GroupInfoImpl(GroupInfo info)
		{
			set(info);
		}

		public Mutable newInstance(CopyInfo copyInfo)
		{
			// Returns an empty grouping; its contents come only through copy or set.
			return new GroupInfoImpl();
		}

		public void copy(Const src, CopyInfo copyInfo)
		{
			set((GroupInfo)src);
			super.copy(src, copyInfo);
		}

		private void set(GroupInfo info)
		{
			m_name = info.getName();
			m_keyName = info.getKeyName();
			m_sortInfo.set(info.getSortInfo());
		}

		public String getName()
		{
			return m_name;
		}

		public void setName(String name)
		{
			m_name = name;
		}

		public String getKeyName()
		{
			return m_keyName;
		}

		public void setKeyName(String keyName)
		{
			m_keyName = keyName;
		}

		public SortingModelInfo.SortInfo getSortInfo()
		{
			return m_sortInfo;
		}

		public void setSortInfo(SortingModelInfo.SortInfo sortInfo)
		{
			m_sortInfo.set(sortInfo);
		}
	}

	private final ArrayList<GroupInfo> m_groups = new ArrayList<GroupInfo>();
	private final SortingModelInfo m_detailSortingModelInfo = new SortingModelInfoImpl();

	public GroupingModelInfoImpl()
	{
	}

	// A copy of \a info; null gives no groups and no detail sort keys.
	public GroupingModelInfoImpl(GroupingModelInfo info)
	{
		// With null the groups stay empty, as the default constructor leaves them.
		if (info != null)
			setInfo(info);
	}

	public Mutable newInstance(CopyInfo copyInfo)
	{
		return new GroupingModelInfoImpl();
	}

	public void copy(Const src, CopyInfo copyInfo)
	{
		setInfo((GroupingModelInfo)src);
		super.copy(src, copyInfo);
	}

	public void get(GroupingModelInfo info) throws com.f1j.util.F1Exception
	{
		info.set(this);
	}

	public void set(GroupingModelInfo info)
	{
		setInfo(info);
	}

	private void setInfo(GroupingModelInfo info)
	{
		// Needed because the next step clears m_groups; without it, setting a grouping to itself
		// would empty it before reading it.
		if (info == this)
			return;
		m_groups.clear();
		final int count = info.getGroupCount();
		for (int i = 0; i < count; i++)
			m_groups.add(new GroupInfoImpl(info.getGroupInfo(i)));
		m_detailSortingModelInfo.set(info.getDetailSortingModelInfo());
	}

	public void add(GroupInfo groupInfo) throws InvalidNameException
	{
		for (int i = 0; i < m_groups.size(); i++)
		{
			final String name = m_groups.get(i).getName();
			// A group with a null name never clashes: an existing null is skipped, and
			// equals(null) is false for a new null name.
			if (name != null && name.equals(groupInfo.getName()))
				throw new InvalidNameException();
		}
		// Stores a copy, so later changes to the argument do not reach this grouping.
		m_groups.add(new GroupInfoImpl(groupInfo));
	}

	public int getGroupCount()
	{
		return m_groups.size();
	}

	public GroupInfo getGroupInfo(int i)
	{
		// Returns the stored group itself, so changes made to it change this grouping.
		return m_groups.get(i);
	}

	public Iterator iterator()
	{
		// The iterator's remove throws UnsupportedOperationException, so groups cannot be dropped
		// through it.
		return Collections.unmodifiableList(m_groups).iterator();
	}

	public SortingModelInfo getSortingModelInfo()
	{
		// A new model on each call, so changing it leaves this grouping alone. For groups on keys
		// A and B with detail keys C, the result is A, B, C.
		final SortingModelInfo result = new SortingModelInfoImpl();
		for (int i = 0; i < m_groups.size(); i++)
			result.add(m_groups.get(i).getSortInfo());
		result.add(m_detailSortingModelInfo);
		return result;
	}

	public SortingModelInfo getDetailSortingModelInfo()
	{
		return m_detailSortingModelInfo;
	}

	public void applyDetailSortingModelInfo(SortingModelInfo sortingModelInfo)
	{
		m_detailSortingModelInfo.set(sortingModelInfo);
	}

	// Orders by the number of groups, then by the sort keys of the whole.
	public int compare(Const other)
	{
		final GroupingModelInfo info = (GroupingModelInfo)other;
		// Group counts are never negative, so the difference cannot overflow. For 2 groups against
		// 3 the result is -1, and no keys are compared.
		final int result = getGroupCount() - info.getGroupCount();
		return result != 0 ? result : getSortingModelInfo().compare(info.getSortingModelInfo());
	}
}
