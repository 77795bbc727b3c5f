package com.f1j.xml.xslt;

import com.f1j.util.F1Exception;
import com.f1j.xml.Helper;
import com.f1j.xml.dom.Document;
import com.f1j.xml.dom.DocumentImpl;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Writes documents out through a stylesheet.
 */
public class XSLTProcessor
{
	/**
	 * Transforms document by the stylesheet read from xsl and writes the result to os. With no
	 * stylesheet the document is written as it is.
	 */
	public void process(Document document, InputStream xsl, OutputStream os) throws F1Exception
	{
		try
		{
			final Transformer transformer = xsl == null
				? Helper.getTransformerFactory().newTransformer()
				: Helper.getTransformerFactory().newTransformer(new StreamSource(xsl));
			transformer.transform(new DOMSource(((DocumentImpl)document).getDocument()), new StreamResult(os));
		}
		catch (TransformerException e)
		{
			throw new F1Exception(e);
		}
	}
}
