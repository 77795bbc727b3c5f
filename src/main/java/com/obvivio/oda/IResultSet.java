package com.obvivio.oda;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * The rows an Oda 1.x query gives. Columns are read by 1-based index from the current row.
 */
public interface IResultSet
{
	public IResultSetMetaData getMetaData() throws OdaException;

	public void close() throws OdaException;

	/**
	 * Moves to the next row.
	 *
	 * @return false once no row is left
	 */
	public boolean next() throws OdaException;

	public String getString(int column) throws OdaException;

	public int getInt(int column) throws OdaException;

	public double getDouble(int column) throws OdaException;

	public BigDecimal getBigDecimal(int column) throws OdaException;

	public Date getDate(int column) throws OdaException;

	public Time getTime(int column) throws OdaException;

	public Timestamp getTimestamp(int column) throws OdaException;

	/**
	 * @return true if the last column read held null
	 */
	public boolean wasNull() throws OdaException;
}
