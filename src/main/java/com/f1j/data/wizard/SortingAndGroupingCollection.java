package com.f1j.data.wizard;

import com.f1j.data.query.DataQuery;
import com.f1j.data.query.ESortType;
import com.f1j.data.query.GroupingModelInfo;
import com.f1j.data.query.GroupingModelInfoImpl;
import com.f1j.data.query.SortingModelInfo;
import com.f1j.data.query.SortingModelInfoImpl;
import com.f1j.util.F1Exception;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The sorts the report and listing wizards edit: a list of columns, each with its sort type and
 * whether the range groups on it. Columns are known by their qualified names, as the wizards
 * show them. The data set's own sorts are the query sorts: where the sorts chosen begin as the
 * query sorts, leaving a column unsorted keeps the query's order, which the "none" type of that
 * column tells (QueryAscending or QueryDescending instead of None).
 */
public class SortingAndGroupingCollection
{
	/**
	 * A sort: the qualified column, its sort type and whether the range groups on it.
	 */
	public static class SortItem
	{
		private final String m_strColumn;
		private final ESortType m_eSortType;
		private final boolean m_bGroup;

		SortItem(String strColumn, ESortType eSortType, boolean bGroup)
		{
			m_strColumn = strColumn;
			m_eSortType = eSortType;
			m_bGroup = bGroup;
		}

		public String getColumn()
		{
			return m_strColumn;
		}

		public ESortType getSortType()
		{
			return m_eSortType;
		}

		public boolean isGroup()
		{
			return m_bGroup;
		}
	}

	private DataQuery m_query;
	private MetaDataColumnCollection m_collColumns;
	private final List<SortItem> m_sorts = new ArrayList<SortItem>();

	/**
	 * Without columns, the columns of the query are taken.
	 */
	public SortingAndGroupingCollection(DataQuery query, MetaDataColumnCollection columns, boolean bUseCache) throws Exception
	{
		init(query, columns, bUseCache);
	}

	public void init(DataQuery query, MetaDataColumnCollection columns, boolean bUseCache) throws Exception
	{
		m_query = query;
		m_collColumns = columns != null ? columns : new MetaDataColumnCollection(query, bUseCache);
		m_sorts.clear();
	}

	/**
	 * The qualified columns that no sort uses yet, sorted without regard to case.
	 */
	public String[] getAllColumns()
	{
		List<String> columns = new ArrayList<String>(Arrays.asList(m_collColumns.getOrderedQualifiedColumns()));
		for (int i = 0; i < m_sorts.size(); i++)
			columns.remove(m_sorts.get(i).getColumn());
		return columns.toArray(new String[columns.size()]);
	}

	public void clearSortColumns()
	{
		m_sorts.clear();
	}

	public void addSortColumn(String strColumn, ESortType eSortType, boolean bGroup)
	{
		m_sorts.add(new SortItem(strColumn, eSortType, bGroup));
	}

	public SortItem[] getSortItems()
	{
		return m_sorts.toArray(new SortItem[m_sorts.size()]);
	}

	public String[] getSortColumns()
	{
		String[] columns = new String[m_sorts.size()];
		for (int i = 0; i < columns.length; i++)
			columns[i] = m_sorts.get(i).getColumn();
		return columns;
	}

	public String[] getNonQualifiedSortColumns()
	{
		return m_collColumns.getNonQualifiedNames(getSortColumns());
	}

	/**
	 * The fields of the sorts, in sort order, as getSortTypes gives their types.
	 */
	public String[] getNonQualifiedColumns()
	{
		return getNonQualifiedSortColumns();
	}

	public ESortType[] getSortTypes()
	{
		ESortType[] types = new ESortType[m_sorts.size()];
		for (int i = 0; i < types.length; i++)
			types[i] = m_sorts.get(i).getSortType();
		return types;
	}

	public boolean[] getSortGroups()
	{
		boolean[] groups = new boolean[m_sorts.size()];
		for (int i = 0; i < groups.length; i++)
			groups[i] = m_sorts.get(i).isGroup();
		return groups;
	}

	/**
	 * The qualified columns the range groups on, outer group first.
	 */
	public String[] getGroupColumns()
	{
		List<String> columns = new ArrayList<String>();
		for (int i = 0; i < m_sorts.size(); i++)
		{
			if (m_sorts.get(i).isGroup())
				columns.add(m_sorts.get(i).getColumn());
		}
		return columns.toArray(new String[columns.size()]);
	}

	public boolean isGroupsDifferent(String[] strOldGroups)
	{
		return !Arrays.equals(strOldGroups, getGroupColumns());
	}

	/**
	 * Takes the sorts of the sorting model, none of them grouped.
	 */
	public void setSortingModelInfo(SortingModelInfo info)
	{
		m_sorts.clear();
		for (int i = 0; i < info.getSortCount(); i++)
		{
			SortingModelInfo.SortInfo sort = info.getSortInfo(i);
			addSortColumn(m_collColumns.getQualifiedColumn(sort.getKey()), sort.getSortType(), false);
		}
	}

