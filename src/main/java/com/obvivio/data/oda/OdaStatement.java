package com.obvivio.data.oda;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Properties;

/**
 * This interface defines member functions that must be implemented by all classes wrapping a Oda 1.x or 3.x object
 * that is used to execute a query. It contains abstractions over functionality of both versions
 */
public interface OdaStatement
{
	/**
	 * Prepare statement if necessary
	 * @param p_queryText text used to prepare OdaStatement. May contain positional or named parameters
	 * @throws OdaException statement preparation failed
	 */
	void prepare(String p_queryText) throws OdaException;

	/**
	 * Executes the prepared query text. Any values previously set on this OdaStatement through the
	 * setXXX functions are set on the underlying statement
	 * @return <code>true</code> if query result set is available; <code>false</code> otherwise.
	 * @throws OdaException query execution failed
	 */
	boolean execute() throws OdaException;

	/**
	 * Execute a query and return the result set
	 * @return an OdaResultSet for the query
	 * @throws OdaException query execution failed
	 */
	OdaResultSet executeQuery() throws OdaException;

	/**
	 * Get the ResultSet at the current cursor
	 * @return the next result set
	 * @throws OdaException ResultSet could not be created
	 */
	OdaResultSet getResultSet() throws OdaException;

	/**
	 * Returns the named result set value at the current cursor
	 * @param p_name name of result set
	 * @return result set
	 * @throws OdaException ResultSet could not be created
	 */
	OdaResultSet getResultSet(String p_name) throws OdaException;

	/**
	 * Apply property info for query
	 * @param p_properties property info for query
	 * @throws OdaException property info could not be set
	 */
	void setPropertyInfo(Properties p_properties) throws OdaException;

	/**
	 * Sets a statement property
	 * @param p_name property name
	 * @param p_val property value
	 * @throws OdaException property could not be set
	 */
	void setProperty(String p_name, String p_val) throws OdaException;

	/**
	 * close statement
	 */
	void close();

	//Result Parameter Access

	/**
	 * @param p_name positional parameter name
	 * @return the String stored at the parameter with the specified name in the result set
	 * @throws OdaException value could not be returned
	 */
	String getString(String p_name) throws OdaException;

	/**
	 * @param p_index one based index. 1 indicates that the first ? in the prepared statement
	 * will return its value
	 * @return the String stored at that parameter
	 * @throws OdaException value could not be returned
	 */
	String getString(int p_index) throws OdaException;

	/**
	 * @param p_name positional parameter name
	 * @return the int stored at the parameter with the specified name in the result set
	 * @throws OdaException value could not be returned
	 */
	int getInt(String p_name) throws OdaException;

	/**
	 * @param p_index one based index. 1 indicates that the first ? in the prepared statement
	 * will return its value
	 * @return the int stored at that parameter with the specified index in the result set
	 * @throws OdaException value could not be returned
	 */
	int getInt(int p_index) throws OdaException;

	/**
	 * @param p_name positional parameter name
	 * @return the double stored at the parameter with the specified name in the result set
	 * @throws OdaException value could not be returned
	 */
	double getDouble(String p_name) throws OdaException;

	/**
	 * @param p_index one based index. 1 indicates that the first ? in the prepared statement
	 * will return its value
	 * @return the double stored at that parameter with the specified index in the result set
	 * @throws OdaException value could not be returned
	 */
	double getDouble(int p_index) throws OdaException;

	/**
	 * @param p_name positional parameter name
	 * @return the java.sql.Date stored at the parameter with the specified name in the result set
	 * @throws OdaException value could not be returned
	 */
	Date getDate(String p_name) throws OdaException;

	/**
	 * @param p_index one based index. 1 indicates that the first ? in the prepared statement
	 * will return its value
	 * @return the java.sql.Date stored at that parameter with the specified index in the result
	 * set
	 * @throws OdaException value could not be returned
	 */
	Date getDate(int p_index) throws OdaException;

	/**
	 * @param p_name positional parameter name
	 * @return the java.sql.Time stored at the parameter with the specified name in the result set
	 * @throws OdaException value could not be returned
	 */
	Time getTime(String p_name) throws OdaException;

	/**
	 * @param p_index one based index. 1 indicates that the first ? in the prepared statement
	 * will return its value
	 * @return the java.sql.Time stored at that parameter with the specified index in the result
	 * set
	 * @throws OdaException value could not be returned
	 */
	Time getTime(int p_index) throws OdaException;

	/**
	 * @param p_name positional parameter name
	 * @return the java.sql.Timestamp stored at the parameter with the specified name in the result set
	 * @throws OdaException value could not be returned
	 */
	Timestamp getTimestamp(String p_name) throws OdaException;

	/**
	 * @param p_index one based index. 1 indicates that the first ? in the prepared statement
	 * will return its value
	 * @return the java.sql.Timestamp stored at that parameter with the specified index in the
	 * result set
	 * @throws OdaException value could not be returned
	 */
	Timestamp getTimestamp(int p_index) throws OdaException;

	/**
	 * @param p_name positional parameter name
	 * @return the BigDecimal stored at the parameter with the specified name to the result set
	 * @throws OdaException value could not be returned
	 */
	BigDecimal getBigDecimal(String p_name) throws OdaException;

	/**
	 * @param p_index one based index. 1 indicates that the first ? in the prepared statement
	 * will return its value
	 * @return the BigDecimal stored at that parameter with the specified index in the result set
	 * @throws OdaException value could not be returned
	 */
	BigDecimal getBigDecimal(int p_index) throws OdaException;

