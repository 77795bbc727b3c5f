package com.obvivio.oda;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * The rows of a structured parameter of an Oda 1.x statement. Besides reading them as a result
 * set, rows can be added and their columns set by 1-based index or by name.
 */
public interface IRowSet extends IResultSet
{
	public boolean absolute(int row) throws OdaException;

	public boolean previous() throws OdaException;

	/**
	 * Adds a row and makes it the current one.
	 *
	 * @return the number of the new row
	 */
	public int add() throws OdaException;

	public void clear() throws OdaException;

	public boolean isEmpty() throws OdaException;

	public int size() throws OdaException;

	public void setInt(int index, int value) throws OdaException;

	public void setInt(String columnName, int value) throws OdaException;

	public void setDouble(int index, double value) throws OdaException;

	public void setDouble(String columnName, double value) throws OdaException;

	public void setBigDecimal(int index, BigDecimal value) throws OdaException;

	public void setBigDecimal(String columnName, BigDecimal value) throws OdaException;

	public void setString(int index, String value) throws OdaException;

	public void setString(String columnName, String value) throws OdaException;

	public void setDate(int index, Date value) throws OdaException;

	public void setDate(String columnName, Date value) throws OdaException;

	public void setTime(int index, Time value) throws OdaException;

	public void setTime(String columnName, Time value) throws OdaException;

	public void setTimestamp(int index, Timestamp value) throws OdaException;

	public void setTimestamp(String columnName, Timestamp value) throws OdaException;
}
