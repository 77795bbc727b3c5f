package com.obvivio.common.xml.datatype;

/**
 * A value out of a fixed set of named options. The XML holds the option's name; the value is the
 * option's number.
 */
public class XMLBasicEnum extends XMLBasicType
{
	/**
	 * One option of the enumeration: its number and the name written in the XML.
	 */
	public static class Option
	{
		private final int m_value;
		private final String m_name;

		public Option( int value, String name )
		{
			m_value = value;
			m_name = name;
		}

		public int getValue()
		{
			return m_value;
		}

		public String getName()
		{
			return m_name;
		}
	}

	private final String m_typeName;
	private final Option[] m_options;
	private Integer m_value;

	public XMLBasicEnum( String typeName, Option[] options )
	{
		m_typeName = typeName;
		m_options = options;
	}

	public Integer getValue()
	{
		return m_value;
	}

	public void setValue( Integer value )
	{
		m_value = value;
	}

	/**
	 * Option names are matched ignoring case.
	 *
	 * @throws IllegalArgumentException if no option has the name
	 */
	public void setValueAsString( String value )
	{
		for ( int i = 0; i < m_options.length; i++ )
		{
			if ( m_options[i].getName().equalsIgnoreCase( value.trim() ) )
			{
				m_value = Integer.valueOf( m_options[i].getValue() );
				return;
			}
		}
		throw new IllegalArgumentException( value );
	}

	/**
	 * @return the name of the option of the value, or null if no option has it
	 */
	public String getValueAsString()
	{
		if ( m_value != null )
		{
			for ( int i = 0; i < m_options.length; i++ )
			{
				if ( m_options[i].getValue() == m_value.intValue() )
					return m_options[i].getName();
			}
		}
		return null;
	}

	public String getTypeName() { return m_typeName; }
}
