package com.f1j.data.wizard;

import com.f1j.data.query.DataQuery;
import com.f1j.data.query.QueryMetaData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The columns of a data query, as the report and listing wizards offer them: each field of the
 * query's metadata, known by its name (the non-qualified column, which grouping and sorting
 * models keep) and shown by its qualified name, such as "ORDERS.AMOUNT".
 */
public class MetaDataColumnCollection
{
	/**
	 * A column: the field's name, its qualified name, which it shows as, and its field type.
	 */
	public static class Column
	{
		private final String m_field;
		private final String m_qualified;
		private final int m_type;

		Column(String field, String qualified, int type)
		{
			m_field = field;
			m_qualified = qualified;
			m_type = type;
		}

		public String getField()
		{
			return m_field;
		}


		/**
		 * Returns the field type of the query's metadata (QueryMetaData.kType...).
		 */
		public int getType()
		{
			return m_type;
		}

		public String toString()
		{
			return m_qualified;
		}
	}

	private Column[] m_columns = new Column[0];

	/**
	 * Takes the columns of the query's metadata; with bUseCache, the metadata the query keeps,
	 * else metadata fetched anew.
	 */
	public MetaDataColumnCollection(DataQuery query, boolean bUseCache) throws Exception
	{
		setMetaData(query, bUseCache);
	}

	/**
	 * Takes the columns of the query's metadata instead of the ones it had; no query, no
	 * columns.
	 */
	public void setMetaData(DataQuery query, boolean bUseCache) throws Exception
	{
		QueryMetaData metaData = query == null ? null : query.getMetaData(bUseCache);
		int count = metaData == null ? 0 : metaData.getFieldCount();
		Column[] columns = new Column[count];
		for (int i = 0; i < count; i++)
		{
			String field = metaData.getFieldName(i);
			String qualified = metaData.getQualifiedFieldName(i);
			columns[i] = new Column(field, qualified == null || qualified.length() == 0 ? field : qualified,
				metaData.getFieldType(i));
		}
		m_columns = columns;
	}

	/**
	 * Returns the columns in the order of the metadata.
	 */
	public Column[] getColumns()
	{
		return m_columns.clone();
	}

	/**
	 * Returns the qualified names of the columns, sorted without regard to case.
	 */
	public String[] getOrderedQualifiedColumns()
	{
		String[] names = new String[m_columns.length];
		for (int i = 0; i < names.length; i++)
			names[i] = m_columns[i].m_qualified;
		Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
		return names;
	}

	/**
	 * Returns the qualified name of the field; a name that is no field is returned as it is.
	 */
	public String getQualifiedColumn(String field)
	{
		for (int i = 0; i < m_columns.length; i++)
		{
			if (m_columns[i].m_field.equals(field))
				return m_columns[i].m_qualified;
		}
		return field;
	}

	/**
	 * Returns the field a qualified name shows; a name that shows no field is returned as it
	 * is.
	 */
	public String getNonQualifiedColumn(String qualified)
	{
		for (int i = 0; i < m_columns.length; i++)
		{
			if (m_columns[i].m_qualified.equals(qualified))
				return m_columns[i].m_field;
		}
		return qualified;
	}

	/**
	 * Returns the fields the qualified names show, in their order; null for null.
	 */
	public String[] getNonQualifiedNames(String[] qualified)
	{
		if (qualified == null)
			return null;
		List<String> names = new ArrayList<String>(qualified.length);
		for (int i = 0; i < qualified.length; i++)
			names.add(getNonQualifiedColumn(qualified[i]));
		return names.toArray(new String[names.size()]);
	}
}
