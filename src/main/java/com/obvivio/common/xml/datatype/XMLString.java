/*
 * Holds attribute or element text exactly as given, with no trimming or checks, so
 * setValueAsString never rejects any text.
 */
package com.obvivio.common.xml.datatype;

/**
 * A string value, kept as written.
 */
public class XMLString extends XMLBasicType
{
	private String m_value;

	public String getValue()
	{
		return m_value;
	}

	public void setValueAsString( String value )
	{
		m_value = value;
	}

	public String getValueAsString()
	{
		return m_value;
	}

	public String getTypeName() { return "string"; }
}
