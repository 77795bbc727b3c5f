package com.f1j.util.xml.direct;

import com.f1j.util.CharBuffer;
import com.f1j.util.xml.NamespaceMap;
import com.f1j.util.xml.TokenMap;
import com.f1j.util.xml.XMLException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Streams XML straight to a writer. The last start tag is left open so attributes can still be
 * added.
 */
class XMLWriterEngine
{
	/**
	 * Creates an engine that write its XML to the given stream.
	 */
	XMLWriterEngine(OutputStream out) throws XMLException
	{
		try
		{
			// The encoding must match the UTF-8 declared in the header written by startDocument.
			m_writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
		}
		catch (Throwable ex)
		{
			throw new XMLException(ex);
		}
	}
	
	/**
	 * Flushes the buffered output to the stream.
	 */
	void close() throws XMLException
	{
		try
		{
			// Only flushes; the stream passed in stays open.
			m_writer.flush();
		}
		catch (IOException ex)
		{
			throw new XMLException(ex);
		}
	}

	/**
	 * Formats a standard header for a document and begins the first element.
	 */
	<Element extends Enum> void startDocument(final TokenMap<Element> map, final Element rootElem) throws XMLException
	{
		try
		{
			m_writer.write(
				"<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>"
			);
			// The root start tag stays open, so the namespace declarations below become its
			// attributes.
			startElement(map, rootElem);	

			
			NamespaceMap ns = map.getNamespaceMap();
			for (int i = 0; i < ns.getCount(); i++)
			{
				if (ns.wantsWrite(i))
				{
					String prefix = ns.getPrefix(i), uri = ns.getURI(i);
					writeNamespace(prefix, uri);
				}
			}
		}
		catch (Throwable ex)
		{
			throw new XMLException(ex);
		}
	}

	/**
	 * Finishes the document by formatting the close tag of the root element.
	 */
	<Element extends Enum> void finishDocument(final TokenMap<Element> map) throws XMLException
	{
		try
		{
			// The sentinel node with no parent marks depth zero, so this closes every open
			// element.
			while (m_elemInfo.m_parent != null) // unwind all elements
				finishElement(map);
		}
		catch (Throwable ex)
		{
			throw new XMLException(ex);
		}
	}

	/**
	 * Formats the beginning of an element.  It must still be finished later.
	 */
	<Element extends Enum> void startElement(final TokenMap<Element> map, final Element elem) throws XMLException
	{
		try
		{
			// Closes a parent start tag still open with '>' before the child begins.
			finishTag();
	
			pushElementInfo(elem);
	
			// Begin the element in the output, but not the tags closing character (>)
			m_writer.write('<');
			writeToken(map, elem);
			m_isStartElemOpen = true;
		}
		catch (Throwable ex)
		{
			throw new XMLException(ex);
		}
	}
	
	/**
	 * Formats the beginning of a raw element (that is, an element from a namespace other than the default of the
	 * document). It must still be finished later.
	 */
	public void startRawElement(String prefix, String localName) throws XMLException
	{
		try
		{
			finishTag();
	
			pushRawElementInfo(localName);
	
			// Begin the element in the output, but not the tags closing character (>)
			m_writer.write('<');
			writePrefixAndName(prefix, localName);
			m_isStartElemOpen = true;
		}
		catch (Throwable ex)
		{
			throw new XMLException(ex);
		}
	}

	/**
	 * Closes the current element that was opened by startElement.  This generally appends a tag-ending token of some
	 * sort. Elements must be closed in the order they are opened, as the writer maintains the element stack. In the
	 * case of incorrect usage, XML that does not conform to spec might be produced.
	 */
	<Element extends Enum> void finishElement(final TokenMap<Element> map) throws XMLException
	{
		try
		{
			// Nothing was written inside since the start, so the element collapses to a
			// self-closing tag.
			if (m_isStartElemOpen)
			{
				// self-closing tag (ends the tag here)
				popElementInfo();
	
				m_writer.write(" />");
				m_isStartElemOpen = false;
			}
			else
			{
				m_writer.write("</");
				writeToken(map, (Element) popElementInfo());
				m_writer.write('>');
			}
		}
		catch (Throwable ex)
		{
			throw new XMLException(ex);
		}
	}
	
	/**
	 * Closes the current raw element that was opened by startRawElement.  This generally appends a tag-ending token of
	 * some sort. Elements must be closed in the order they are opened, as the writer maintains the element stack. In
	 * the case of incorrect usage, XML that does not conform to spec might be produced.
	 */
	void finishRawElement(String prefix, String localName) throws XMLException
	{
		try
		{
			if (m_isStartElemOpen)
			{
				// self-closing tag (ends the tag here)
				popRawElementInfo();
	
				m_writer.write(" />");
				m_isStartElemOpen = false;
			}
			else
			{
				m_writer.write("</");
				// The stored name is discarded; the end tag uses the prefix and name passed in.
				popRawElementInfo();
				if (prefix != null && prefix.length() > 0)
				{
					m_writer.write(prefix);
					m_writer.write(':');
				}
				m_writer.write(localName);
				m_writer.write('>');
			}
		}
		catch (Throwable ex)
		{
			throw new XMLException(ex);
		}
	}

