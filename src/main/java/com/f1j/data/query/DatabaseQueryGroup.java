package com.f1j.data.query;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.SharedObj;

/**
 * A group of a database query: the column it groups on, its table, and whether the column is a
 * unique key of that table.
 */
public class DatabaseQueryGroup extends SharedObj implements QueryGroup
{
	public DatabaseQueryGroup(String name, String tableName, String columnName, String columnLabel,
							  boolean isUnique, int columnIndex)
	{
		m_name = name;
		m_tableName = tableName;
		m_columnName = columnName;
		m_columnLabel = columnLabel;
		m_isUnique = isUnique;
		m_columnIndex = columnIndex;
	}

	protected DatabaseQueryGroup(DatabaseQueryGroup src, CopyInfo copyInfo)
	{
		super(src, copyInfo);
	}

	public String getName()
	{
		return m_name;
	}

	// The field of the group is the column it groups on.
	public int getFieldIndex()
	{
		return m_columnIndex;
	}

	public int getColumnIndex()
	{
		return m_columnIndex;
	}

	public String getTableName()
	{
		return m_tableName;
	}

	public boolean isUnique()
	{
		return m_isUnique;
	}

	public Mutable sharedNewInstance(CopyInfo copyInfo)
	{
		return new DatabaseQueryGroup(this, copyInfo);
	}

	public void sharedCopy(Const src, CopyInfo copyInfo)
	{
		final DatabaseQueryGroup other = (DatabaseQueryGroup)src;
		m_name = other.m_name;
		m_tableName = other.m_tableName;
		m_columnName = other.m_columnName;
		m_columnLabel = other.m_columnLabel;
		m_isUnique = other.m_isUnique;
		m_columnIndex = other.m_columnIndex;
		super.sharedCopy(src, copyInfo);
	}

	private String m_name;
	private String m_tableName;
	private String m_columnName;
	private String m_columnLabel;
	private boolean m_isUnique;
	private int m_columnIndex;
}
