/*
 * A Pageable that gives the same format and painter for every page index, with an unknown page
 * count.
 */
package com.f1j.swing.common;

import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;

class OpenBook implements Pageable
{
	private Printable m_painter;
	private PageFormat m_format;

	OpenBook(PageFormat format, Printable painter)
	{
		m_painter = painter;
		m_format = format;
	}

	public int getNumberOfPages()
	{
		// Returns -1. PDFPrinterJob stops after page 0 for such a book, because pgIdx >= -1
		// already holds after that page.
		return UNKNOWN_NUMBER_OF_PAGES;
	}

	public PageFormat getPageFormat(int pageIndex)
	{
		return m_format;
	}

	public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException
	{
		return m_painter;
	}
}
