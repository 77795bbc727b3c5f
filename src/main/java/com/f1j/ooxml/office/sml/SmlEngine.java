/*
 * XmlEngine that wraps raw readers and writers in the SpreadsheetML ReaderDecorator and
 * WriterDecorator.
 */
package com.f1j.ooxml.office.sml;

import com.f1j.ooxml.XmlEngine;
import com.f1j.util.xml.NamespaceMap;
import com.f1j.util.xml.XMLReader;
import com.f1j.util.xml.XMLWriter;

public class SmlEngine<Element extends Enum, Attribute extends Enum> extends
		XmlEngine<Element, Attribute, ReaderDecorator<Element, Attribute>, WriterDecorator<Element, Attribute>>
{
	public SmlEngine(NamespaceMap namespaces, Class<Element> elementClass, Class<Attribute> attributeClass)
	{
		super(namespaces, elementClass, attributeClass);
	}

	@Override
	public ReaderDecorator<Element, Attribute> decorateReader(XMLReader<Element, Attribute> syncInputChannel)
	{
		return ReaderDecorator.decorateReader(syncInputChannel);
	}

	@Override
	public WriterDecorator<Element, Attribute> decorateWriter(XMLWriter<Element, Attribute> syncOutputChannel)
	{
		// A writer that is already a WriterDecorator is returned as it is, so its values are not
		// escaped twice.
		return WriterDecorator.decorateWriter(syncOutputChannel);
	}
}
