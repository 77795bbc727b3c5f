/*
 * Adapts the abstract writer's underscore hooks to one XMLWriterEngine, which formats the text and
 * tracks element nesting. The public constructor creates the engine over the stream, and this
 * writer owns it. Sub-writers share the parent's engine, so all their output lands in one stream.
 * Only the owning writer flushes on close.
 */
package com.f1j.util.xml.direct;

import com.f1j.util.CharBuffer;
import com.f1j.util.enums.EnumAdapterMap;
import com.f1j.util.xml.AbstractXMLWriter;
import com.f1j.util.xml.NamespaceMap;
import com.f1j.util.xml.TokenMap;
import com.f1j.util.xml.XMLException;
import com.f1j.util.xml.XMLWriter;

import java.io.OutputStream;

import javax.xml.stream.XMLStreamException;

final class XMLWriterImpl<Element extends Enum, Attribute extends Enum>
	extends AbstractXMLWriter<XMLWriterFactoryImpl, Element, Attribute>
{
	XMLWriterImpl(XMLWriterFactoryImpl factory, final TokenMap<Element> elemMap, final TokenMap<Attribute> attrMap,
		final EnumAdapterMap enumAdapterMap, final OutputStream out) throws XMLException
	{
		// Passing true marks this writer as the engine's owner, because it created the engine.
		this(factory, elemMap, attrMap, enumAdapterMap, new XMLWriterEngine(out), true, null);
	}

	private XMLWriterImpl(XMLWriterFactoryImpl factory, final TokenMap<Element> elemMap, final TokenMap<Attribute> attrMap,
		final EnumAdapterMap enumAdapterMap, XMLWriterEngine engine, boolean engineNeedsClosed,
		XMLWriterImpl parent) throws XMLException
	{
		super(factory, elemMap, attrMap, enumAdapterMap, parent);

		m_engine = engine;
		m_engineNeedsClosed = engineNeedsClosed;
	}

	public <SubElem extends Enum, SubAttr extends Enum>
		XMLWriter<SubElem, SubAttr> getSubWriter(NamespaceMap namespaceMap, Class<SubElem> subElemClass,
			Class<SubAttr> subAttrClass)
			throws XMLException
	{
		XMLWriterFactoryImpl factory = getFactory();

		// Passing false means closing the sub-writer never flushes the shared engine. Its token
		// maps come from the factory cache for the new namespace map.
		return new XMLWriterImpl<SubElem, SubAttr>(factory, 
			factory.getTokenMap(subElemClass, namespaceMap, false),
			factory.getTokenMap(subAttrClass, namespaceMap, true),
			getEnumAdapterMap(), m_engine, false, this);
	}

	public void close() throws XMLException
	{
		// Engine close only flushes the buffered UTF-8 writer; the underlying stream is left open.
		if (m_engineNeedsClosed)
			m_engine.close();
	}

	public void startDocument(Element rootElem) throws XMLException
	{
		m_engine.startDocument(getElemMap(), rootElem);
	}


	protected void _finishDocument() throws XMLException
	{
		m_engine.finishDocument(getElemMap());
	}


	protected void _startElement(Element elem, NamespaceMap namespaceMap) throws XMLException
	{
		// namespaceMap is not used; any namespace declarations come only from startDocument.
		m_engine.startElement(getElemMap(), elem);
	}

	protected void _startElement(String prefix, String name, String uri) throws XMLException
	{
		// The uri is dropped, so no xmlns attribute is written for a raw element.
		m_engine.startRawElement(prefix, name);		
	}

	protected void _finishElement() throws XMLException
	{
		// The popped token is resolved through this writer's element map, so finish an element
		// with a writer that uses the same element enum that started it.
		m_engine.finishElement(getElemMap());
	}

	protected void _finishElement(String prefix, String name) throws XMLException
	{
		m_engine.finishRawElement(prefix, name);
	}

	protected void _preserveWhitespace() throws XMLException
	{
		m_engine.preserveWhitespace();
	}

	protected void _writeAttribute(Attribute attr, String value) throws XMLException
	{
		m_engine.writeAttribute(getAttrMap(), attr, value);
	}

	protected void _writeAttribute(String prefix, String name, String value) throws XMLException
	{
		m_engine.writeRawAttribute(prefix, name, value);
	}

	protected void _writeAttribute(Attribute attr, CharBuffer buffer) throws XMLException
	{
		m_engine.writeAttribute(getAttrMap(), attr, buffer);
	}

	protected void _writeText(String value) throws XMLException
	{
		m_engine.writeText(value);
	}

	protected void _writeText(CharBuffer buffer) throws XMLException
	{
		m_engine.writeText(buffer);
	}

	public void writeNameSpace(String prefix, String uri) throws XMLStreamException
	{
		// Namespace declarations are written only by startDocument for the root element.
		throw new UnsupportedOperationException();
	}


	private final XMLWriterEngine m_engine;
	private final boolean m_engineNeedsClosed;
}
