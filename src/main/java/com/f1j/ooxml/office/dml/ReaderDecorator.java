/*
 * Wraps an XMLReader in the DML form of the office reader decorator. decorateReader returns the
 * reader itself when it already is one, so an already decorated reader is not wrapped twice.
 */
package com.f1j.ooxml.office.dml;

import com.f1j.util.xml.XMLReader;

public class ReaderDecorator<Element extends Enum, Attribute extends Enum>
	extends com.f1j.ooxml.office.ReaderDecorator<Element, Attribute>
{
	protected ReaderDecorator(XMLReader<Element, Attribute> reader)
	{
		super(reader);
	}

	static <Element extends Enum, Attribute extends Enum>
			ReaderDecorator<Element, Attribute> decorateReader(XMLReader<Element, Attribute> reader)
	{
		return reader instanceof ReaderDecorator
			? (ReaderDecorator<Element, Attribute>) reader
			: new ReaderDecorator<Element, Attribute>(reader);
	}

}
