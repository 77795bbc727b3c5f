/*
 * Defines a streaming XML writer whose element and attribute names come from enum tokens, with raw
 * calls for names outside those enums. A document runs as startDocument, nested start/finish
 * element pairs holding attributes and text, then finishDocument and close. getSubWriter returns a
 * writer for other enum classes and another namespace map, so a nested vocabulary can be written
 * inside the same document. Typed overloads of writeAttribute, writeText and writeElement accept
 * values such as int, double, GUID or enums.
 */
package com.f1j.util.xml;

import com.f1j.util.CharBuffer;
import com.f1j.util.GUID;
import com.f1j.util.enums.EnumAdapter;
import com.f1j.util.xml.stax.BasicElement;

import java.util.Calendar;

import javax.xml.stream.XMLStreamException;

public interface XMLWriter<Element extends Enum, Attribute extends Enum>
{
	/**
	 * Gets a new sub-writer for this writer.
	 */
	public <SubElem extends Enum, SubAttr extends Enum>
		XMLWriter<SubElem, SubAttr> getSubWriter(NamespaceMap namespaceMap, Class<SubElem> subElemClass,
			Class<SubAttr> subAttrClass)
			throws XMLException;
	
	/**
	 * Closes this writer.
	 */
	public void close() throws XMLException;



	/**
	 * In the direct engine this writes the XML declaration, opens the root element, and adds an
	 * xmlns attribute for each namespace entry whose wantsWrite is true.
	 */
	public void startDocument(Element rootElem) throws XMLException;
	/**
	 * In the direct engine every element still open is closed, innermost first, until the nesting
	 * stack reaches its base.
	 */
	public void finishDocument() throws XMLException;

	// start/finish element
	public void startElement(Element elem) throws XMLException;
	/**
	 * The direct implementation ignores namespaceMap here and takes the tag name only from the
	 * writer's element token map.
	 */
	public void startElement(Element elem, NamespaceMap namespaceMap) throws XMLException;

	/**
	 * Creates an open element, into which text or raw elements can be written.
	 * finishElement() must be called, when this element is to be closed.
	 */
	public void startProvisionalElement(Element elem) throws XMLException;

	/**
	 * In the direct engine, an element with nothing written after its start tag ends as a
	 * self-closing tag such as "<a />"; otherwise it ends with "</a>".
	 */
	public void finishElement() throws XMLException;



	// RAW Elements
	public void startRawElement(String prefix, String localName, String uri) throws XMLException;
	/**
	 * The direct engine writes the end tag from these arguments rather than from its stack, so
	 * pass the same prefix and name that opened the element.
	 */
	public void finishRawElement(String prefix, String localName) throws XMLException;
	/**
	 * Adds xml:space="preserve" to the open start tag, so call it before any text or child
	 * element.
	 */
	public void preserveWhitespace() throws XMLException;



	// write attribute
	public void writeAttribute(Attribute attr, GUID value) throws XMLException;
	/**
	 * The direct engine turns quote, apostrophe, ampersand, angle brackets, tab, newline and
	 * carriage return into entities, so a"b is written as a&quot;b. Call this only while the start
	 * tag is still open.
	 */
	public void writeAttribute(Attribute attr, String value) throws XMLException;
	public void writeAttribute(Attribute attr, CharBuffer value) throws XMLException;
	public void writeAttribute(Attribute attr, int value) throws XMLException;
	public void writeAttribute(Attribute attr, double value) throws XMLException;
	public void writeAttribute(Attribute attr, boolean value) throws XMLException;
	public void writeAttribute(Attribute attr, Calendar value) throws XMLException;
	public void writeAttribute(Attribute attr, Enum value) throws XMLException;
	public void writeAttribute(Attribute attr, EnumAdapter value) throws XMLException;
	
	// RAW attributes
	public void writeAttribute(String prefix, String localName, String value) throws XMLException;


	// write text
	public void writeText(String value) throws XMLException;
	/**
	 * Any pending start tag is first ended with '>', then the text is escaped the same way as
	 * attribute values.
	 */
	public void writeText(CharBuffer value) throws XMLException;
	public void writeText(int value) throws XMLException;
	public void writeText(double value) throws XMLException;
	public void writeText(boolean value) throws XMLException;
	public void writeText(GUID value) throws XMLException;
	public void writeText(Enum value) throws XMLException;
	public void writeText(EnumAdapter value) throws XMLException;


	
	/**
	 * Writes a simple element (that has no attributes) completely.
	 */
	public void writeElement(Element elem, String value) throws XMLException;
	public void writeElement(Element elem, CharBuffer value) throws XMLException;
	public void writeElement(Element elem, GUID value) throws XMLException;
	public void writeElement(Element elem, int value) throws XMLException;
	public void writeElement(Element elem, double value) throws XMLException;
	public void writeElement(Element elem, boolean value) throws XMLException;
	public void writeElement(Element elem, Enum value) throws XMLException;
	public void writeElement(Element elem, EnumAdapter value) throws XMLException;
	
	public void writeAttributesAndElements(BasicElement basic, String containerNamespaceURI) 
		throws XMLException, XMLStreamException;

	public void writeAttributesAndElements(BasicElement basic, String containerNamespaceURI, 
		ElemAttrWriteCallback callback) throws XMLException, XMLStreamException;

	/**
	 * The direct implementation throws UnsupportedOperationException.
	 */
	public void writeNameSpace(String prefix, String uri) throws XMLStreamException;
}
