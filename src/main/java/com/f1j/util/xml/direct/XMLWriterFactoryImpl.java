package com.f1j.util.xml.direct;

import com.f1j.util.enums.EnumAdapterMap;
import com.f1j.util.xml.NamespaceMap;
import com.f1j.util.xml.TokenMap;
import com.f1j.util.xml.XMLException;
import com.f1j.util.xml.XMLWriter;
import com.f1j.util.xml.XMLWriterFactory;

import java.io.OutputStream;

/**
 * Contains factory methods to create XML writer objects. These objects provide for generating XML documents from
 * arbitrary data using a light-weight interface.
 */
public class XMLWriterFactoryImpl extends XMLWriterFactory
{
	/**
	 * Made public here; the base declares it protected.
	 */
	@Override
	public <Element extends Enum, Attribute extends Enum> XMLWriter<Element, Attribute>
		createXMLWriter(
			final TokenMap<Element> elemMap, final TokenMap<Attribute> attrMap,
			final EnumAdapterMap enumAdapterMap, final OutputStream out)
			throws XMLException
	{
		return new XMLWriterImpl<Element, Attribute>(this, elemMap, attrMap,
			enumAdapterMap, out);
	}

	@Override
	protected <Token extends Enum>
		TokenMap<Token> getTokenMap(final Class<Token> tokenClass, NamespaceMap namespaceMap, boolean isAttribute)
	{
		// Overridden in this package only so XMLWriterImpl, not a subclass, can reach this
		// protected method for sub-writers.
		return super.getTokenMap(tokenClass, namespaceMap, isAttribute);
	}
}
