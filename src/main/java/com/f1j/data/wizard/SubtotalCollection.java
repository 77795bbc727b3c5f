package com.f1j.data.wizard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The subtotals the report and listing wizards edit: for detail fields, a summary function
 * (an index into the wizards' list of functions) and the format of its result, and whether
 * the groups and the whole range get summary rows.
 */
public class SubtotalCollection
{
	private MetaDataColumnCollection m_collColumns;
	private FieldCollection m_collFields;
	private final List<String> m_columns = new ArrayList<String>();
	private final List<Integer> m_functions = new ArrayList<Integer>();
	private final List<String> m_formats = new ArrayList<String>();
	private boolean m_bSubtotalDetail = true;
	private boolean m_bSubtotalGrand = true;

	public SubtotalCollection(MetaDataColumnCollection columns, FieldCollection fields, SortingAndGroupingCollection sortAndGroups)
	{
		init(columns, fields, sortAndGroups);
	}

	/**
	 * Takes new columns and fields; the subtotals of columns that are no longer detail fields
	 * are dropped.
	 */
	public void init(MetaDataColumnCollection columns, FieldCollection fields, SortingAndGroupingCollection sortAndGroups)
	{
		m_collColumns = columns;
		m_collFields = fields;
		List<String> available = Arrays.asList(getAvailableSubtotalColumns());
		for (int i = m_columns.size() - 1; i >= 0; i--)
		{
			if (!available.contains(m_columns.get(i)))
			{
				m_columns.remove(i);
				m_functions.remove(i);
				m_formats.remove(i);
			}
		}
	}

	/**
	 * The columns that may have a subtotal: the detail fields.
	 */
	public String[] getAvailableSubtotalColumns()
	{
		return m_collFields.getFields();
	}

	public void clearSubtotalColumns()
	{
		m_columns.clear();
		m_functions.clear();
		m_formats.clear();
	}

	public void addSubtotalColumn(String strColumn, int nFunction, String strFormat)
	{
		m_columns.add(strColumn);
		m_functions.add(Integer.valueOf(nFunction));
		m_formats.add(strFormat);
	}

	/**
	 * The function of the column's subtotal, or -1 if it has none.
	 */
	public int getSubTotalFunction(String strColumn)
	{
		int index = m_columns.indexOf(strColumn);
		return index < 0 ? -1 : m_functions.get(index).intValue();
	}

	/**
	 * The format of the column's subtotal, or null.
	 */
	public String getSubTotalFormat(String strColumn)
	{
		int index = m_columns.indexOf(strColumn);
		return index < 0 ? null : m_formats.get(index);
	}

	public String[] getSubtotalColumns()
	{
		return m_columns.toArray(new String[m_columns.size()]);
	}

	public String[] getNonQualifiedSubtotalColumns()
	{
		return m_collColumns.getNonQualifiedNames(getSubtotalColumns());
	}

	public int[] getSubtotalFunctions()
	{
		int[] functions = new int[m_functions.size()];
		for (int i = 0; i < functions.length; i++)
			functions[i] = m_functions.get(i).intValue();
		return functions;
	}

	public String[] getSubtotalFormats()
	{
		return m_formats.toArray(new String[m_formats.size()]);
	}

	/**
	 * Whether each group gets a summary row, and not only the whole range.
	 */
	public boolean isSubtotalDetail()
	{
		return m_bSubtotalDetail;
	}

	public void setSubtotalDetail(boolean bDetail)
	{
		m_bSubtotalDetail = bDetail;
	}

	public void setSubtotalGrand(boolean bGrand)
	{
		m_bSubtotalGrand = bGrand;
	}
}
