package com.f1j.data.query;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Mutable;
import com.f1j.util.SharedObj;

/**
 * A row that stands for the row last handed to onRow, so that those who hold it see each row in
 * turn. Before the first row, and after a null row, it has no fields.
 */
public class SharedRow extends SharedObj implements Row
{
	private Row m_row;

	public void onRow(Row row)
	{
		m_row = row;
	}

	public FieldValue getFieldValue(int index) throws F1Exception
	{
		return m_row.getFieldValue(index);
	}

	public QueryMetaData getMetaData()
	{
		return m_row == null ? null : m_row.getMetaData();
	}

	public Row getRow()
	{
		return m_row;
	}

	public Mutable sharedNewInstance(CopyInfo copyInfo)
	{
		throw new UnsupportedOperationException();
	}

	public void sharedCopy(Const src, CopyInfo copyInfo)
	{
		throw new UnsupportedOperationException();
	}
}
