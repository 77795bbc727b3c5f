package com.f1j.util.xml;

import com.f1j.util.enums.EnumAdapterMap;
import com.f1j.util.xml.stax.XMLReaderFactoryImpl;

import java.io.InputStream;
import java.security.AccessControlException;

/**
 * Picks its implementation class from a system property once, then hands out readers whose token
 * maps are cached per factory.
 */
public abstract class XMLReaderFactory
{
	/**
	 * Gets a factory for XML readers.
	 */
	public static XMLReaderFactory getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Creates a new factory for XML readers.
	 */
	public static XMLReaderFactory newInstance() throws FactoryConfigurationError
	{
		try
		{
			// The named class needs an accessible no-argument constructor; any failure, including
			// a ClassCastException, becomes a FactoryConfigurationError.
			return (XMLReaderFactory) Class.forName(s_factoryClassName).newInstance();
		}
		catch (Throwable ex)
		{
			throw new FactoryConfigurationError(ex);
		}
	}

	/**
	 * Creates a new XML reader from this factory, the input stream and the information about the current namespace.
	 */
	public <Element extends Enum, Attribute extends Enum> XMLReader<Element, Attribute>
		createXMLReader(final NamespaceMap namespaceMap, final Class<Element> elemClass,
			final Class<Attribute> attrClass, final InputStream in) throws XMLException
	{
		return createXMLReader(
			getTokenMap(elemClass, namespaceMap, false),
			getTokenMap(attrClass, namespaceMap, true),
			getEnumAdapterMap(), in, namespaceMap);
	}

	/**
	 * Creates a new XML reader from this factory.
	 */
	protected abstract <Element extends Enum, Attribute extends Enum> XMLReader<Element, Attribute>
		createXMLReader(
			final TokenMap<Element> elemMap, final TokenMap<Attribute> attrMap,
			final EnumAdapterMap enumAdapterMap, final InputStream in,
			NamespaceMap namespaceMap)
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

	static
	{
		String value = null;
		try
		{
			// The system property keyed by this class's full name overrides the default
			// implementation class.
			value = System.getProperties().getProperty(XMLReaderFactory.class.getName(),
				XMLReaderFactoryImpl.class.getName());
		}
		catch (AccessControlException ex)
		{
			// No permission to read system properties: use the default implementation.
			value = XMLReaderFactoryImpl.class.getName();
		}
		s_factoryClassName = value;
	}

	/**
	 * Must stay below the static block: static initializers run in textual order, so
	 * s_factoryClassName is set before this call.
	 */
	private static XMLReaderFactory INSTANCE = newInstance();

	private final EnumAdapterMap m_enumAdapterMap = new EnumAdapterMap();
	/**
	 * Declared after m_enumAdapterMap so the cache is built with the same, already created adapter
	 * map.
	 */
	private final TokenMapCache m_tokenMapCache = new TokenMapCache(m_enumAdapterMap);
}
