package com.f1j.data.query;

import com.f1j.util.CharBuffer;
import com.f1j.util.Group;

import java.math.BigDecimal;

//  The value of one field of a row.
//
//  @see CacheValue

public interface FieldValue
{
	// Kind of the value.
	public boolean isNull();
	public boolean isNumber();
	public boolean isFloatingPoint();
	public boolean isDecimal();
	public boolean isBoolean();
	public boolean isString();
	public boolean isDate();

	// The value read as the given type.
	public boolean getBoolean();
	public long getLong();
	public double getDouble();
	public BigDecimal getDecimal();
	public String getString();
	public CharBuffer getCharBuffer();

	// The date as milliseconds, and as a spreadsheet date number, in the given group.
	public long getDate(Group group);
	public double getExcelDate(Group group);

	// Compare with another value: negative, zero or positive.
	public int compare(FieldValue value, Group group);
}
