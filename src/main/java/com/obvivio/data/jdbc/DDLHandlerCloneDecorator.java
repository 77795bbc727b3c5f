package com.obvivio.data.jdbc;

import com.obvivio.data.sql.SqlName;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Copies one table. The wrapped handler creates it, then it is filled from the same-named table in
 * m_schema.
 */
public class DDLHandlerCloneDecorator
	implements
		Handler
{
	final Handler m_handler;
	final SqlName m_schema, m_table;

	/**
	 * @param handler   The Clone handler to be decorated
	 * @param schema    The schema holding the source table
	 * @param table     The table to clone
	 */
	public DDLHandlerCloneDecorator(Handler handler, SqlName schema, SqlName table)
	{
		m_handler = handler;
		m_schema = schema;
		m_table = table;
	}

	public Object getCreate(SqlName schema_name, SqlName table_name)
		throws
			SQLException
	{
		// Tables other than m_table yield null.
		if (!table_name.equals(m_table))
			return null;

		java.util.Collection clone = new ArrayList();
		clone.add(m_handler.getCreate(schema_name, table_name));

		String field_list = getFieldList().toString();
		// The column list is added only when longer than one character. "*" gives INSERT INTO S.T
		// SELECT * FROM M.T. "A,B" gives INSERT INTO S.T(A,B) SELECT A,B FROM M.T.
		clone.add(
			"INSERT INTO "
			+ schema_name.qualify(table_name)
			+ (field_list.length() > 1? '(' + field_list + ')': "")
			+ " SELECT "
			+ field_list
			+ " FROM "
			+ m_schema.qualify(table_name));

		// The two statements must run in order: create, then insert.
		return clone.iterator();
	}

	/** Optional override for customizing field list. */
	protected Object getFieldList()
		{ return "*"; }

	public Object getDrop(SqlName schema_name, SqlName table_name)
	{
		if (!table_name.equals(m_table))
			return null;
		
		StringBuffer buf = new StringBuffer();
		buf.append("DROP TABLE ");
		buf.append(schema_name.qualify(table_name).getIdentifier());
		return buf.toString();
	}
}
