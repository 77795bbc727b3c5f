package com.f1j.xml;

import com.f1j.util.F1Exception;
import com.f1j.xml.parsers.DocumentBuilder;
import com.f1j.xml.xslt.XSLTProcessor;

/**
 * Hands out the XML tools: a document builder and a stylesheet processor.
 */
public class Adapter
{
	public DocumentBuilder getDocumentBuilder() throws F1Exception
	{
		return new DocumentBuilder();
	}

	public XSLTProcessor getProcessor()
	{
		return new XSLTProcessor();
	}
}
