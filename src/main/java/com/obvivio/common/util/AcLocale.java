package com.obvivio.common.util;

import java.util.Locale;

/**
 * A locale of the locale manager, named like en_US, with the Java locale its values are parsed
 * and formatted in.
 */
public class AcLocale
{
	private final Locale m_locale;

	/**
	 * @param name a locale name such as en_US: language, then country and variant, separated by
	 *            underscores
	 */
	AcLocale( String name )
	{
		String[] parts = name.split( "_", 3 );
		m_locale = new Locale( parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "" );
	}

	public Locale getLocale()
	{
		return m_locale;
	}
}
