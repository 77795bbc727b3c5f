package com.f1j.data.query;

import com.f1j.util.Copyable;
import com.f1j.util.F1Exception;

import java.util.Date;

//  Interface for writing data to a query.

public interface QueryOutput<T extends QueryOutput<T>> extends Copyable<T, T>
{
// ---------------------------- Public ----------------------------

	// write a double value to the output query
	public void setDouble(double value) throws F1Exception;

	// write an int value to the output query
	public void setInteger(int value) throws F1Exception;

	// write a string value to the output query
	public void setString(String string) throws F1Exception;

	// write a date value to the output query
	public void setDate(Date date) throws F1Exception;

	// write a time value to the output query
	public void setTime(Date date) throws F1Exception;

	// write a time stamp value to the output query
	public void setTimeStamp(Date date) throws F1Exception;

	// TODO: need a Binary Large Object interface.

	//  makes the output values permanent.
	public void apply() throws F1Exception;

	/**
	 * Setters only stage a value and apply makes it permanent; release detaches this output from
	 * the given query, and an implementation may do nothing.
	 */
	public void release(DataQuery dataQuery);
}
