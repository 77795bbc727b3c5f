package com.f1j.xml;

import com.f1j.util.F1Exception;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

/**
 * Writes the document as XML text to a writer, which stays open. With pretty set, each element
 * that holds elements puts its children on lines of their own, indented by two spaces a level.
 */
public class StreamXMLMaker implements XMLMaker
{
	private final Writer m_writer;
	private final boolean m_bPretty;
	private final ArrayList<String> m_open = new ArrayList<String>();

	/** Whether the start tag of the innermost element still lacks its '>'. */
	private boolean m_bTagOpen;

	/** Whether the innermost element has child elements. */
	private boolean m_bHasChildren;

	public StreamXMLMaker(Writer writer, boolean pretty)
	{
		m_writer = writer;
		m_bPretty = pretty;
	}

	public void start() throws F1Exception
	{
		write("<?xml version=\"1.0\"?>");
		if (m_bPretty)
			write("\n");
	}

	public void startElement(String name) throws F1Exception
	{
		closeTag();
		if (m_bPretty && !m_open.isEmpty())
			newLine(m_open.size());
		write("<");
		write(name);
		m_open.add(name);
		m_bTagOpen = true;
		m_bHasChildren = false;
	}

	public void addElementAttribute(String key, String value) throws F1Exception
	{
		assert m_bTagOpen : "attributes come before the value and children";
		write(" ");
		write(key);
		write("=\"");
		write(escape(value, true));
		write("\"");
	}

	public void addElementValue(String value) throws F1Exception
	{
		closeTag();
		write(escape(value, false));
	}

	public void endElement() throws F1Exception
	{
		final String name = m_open.remove(m_open.size() - 1);
		if (m_bTagOpen)
		{
			write("/>");
			m_bTagOpen = false;
		}
		else
		{
			if (m_bPretty && m_bHasChildren)
				newLine(m_open.size());
			write("</");
			write(name);
			write(">");
		}
		// The enclosing element now has this one as a child.
		m_bHasChildren = true;
	}

	public void close() throws F1Exception
	{
		while (!m_open.isEmpty())
			endElement();
		if (m_bPretty)
			write("\n");
		try
		{
			m_writer.flush();
		}
		catch (IOException e)
		{
			throw new F1Exception(e);
		}
	}

	private void closeTag() throws F1Exception
	{
		if (m_bTagOpen)
		{
			write(">");
			m_bTagOpen = false;
		}
	}

	private void newLine(int level) throws F1Exception
	{
		write("\n");
		for (int i = 0; i < level; i++)
			write("  ");
	}

	private void write(String s) throws F1Exception
	{
		try
		{
			m_writer.write(s);
		}
		catch (IOException e)
		{
			throw new F1Exception(e);
		}
	}

	private static String escape(String s, boolean bAttribute)
	{
		if (s == null)
			return "";
		StringBuilder sb = null;
		for (int i = 0; i < s.length(); i++)
		{
			final char c = s.charAt(i);
			String rep = null;
			switch (c)
			{
				case '<': rep = "&lt;"; break;
				case '>': rep = "&gt;"; break;
				case '&': rep = "&amp;"; break;
				case '"': rep = bAttribute ? "&quot;" : null; break;
				case '\n': rep = bAttribute ? "&#10;" : null; break;
				case '\r': rep = "&#13;"; break;
				case '\t': rep = bAttribute ? "&#9;" : null; break;
			}
			if (rep != null && sb == null)
				sb = new StringBuilder(s.substring(0, i));
			if (sb != null)
			{
				if (rep != null)
					sb.append(rep);
				else
					sb.append(c);
			}
		}
		return sb == null ? s : sb.toString();
	}
}
