/*
 * Joins two rows into one. Indexes below the decorated row's field count read that row, and the
 * rest read the decoration with the index shifted down. The metadata lists both sets of fields in
 * that order.
 */
package com.f1j.data.query;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Mutable;
import com.f1j.util.SharedObj;

/**
 * The fields of a row followed by those of a decoration row.
 */
public class DecoratedRow extends SharedObj implements Row
{
	private final Row m_decorated;
	private final Row m_decoration;
	private final QueryMetaData m_metaData;

	public DecoratedRow(Row decorated, Row decoration)
	{
		m_decorated = decorated;
		m_decoration = decoration;
		m_metaData = new DecoratedQueryMetaData(decorated.getMetaData(), decoration.getMetaData());
	}

	public FieldValue getFieldValue(int index) throws F1Exception
	{
		// The count is read on each call. With 3 decorated fields, index 4 reads decoration field
		// 1.
		final int count = m_decorated.getMetaData().getFieldCount();
		return index < count ? m_decorated.getFieldValue(index) : m_decoration.getFieldValue(index - count);
	}

	public QueryMetaData getMetaData()
	{
		return m_metaData;
	}

	public Row getRow()
	{
		return this;
	}

	/**
	 * Rows of this kind cannot be copied, and both copy hooks throw.
	 */
	public Mutable sharedNewInstance(CopyInfo copyInfo)
	{
		throw new UnsupportedOperationException();
	}

	public void sharedCopy(Const src, CopyInfo copyInfo)
	{
		throw new UnsupportedOperationException();
	}
}
