/*
 * Holds one JDK document builder, taken from a fresh factory with its default settings. It wraps
 * the documents it creates or parses in DocumentImpl, and parser failures come out as F1Exception.
 */
package com.f1j.xml.parsers;

import com.f1j.util.F1Exception;
import com.f1j.xml.Helper;
import com.f1j.xml.dom.Document;
import com.f1j.xml.dom.DocumentImpl;

import java.io.IOException;
import java.io.InputStream;

/**
 * Makes documents, empty or parsed from a stream.
 */
public class DocumentBuilder
{
	private final javax.xml.parsers.DocumentBuilder m_builder;

	public DocumentBuilder() throws F1Exception
	{
		try
		{
			m_builder = Helper.getDocumentBuilderFactory().newDocumentBuilder();
		}
		catch (javax.xml.parsers.ParserConfigurationException e)
		{
			throw new F1Exception(e);
		}
	}

	public Document createDocument()
	{
		return new DocumentImpl(m_builder.newDocument());
	}

	public Document parse(InputStream is) throws F1Exception
	{
		try
		{
			// Syntax errors (SAXException) and read failures (IOException) both become an
			// F1Exception that carries the cause.
			return new DocumentImpl(m_builder.parse(is));
		}
		catch (org.xml.sax.SAXException e)
		{
			throw new F1Exception(e);
		}
		catch (IOException e)
		{
			throw new F1Exception(e);
		}
	}
}