	/**
	 * Specifies that the current element should have its whitespace preserved via the "xml:space" specifier. This
	 * function should only be called immediately following the startElement() call for the current element.
	 */
	void preserveWhitespace() throws XMLException
	{		
		try
		{
			// The attribute only lands in the start tag while it is open.
			assert m_isStartElemOpen;
			m_writer.write(" xml:space=\"preserve\"");
		}
		catch (Throwable ex)
		{
			throw new XMLException(ex);
		}
	}

	/**
	 * Writes an attribute with a String value. This method can only be called immediately following a startElement().
	 * In the case of incorrect usage, XML that does not conform to spec might be produced. All text values are escaped
	 * so that they return to their original value after parsing.
	 */
	<Attribute extends Enum> void writeAttribute(
		final TokenMap<Attribute> map, final Attribute attr, final String value) throws XMLException
	{
		try
		{
			// Allowed only while the start tag is open, i.e. before any text or child element.
			assert m_isStartElemOpen;
			m_writer.write(' ');
			writeToken(map, attr);
			m_writer.write("=\"");
			writeEscapedText(value);
			m_writer.write('"');
		}
		catch (Throwable ex)
		{
			throw new XMLException(ex);
		}
	}

	/**
	 * Writes an attribute with a CharBuffer value. This method can only be called immediately following a
	 * startElement(). In the case of incorrect usage, XML that does not conform to spec might be produced. All text
	 * values are escaped so that they return to their original value after parsing.
	 */
	<Attribute extends Enum> void writeAttribute(
		final TokenMap<Attribute> map, final Attribute attr, final CharBuffer buffer) throws XMLException
	{
		try
		{
			assert m_isStartElemOpen;
			m_writer.write(' ');
			writeToken(map, attr);
			m_writer.write("=\"");
			writeEscapedText(buffer);
			m_writer.write('"');
		}
		catch (Throwable ex)
		{
			throw new XMLException(ex);
		}
	}
	
	/**
	 * Same as writeAttribute, except for raw/unknown attributes
	 */
	public void writeRawAttribute(String prefix, String localName, String value) throws XMLException
	{
		try
		{
			assert m_isStartElemOpen;
			m_writer.write(' ');
			writePrefixAndName(prefix, localName);
			m_writer.write("=\"");
			writeEscapedText(value);
			m_writer.write('"');
		}
		catch (Throwable ex)
		{
			throw new XMLException(ex);
		}
	}

	/**
	 * Writes text content into the document. The text is escaped so that it returns to its original value after
	 * parsing.
	 */
	void writeText(final String value) throws XMLException
	{
		try
		{
			// Text ends any open start tag, so no attribute can follow it.
			finishTag();
			writeEscapedText(value);
		}
		catch (Throwable ex)
		{
			throw new XMLException(ex);
		}
	}

	/**
	 * Writes text content into the document. The text is escaped so that it returns to its original value after
	 * parsing.
	 */
	void writeText(final CharBuffer value) throws XMLException
	{
		try
		{
			finishTag();
			writeEscapedText(value);
		}
		catch (Throwable ex)
		{
			throw new XMLException(ex);
		}
	}
	
	/**
	 * Writes escaped text to the output.
	 */
	private void writeEscapedText(final String value) throws IOException
	{
		final int length = value.length();
		for (int i = 0; i < length; i++)
		{
			char c = value.charAt(i);
			// Cheap range check first: every escaped character is at most '>' (62), and all but
			// '<' are at most '\'' (39).
			if ((c <= '>') && ((c == '<') || (c == '>') || ((c <= '\'') && ((c == '\'') || (c == '&') || (c == '"') || (c == '\t') || (c == '\n') || (c == '\r')))))
			{
				// c is at most 62 here, within the 63 entries of s_escapes.
				m_writer.write(s_escapes[c]);
			}
			else
			{
				// We checked before.
				assert (s_escapes.length <= c) || (s_escapes[c] == null);
				
				m_writer.write(c);
			}
		}
	}

	/**
	 * Writes escaped text to the output.
	 */
	private void writeEscapedText(final CharBuffer buffer) throws IOException
	{
		final int length = buffer.length();
		final char[] chars = buffer.getChars();
		// Index of the first character not yet written. Plain runs go out in one call; "a<b"
		// writes "a", "&lt;", then "b".
		int written = 0;

		for (int i = 0; i < length; i++)
		{
			char c = chars[i];
			if ((c <= '>') && ((c == '<') || (c == '>') || ((c <= '\'') && ((c == '\'') || (c == '&') || (c == '"') || (c == '\t') || (c == '\n') || (c == '\r')))))
			{
				if (i > written)
					m_writer.write(chars, written, i - written);
				m_writer.write(s_escapes[c]);
				written = i + 1;
			}
			else
			{
				// We checked before.
				assert (s_escapes.length <= c) || (s_escapes[c] == null);
			}
		}

		// Flushes the plain run after the last escape, or the whole buffer when nothing needed
		// escaping.
		if (written < length)
			m_writer.write(chars, written, length - written);
	}

