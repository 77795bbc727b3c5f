package com.obvivio.common.xml.datatype;

import org.w3c.dom.Element;

/**
 * The element of the document that a complex type was read from.
 */
public class XMLElement
{
	private final Element m_element;

	XMLElement( Element element )
	{
		m_element = element;
	}

	public Element getElement()
	{
		return m_element;
	}
}
