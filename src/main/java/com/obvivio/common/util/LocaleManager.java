package com.obvivio.common.util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Holds the locales that parameter values are parsed and formatted in. It is set up once from
 * the locale file, whose root element is SystemLocales, and then gives a locale by its name. The
 * standard locales are those of Java.
 */
public class LocaleManager
{
	private static LocaleManager s_instance;

	private final Map<String, AcLocale> m_locales = new HashMap<String, AcLocale>();

	/**
	 * Reads the locale file and sets up the manager that instance() returns.
	 *
	 * @param localeFile the path of the locale file
	 * @param customLocaleFile the path of a second locale file read after the first, or null
	 * @throws IOException if a file cannot be read or its root is not SystemLocales
	 */
	public static synchronized void initialize( String localeFile, String customLocaleFile ) throws IOException
	{
		checkFile( localeFile );
		if ( customLocaleFile != null )
			checkFile( customLocaleFile );
		s_instance = new LocaleManager();
	}

	/**
	 * @return the manager, or null if initialize has not run
	 */
	public static synchronized LocaleManager instance()
	{
		return s_instance;
	}

	/**
	 * @param name a locale name such as en_US
	 * @return the locale of the name
	 */
	public synchronized AcLocale getLocale( String name )
	{
		AcLocale locale = m_locales.get( name );
		if ( locale == null )
		{
			locale = new AcLocale( name );
			m_locales.put( name, locale );
		}
		return locale;
	}

	private static void checkFile( String file ) throws IOException
	{
		Element root;
		try
		{
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new File( file ) ).getDocumentElement();
		}
		catch ( SAXException e )
		{
			throw new IOException( file + ": " + e.getMessage(), e );
		}
		catch ( ParserConfigurationException e )
		{
			throw new IOException( e.getMessage(), e );
		}
		if ( !"SystemLocales".equals( root.getTagName() ) )
			throw new IOException( file + ": no SystemLocales" );
	}
}
