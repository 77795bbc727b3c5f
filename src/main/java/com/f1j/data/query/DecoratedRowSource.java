package com.f1j.data.query;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Mutable;
import com.f1j.util.SharedObj;

import java.sql.SQLException;

/**
 * The fields of a row source followed by those of a decorator, whose values go with the current
 * row of the decorated source. Only the decorated source is moved.
 */
public class DecoratedRowSource extends SharedObj implements RowSource
{
	private final RowSource m_decorated;
	private final RowSource m_decorator;

	public DecoratedRowSource(RowSource decorated, RowSource decorator)
	{
		m_decorated = decorated;
		m_decorator = decorator;
	}

	public RowSource getDecorated()
	{
		return m_decorated;
	}

	public RowSource getDecorator()
	{
		return m_decorator;
	}

	public boolean next() throws F1Exception, SQLException
	{
		return m_decorated.next();
	}

	public void close() throws F1Exception, SQLException
	{
		try
		{
			m_decorated.close();
		}
		finally
		{
			m_decorator.close();
		}
	}

	public QueryMetaData getMetaData()
	{
		return new DecoratedQueryMetaData(m_decorated.getMetaData(), m_decorator.getMetaData());
	}

	public Row getRow()
	{
		return new DecoratedRow(m_decorated.getRow(), new SourceRow());
	}

	public FieldValue getFieldValue(int col) throws F1Exception
	{
		final int count = m_decorated.getMetaData().getFieldCount();
		return col < count ? m_decorated.getFieldValue(col) : m_decorator.getFieldValue(col - count);
	}

	public Mutable sharedNewInstance(CopyInfo copyInfo)
	{
		throw new UnsupportedOperationException();
	}

	public void sharedCopy(Const src, CopyInfo copyInfo)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * The decorator's fields, read through this source so that a subclass sees every read.
	 */
	private class SourceRow extends SharedObj implements Row
	{
		public FieldValue getFieldValue(int index) throws F1Exception
		{
			return DecoratedRowSource.this.getFieldValue(m_decorated.getMetaData().getFieldCount() + index);
		}

		public QueryMetaData getMetaData()
		{
			return m_decorator.getMetaData();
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
}
