package com.f1j.data.wizard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The detail fields the report and listing wizards show: qualified columns of the query, in
 * the order chosen. The columns the range groups on are shown by their groups, so they are
 * neither offered nor shown as detail fields.
 */
public class FieldCollection
{
	private MetaDataColumnCollection m_collColumns;
	private SortingAndGroupingCollection m_collSortAndGroups;
	private final List<String> m_fields = new ArrayList<String>();

	public FieldCollection(MetaDataColumnCollection columns, SortingAndGroupingCollection sortAndGroups)
	{
		init(columns, sortAndGroups);
	}

	/**
	 * Takes new columns; the fields chosen that are still columns stay.
	 */
	public void init(MetaDataColumnCollection columns, SortingAndGroupingCollection sortAndGroups)
	{
		m_collColumns = columns;
		m_collSortAndGroups = sortAndGroups;
		m_fields.retainAll(Arrays.asList(columns.getOrderedQualifiedColumns()));
	}

	/*
	 * The names less the columns the range groups on.
	 */
	private String[] withoutGroups(List<String> names)
	{
		List<String> result = new ArrayList<String>(names);
		result.removeAll(Arrays.asList(m_collSortAndGroups.getGroupColumns()));
		return result.toArray(new String[result.size()]);
	}

	/**
	 * The columns that may be detail fields, sorted without regard to case.
	 */
	public String[] getAllColumns()
	{
		return withoutGroups(Arrays.asList(m_collColumns.getOrderedQualifiedColumns()));
	}

	public String[] getFields()
	{
		return withoutGroups(m_fields);
	}

	public void setFields(String[] fields)
	{
		m_fields.clear();
		if (fields != null)
			m_fields.addAll(Arrays.asList(fields));
	}

	public String[] getNonQualifiedFields()
	{
		return m_collColumns.getNonQualifiedNames(getFields());
	}
}
