package com.obvivio.data.jdbc;

import com.obvivio.data.sql.SqlName;
import com.obvivio.util.Collections;

import java.util.Iterator;

/**
 * A column definition: its name and its SQL type, such as VARCHAR(40).
 */
public class ColumnInfo
{
	final SqlName m_name;
	final String m_sqlType;

	public ColumnInfo(SqlName name, String sqlType)
	{
		m_name = name;
		m_sqlType = sqlType;
	}

	public SqlName getSqlName()
	{
		return m_name;
	}

	/**
	 * The column definition as CREATE TABLE takes it, e.g. ID VARCHAR(40).
	 */
	public String toString()
	{
		return m_name.getIdentifier() + ' ' + m_sqlType;
	}

	/**
	 * @param columnInfos Iterator of ColumnInfo objects.
	 * @return Iterator of the columns' SqlNames, in the same order.
	 */
	public static Iterator getColumnSqlNames(Iterator columnInfos)
	{
		return Collections.collect(columnInfos, new Collections.Collector()
		{
			public Object collect(Object element)
			{
				return ((ColumnInfo)element).getSqlName();
			}
		});
	}
}
