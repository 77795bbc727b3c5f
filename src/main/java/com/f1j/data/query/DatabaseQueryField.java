/*
 * Describes one result-set column of a database query. It keeps the column's table, column and
 * label alongside the name, SQL type, sizes and group held by the superclass. It also passes the
 * superclass a second name built by qualify from the name, table and column.
 */
package com.f1j.data.query;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

/**
 * A field of a database query's result set, with the table and column it comes from. Its
 * qualified name is table.column when the table is known.
 */
public class DatabaseQueryField extends QueryFieldImpl
{
	public DatabaseQueryField(String name, String tableName, String columnName, String columnLabel,
							  String schemaName, String catalogName, int sqlType, long sqlSize,
							  int sqlPrecision, int sqlScale, int group)
	{
		super(name, qualify(name, tableName, columnName), sqlType, sqlSize, sqlPrecision, sqlScale, group);
		m_tableName = tableName;
		m_columnName = columnName;
		m_columnLabel = columnLabel;
	}

	protected DatabaseQueryField(DatabaseQueryField src, CopyInfo copyInfo)
	{
		super(src, copyInfo);
	}

	/**
	 * Builds the second name. A null or empty column gives the name itself, and a column without a
	 * table gives the column alone. Otherwise it gives table.column, so table orders and column id
	 * give orders.id.
	 */
	private static String qualify(String name, String tableName, String columnName)
	{
		if (columnName == null || columnName.length() == 0)
			return name;
		if (tableName == null || tableName.length() == 0)
			return columnName;
		return tableName + '.' + columnName;
	}

	public String getTableName()
	{
		return m_tableName;
	}

	public String getColumnName()
	{
		return m_columnName;
	}

	public String getColumnLabel()
	{
		return m_columnLabel;
	}

	public Mutable sharedNewInstance(CopyInfo copyInfo)
	{
		return new DatabaseQueryField(this, copyInfo);
	}

	/**
	 * src is cast, so it must be a DatabaseQueryField or a ClassCastException is thrown. The three
	 * column strings are copied here and the rest is left to the superclass.
	 */
	public void sharedCopy(Const src, CopyInfo copyInfo)
	{
		final DatabaseQueryField other = (DatabaseQueryField)src;
		m_tableName = other.m_tableName;
		m_columnName = other.m_columnName;
		m_columnLabel = other.m_columnLabel;
		super.sharedCopy(src, copyInfo);
	}

	private String m_tableName;
	private String m_columnName;
	private String m_columnLabel;
}
