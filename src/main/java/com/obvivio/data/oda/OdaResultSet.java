package com.obvivio.data.oda;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * This interface abstracts over a java.sql.ResultSet. This interface is a read-only view
 * of the underlying result set
 */
public interface OdaResultSet
{
	/**
	 * @return the meta data associated with the ObjectRowSet
	 * @throws OdaException MetaData could not be created
	 */
	OdaResultSetMetaData getMetaData() throws OdaException;

	/**
	 * Close ResultSet
	 */
	void close();

	/**
	 * Move the ResultSet pointer to the next row
	 *
	 * @return <code>true</code> if there are more rows; <code>false</code> otherwise
	 * @throws OdaException ResultSet has been closed
	 */
	boolean next() throws OdaException;

	/**
	 * @param p_index one based indexing. 1 refers to first column stored in result set
	 * @return the String or null if value is null
	 * @throws OdaException data could not be returned
	 */
	String getString(int p_index) throws OdaException;

	/**
	 * @param p_index one based indexing. 1 refers to first column stored in result set
	 * @return the integer or zero if value is null
	 * @throws OdaException data could not be returned
	 */
	int getInt(int p_index) throws OdaException;

	/**
	 * @param p_index one based indexing. 1 refers to first column stored in result set
	 * @return the double or zero if value is null
	 * @throws OdaException data could not be returned
	 */
	double getDouble(int p_index) throws OdaException;

	/**
	 * @param p_index one based indexing. 1 refers to first column stored in result set
	 * @return the BigDecimal or null if value is null
	 * @throws OdaException data could not be returned
	 */
	BigDecimal getBigDecimal(int p_index) throws OdaException;

	/**
	 * @param p_index one based indexing. 1 refers to first column stored in result set
	 * @return the Date or null if value is null
	 * @throws OdaException data could not be returned
	 */
	Date getDate(int p_index) throws OdaException;

	/**
	 * @param p_index one based indexing. 1 refers to first column stored in result set
	 * @return the Time or null if value is null
	 * @throws OdaException data could not be returned
	 */
	Time getTime(int p_index) throws OdaException;

	/**
	 * @param p_index one based indexing. 1 refers to first column stored in result set
	 * @return the Timestamp or null if value is null
	 * @throws OdaException data could not be returned
	 */
	Timestamp getTimestamp(int p_index) throws OdaException;

	/**
	 * @return true if the most recent column read is null
	 * @throws OdaException could not be determined
	 */
	boolean wasNull() throws OdaException;
}
