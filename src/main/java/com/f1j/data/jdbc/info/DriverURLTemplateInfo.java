package com.f1j.data.jdbc.info;

/**
 * Contains all information about a driver including its parameters and their respective prefixes, suffixes, and default values.
 * An instance of this class may contain different information based on which parameters were specified in an XML file used with
 * <code>DriverInfoReader</code>.
 * @see DriverInfoReader
 */
public class DriverURLTemplateInfo
{
	private final String m_driverClass;
	private final String m_name;
	private final DriverParameter[] m_parameters;
	private final String m_template;

	public DriverURLTemplateInfo(String driverClass, String name, String template, DriverParameter[] parameters)
	{
		m_driverClass = driverClass;
		m_name = name;
		m_template = template;
		m_parameters = parameters;
	}
	
	public String getDriverClass()
	{
		return m_driverClass;
	}
	
	public String getName()
	{
		return m_name;
	}
	
	public DriverParameter[] getParameters()
	{
		return m_parameters;
	}
	
	/**
	 * Linear search with an exact, case-sensitive name match. It returns the first match, or null
	 * if there is none.
	 */
	public DriverParameter getDriverParameter(String param)
	{
		for (int i = 0; i < m_parameters.length; i++)
		{
			if (m_parameters[i].getName().equals(param))
				return m_parameters[i];
		}
		return null;
	}

	/**
	 * Returns the template used for creating the connection url.
	 * @return the template used for creating the connection url.
	 */
	public String getTemplate()
	{
		return m_template;
	}
}
