package com.f1j.data.query;

/**
 * A parameter of a query at one of the JDBC placeholders of its text, with whether the text puts
 * an SQL wildcard before or after it.
 */
class ParameterWrapper
{
	private final DatabaseQueryParameter m_parameter;
	private final boolean m_prepend;
	private final boolean m_append;

	ParameterWrapper(DatabaseQueryParameter parameter, boolean prepend, boolean append)
	{
		m_parameter = parameter;
		m_prepend = prepend;
		m_append = append;
	}

	DatabaseQueryParameter getParameter()
	{
		return m_parameter;
	}

	// Is a wildcard put before the value?
	boolean isPrepend()
	{
		return m_prepend;
	}

	// Is a wildcard put after the value?
	boolean isAppend()
	{
		return m_append;
	}
}
