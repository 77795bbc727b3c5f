/*
 * Reads "Unlimited", in any case and trimmed, as Integer.MAX_VALUE and writes that value back as
 * "Unlimited"; other text parses as a non-negative integer.
 */
package com.obvivio.common.xml.datatype;

/**
 * A non-negative integer, or "Unlimited", which is held as Integer.MAX_VALUE.
 */
public class XMLExtendedUnsignedInt extends XMLUnsignedInt
{
	public static final String UNLIMITED = "Unlimited";

	public Integer GetValue()
	{
		return getValue();
	}

	public void setValueAsString( String value )
	{
		if ( UNLIMITED.equalsIgnoreCase( value.trim() ) )
			SetValue( Integer.valueOf( Integer.MAX_VALUE ) );
		else
			super.setValueAsString( value );
	}

	public String getValueAsString()
	{
		Integer value = getValue();
		// The text 2147483647 therefore also writes back as Unlimited, not as digits.
		return value != null && value.intValue() == Integer.MAX_VALUE ? UNLIMITED : super.getValueAsString();
	}

	public String getTypeName() { return "extendedUnsignedInt"; }
}
