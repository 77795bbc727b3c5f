/*
 * Holds one column's metadata exactly as it was given to the constructor, and each getter returns
 * the stored value. Strings pass through StringHelpers.toEmptyIfPossible on the way in.
 */
package com.f1j.data.jdbc.info;

import com.f1j.util.StringHelpers;

class ColumnInfoImpl implements ColumnInfo
{
	private TableInfo m_tableInfo;
	private String m_name;
	private int m_sqlType;
	private String m_sqlTypeName;
	private int m_sqlPrecision;
	private int m_sqlScale;
	private String m_remarks;
	private boolean m_primaryKey;

	public ColumnInfoImpl(TableInfo tableInfo, String name, int sqlType, String sqlTypeName, int sqlPrecision, int sqlScale, String remarks, boolean primaryKey)
	{
		m_tableInfo = tableInfo;
		m_name = StringHelpers.toEmptyIfPossible(name);
		m_sqlType = sqlType;
		m_sqlTypeName = StringHelpers.toEmptyIfPossible(sqlTypeName);
		m_sqlPrecision = sqlPrecision;
		m_sqlScale = sqlScale;
		m_remarks = StringHelpers.toEmptyIfPossible(remarks);
		m_primaryKey = primaryKey;
	}

	public String getName()
	{
		return m_name;
	}
	
	/**
	 * Joins the owning table's qualified name and this column's name with a dot. The table
	 * reference is not checked in the constructor, so a null table throws a NullPointerException
	 * here.
	 */
	public String getQualifiedName()
	{
		return m_tableInfo.getQualifiedName() + "." + m_name;
	}
	
	public TableInfo getTable()
	{
		return m_tableInfo;
	}
	
	public int getSQLType()
	{
		return m_sqlType;
	}
	
	public String getSQLTypeName()
	{
		return m_sqlTypeName;
	}
	
	public int getSQLPrecision()
	{
		return m_sqlPrecision;
	}
	
	public int getSQLScale()
	{
		return m_sqlScale;
	}
	
	public String getRemarks()
	{
		return m_remarks;
	}
	
	public boolean isPrimaryKey()
	{
		return m_primaryKey;
	}
	
	public String toString() {
		return getName();
		}
}
