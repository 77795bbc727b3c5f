package com.obvivio.data.factory;

import com.obvivio.oda.IResultSet;
import com.obvivio.oda.IRowSet;
import com.obvivio.oda.OdaException;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * A statement of an Oda 1.x driver that has output parameters and may give several named result
 * sets. Parameters are read by name or by 1-based index after execution.
 */
public interface AcOdaCallStatement extends AcOdaStatement
{
	/**
	 * @return the result set of the given name from the last execution
	 */
	public IResultSet getResultSet(String name) throws OdaException;

	public String getString(String paramName) throws OdaException;

	public String getString(int paramIndex) throws OdaException;

	public int getInt(String paramName) throws OdaException;

	public int getInt(int paramIndex) throws OdaException;

	public double getDouble(String paramName) throws OdaException;

	public double getDouble(int paramIndex) throws OdaException;

	public BigDecimal getBigDecimal(String paramName) throws OdaException;

	public BigDecimal getBigDecimal(int paramIndex) throws OdaException;

	public Date getDate(String paramName) throws OdaException;

	public Date getDate(int paramIndex) throws OdaException;

	public Time getTime(String paramName) throws OdaException;

	public Time getTime(int paramIndex) throws OdaException;

	public Timestamp getTimestamp(String paramName) throws OdaException;

	public Timestamp getTimestamp(int paramIndex) throws OdaException;

	/**
	 * @return a new single row to fill for the structured input parameter
	 */
	public IRowSet setNewRow(String paramName) throws OdaException;

	public IRowSet setNewRow(int paramIndex) throws OdaException;

	/**
	 * @return a new, empty row set to fill for the table input parameter
	 */
	public IRowSet setNewRowSet(String paramName) throws OdaException;

	public IRowSet setNewRowSet(int paramIndex) throws OdaException;

	/**
	 * @return the rows of the structured output parameter
	 */
	public IRowSet getRow(String paramName) throws OdaException;

	public IRowSet getRow(int paramIndex) throws OdaException;
}
