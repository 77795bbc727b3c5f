/*
 * Declares the column queries an Oda 1.x driver answers about a result set. Each takes a column
 * number counted from 1 and may fail with this package's OdaException.
 */
package com.obvivio.oda;

/**
 * The columns of an Oda 1.x result set. Columns are numbered from 1.
 */
public interface IResultSetMetaData
{
	public int getColumnCount() throws OdaException;

	public String getColumnName(int columnNumber) throws OdaException;

	public String getColumnLabel(int columnNumber) throws OdaException;

	public int getColumnType(int columnNumber) throws OdaException;

	public String getColumnTypeName(int columnNumber) throws OdaException;

	public int getColumnDisplayLength(int columnNumber) throws OdaException;

	public int getPrecision(int columnNumber) throws OdaException;

	public int getScale(int columnNumber) throws OdaException;

	public int isNullable(int columnNumber) throws OdaException;
}