	//set parameters

	/**
	 * @param p_name positional parameter name
	 * @param p_val the String value to set
	 * @throws OdaException new value could not be set
	 */
	void setString(String p_name, String p_val) throws OdaException;

	/**
	 * @param p_index one based index. 1 indicates that the first ? in the prepared statement
	 * should have this value
	 * @param p_val the String value to set
	 * @throws OdaException new value could not be set
	 */
	void setString(int p_index, String p_val) throws OdaException;

	/**
	 * @param p_name positional parameter name
	 * @param p_val the int value to set
	 * @throws OdaException new value could not be set
	 */
	void setInt(String p_name, int p_val) throws OdaException;

	/**
	 * @param p_index one based index. 1 indicates that the first ? in the prepared statement
	 * should have this value
	 * @param p_val the int value to set
	 * @throws OdaException new value could not be set
	 */
	void setInt(int p_index, int p_val) throws OdaException;

	/**
	 * @param p_name positional parameter name
	 * @param p_val the double value to set
	 * @throws OdaException new value could not be set
	 */
	void setDouble(String p_name, double p_val) throws OdaException;

	/**
	 * @param p_index one based index. 1 indicates that the first ? in the prepared statement
	 * should have this value
	 * @param p_val the double value to set
	 * @throws OdaException new value could not be set
	 */
	void setDouble(int p_index, double p_val) throws OdaException;

	/**
	 * @param p_name positional parameter name
	 * @param p_val the java.sql.Date value to set
	 * @throws OdaException new value could not be set
	 */
	void setDate(String p_name, Date p_val) throws OdaException;

	/**
	 * @param p_index one based index. 1 indicates that the first ? in the prepared statement
	 * should have this value
	 * @param p_val the java.sql.Date value to set
	 * @throws OdaException new value could not be set
	 */
	void setDate(int p_index, Date p_val) throws OdaException;

	/**
	 * @param p_name positional parameter name
	 * @param p_val the java.sql.Time value to set
	 * @throws OdaException new value could not be set
	 */
	void setTime(String p_name, Time p_val) throws OdaException;

	/**
	 * @param p_index one based index. 1 indicates that the first ? in the prepared statement
	 * should have this value
	 * @param p_val the java.sql.Time value to set
	 * @throws OdaException new value could not be set
	 */
	void setTime(int p_index, Time p_val) throws OdaException;

	/**
	 * @param p_name positional parameter name
	 * @param p_val the java.sql.Timestamp value to set
	 * @throws OdaException new value could not be set
	 */
	void setTimestamp(String p_name, Timestamp p_val) throws OdaException;

	/**
	 * @param p_index one based index. 1 indicates that the first ? in the prepared statement
	 * should have this value
	 * @param p_val the java.sql.Timestamp value to set
	 * @throws OdaException new value could not be set
	 */
	void setTimestamp(int p_index, Timestamp p_val) throws OdaException;

	/**
	 * @param p_name positional parameter name
	 * @param p_val the BigDecimal value to set
	 * @throws OdaException new value could not be set
	 */
	void setBigDecimal(String p_name, BigDecimal p_val) throws OdaException;

	/**
	 * @param p_index one based index. 1 indicates that the first ? in the prepared statement
	 * should have this value
	 * @param p_val the BigDecimal value to set
	 * @throws OdaException new value could not be set
	 */
	void setBigDecimal(int p_index, BigDecimal p_val) throws OdaException;

	/**
	 * @param p_name positional parameter name
	 * @return a new row
	 * @throws OdaException row could not be created
	 */
	OdaParameterRowSet setNewRow(String p_name) throws OdaException;

	/**
	 * @param p_index a one-based index pointing to the parameter to add the new row to
	 * @return a new row
	 * @throws OdaException row could not be created
	 */
	OdaParameterRowSet setNewRow(int p_index) throws OdaException;

	/**
	 * @param p_name positional parameter name
	 * @return a new ObjectRowSet
	 * @throws OdaException ObjectRowSet could not be created
	 */
	OdaParameterRowSet setNewRowSet(String p_name) throws OdaException;

	/**
	 * @param p_index a one-based index pointing to the parameter to add the new row set to
	 * @return a new ObjectRowSet
	 * @throws OdaException ObjectRowSet could not be created
	 */
	OdaParameterRowSet setNewRowSet(int p_index) throws OdaException;

	/**
	 * @param p_name parameter name
	 * @return the ObjectRowSet or null if this value has not yet been set
	 * @throws OdaException ObjectRowSet could not be returned
	 */
	OdaParameterRowSet getRow(String p_name) throws OdaException;

	/**
	 * @param p_index one based index, 1 indicates that the first ? in the prepared statement
	 * will return its value
	 * @return the ObjectRowSet
	 * @throws OdaException ObjectRowSet could not be returned
	 */
	OdaParameterRowSet getRow(int p_index) throws OdaException;

	/**
	 * @return the meta data associated with the result set
	 * @throws OdaException MetaData could not be returned
	 */
	OdaResultSetMetaData getMetaData() throws OdaException;

	/**
	 * @return the metadata associated with a stored procedure's output parameter
	 */
	OdaResultSetMetaData getMetaData(String p_paramName) throws OdaException;

	/**
	 * @return <code>true</code> if multiple result sets are supported; <code>false</code> otherwise
	 */
	boolean supportsMultipleResultSets();

	/**
	 * @return <code>true</code> if output parameters are supported; <code>false</code> otherwise
	 */
	boolean supportsOutputParameters();
}
