/*
 * Adds to SqlBuffer a join condition equating each field across two tables.
 */
package com.obvivio.data.sql;

import java.util.Iterator;

public class JoinBuffer extends SqlBuffer {

	public JoinBuffer(Iterator fieldNames, StringBuffer buf) {
		super(fieldNames, buf);
	}
	
	public void appendJoinComparison(SqlName t1, SqlName t2, Iterator fields) {
		String op = null;
	
		while (fields.hasNext()) {
			SqlName f = (SqlName) fields.next();
			// op stays null until the first field, so AND goes only between comparisons.
			if (op == null) {
				op = " AND ";
			} else
				append(op);
	
			append(SqlName.qualify(m_schema, t1.qualify(f)));
			append(" = ");
			append(SqlName.qualify(m_schema, t2.qualify(f)));
		}
	}

}
