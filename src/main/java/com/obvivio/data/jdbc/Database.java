/*
 * A Connection tied to a SchemaNaming that supplies the default schema: getEffectiveSchemaName
 * replaces a null or empty schema name with that default. Schemas created here are expected to
 * carry the $AC_ prefix, which is checked only when assertions are enabled.
 */
package com.obvivio.data.jdbc;

import com.obvivio.data.sql.SqlName;

import java.sql.SQLException;

public class Database
	extends
		Connection
{
	public interface SchemaNaming
	{
		SqlName getDefaultSchemaName()
			throws
				SQLException;
	}

	public static final String AC_PREFIX = "$AC_";
	/**
	 * The backslash escapes $, which a regex otherwise reads as an end anchor, so the pattern
	 * matches any name starting with the literal $AC_.
	 */
	public static final String AC_PREFIX_PATTERN = "^\\" + AC_PREFIX + ".*";

	final SchemaNaming m_schemaNaming;

	public Database(SchemaNaming schema_naming, java.sql.Connection connection)
		throws
			SQLException
	{
		super(connection);

		assert schema_naming != null: "Attempted to create Database with a null schemaNaming instance";
		m_schemaNaming = schema_naming;
	}

	public SchemaNaming getSchemaNaming()
	{
		return m_schemaNaming;
	}

	public SqlName getEffectiveSchemaName(SqlName schema_name)
		throws
			SQLException
	{
		return SqlName.isNullOrEmpty(schema_name)? getSchemaNaming().getDefaultSchemaName(): schema_name;
	}

	public void createSchema(SqlName schema_name)
		throws
			SQLException
	{
		assert schema_name.getName().startsWith(AC_PREFIX): "Creating a schema without the prefix " + AC_PREFIX;
		super.createSchema(schema_name);
	}
}
