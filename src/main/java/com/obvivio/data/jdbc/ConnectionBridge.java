/*
 * Turns schema, table, view, synonym and index operations into SQL text and runs it on a wrapped
 * Connection, while passing transaction calls straight to the underlying JDBC connection.
 * createBridge picks a Derby-specific subclass or this generic one from the driver connection's
 * class. Each getXxx method only builds a statement string, and the matching action (createSchema,
 * dropTable and so on) executes that string and closes the returned Statement at once. The bulk
 * drops first list names through JDBC metadata queries. They then hand each name to a Collector
 * that turns it into drop text for Connection.executeAll.
 */
package com.obvivio.data.jdbc;

import com.obvivio.data.sql.SqlName;
import com.obvivio.util.Collections;
import com.f1j.util.StringHelpers;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

public class ConnectionBridge
{
	final Connection m_connection;

	public static Logger getLogger()
	{
		// A fresh Logger is made on every call, so nothing is cached between traces.
		return new Logger();
	}

	/** Creates a Derby specific bridge for Derby drivers, otherwise a generic one.
	 */
	public static ConnectionBridge createBridge(Connection connection)
		throws
			SQLException
	{
		// The choice rests on the runtime class name of the JDBC connection that getSource
		// returns.
		String source_class = connection.getSource().getClass().getName();
		if (DerbyConnectionInfo.isDriver(source_class))
			return new DerbyConnectionInfo.ConnectionBridge(connection);
		else
			return new ConnectionBridge(connection);
	}

	protected ConnectionBridge(Connection connection)
	{
		m_connection = connection;
	}

	public Connection getConnection()
	{
		return m_connection;
	}

	public java.sql.Connection getSource()
	{
		return m_connection.getSource();
	}

	public String getCreateSchema(SqlName schema_name)
	{
		return "CREATE SCHEMA " + schema_name.getIdentifier();
	}

	public String getSetSchema(SqlName schema_name)
	{
		return "SET SCHEMA = " + schema_name.getIdentifier();
	}

	public String getCreateSynonym(SqlName effective_schema_name, SqlName table_name, SqlName synonym_schema_name, SqlName synonym_name)
	{
		// Synonyms are emulated as views: the view is named by the synonym schema and synonym name
		// and selects every column of the table in the effective schema.
		return
			"CREATE VIEW "
				+ SqlName.qualify(synonym_schema_name, synonym_name).getIdentifier()
				+ " AS SELECT * FROM "
				+ SqlName.qualify(effective_schema_name, table_name).getIdentifier();
	}

	/**
	 * The index is qualified by indexSchema and the table by tableSchema, and the two may differ.
	 * The columns are written as a comma-separated list inside the parentheses.
	 */
	public String getCreateIndex(SqlName tableSchema, SqlName table, SqlName indexSchema, SqlName index, Iterator columns, boolean unique)
	{
		StringBuffer query = new StringBuffer();
		query.append("CREATE ");
		// With unique true and columns A and B, the text reads CREATE UNIQUE INDEX, the qualified
		// index, ON, the qualified table, then the list written by StringHelpers.asCsvString
		// between " (" and " )".
		if (unique) query.append("UNIQUE ");
		query.append("INDEX ");
		query.append(SqlName.qualify(indexSchema, index).getIdentifier());
		query.append(" ON ");
		query.append(SqlName.qualify(tableSchema, table).getIdentifier());
		query.append(" (");
		StringHelpers.asCsvString(query, columns);
		query.append(" )");
		return query.toString();
	}

	public String getCreateSynonym(SqlName table_name, SqlName effective_schema_name, SqlName synonym_schema_name)
	{
		// The argument order differs from the four-argument form: the table comes first, and the
		// synonym reuses the table's own name inside synonym_schema_name.
		return getCreateSynonym(effective_schema_name, table_name, synonym_schema_name, table_name);
	}

	public String getDropSchema(SqlName schema_name)
	{
		// RESTRICT makes the database refuse the drop while the schema still holds objects, so the
		// schema must be emptied first, for instance with dropTables and dropViews.
		return "DROP SCHEMA " + schema_name.getIdentifier() + " RESTRICT";
	}

	public String getDropTable(SqlName schema_name, SqlName table_name)
	{
		return "DROP TABLE " + SqlName.qualify(schema_name, table_name).getIdentifier();
	}

	public String getDropView(SqlName schema_name, SqlName table_name)
	{
		return "DROP VIEW " + SqlName.qualify(schema_name, table_name).getIdentifier();
	}