	/**
	 * Puts the sorts into the sorting model, in place of the ones it had.
	 */
	public void getSortingModelInfo(SortingModelInfo info)
	{
		info.clear();
		String[] fields = getNonQualifiedSortColumns();
		for (int i = 0; i < fields.length; i++)
			info.add(fields[i], m_sorts.get(i).getSortType());
	}

	/**
	 * Takes the groups of the grouping model, each sorted as its group is, then its detail
	 * sorts.
	 */
	public void setGroupingModelInfo(GroupingModelInfo info)
	{
		m_sorts.clear();
		for (int i = 0; i < info.getGroupCount(); i++)
		{
			GroupingModelInfo.GroupInfo group = info.getGroupInfo(i);
			SortingModelInfo.SortInfo sort = group.getSortInfo();
			addSortColumn(m_collColumns.getQualifiedColumn(group.getKeyName()),
				sort == null ? ESortType.None : sort.getSortType(), true);
		}
		SortingModelInfo details = info.getDetailSortingModelInfo();
		for (int i = 0; details != null && i < details.getSortCount(); i++)
		{
			SortingModelInfo.SortInfo sort = details.getSortInfo(i);
			addSortColumn(m_collColumns.getQualifiedColumn(sort.getKey()), sort.getSortType(), false);
		}
	}

	/**
	 * Puts the sorts into the grouping model: the grouped ones as its groups, which keep their
	 * names where the model grouped on the same field, the others as its detail sorts.
	 */
	public void getGroupingModelInfo(GroupingModelInfo info) throws F1Exception
	{
		GroupingModelInfoImpl result = new GroupingModelInfoImpl();
		SortingModelInfo details = new SortingModelInfoImpl();
		String[] fields = getNonQualifiedSortColumns();
		for (int i = 0; i < fields.length; i++)
		{
			SortItem item = m_sorts.get(i);
			if (!item.isGroup())
			{
				details.add(fields[i], item.getSortType());
				continue;
			}
			GroupingModelInfoImpl.GroupInfoImpl group = new GroupingModelInfoImpl.GroupInfoImpl();
			group.setName(fields[i]);
			for (int j = 0; j < info.getGroupCount(); j++)
			{
				if (fields[i].equals(info.getGroupInfo(j).getKeyName()))
				{
					group.setName(info.getGroupInfo(j).getName());
					break;
				}
			}
			group.setKeyName(fields[i]);
			group.setSortInfo(new SortingModelInfoImpl.SortInfoImpl(fields[i], item.getSortType()));
			result.add(group);
		}
		result.applyDetailSortingModelInfo(details);
		info.set(result);
	}

	/*
	 * The sorts of the data set, or null.
	 */
	private SortingModelInfo getQuerySorts()
	{
		if (m_query == null || m_query.getSortingModelInfoModifier() == null)
			return null;
		return m_query.getSortingModelInfoModifier().getSortingModelInfo();
	}

	public boolean doesHaveQuerySorts()
	{
		SortingModelInfo querySorts = getQuerySorts();
		return querySorts != null && querySorts.getSortCount() > 0;
	}

	/*
	 * The type that keeps the order of the query sort.
	 */
	private static ESortType getQueryType(SortingModelInfo.SortInfo sort)
	{
		return sort.getSortType().isDescending() ? ESortType.QueryDescending : ESortType.QueryAscending;
	}

	/**
	 * The "none" type of a single sort on the column.
	 */
	public ESortType getNoneType(String strColumn)
	{
		return getNoneType(new String[] {strColumn}, new ESortType[] {ESortType.None}, 0);
	}

	/**
	 * The "none" type of the sort at nRow of the given columns and types: the query's order
	 * holds there when the sorts before it are the query sorts before it, each unsorted or
	 * sorted the query's way, and its column is the query sort's at that place.
	 */
	public ESortType getNoneType(String[] strColumns, ESortType[] eTypes, int nRow)
	{
		SortingModelInfo querySorts = getQuerySorts();
		if (querySorts == null || nRow >= querySorts.getSortCount() || nRow >= strColumns.length)
			return ESortType.None;
		for (int i = 0; i <= nRow; i++)
		{
			SortingModelInfo.SortInfo sort = querySorts.getSortInfo(i);
			if (!sort.getKey().equals(m_collColumns.getNonQualifiedColumn(strColumns[i])))
				return ESortType.None;
			if (i < nRow && !eTypes[i].isNoSort() && eTypes[i].isDescending() != sort.getSortType().isDescending())
				return ESortType.None;
		}
		return getQueryType(querySorts.getSortInfo(nRow));
	}

	/**
	 * The types with each unsorted one set to the "none" type of its place.
	 */
	public ESortType[] fixupTypes(String[] strColumns, ESortType[] eTypes)
	{
		ESortType[] types = new ESortType[eTypes.length];
		for (int i = 0; i < types.length; i++)
			types[i] = eTypes[i].isNoSort() ? getNoneType(strColumns, eTypes, i) : eTypes[i];
		return types;
	}
}
