/*
 * Builds SQL text for a table from a collection of column definitions. getCreate writes CREATE
 * TABLE with the definitions joined by StringHelpers.asCsvString. getDrop writes a DELETE FROM
 * that removes rows but keeps the table. The Iterator constructor copies the definitions into a
 * new ArrayList so that each getCreate can iterate them again.
 */
package com.obvivio.data.jdbc;

import com.obvivio.data.sql.SqlName;
import com.obvivio.util.Collections;
import com.f1j.util.StringHelpers;

import java.util.ArrayList;
import java.util.Iterator;

public class DDLHandler
	implements
		Handler
{
	final java.util.Collection m_columnInfos;
	final SqlName m_table;

	public DDLHandler(java.util.Collection columnInfos, SqlName table)
	{
		m_columnInfos = columnInfos;
		m_table = table;
	}

	public SqlName getTable()
	{
		return m_table;
	}

	public DDLHandler(Iterator column_defs, SqlName table)
	{
		this(Collections.addAll(new ArrayList(), column_defs), table);
	}

	public java.util.Collection getColumnInfos()
	{
		return m_columnInfos;
	}

	public Object getCreate(SqlName schemaName, SqlName source_table)
	{
		StringBuffer buf = new StringBuffer();
		buf.append("CREATE TABLE ");
		buf.append(schemaName.qualify(source_table).getIdentifier());
		buf.append('(');
		buf.append(StringHelpers.asCsvString(this.getColumnInfos().iterator()));
		buf.append(')');
		return buf.toString();
	}

	public Object getDrop(SqlName schemaName, SqlName source_table)
	{
		StringBuffer buf = new StringBuffer();
		buf.append("DELETE FROM ");
		buf.append(schemaName.qualify(source_table).getIdentifier());
		String pk_condition = getPrimaryKeyCondition().toString();
		// The base condition is empty, so no WHERE is added and every row is deleted; a non-empty
		// condition such as ID = 5 narrows the delete.
		buf.append(StringHelpers.isNotNullOrEmpty(pk_condition)?
			" WHERE " + pk_condition: "");
		return buf.toString();
	}

	public Object getPrimaryKeyCondition()
	{
		return "";
	}
}