	public String getDropSynonym(SqlName schema_name, SqlName table_name)
	{
		return "DROP VIEW " + SqlName.qualify(schema_name, table_name);
	}

	public String getDropIndex(SqlName schema_name, SqlName table_name)
	{
		return "DROP INDEX " + SqlName.qualify(schema_name, table_name);
	}

	// Functional Interface
	//

	public void setAutoCommit(boolean auto_commit)
		throws
			SQLException
	{
		// The trace sits inside an assert, so it runs only when assertions are enabled, and trace
		// must return true or the assert itself fails.
		assert getLogger().trace(logPrefix() + "AUTOCOMMIT connection=" + auto_commit);
		getSource().setAutoCommit(auto_commit);
	}

	public void commit()
		throws
			SQLException
	{
		assert getLogger().trace(logPrefix() + "COMMIT connection");
		getSource().commit();
	}

	public void setTransactionIsolation(int isolation_level)
		throws
			SQLException
	{
		assert getLogger().trace(logPrefix() + "setTransactionIsolation(" + isolation_level + ')');
		getSource().setTransactionIsolation(isolation_level);
	}

	public void close()
		throws
			SQLException
	{
		assert getLogger().trace(logPrefix() + "CLOSE connection");
		getSource().close();
	}

	public Statement execute(String command)
		throws
			SQLException
	{
		return m_connection.execute(command);
	}

	public SqlName getCurrentSchema()
		throws
			SQLException
	{
		// Reads the CURRENT SCHEMA special register through a one-row VALUES table.
		Statement query = execute("SELECT * FROM (VALUES (CURRENT SCHEMA)) AS CURRENT_SCHEMA");
		try
		{
			ResultSet results = query.getResultSet();
			// No row, or an SQL NULL in the first column, yields a null SqlName rather than an
			// exception.
			String schema_name = (results.next())? results.getString(1): null;
			return (schema_name == null)? null: new SqlName(schema_name);
		}
		finally
		{
			// Closing the statement in finally also releases its result set, even when reading
			// throws.
			query.close();
		}
	}

	// Meta Data
	//

	public Iterator getSchemaNames()
		throws
			SQLException
	{
		// Schema names come from the TABLE_SCHEM column of DatabaseMetaData.getSchemas.
		return Connection.collectSqlNames(Connection.getStrings(getSource().getMetaData().getSchemas(), new SqlName("TABLE_SCHEM", false)));
	}

	public Iterator getTableNames(SqlName schema)
		throws
			SQLException
	{
		return getNames(schema, "TABLE");
	}

	public Iterator getViewNames(SqlName schema)
		throws
			SQLException
	{
		return getNames(schema, "VIEW");
	}

	public Iterator getSynonymNames(SqlName schema)
		throws
			SQLException
	{
		// The schema is resolved to the effective one before the lookup.
		return getNames(m_connection.getEffectiveSchemaName(schema), "SYNONYM");
	}

	/**
	 * Returns the names of the objects of the given table types in the schema.
	 * */
	public Iterator getNames(SqlName schema, String[] search_types)
		throws
			SQLException
	{
		assert getLogger().trace(logPrefix() + "getNames(" + schema + ", [" + StringHelpers.asCsvString(search_types) + "])");
		// Catalog and table-name pattern are null, so every object of the given types in the
		// resolved schema is listed; the schema is passed by its plain name.
		ResultSet tables = getSource().getMetaData().getTables(null, m_connection.getEffectiveSchemaName(schema).getName(), null, search_types);
		// The commit comes after the metadata query but before Connection.getStrings reads the
		// rows.
		commit();
		return Connection.collectSqlNames(Connection.getStrings(tables, new SqlName("TABLE_NAME", false)));
	}

	public Iterator getNames(SqlName schema, String search_type)
		throws
			SQLException
	{
		return getNames(schema, new String[] { search_type });
	}

	/**
	 * Returns the names of the objects of the default table types in the schema.
	 * */
	public Iterator getNames(SqlName schema)
		throws
			SQLException
	{
		return getNames(schema, Connection.s_table_types);
	}

