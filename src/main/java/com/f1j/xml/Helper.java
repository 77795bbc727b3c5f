package com.f1j.xml;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;

/**
 * The factories of the JDK's XML parsers and transformers. Each call gives a new factory, so its
 * settings are the caller's own.
 */
public final class Helper
{
	private Helper()
	{
	}

	public static DocumentBuilderFactory getDocumentBuilderFactory()
	{
		return DocumentBuilderFactory.newInstance();
	}

	public static TransformerFactory getTransformerFactory()
	{
		return TransformerFactory.newInstance();
	}
}
