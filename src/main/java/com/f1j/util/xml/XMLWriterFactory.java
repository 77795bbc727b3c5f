package com.f1j.util.xml;

import com.f1j.util.Group;
import com.f1j.util.GroupLocal;
import com.f1j.util.enums.EnumAdapterMap;
import com.f1j.util.xml.stax.XMLWriterFactoryImpl;

import java.io.OutputStream;

/**
 * Factories are kept per group; each holds its own token map cache and enum adapter map.
 */
public abstract class XMLWriterFactory
{
	/**
	 * Gets a factory for XML writers for the given group.
	 */
	public static XMLWriterFactory forGroup(Group group) throws FactoryConfigurationError
	{
		// Created lazily on the first request for a group and reused for that group afterwards.
		return s_groupLocal.get(group);
	}

	/**
	 * Creates a new factory for XML writers.
	 */
	public static XMLWriterFactory newInstance() throws FactoryConfigurationError
	{
		try
		{
			// The named class needs an accessible no-argument constructor; any failure, including
			// a ClassCastException, becomes a FactoryConfigurationError.
			return (XMLWriterFactory) Class.forName(s_factoryClassName).newInstance();
		}
		catch (Throwable ex)
		{
			throw new FactoryConfigurationError(ex);
		}
	}

	/**
	 * Creates a new XML writer from this factory, the output stream and the information about the current namespace.
	 */
	public <Element extends Enum, Attribute extends Enum> XMLWriter<Element, Attribute>
		createXMLWriter(final NamespaceMap namespaceMap, final Class<Element> elemClass,
			final Class<Attribute> attrClass, final OutputStream out) throws XMLException
	{
		return createXMLWriter(
			getTokenMap(elemClass, namespaceMap, false),
			getTokenMap(attrClass, namespaceMap, true),
			getEnumAdapterMap(), out);
	}

	/**
	 * Creates a new XML writer from this factory.
	 */
	protected abstract <Element extends Enum, Attribute extends Enum> XMLWriter<Element, Attribute>
		createXMLWriter(
			final TokenMap<Element> elemMap, final TokenMap<Attribute> attrMap,
			final EnumAdapterMap enumAdapterMap, final OutputStream out)
			throws XMLException;

	/**
	 * Gets a token map for the information needed.
	 */
	protected <Token extends Enum>
		TokenMap<Token> getTokenMap(final Class<Token> tokenClass, NamespaceMap namespaceMap, boolean isAttribute)
	{
		return m_tokenMapCache.getMap(tokenClass, namespaceMap, isAttribute);
	}



	protected EnumAdapterMap getEnumAdapterMap()
	{
		return m_enumAdapterMap;
	}



	private static String s_factoryClassName;

	private static GroupLocal<XMLWriterFactory> s_groupLocal = new GroupLocal<XMLWriterFactory>()
	{
		protected XMLWriterFactory initialValue(Group group)
		{
			// Runs only when forGroup is called, after class initialization has set
			// s_factoryClassName.
			return XMLWriterFactory.newInstance();
		}
	};

	private EnumAdapterMap m_enumAdapterMap = new EnumAdapterMap();
	/**
	 * Declared after m_enumAdapterMap so the cache is built with the same adapter map.
	 */
	private final TokenMapCache m_tokenMapCache = new TokenMapCache(m_enumAdapterMap);

	static
	{
		// The system property keyed by this class's full name overrides the default implementation
		// class.
		s_factoryClassName = System.getProperties().getProperty(XMLWriterFactory.class.getName(),
			XMLWriterFactoryImpl.class.getName());
	}
}
