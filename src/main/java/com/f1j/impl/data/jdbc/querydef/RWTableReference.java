/*
 * Describes a table in a query by catalog, schema, name, alias and type, holds its columns, lets
 * callers add a column with JDBC metadata or look one up by name, and tracks a validity flag.
 */
package com.f1j.impl.data.jdbc.querydef;

import com.f1j.data.jdbc.querydef.ETableType;

import java.util.List;

public interface RWTableReference {
	public String getCatalog();
	public String getSchema();
	public String getName();
	public String getAlias();
	public ETableType getType();
	public List<RWColumnReference> getColumns();
	public RWColumnReference addColumn(String name, int sqlType, String typeName, 
			   int size, int decimalDigits, String remarks, boolean primaryKey, int ordinal, boolean alwaysValid);
	public boolean isValid();
	public void setValid(boolean isValid);
	public RWColumnReference findColumn(String columnName)
		throws IllegalArgumentException;
}
