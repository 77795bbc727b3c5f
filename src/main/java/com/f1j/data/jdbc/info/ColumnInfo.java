package com.f1j.data.jdbc.info;

/**
 * A ColumnInfo contains information about a column of a table in a datasource.
 */
public interface ColumnInfo
{
	/**
	 * Returns the name of the column. Cannot be null.
	 * @return the name of the column. Cannot be null.
	 */
	String getName();

	/**
	 * Returns the fully-qualified name of the column. Cannot be null.
	 * @return the fully-qualified name of the column. Cannot be null.
	 */
	String getQualifiedName();

	/**
	 * Returns the TableInfo object containing the column.
	 * @return the TableInfo object containing the column.
	 */
	TableInfo getTable();

	/**
	 * Returns the SQL type of the column.
	 * @return the SQL type of the column.
	 */
	int getSQLType();

	/**
	 * Returns the SQL type name of the column.
	 * @return the SQL type name of the column.
	 */
	String getSQLTypeName();

	/**
	 * Returns the SQL precision of the column (used for column length on char columns, and column precision on decimal columns).
	 * @return the SQL precision of the column (used for column length on char columns, and column precision on decimal columns).
	 */
	int getSQLPrecision();

	/**
	 * Returns the SQL scale of the column (used for decimal columns).
	 * @return the SQL scale of the column (used for decimal columns).
	 */
	int getSQLScale();

	/**
	 * Returns a description of this column. Cannot be null.
	 * @return a description of this column. Cannot be null.
	 */
	String getRemarks();

	/**
	 * Returns true if this column is a primary key of its table.
	 * @return true if this column is a primary key of its table.
	 */
	boolean isPrimaryKey();
}
