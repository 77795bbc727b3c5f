/*
 * Builds the text of a stored-procedure call from the names a StoredProcedureInfo supplies.
 * toString resets the shared m_sql buffer and then runs a fixed sequence of protected hooks, each
 * appending one piece, so a subclass changes the syntax by overriding single hooks. The base form
 * is {:r = CALL cat.sch.proc(args)}. The ODBC variant drops empty parentheses. The Oracle variant
 * writes begin :r := proc(args); end; and quotes names that contain lowercase letters.
 */
package com.f1j.data.jdbc;

import com.f1j.util.StringArray;
import com.f1j.util.StringHelpers;

public class StoredProcedureSQLGenerator
{
	private final StoredProcedureInfo m_spi;
	protected StringBuffer m_sql;
	
	public StoredProcedureSQLGenerator(StoredProcedureInfo spi)
	{
		m_spi = spi;
	}
	
	/**
	 * A new buffer is made on each call, so repeated calls give the same text. The hooks append to
	 * m_sql, which is null before the first call, so they only work when run from here. The return
	 * hook is skipped when isNotNullOrEmpty rejects the name.
	 */
	public String toString()
	{			
		m_sql = new StringBuffer();
		startProcedure();
		String returnParameterName = m_spi.getReturnParameter();
		if (StringHelpers.isNotNullOrEmpty(returnParameterName))
			returnParameter(returnParameterName);
		callStatement();
		procedureName();
		final StringArray parameters = m_spi.getNonReturnParameters();
		startParameters(parameters);
		outputParameters(parameters);
		endParameters(parameters);
		endProcedure();
		return m_sql.toString();
	}

	protected void outputParameters(StringArray parameters)
	{
		// A null list adds nothing here, but the base start and end hooks still write the
		// parentheses, giving ().
		if (parameters != null)
			m_sql.append(StringHelpers.asCsvString(parameters.iterator()));
	}

	protected void endParameters(StringArray parameters)
	{
		m_sql.append(')');
	}

	protected void startParameters(StringArray parameters)
	{
		m_sql.append('(');
	}

	protected void procedureName()
	{
		final String catalogName = m_spi.getCatalogName();
		if (StringHelpers.isNotNullOrEmpty(catalogName))
		{
			m_sql.append(normalize(catalogName));
			m_sql.append('.');
		}
		final String schemaName = m_spi.getSchemaName();
		if (StringHelpers.isNotNullOrEmpty(schemaName))
		{
			m_sql.append(normalize(schemaName));
			m_sql.append('.');
		}
		m_sql.append(normalize(m_spi.getProcedureName()));
	}

	protected void startProcedure()
	{
		m_sql.append('{');
	}

	/**
	 * A colon is added only if the name lacks one, so r and :r both give :r = .
	 */
	protected void returnParameter(String returnParameterName)
	{
		if (returnParameterName != null)
		{
			if (!returnParameterName.startsWith(":"))
				m_sql.append(':');
			
			m_sql.append(returnParameterName);
			m_sql.append(" = ");
		}
	}

	protected void callStatement()
	{
		m_sql.append("CALL ");
	}

	protected void endProcedure()
	{
		m_sql.append('}');
	}

	/**
	 * Trims the name and wraps it in double quotes only if it contains a space, so " my proc "
	 * becomes "my proc" with quotes; null becomes the empty string.
	 */
	protected String normalize(String name)
	{
		if (name == null)
			return "";
		name = name.trim();
		if (name.indexOf(' ') >= 0)
			return '"' + name + '"';
		return name;
	}

	public interface StoredProcedureInfo
	{
		String getProcedureName();
		String getReturnParameter();
		StringArray getNonReturnParameters();
		String getSchemaName();
		String getCatalogName();
	}
	
	public static class OdbcSPSQLGenerator extends StoredProcedureSQLGenerator
	{

		public OdbcSPSQLGenerator(StoredProcedureInfo spi)
		{
			super(spi);
		}

		/**
		 * With a null or empty list no parentheses are written, so a call without arguments ends
		 * right after the procedure name.
		 */
		protected void startParameters(StringArray parameters)
		{
			if (parameters != null && parameters.getSize() > 0)
				m_sql.append('(');
		}

		protected void endParameters(StringArray parameters)
		{
			if (parameters != null && parameters.getSize() > 0)
				m_sql.append(')');
		}
	}
	
	public static class OracleSPSQLGenerator extends StoredProcedureSQLGenerator
	{

		public OracleSPSQLGenerator(StoredProcedureInfo spi)
		{
			super(spi);
		}
		
		/* (non-Javadoc)
		 * @see com.f1j.data.jdbc.StoredProcedureSQLGenerator#startProcedure()
		 */
		protected void startProcedure()
		{
			m_sql.append("begin ");
		}

		/**
		 * Same as the base hook, but writes the PL/SQL assignment := instead of =.
		 */
		protected void returnParameter(String returnParameterName)
		{
			if (returnParameterName != null)
			{
				if (!returnParameterName.startsWith(":"))
					m_sql.append(':');
				
				m_sql.append(returnParameterName);
				m_sql.append(" := ");
			}
		}

		protected void callStatement() {
			// empty - no call statement in oracle
		}

		protected void endProcedure()
		{
			m_sql.append("; end;");
		}
		
		/**
		 * A name the base step already quoted is kept as it is; otherwise any lowercase letter
		 * causes quoting, so EMP stays EMP while emp becomes "emp".
		 */
		protected String normalize(String name)
		{
			name = super.normalize(name);
			if (name.startsWith("\""))
				return name;
			final int len = name.length();
			for (int i = 0; i < len; i++)
				if (Character.isLowerCase(name.charAt(i)) || name.charAt(i) == ' ')
				{
					name = '"' + name + '"';
					break;
				}
			return name;
		}
	}
}
