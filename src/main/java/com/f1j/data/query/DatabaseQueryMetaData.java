package com.f1j.data.query;

import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

/**
 * Metadata of a database query's result set. Its fields are DatabaseQueryFields and its groups
 * DatabaseQueryGroups; the query sets both arrays directly.
 */
public class DatabaseQueryMetaData extends QueryMetaDataImpl
{
	public DatabaseQueryMetaData()
	{
	}

	public DatabaseQueryMetaData(DatabaseQueryField[] fields, DatabaseQueryGroup[] groups)
	{
		super(fields, groups);
	}

	protected DatabaseQueryMetaData(DatabaseQueryMetaData source, CopyInfo copyInfo)
	{
		super(source, copyInfo);
	}

	public Mutable sharedNewInstance(CopyInfo copyInfo)
	{
		return new DatabaseQueryMetaData(this, copyInfo);
	}

	// Get the fields, or null when there are none yet.
	public DatabaseQueryField[] getDBFields()
	{
		return (DatabaseQueryField[])m_fields;
	}

	/**
	 * Groups the fields on the given columns (1 based, in priority order) in place of the groups
	 * they had: group i is column columns[i] and holds only that column. No column is taken as a
	 * unique key. Null or no columns leave the fields ungrouped.
	 */
	public void resetGrouping(int[] columns)
	{
		final DatabaseQueryField[] fields = getDBFields();
		m_groups = null;
		if (fields == null)
			return;
		for (int i = 0; i < fields.length; i++)
			fields[i].setGroup(kNoGroup);
		if (columns == null || columns.length == 0)
			return;
		final DatabaseQueryGroup[] groups = new DatabaseQueryGroup[columns.length];
		for (int g = 0; g < columns.length; g++)
		{
			final int ix = columns[g] - 1;
			groups[g] = new DatabaseQueryGroup(fields[ix].getName(), fields[ix].getTableName(),
											   fields[ix].getColumnName(), fields[ix].getColumnLabel(),
											   false, ix);
			fields[ix].setGroup(g);
		}
		m_groups = groups;
	}
}
