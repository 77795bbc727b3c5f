package com.f1j.data.query;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.SharedObj;

/**
 * A row whose values are set one by one, from text. A field starts null.
 */
public class UpdateableRow extends SharedObj implements Row
{
	/**
	 * Sets the value of one field of the row.
	 */
	public class UpdateableFieldValue
	{
		private final int m_index;

		UpdateableFieldValue(int index)
		{
			m_index = index;
		}

		/**
		 * Null makes the value null. Text for a number or a boolean field becomes a number or a
		 * boolean when it reads as one; any other value stays text.
		 */
		public void setValue(String value)
		{
			m_values[m_index] = toValue(value, m_metaData.getFieldType(m_index));
		}
	}

	private final QueryMetaData m_metaData;
	private final CacheValue[] m_values;

	public UpdateableRow(QueryMetaData metaData)
	{
		m_metaData = metaData;
		m_values = new CacheValue[metaData.getFieldCount()];
		for (int i = 0; i < m_values.length; i++)
			m_values[i] = CacheValue.createCacheValue();
	}

	public UpdateableFieldValue getUpdateableFieldValue(int index)
	{
		return new UpdateableFieldValue(index);
	}

	public FieldValue getFieldValue(int index)
	{
		return m_values[index];
	}

	public QueryMetaData getMetaData()
	{
		return m_metaData;
	}

	public Row getRow()
	{
		return this;
	}

	private static CacheValue toValue(String value, int type)
	{
		if (value == null)
			return CacheValue.createCacheValue();
		if ((type & QueryMetaData.kTypeNumericMask) != 0)
		{
			try
			{
				return CacheValue.createCacheValue(Double.parseDouble(value));
			}
			catch (NumberFormatException e)
			{
				return CacheValue.createCacheValue(value);
			}
		}
		if ((type & QueryMetaData.kTypeBooleanMask) != 0
			&& ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)))
			return CacheValue.createCacheValue(Boolean.parseBoolean(value));
		return CacheValue.createCacheValue(value);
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
