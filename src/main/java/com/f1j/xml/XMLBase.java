package com.f1j.xml;

import com.f1j.util.F1Exception;
import com.f1j.xml.dom.Document;
import com.f1j.xml.dom.Element;
import com.f1j.xml.dom.Node;
import com.f1j.xml.dom.NodeList;
import com.f1j.xml.parsers.DocumentBuilder;
import com.f1j.xml.xslt.XSLTProcessor;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the classes that read or write a document of their own: it holds the document and
 * reads and writes attribute and text values. A value that is missing or cannot be read gives the
 * default the caller names.
 */
public class XMLBase
{
	private Document m_document;

	/**
	 * Starts a new, empty document to write.
	 */
	protected boolean initDocument() throws F1Exception
	{
		m_document = new Adapter().getDocumentBuilder().createDocument();
		return true;
	}

	/**
	 * Reads the document from is.
	 *
	 * @return whether the document has a root element
	 */
	protected boolean initDocument(InputStream is) throws F1Exception
	{
		m_document = new DocumentBuilder().parse(is);
		return m_document.getDocumentElement() != null;
	}

	protected Document getDocument()
	{
		return m_document;
	}

	protected Element getDocumentElement()
	{
		return m_document == null ? null : m_document.getDocumentElement();
	}

	/**
	 * Writes the document to out through the stylesheet, or as it is if there is none.
	 */
	protected void processDocument(InputStream stylesheet, OutputStream out) throws F1Exception
	{
		new Adapter().getProcessor().process(m_document, stylesheet, out);
	}

	protected Element createDocumentElement(String name)
	{
		final Element element = m_document.createElement(name);
		m_document.appendChild(element);
		return element;
	}

	/**
	 * @return a new element, appended to parent
	 */
	protected Element createElement(String name, Node parent)
	{
		final Element element = m_document.createElement(name);
		parent.appendChild(element);
		return element;
	}

	protected void appendText(String text, Node parent)
	{
		parent.appendChild(m_document.createTextNode(text));
	}

	protected void appendText(int value, Node parent)
	{
		appendText(String.valueOf(value), parent);
	}

	protected void appendText(double value, Node parent)
	{
		appendText(String.valueOf(value), parent);
	}

	/**
	 * @return the text of node's text children, trimmed if bTrim, or null if it has none.
	 */
	protected String findNodeText(Node node, boolean bTrim)
	{
		StringBuilder sb = null;
		final NodeList children = node.getChildNodes();
		for (int i = 0, n = children.getLength(); i < n; i++)
		{
			final String value = children.item(i).getNodeValue();
			if (value != null)
			{
				if (sb == null)
					sb = new StringBuilder();
				sb.append(value);
			}
		}
		if (sb == null)
			return null;
		return bTrim ? sb.toString().trim() : sb.toString();
	}

	/**
	 * @return true for "true" or "1" in any case, else false.
	 */
	protected boolean getBoolean(String value)
	{
		return value != null && (value.trim().equalsIgnoreCase("true") || value.trim().equals("1"));
	}

	/**
	 * @return the number, or 0 if value holds none.
	 */
	protected int getInteger(String value)
	{
		return getInteger(value, 0);
	}

	protected double getDouble(String value)
	{
		return getDouble(value, 0.0);
	}

	/**
	 * @return the number if it lies from min to max, else def.
	 */
	protected int getIntegerCheckRange(String value, int def, int min, int max)
	{
		final int n = getInteger(value, def);
		return n < min || n > max ? def : n;
	}

	protected String getStringAttribute(Node node, String name, String def)
	{
		final String value = node.getAttribute(name);
		return value == null || value.length() == 0 ? def : value;
	}

	protected boolean getBooleanAttribute(Node node, String name, boolean def)
	{
		final String value = getStringAttribute(node, name, null);
		return value == null ? def : getBoolean(value);
	}

	protected int getIntegerAttribute(Node node, String name, int def)
	{
		return getInteger(getStringAttribute(node, name, null), def);
	}

	protected int getIntegerAttributeCheckRange(Node node, String name, int def, int min, int max)
	{
		return getIntegerCheckRange(getStringAttribute(node, name, null), def, min, max);
	}

	protected double getDoubleAttribute(Node node, String name, double def)
	{
		return getDouble(getStringAttribute(node, name, null), def);
	}

	protected double getDoubleAttributeCheckRange(Node node, String name, double def, double min, double max)
	{
		final double d = getDoubleAttribute(node, name, def);
		return d < min || d > max ? def : d;
	}

	private static int getInteger(String value, int def)
	{
		if (value == null)
			return def;
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}

	private static double getDouble(String value, double def)
	{
		if (value == null)
			return def;
		try
		{
			return Double.parseDouble(value.trim());
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}
}
