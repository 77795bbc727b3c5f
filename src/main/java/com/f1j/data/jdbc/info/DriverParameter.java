package com.f1j.data.jdbc.info;

/**
 * A Parameter for a database driver URL.
 */
public class DriverParameter
{
	private final String m_name;
	private final String m_defaultValue;
	private final boolean m_isRequired;
	private final String m_prefix;
	private final String m_suffix;
	private final Type m_type;
	private final String m_prompt;

	public DriverParameter(String name, Type type, String defaultValue, boolean isRequired, String prefix, String suffix, String prompt)
	{
		m_name = name;
		m_defaultValue = defaultValue;
		m_isRequired = isRequired;
		m_prefix = prefix;
		m_suffix = suffix;
		m_type = type;
		// A null prompt, such as a name with no prompt entry, is stored as "".
		m_prompt = (prompt != null ? prompt : "");
	}
	
	/**
	 * Returns whether this parameter is an okay value.
	 * @param value the value to test for 
	 * @return whether this parameter is an okay value.
	 */
	public boolean isValidValue(String value)
	{
		// An optional parameter accepts null or empty. A required one needs at least one
		// character.
		boolean valid = (!m_isRequired) || (value != null && value.length() > 0);
		// Only INTEGER values are checked further. "12a", or a value past the int range, makes
		// them invalid. STRING and BOOLEAN values are not checked.
		if (valid && m_type == Type.INTEGER && value != null && value.length() > 0)
		{
			try
			{
				Integer.parseInt(value);
			}
			catch (Exception e)
			{
				valid = false;
			}
		}
			
		return valid;
	}
	
	public String getDefault()
	{
		return m_defaultValue;
	}
	
	/**
	 * Returns the prompt for this value.
	 * @return the prompt for this value.
	 */
	public String getPrompt()
	{
		return m_prompt;
	}
	
	public boolean isRequired()
	{
		return m_isRequired;
	}
	
	public String getName()
	{
		return m_name;
	}
	
	public String getPrefix()
	{
		return m_prefix;
	}
	
	public String getSuffix()
	{
		return m_suffix;
	}
	
	public Type getType()
	{
		return m_type;
	}

	public String toString()
	{
		return "Name:" + m_name + "; Default:" + m_defaultValue + "; Prefix:" + m_prefix + "; Suffix:" + m_suffix +
			"; Required:" + m_isRequired + "; Prompt:" + m_prompt;
	}

	/**
	 * Three fixed instances, compared by identity. The private constructor prevents any others.
	 */
	public static class Type
	{
		private Type() { }
		
		public static final Type STRING = new Type();
		public static final Type INTEGER = new Type();
		public static final Type BOOLEAN = new Type();
	}
}