	public Iterator getIndexNames(SqlName schema, SqlName table_name, String pattern)
		throws
			SQLException
	{
		assert getLogger().trace(logPrefix() + "getIndexNames(" + schema + ", " + table_name + ", " + pattern + ')');
		// Passing false for unique asks getIndexInfo for all indexes, not only unique ones.
		ResultSet indexes = getSource().getMetaData().getIndexInfo(null, m_connection.getEffectiveSchemaName(schema).getName(), table_name.getName(), false, false);
		commit();
		Iterator indexe_names = Connection.getStrings(indexes, new SqlName("INDEX_NAME", false), true, false, false, true);
		if (pattern != null)
		{
			indexe_names =
				Collections.select(
					indexe_names,
					new Collections.Selector()
					{
						public boolean select(Object object)
						{
							// String.matches needs the whole name to match, so
							// Database.AC_PREFIX_PATTERN keeps only index names that begin with
							// the literal $AC_.
							return object.toString().matches(pattern);
						}
					}
				);
		}
		return Connection.collectSqlNames(indexe_names);
	}

	// Data Definition
	//

	public void createSchema(SqlName schema_name)
		throws
			SQLException
	{
		// The Statement is closed at once because the DDL produces no rows to read.
		execute(getCreateSchema(schema_name)).close();
	}

	public void setCurrentSchema(SqlName schema_name)
		throws
			SQLException
	{
		execute(getSetSchema(schema_name)).close();
	}

	/** Creates a synonym for a table.
	 * @param synonym_schema_name the schema to contain the synonym
	 * @param table_name the table to point at
	 */
	public void createSynonym(SqlName schema_name, SqlName table_name, SqlName synonym_schema_name, SqlName synonym_name)
		throws
			SQLException
	{
		execute(getCreateSynonym(schema_name, table_name, synonym_schema_name, synonym_name)).close();
	}

	/** Drops the named table from the schema.
	 */
	public void dropTable(SqlName schema_name, SqlName table_name)
		throws
			SQLException
	{
		execute(getDropTable(schema_name, table_name)).close();
	}

	/** Drops the named view from the schema.
	 */
	public void dropView(SqlName schema_name, SqlName table_name)
		throws
			SQLException
	{
		execute(getDropView(schema_name, table_name)).close();
	}

	/** Drops the named synonym from the schema.
	 */
	public void dropSynonym(SqlName schema_name, SqlName table_name)
		throws
			SQLException
	{
		execute(getDropSynonym(schema_name, table_name)).close();
	}

	public void dropIndex(SqlName schema_name, SqlName table_name)
		throws
			SQLException
	{
		execute(getDropIndex(schema_name, table_name)).close();
	}

	/** Drops all tables from the schema.
	 */
	public void dropTables(final SqlName schema_name)
		throws
			SQLException
	{
		// Each name from getTableNames becomes DROP TABLE text qualified by the same schema, and
		// executeAll runs those strings.
		m_connection.executeAll(
			getTableNames(schema_name),
			new Collections.Collector()
			{
				public Object collect(Object source)
				{
					SqlName table_name = (SqlName) source;
					return getDropTable(schema_name, table_name);
				}
			}
		);
	}

	/** Drops all views from the schema.
	 */
	public void dropViews(final SqlName schema_name)
		throws
			SQLException
	{
		m_connection.executeAll(
			getViewNames(schema_name),
			new Collections.Collector()
			{
				public Object collect(Object source)
				{
					SqlName table_name = (SqlName) source;
					return getDropView(schema_name, table_name);
				}
			}
		);
	}

	/** Drops all synonyms from the schema.
	 */
	public void dropTableSynonyms(final SqlName schema_name)
		throws
			SQLException
	{
		m_connection.executeAll(
			getSynonymNames(schema_name),
			new Collections.Collector()
			{
				public Object collect(Object source)
				{
					SqlName table_name = (SqlName) source;
					return getDropSynonym(schema_name, table_name);
				}
			}
		);
	}

	/** Drops the indexes of the table whose names match the pattern (all of them when the pattern is null).
	 */
	public void dropIndexes(final SqlName schema_name, SqlName table_name, String pattern)
		throws
			SQLException
	{
		m_connection.executeAll(
			getIndexNames(schema_name, table_name, pattern),
			new Collections.Collector()
			{
				public Object collect(Object source)
				{
					SqlName index_name = (SqlName) source;
					// The second argument here is the index name, so the drop text names the index
					// within the schema.
					return getDropIndex(schema_name, index_name);
				}
			}
		);
	}

	/** Drops the named schema from the database.
	 */
	public void dropSchema(SqlName schema_name)
		throws
			SQLException
	{
		m_connection.execute(getDropSchema(schema_name)).close();
	}

	private String logPrefix()
	{
		// Prefixes trace lines with the JDBC connection's toString so that messages from different
		// connections can be told apart.
		return "[CONN=" + getSource() + "] ";
	}
}