	private void finishTag() throws IOException
	{
		if (m_isStartElemOpen)
		{
			m_writer.write('>');
			m_isStartElemOpen = false;
		}
	}

	private <Token extends Enum> void writeToken(final TokenMap<Token> map, final Token token) throws IOException
	{
		final CharBuffer prefixBuf = map.getPrefixBuf(token);
		// A null or empty prefix writes the bare local name.
		if ((prefixBuf != null) && (prefixBuf.length() > 0))
		{
			m_writer.write(prefixBuf.getChars(), 0, prefixBuf.length());
			m_writer.write(':');
		}

		final CharBuffer localNameBuf = map.getLocalNameBuf(token);
		m_writer.write(localNameBuf.getChars(), 0, localNameBuf.length());
	}

	private void writePrefixAndName(String prefix, String localName) throws IOException
	{
		if (prefix != null && prefix.length() > 0)
		{
			m_writer.write(prefix);
			m_writer.write(':');
		}

		m_writer.write(localName);
	}

	// only used for the root element
	private void writeNamespace(String prefix, String uri) throws IOException
	{
		assert m_isStartElemOpen;
		m_writer.write(" xmlns");
		if (prefix != null && prefix.length() > 0)
		{
			m_writer.write(':');
			m_writer.write(prefix);
		}
		m_writer.write("=\"");
		writeEscapedText(uri);
		m_writer.write('"');
	}

	/**
	 * One node per nesting depth. A node holds the element opened at its depth; the current node
	 * is always the empty next one.
	 */
	private class ElementInfo
	{
		final ElementInfo m_parent;
		ElementInfo m_child;
		Enum m_elemToken; // not needed for raw elements
		String m_elemName; // not needed for predefined elements
		
		ElementInfo(ElementInfo parent)
		{
			m_parent = parent;
		}
	};

	/**
	 * The current node's parent holds the innermost open element.
	 */
	private ElementInfo m_elemInfo = new ElementInfo(null); // root of the element nesting, never null

	// tracks XML element nesting for consistent write back
	private void pushElementInfo(Enum elemToken)
	{
		// Child nodes are kept after a pop and reused, so repeated nesting to the same depth
		// allocates nothing new.
		if (m_elemInfo.m_child == null)
			m_elemInfo.m_child = new ElementInfo(m_elemInfo);
		
		m_elemInfo.m_elemToken = elemToken;
		assert m_elemInfo.m_elemName == null : "Element name has a value when pushing an element token.";
		
		m_elemInfo = m_elemInfo.m_child;
	}

	// tracks XML element nesting for consistent write back
	private void pushRawElementInfo(String elemName)
	{
		if (m_elemInfo.m_child == null)
			m_elemInfo.m_child = new ElementInfo(m_elemInfo);

		m_elemInfo.m_elemName = elemName;
		assert m_elemInfo.m_elemToken == null : "Element token has a value when pushing an element name.";
		
		m_elemInfo = m_elemInfo.m_child;
	}

	
	// tracks XML element nesting for consistent write back
	private Enum popElementInfo()
	{
		assert (m_elemInfo.m_elemToken == null) && (m_elemInfo.m_parent != null);
		m_elemInfo = m_elemInfo.m_parent;
		
		Enum token = m_elemInfo.m_elemToken;
		// Both fields are cleared so the node is empty again for the push asserts.
		m_elemInfo.m_elemToken = null;
		m_elemInfo.m_elemName = null;
		
		return token;
	}
	
	// tracks XML element nesting for consistent write back
	private String popRawElementInfo()
	{
		assert (m_elemInfo.m_elemName == null) && (m_elemInfo.m_parent != null);
		m_elemInfo = m_elemInfo.m_parent;
		
		String name = m_elemInfo.m_elemName;
		m_elemInfo.m_elemName = null;
		m_elemInfo.m_elemToken = null;
		
		return name;
	}

	



	private final Writer m_writer;
	private boolean m_isStartElemOpen = false; // for detecting if we need to end the start element tag
	/**
	 * 63 entries cover indices 0 to 62, the code of '>', the highest escaped character.
	 */
	private static final String s_escapes[] = new String[63];

	static
	{
		s_escapes['"'] = "&quot;";
		s_escapes['&'] = "&amp;";
		s_escapes['\''] = "&apos;";
		s_escapes['<'] = "&lt;";
		s_escapes['>'] = "&gt;";
		s_escapes['\t'] = "&#9;";
		s_escapes['\n'] = "&#10;";
		s_escapes['\r'] = "&#13;";
	}
}
