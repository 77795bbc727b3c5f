package com.f1j.impl.data.jdbc.querydef;

/**
 * Utility class for handling JDBC Identifiers
 */
public class LegacyIdentifier
{
	static final LegacyIdentifier EMPTY_IDENTIFIER = new LegacyIdentifier(new String[]{null, null, null, null});

	static final int CATALOG = 3;
	static final int SCHEMA = 2;
	static final int TABLE = 1;
	static final int COLUMN = 0;

	private static final char INTERNAL_SEPARATOR = '!';
	private static final char INTERNAL_ESCAPE = '?';

	private final String m_catalog;
	private final String m_schema;
	private final String m_table;
	private final String m_column;
	private final String m_tableAlias;

	LegacyIdentifier(String storedName, int requiredParts)
	{
		this (splitStoredName(storedName, requiredParts));
	}

	LegacyIdentifier(String[] tokens)
	{
		this(tokens, null);
	}

	// tokens are ordered catalog, schema, table, column
	LegacyIdentifier(String[] tokens, String tableAlias)
	{
		m_catalog = tokens[0];
		m_schema = tokens[1];
		m_table = tokens[2];
		m_column = tokens[3];
		m_tableAlias = tableAlias;
	}

	// identifier of the table, without column and alias
	LegacyIdentifier getTableId()
	{
		return new LegacyIdentifier(new String[]{m_catalog, m_schema, m_table, null});
	}

	String getTableAlias()
	{
		return m_tableAlias;
	}

	String getCatalog()
	{
		return m_catalog;
	}

	String getColumn()
	{
		return m_column;
	}

	String getSchema()
	{
		return m_schema;
	}

	String getTable()
	{
		return m_table;
	}

// Stored name tokens are separated by INTERNAL_SEPARATOR; a doubled separator
// stands for a literal separator. A separator followed by INTERNAL_ESCAPE escapes
// the next character. prfx is the number of trailing parts missing from the name
// (0 means the column is present).
	private static String[] splitStoredName(String storedName, int prfx)
	{
		boolean escape = false;
		boolean separator = false;
		char c = '\u0000';
		int n = 0;
		String[] tokens = new String[CATALOG +1];
		StringBuffer buffer = new StringBuffer();
		int len = storedName.length();
		int i = 0;
		do
		{
			c = '\u0000';
			if (i < len)
			{
				c = storedName.charAt(i);
				++i;
			}
			if (separator || c == '\u0000')
			{
				separator = false;
				if (c == INTERNAL_SEPARATOR)
				{
					buffer.append(c);
					continue;
				}

				tokens[n] = buffer.toString();
				++n;
				buffer.setLength(0x0);
				if (c == INTERNAL_ESCAPE)
				{
					escape = true;
					continue;
				}
			}
			if (escape)
			{
				escape = false;
				if (c == INTERNAL_ESCAPE)
					buffer.append(c);
				else if (c == INTERNAL_SEPARATOR)
					separator = true;
			}
			else if (c == INTERNAL_SEPARATOR)
				separator = true;
			else
				buffer.append(c);
		} while (c != '\u0000');
		String catalog = null;
		if (n > CATALOG - prfx && CATALOG - prfx >= 0)
			catalog = tokens[0];
		String schema = null;
		if (n > SCHEMA - prfx && SCHEMA - prfx >= 0)
			schema = tokens[n - (CATALOG - prfx)];
		String table = null;
		if (n > TABLE - prfx && TABLE - prfx >= 0)
			table = tokens[n - (SCHEMA - prfx)];
		String column = null;
		if (n > 0 && prfx == 0)
			column = tokens[n - 1];
		String[] retValue = new String[4];
		retValue[3] = column;
		retValue[2] = table;
		retValue[1] = schema;
		retValue[0] = catalog;
		return retValue;
	}

	@Override
	public boolean equals(Object o)
	{
		if(this == o)
			return true;

		if(o == null || getClass() != o.getClass())
			return false;

		final LegacyIdentifier that = (LegacyIdentifier)o;

		if(m_catalog != null ? !m_catalog.equals(that.m_catalog) : that.m_catalog != null)
			return false;

		if(m_column != null ? !m_column.equals(that.m_column) : that.m_column != null)
			return false;

		if(m_schema != null ? !m_schema.equals(that.m_schema) : that.m_schema != null)
			return false;

		if(m_table != null ? !m_table.equals(that.m_table) : that.m_table != null)
			return false;

		if(m_tableAlias != null ? !m_tableAlias.equals(that.m_tableAlias) : that.m_tableAlias != null)
			return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		int result = m_catalog != null ? m_catalog.hashCode() : 0;
		result = 31 * result + (m_schema != null ? m_schema.hashCode() : 0);
		result = 31 * result + (m_table != null ? m_table.hashCode() : 0);
		result = 31 * result + (m_column != null ? m_column.hashCode() : 0);
		result = 31 * result + (m_tableAlias != null ? m_tableAlias.hashCode() : 0);
		return result;
	}
}
