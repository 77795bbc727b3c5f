/*
 * Binds an element enum and an attribute enum to the DML reader and writer decorators. The
 * namespace map and enum classes go to XmlEngine, and each raw reader or writer is handed to the
 * matching decorator factory.
 */
package com.f1j.ooxml.office.dml;

import com.f1j.ooxml.XmlEngine;
import com.f1j.util.xml.NamespaceMap;
import com.f1j.util.xml.XMLReader;
import com.f1j.util.xml.XMLWriter;

public class DmlEngine<Element extends Enum, Attribute extends Enum>
	extends XmlEngine<Element, Attribute, ReaderDecorator<Element, Attribute>, WriterDecorator<Element, Attribute>>
{
	public DmlEngine(final NamespaceMap namespaces, final Class<Element> elements,final Class<Attribute> attributes)
	{
		super(namespaces, elements, attributes);
	}

	@Override
	public ReaderDecorator<Element, Attribute> decorateReader(final XMLReader<Element, Attribute> reader)
	{
		// The factory returns the reader as it is when it is already a DML decorator.
		return ReaderDecorator.decorateReader(reader);
	}

	@Override
	public WriterDecorator<Element, Attribute> decorateWriter(final XMLWriter<Element, Attribute> writer)
	{
		return WriterDecorator.decorateWriter(writer);
	}

}
