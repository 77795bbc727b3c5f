package com.obvivio.common.xml.datatype;

/**
 * A non-negative integer value.
 */
public class XMLUnsignedInt extends XMLBasicType
{
	private Integer m_value;

	public Integer getValue()
	{
		return m_value;
	}

	public void SetValue( Integer value )
	{
		m_value = value;
	}

	/**
	 * @throws IllegalArgumentException if the text is not a non-negative integer
	 */
	public void setValueAsString( String value )
	{
		int i = Integer.parseInt( value.trim() );
		if ( i < 0 )
			throw new IllegalArgumentException( value );
		m_value = Integer.valueOf( i );
	}

	public String getValueAsString()
	{
		return m_value != null ? m_value.toString() : null;
	}

	public String getTypeName() { return "unsignedInt"; }
}
