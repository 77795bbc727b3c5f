package com.f1j.data;

import com.f1j.ss.BookImpl;
import com.f1j.util.CopyInfo;

/**
 * A cell format of a data range: the range, row or cell level format that the range combines
 * into the formats of the cells it writes. It remembers whether it was changed since the range
 * last wrote it, so that the range knows when to build its cell formats again.
 */
public class CellFormat extends com.f1j.ss.CellFormat
{
	private boolean m_bChanged;
	/** the name of the report style the format was built from, or null */
	private String m_strStyle;

	public CellFormat(BookImpl bookImpl)
	{
		super(bookImpl);
	}

	protected CellFormat(CellFormat src, CopyInfo copyInfo)
	{
		super(src, copyInfo);
	}

	@Override
	protected com.f1j.ss.CellFormat sharedNewInstance(CopyInfo copyInfo)
	{
		return new CellFormat(this, copyInfo);
	}

	@Override
	protected void sharedCopy(com.f1j.ss.CellFormat src, CopyInfo copyInfo)
	{
		super.sharedCopy(src, copyInfo);
		m_bChanged = src instanceof CellFormat && ((CellFormat) src).m_bChanged;
		m_strStyle = src instanceof CellFormat ? ((CellFormat) src).m_strStyle : null;
	}

	/**
	 * Tells whether the format was changed since the range last wrote it.
	 */
	public boolean isChanged()
	{
		return m_bChanged;
	}

	public void setChanged(boolean bChanged)
	{
		m_bChanged = bChanged;
	}

	/**
	 * Sets the name of the report style the format was built from; null when its own
	 * attributes were set since.
	 */
	public void setStyle(String strStyle)
	{
		m_strStyle = strStyle;
	}
}
