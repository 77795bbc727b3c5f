package com.obvivio.data.oda;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * This interface provides read/write access to the contents of an
 * OdaParameterRowSet. Since the ResultSet also implements read
 * access to an underlying RowSet, this interface extends that
 * ResultSet
 *
 */
public interface OdaParameterRowSet extends OdaResultSet
{
	/**
	 * Move the row pointer to a specific row. 1 refers to the first row and the last row is size
	 *
	 * @param p_index the row number
	 * @return <code>true</code> if cursor moved successfully; <code>false</code> otherwise
	 * @throws OdaException cursor could not be moved
	 */
	boolean absolute(int p_index) throws OdaException;

	/**
	 * Move the row pointer to the previous row.
	 *
	 * @return <code>true</code> if cursor moved successfully; <code>false</code> otherwise
	 * @throws OdaException cursor could not be moved
	 */
	boolean previous() throws OdaException;

	/**
	 * Add a new row to ObjectRowSet and return the index of the new row. The index will be |1...size()|
	 *
	 * @return the index of the new row
	 * @throws OdaException new row could not be added
	 */
	int add() throws OdaException;

	/**
	 * Clear all rows from list
	 *
	 * @throws OdaException rows could not be cleared
	 */
	void clear() throws OdaException;

	/**
	 * @return <code>true</code> if list is empty; <code>false</code> otherwise
	 * @throws OdaException size could not be determined
	 */
	boolean isEmpty() throws OdaException;

	/**
	 * @return number of rows in list
	 * @throws OdaException size could not be determined
	 */
	int size() throws OdaException;

	/**
	 * Set an integer at a specific position
	 *
	 * @param p_index one based indexing. 1 refers to first value stored in object
	 * @param p_val value to set
	 * @throws OdaException value could not be set
	 */
	void setInt(int p_index, int p_val) throws OdaException;

	/**
	 * Set an integer with a specific name
	 *
	 * @param p_name the name of the column whose data we're setting
	 * @param p_val the value to set
	 * @throws OdaException value could not be set
	 */
	void setInt(String p_name, int p_val) throws OdaException;

	/**
	 * Set a double at a specific position
	 *
	 * @param p_index one based indexing. 1 refers to first value stored in object
	 * @param p_val value to set
	 * @throws OdaException value could not be set
	 */
	void setDouble(int p_index, double p_val) throws OdaException;

	/**
	 * Set a double with a specific name
	 *
	 * @param p_name the name of the column whose data we're setting
	 * @param p_val the value to set
	 * @throws OdaException value could not be set
	 */
	void setDouble(String p_name, double p_val) throws OdaException;

	/**
	 * Set a BigDecimal in a specific position
	 *
	 * @param p_index one based indexing. 1 refers to first value stored in object
	 * @param p_val value to set
	 * @throws OdaException value could not be set
	 */
	void setBigDecimal(int p_index, BigDecimal p_val) throws OdaException;

	/**
	 * Set a BigDecimal with a specific name
	 *
	 * @param p_name the name of the column whose data we're setting
	 * @param p_val the value to set
	 * @throws OdaException value could not be set
	 */
	void setBigDecimal(String p_name, BigDecimal p_val) throws OdaException;

	/**
	 * Set a String in a specific position
	 *
	 * @param p_index one based indexing. 1 refers to first value stored in object
	 * @param p_val value to set
	 * @throws OdaException value could not be set
	 */
	void setString(int p_index, String p_val) throws OdaException;

	/**
	 * Set a String with a specific name
	 *
	 * @param p_name the name of the column whose data we're setting
	 * @param p_val the value to set
	 * @throws OdaException value could not be set
	 */
	void setString(String p_name, String p_val) throws OdaException;

	/**
	 * Set a Date in a specific position
	 *
	 * @param p_index one based indexing. 1 refers to first value stored in object
	 * @param p_val value to set
	 * @throws OdaException value could not be set
	 */
	void setDate(int p_index, Date p_val) throws OdaException;

	/**
	 * Set a Date with a specific name
	 *
	 * @param p_name the name of the column whose data we're setting
	 * @param p_val the value to set
	 * @throws OdaException value could not be set
	 */
	void setDate(String p_name, Date p_val) throws OdaException;

	/**
	 * Set a Time in a specific position
	 *
	 * @param p_index one based indexing. 1 refers to first value stored in object
	 * @param p_val value to set
	 * @throws OdaException value could not be set
	 */
	void setTime(int p_index, Time p_val) throws OdaException;

	/**
	 * Set a Time with a specific name
	 *
	 * @param p_name the name of the column whose data we're setting
	 * @param p_val the value to set
	 * @throws OdaException value could not be set
	 */
	void setTime(String p_name, Time p_val) throws OdaException;

	/**
	 * Set a Timestamp in a specific position
	 *
	 * @param p_index one based indexing. 1 refers to first value stored in object
	 * @param p_val value to set
	 * @throws OdaException value could not be set
	 */
	void setTimestamp(int p_index, Timestamp p_val) throws OdaException;

	/**
	 * Set a Timestamp with a specific name
	 *
	 * @param p_name the name of the column whose data we're setting
	 * @param p_val the value to set
	 * @throws OdaException value could not be set
	 */
	void setTimestamp(String p_name, Timestamp p_val) throws OdaException;
}
