package com.obvivio.common.xml.datatype;

/**
 * A boolean value: true, false, 1 or 0.
 */
public class XMLBoolean extends XMLBasicType
{
	private Boolean m_value;

	public Boolean getValue()
	{
		return m_value;
	}

	public void setValue( Boolean value )
	{
		m_value = value;
	}

	/**
	 * @throws IllegalArgumentException if the text is none of true, false, 1 and 0
	 */
	public void setValueAsString( String value )
	{
		String text = value.trim();
		if ( text.equals( "true" ) || text.equals( "1" ) )
			m_value = Boolean.TRUE;
		else if ( text.equals( "false" ) || text.equals( "0" ) )
			m_value = Boolean.FALSE;
		else
			throw new IllegalArgumentException( value );
	}

	public String getValueAsString()
	{
		return m_value != null ? m_value.toString() : null;
	}

	public String getTypeName() { return "boolean"; }
}
