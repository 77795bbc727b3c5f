package com.obvivio.oda;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Properties;

/**
 * A query of an Oda 1.x driver. Input parameters are set by name or by 1-based index.
 */
public interface IStatement
{
	public void prepare(String queryText) throws OdaException;

	/**
	 * @return true if the execution gave a result set
	 */
	public boolean execute() throws OdaException;

	public IResultSet executeQuery() throws OdaException;

	/**
	 * @return the metadata of the prepared query's result set
	 */
	public IResultSetMetaData getMetaData() throws OdaException;

	/**
	 * @return the result set of the last execution
	 */
	public IResultSet getResultSet() throws OdaException;

	public void setPropertyInfo(Properties props) throws OdaException;

	public void setProperty(String name, String value) throws OdaException;

	public void close() throws OdaException;

	public void setString(String paramName, String value) throws OdaException;

	public void setString(int paramIndex, String value) throws OdaException;

	public void setInt(String paramName, int value) throws OdaException;

	public void setInt(int paramIndex, int value) throws OdaException;

	public void setDouble(String paramName, double value) throws OdaException;

	public void setDouble(int paramIndex, double value) throws OdaException;

	public void setBigDecimal(String paramName, BigDecimal value) throws OdaException;

	public void setBigDecimal(int paramIndex, BigDecimal value) throws OdaException;

	public void setDate(String paramName, Date value) throws OdaException;

	public void setDate(int paramIndex, Date value) throws OdaException;

	public void setTime(String paramName, Time value) throws OdaException;

	public void setTime(int paramIndex, Time value) throws OdaException;

	public void setTimestamp(String paramName, Timestamp value) throws OdaException;

	public void setTimestamp(int paramIndex, Timestamp value) throws OdaException;
}
