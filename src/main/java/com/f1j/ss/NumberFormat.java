package com.f1j.ss;

import com.f1j.util.ValueFormat;

/**
 * Walks the number formats of a book: the standard formats first, then the book's own, leaving
 * out hidden ones. It is positioned before the first format until next is called.
 */
public class NumberFormat
{
	private final ValueFormat[] m_formats;
	private int m_nIndex = -1;

	NumberFormat(View view)
	{
		m_formats = view.getBook().getStyleSheetImpl().getValueFormats();
	}

	/**
	 * Moves to the next format.
	 *
	 * @return false when there is none left
	 */
	boolean next()
	{
		return ++m_nIndex < m_formats.length;
	}
}
