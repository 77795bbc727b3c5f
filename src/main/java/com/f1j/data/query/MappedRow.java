package com.f1j.data.query;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Mutable;
import com.f1j.util.SharedObj;

/**
 * A row seen through other metadata: each field of the metadata is the field of the same name in
 * the row.
 */
public class MappedRow extends SharedObj implements Row
{
	private final Row m_row;
	private final QueryMetaData m_metaData;

	public MappedRow(Row row, QueryMetaData metaData)
	{
		m_row = row;
		m_metaData = metaData;
	}

	public FieldValue getFieldValue(int index) throws F1Exception
	{
		return m_row.getFieldValue(m_row.getMetaData().findFieldName(m_metaData.getFieldName(index)));
	}

	public QueryMetaData getMetaData()
	{
		return m_metaData;
	}

	public Row getRow()
	{
		return this;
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
