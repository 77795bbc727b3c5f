package com.f1j.chart;

import com.f1j.impl.paint.FormatHolder;
import com.f1j.impl.paint.OldFormatBaseImpl;
import com.f1j.util.CopyInfo;
import com.f1j.util.FormatBase;
import com.f1j.util.InvalidArgumentException;

/**
 * Data label format kept in fields: the bit mask of the parts shown, the position and the
 * separator, as DataLabelStyleImpl holds them. add merges the styles of several labels; a
 * property stays defined only while they agree.
 */
public class DataLabelFormatImpl
	extends OldFormatBaseImpl<DataLabelFormatImpl, DataLabelFormat>
{
	private int m_iType;
	private DataLabelFormat.EPosition m_position;
	private String m_separator;

	public DataLabelFormatImpl(FormatHolder formatHolder)
	{
		super(formatHolder);
	}

	public DataLabelFormatImpl newInstance(CopyInfo copyInfo)
	{
		throw new UnsupportedOperationException();
	}

	public void copy(DataLabelFormatImpl that, CopyInfo copyInfo)
	{
		throw new UnsupportedOperationException();
	}

	public void init()
	{
		super.init();
		m_iType = 0;
		m_position = s_positions[0];
		m_separator = null;
	}

	public DataLabelFormat.EPosition getPosition()
	{
		return m_position;
	}

	public String getSeparator()
	{
		return m_separator;
	}

	public int getType()
	{
		return m_iType;
	}

	public void setSeparator(String separator)
	{
		m_separator = separator;
		setDefineProp(DataLabelFormat.eSeparator, true);
	}

	public void setType(int type)
	{
		m_iType = type;
		setDefineProp(DataLabelFormat.eType, true);
	}

	void setPosition(DataLabelFormat.EPosition position)
	{
		m_position = position;
		setDefineProp(DataLabelFormat.ePosition, true);
	}

	/**
	 * One object a position code, 0 (the default of the chart type) to 11.
	 */
	private static final DataLabelFormat.EPosition[] s_positions = new DataLabelFormat.EPosition[12];
	static
	{
		for (short i = 0; i < s_positions.length; i++)
			s_positions[i] = new DataLabelFormat.EPosition(i);
	}

	static DataLabelFormat.EPosition getEPosition(short sPosition) throws InvalidArgumentException
	{
		if (sPosition < 0 || sPosition >= s_positions.length)
		{
			assert false : "Bad Data Label Position:  " + sPosition;
			throw new InvalidArgumentException();
		}
		return s_positions[sPosition];
	}

	/**
	 * The first style sets every property; each later one keeps a property defined only while
	 * its value matches.
	 */
	void add(DataLabelStyleImpl style) throws InvalidArgumentException
	{
		DataLabelFormat.EPosition position = getEPosition(style.m_sPosition);
		if (isUseProp(DataLabelFormat.eType))
			setDefineProp(DataLabelFormat.eType, isDefineProp(DataLabelFormat.eType) && m_iType == style.m_sType);
		else
			setType(style.m_sType);
		if (isUseProp(DataLabelFormat.ePosition))
			setDefineProp(DataLabelFormat.ePosition, isDefineProp(DataLabelFormat.ePosition) && m_position == position);
		else
			setPosition(position);
		if (isUseProp(DataLabelFormat.eSeparator))
			setDefineProp(DataLabelFormat.eSeparator, isDefineProp(DataLabelFormat.eSeparator)
				&& (m_separator == null ? style.m_separator == null : m_separator.equals(style.m_separator)));
		else
			setSeparator(style.m_separator);
	}

	/**
	 * Copies only the defined properties into the style, and nothing at all if the format is
	 * unused.
	 */
	void get(DataLabelStyleImpl style)
	{
		if (isUsed())
		{
			if (isDefineProp(DataLabelFormat.eType))
				style.m_sType = (short)m_iType;
			if (isDefineProp(DataLabelFormat.ePosition))
				style.m_sPosition = m_position.getValue();
			if (isDefineProp(DataLabelFormat.eSeparator))
				style.m_separator = m_separator;
		}
	}

	public void validateProperty(FormatBase.EProperty property) throws InvalidArgumentException
	{
		// Only data label properties are accepted.
		if (!(property instanceof DataLabelFormat.EProperty))
			throw new InvalidArgumentException();
	}

	protected DataLabelFormat createAPI()
	{
		return new API();
	}

	protected class API
		extends OldFormatBaseImpl<DataLabelFormatImpl, DataLabelFormat>.API
		implements DataLabelFormat
	{
		protected API()
		{
			super();
		}

		public EPosition getPosition()
		{
			return DataLabelFormatImpl.this.getPosition();
		}

		public String getSeparator()
		{
			return DataLabelFormatImpl.this.getSeparator();
		}

		public int getType()
		{
			return DataLabelFormatImpl.this.getType();
		}

		public void setSeparator(String separator)
		{
			DataLabelFormatImpl.this.setSeparator(separator);
		}

		public void setType(int type)
		{
			DataLabelFormatImpl.this.setType(type);
		}
	}
}
