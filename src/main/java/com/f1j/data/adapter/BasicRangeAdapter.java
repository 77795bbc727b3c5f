package com.f1j.data.adapter;

import com.f1j.data.DataRangeImpl;
import com.f1j.data.query.FieldValue;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.Row;
import com.f1j.data.query.RowListener;
import com.f1j.util.F1Exception;

/**
 * Writes the rows of a query into a data range as they come, a cell for each field, with no
 * transformation: the field names first (when the range includes them), then a row of the
 * range for each row of the query.
 */
public class BasicRangeAdapter implements RowListener
{
	private final DataRangeImpl m_range;
	private boolean m_bStarted;

	public BasicRangeAdapter(DataRangeImpl range)
	{
		m_range = range;
	}

	/**
	 * Starts the range and writes the field names of the metadata, when there is some.
	 */
	private void start(QueryMetaData metaData) throws F1Exception
	{
		m_bStarted = true;
		m_range.startRange();
		if (metaData != null)
		{
			m_range.startColumnName();
			for (int i = 0; i < metaData.getFieldCount(); i++)
			{
				String name = metaData.getFieldName(i);
				m_range.startFieldInfo();
				m_range.setFieldName(name);
				m_range.setFieldLabel(name);
				m_range.endFieldInfo();
			}
			m_range.endColumnName();
		}
	}

	public void onRow(Row row) throws F1Exception
	{
		QueryMetaData metaData = row.getMetaData();
		if (!m_bStarted)
			start(metaData);
		m_range.startRow();
		for (int i = 0; i < metaData.getFieldCount(); i++)
		{
			m_range.startCell();
			setCell(row.getFieldValue(i));
			m_range.endCell();
		}
		m_range.endRow();
	}

	/**
	 * A null value leaves the cell empty; dates are written as date serial numbers.
	 */
	private void setCell(FieldValue value) throws F1Exception
	{
		if (value == null || value.isNull())
			return;
		if (value.isDate())
			m_range.setCell(value.getExcelDate(m_range.getBook().getGroup()));
		else if (value.isNumber() || value.isFloatingPoint() || value.isDecimal())
			m_range.setCell(value.getDouble());
		else if (value.isBoolean())
			m_range.setCell(value.getBoolean());
		else
			m_range.setCell(value.getString());
	}

	public void onEnd() throws F1Exception
	{
		if (!m_bStarted)
			start(null);
		m_range.endRange();
	}
}
