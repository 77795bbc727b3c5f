package com.f1j.data.query;

import com.f1j.util.Copyable;
import com.f1j.util.F1Exception;

import java.util.Date;

//  Interface for reading data into a query, such as the value of a parameter.

public interface QueryInput<T extends QueryInput<T>> extends Copyable<T, T>
{
// ---------------------------- Public ----------------------------

	// read the value as a string
	public String getString() throws F1Exception;

	// read the value as a boolean
	public boolean getBoolean() throws F1Exception;

	// read the value as a double
	public double getDouble() throws F1Exception;

	// read the value as an int
	public int getInteger() throws F1Exception;

	// read the value as a date
	public Date getDate() throws F1Exception;

	// read the value as a time
	public Date getTime() throws F1Exception;

	// read the value as a time stamp
	public Date getTimeStamp() throws F1Exception;

	// the type of the input
	public int getType();

	// the QBE type of the input
	public int getQbeType();

	// does the input hold a value?
	public boolean hasValue();

	// set the value from a string
	public void setValue(String value);

	/**
	 * Detaches this input from the given query; an implementation may do nothing.
	 */
	public void release(DataQuery dataQuery);
}
