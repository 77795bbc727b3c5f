/*
 * Wraps an XMLWriter so that every text, element and attribute value written through it is escaped
 * by ST_XstringHandler first. Element content uses element mode, which keeps tab, newline and CR
 * followed by LF literal and writes escapes in uppercase hex; attribute values use attribute mode,
 * which escapes those characters and writes lowercase hex. Cell and area references are formatted
 * into one shared scratch buffer and then written through the same escaping attribute path, so
 * those calls must not overlap on one instance.
 */
package com.f1j.ooxml.office.sml;

import com.f1j.ss.TArea;
import com.f1j.ss.TAreaConst;
import com.f1j.ss.TCell;
import com.f1j.util.CharBuffer;
import com.f1j.util.xml.XMLException;
import com.f1j.util.xml.XMLWriter;

public class WriterDecorator<Element extends Enum, Attribute extends Enum> extends com.f1j.ooxml.office.WriterDecorator<Element, Attribute>
{
	/**
	 * Cleared at the start of each formatting method and passed straight to writeAttribute; when
	 * nothing needs escaping the same buffer is written unchanged.
	 */
	private final CharBuffer m_tmpBuf = new CharBuffer();

	protected WriterDecorator(XMLWriter<Element, Attribute> delegate)
	{
		super(delegate);
	}

	final private ST_XstringHandler m_ST_XHandler = new ST_XstringHandler();

	@SuppressWarnings("rawtypes")
	static <Element extends Enum, Attribute extends Enum> WriterDecorator<Element, Attribute> decorateWriter(XMLWriter<Element,Attribute> writer)
	{
		// Wrapping twice would escape twice: "_x0001_" would become "_x005F_x0001_" and would no
		// longer read back as the character it encodes.
		return writer instanceof WriterDecorator ? (WriterDecorator)writer : new WriterDecorator<Element, Attribute>(writer);
	}

	/**
	 * Special implementation of writeText which handles XStrings used as cell content
	 */
	@Override
	public void writeText(final CharBuffer text) throws com.f1j.util.xml.XMLException
	{
		// A character such as 0x01 becomes "_x0001_", and literal text "_x0041_" is written as
		// "_x005F_x0041_" so that unescaping restores the text rather than an "A".
		super.writeText(m_ST_XHandler.escapeCharBuffer(text, true));
	}

	/**
	 * Special implementation of writeText which handles XStrings used as cell content
	 */
	@Override
	public void writeText(final String text) throws com.f1j.util.xml.XMLException
	{
		super.writeText(m_ST_XHandler.escapeString(text, true));
	}

	/**
	 * Special implementation of writeElement which handles XStrings used as element content
	 */
	@Override
	public void writeElement(final Element controlElement, final CharBuffer text) throws com.f1j.util.xml.XMLException
	{
		super.writeElement(controlElement, m_ST_XHandler.escapeCharBuffer(text, true));
	}


	/**
	 * Special implementation of writeElement which handles XStrings used as element content
	 */
	@Override
	public void writeElement(final Element controlElement, final String text) throws com.f1j.util.xml.XMLException
	{
		super.writeElement(controlElement, m_ST_XHandler.escapeString(text, true));
	}

	/**
	 * Special implementation of writeAttribute which handles XStrings used as attribute values 
	 */
	@Override
	public void writeAttribute(final Attribute attribute, final CharBuffer value) throws com.f1j.util.xml.XMLException
	{
		// Attribute mode also escapes tab, newline and CR, for example tab as "_x0009_", and
		// writes hex in lowercase, for example 0x1F as "_x001f_".
		super.writeAttribute(attribute, m_ST_XHandler.escapeCharBuffer(value, false));
	}


	/**
	 * Special implementation of writeAttribute which handles XStrings used as attribute values 
	 */
	@Override
	public void writeAttribute(final Attribute attribute, final String value) throws com.f1j.util.xml.XMLException
	{
		super.writeAttribute(attribute, m_ST_XHandler.escapeString(value, false));
	}

	/**
	 * Special implementation of writeAttribute which handles XStrings used as attribute values
	 */
	@Override
	public void writeAttribute(final Attribute attribute, final String value, final String namespaceCode) throws com.f1j.util.xml.XMLException
	{
		super.writeAttribute(attribute, m_ST_XHandler.escapeString(value, false), namespaceCode);
	}

	/**
	 * Special implementation of writeAttribute which handles XStrings used as attribute values
	 */
	@Override
	public void writeAttribute(final String namespaces, final String name, final String value) throws com.f1j.util.xml.XMLException
	{
		super.writeAttribute(namespaces, name, m_ST_XHandler.escapeString(value, false));
	}

	public final void writeAttribute(final Attribute attribute, final TAreaConst[] areas) throws XMLException
	{
		m_tmpBuf.clear();
		// Each area is followed by a space, and the trailing space is removed after the loop, so
		// two areas are written separated by a single space.
		for(TAreaConst area: areas)
		{
			Helpers.formatArea(
					area.getRow1(), 
					area.getCol1(), 
					area.getRow2(), 
					area.getCol2(), 
					false, false, false, false, false, m_tmpBuf);
			m_tmpBuf.append(' ');
		}
		m_tmpBuf.deleteLastChar();

		// Goes through the CharBuffer overload above, so the formatted list is escaped like any
		// other attribute value.
		writeAttribute(attribute, m_tmpBuf);
	}

	public final void writeAttribute(final Attribute attribute, final TArea area) throws XMLException
	{
		writeAreaAttribute(attribute, area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
	}

	public final void writeAttribute(final Attribute attribute, final TArea current, final TArea defaultAddress) throws XMLException
	{
		// Nothing is written when the area is null or equals the default, so a default address is
		// left out of the file.
		if((current != null) && ! current.equals(defaultAddress))
			writeAreaAttribute(attribute, current.getRow1(), current.getCol1(), current.getRow2(), current.getCol2());
	}

	public final void writeAreaAttribute(final Attribute attribute, final int row1, final int col1, final int row2, final int col2) throws XMLException
	{
		m_tmpBuf.clear();
		Helpers.formatArea(row1, col1, row2, col2, false, false, false, false, false, m_tmpBuf);
		writeAttribute(attribute, m_tmpBuf);
	}

	public final void writeAttribute(final Attribute attribute, final TCell cell) throws XMLException
	{
		writeCellAttribute(attribute, cell.getRow(), cell.getCol());
	}

	public final void writeCellAttribute(final Attribute attribute, final int row, final int col) throws XMLException
	{
		m_tmpBuf.clear();
		Helpers.formatRCNr(row, col, false, false, m_tmpBuf);
		// Uses the escaping CharBuffer overload, as the area methods do.
		writeAttribute(attribute, m_tmpBuf);
	}

	

}
