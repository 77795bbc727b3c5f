/*
 * Turns the remaining rows of a ResultSet into text for logging. toString reads the column named
 * by m_field from each row through Database.getStrings and writes one line per row, prefixed by
 * the row label when there is one. The cursor is closed afterwards, whether or not reading failed.
 */
package com.obvivio.data.jdbc;

import com.obvivio.data.sql.SqlName;
import com.obvivio.util.Debug;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

public class CursorLog
{
	final ResultSet m_cursor;
	final SqlName m_field;
	final Object m_rowLabel;
	final StringBuffer m_buf = new StringBuffer();

	public CursorLog(ResultSet cursor, SqlName field, Object row_label)
	{
		m_cursor = cursor;
		m_field = field;
		m_rowLabel = row_label;
	}

	public String toString()
	{
		try
		{
			Iterator strings = Database.getStrings(m_cursor, m_field);
			while (strings.hasNext())
			{
				String string = (String) strings.next();
				m_buf.append(m_rowLabel == null? "": m_rowLabel.toString());
				m_buf.append(string);
				m_buf.append('\n');
			}
		}
		catch(final SQLException SqlException)
		{
			// The buffer is replaced by the error only when assertions are enabled; otherwise the
			// lines read before the failure are returned.
			assert
				new Debug.AssertBlock()
				{
					protected void run()
					{
						m_buf.setLength(0);
						m_buf.append("Error: " + SqlException.getLocalizedMessage());
					}
				}.result();
		}
		finally
		{
			try
				{ m_cursor.close(); }
			catch(SQLException SqlException)
			{
				// A failing close replaces whatever was collected with the close error.
				m_buf.setLength(0);
				m_buf.append("Error: " + SqlException.getLocalizedMessage());
			}
		}
		return m_buf.toString();
	}
}
