package com.f1j.ooxml.office.sml;

import com.f1j.util.CharBuffer;

// Utility class for encoding and decoding ST_Xstring fields into and out of OOXML.

// This class references string indexes instead of building partial
// results until it discovers the first character that needs escaping.
public class ST_XstringHandler
{
	private final int ESC_LENGTH = 7; // There are 7 fixed characters in an escaped character: underscore, x, 4 hex digits, and another underscore


	/**
	 * Converts ST_Xstring cells values to legal XML characters. 
	 * Marks escape sequences for later reversal, and
	 * replaces characters with literal bytes which are not legal 
	 * for the current XML file format with an escape sequence.
	 * 
	 * @param forElement If true, encode for an element, otherwise an attribute 
	 * @return buf if unchanged, otherwise a modified copy.
	 */
	public CharBuffer escapeCharBuffer(CharBuffer buf, boolean forElement)
	{
		// Returned unchanged unless something needs escaping, so callers may get back the same
		// instance they passed in.
		CharBuffer result = buf;

		if (buf == null)
			return  null;

		// Scanning first means text with nothing to escape is never copied.
		int position = findInvalidST_XstringChar(buf);
		if (position >= 0)
			result = new CharBuffer(escapeSTXChars(buf, position, forElement));

		return result;
	}

	/**
	 * Converts ST_Xstring cells values to legal XML characters. 
	 * Marks escape sequences for later reversal, and
	 * replaces characters with literal bytes which are not legal 
	 * for the current XML file format with an escape sequence.
	 * 
	 * @param forElement If true, encode for an element, otherwise an attribute 
	 * @return original, if unchanged, otherwise a modified copy.
	 */
	public String escapeString(String original, boolean forElement)
	{
		if (original == null)
			return  null;

		int position = findInvalidST_XstringChar(original);
		if (position < 0)
			return original;
		else
			return escapeSTXChars(original, position, forElement);
	}

	/**
	 * Unescapes literal bytes which have been escaped. See
	 * escapeCharBuffer.
	 */
	public void unescapeCharBuffer(CharBuffer buf)
	{
		if (buf == null)
			return;

		// Unlike escaping, this replaces the buffer's contents in place instead of returning a
		// copy.
		int position = findEscape(buf);
		if (position >= 0)
			buf.init(unescapeSTXChars(buf, position));
	}

	/**
	 * Unescapes literal bytes which have been escaped. See
	 * escapeString.
	 * 
	 * @param original string to be unescaped
	 * @return original if unchanged, otherwise a modified copy.
	 */
	public String unescapeString(String original)
	{
		if (original == null)
			return null;

		int position = findEscape(original);
		if (position < 0)
			return original;

		return unescapeSTXChars(original, position);
	}


	// Returns the index of the first character that needs escaping, or -1 if there is none.
	private int findInvalidST_XstringChar(CharSequence text)
	{
		for (int i = 0; i < text.length(); i++)
		{
			// Text that already looks like _xHHHH_ is escaped too, or reading it back would turn
			// it into a single character. A CR not followed by LF is escaped because XML parsers
			// normalize line ends.
			if (isST_XstringEscape(text, i) || isLegacyCR(text, i))
				return i;
			char high = text.charAt(i);
			if (!isValidXMLChar(high))
			{
				// A lone surrogate is escaped; only a matched high/low pair is written literally.
				if (i < text.length() - 1 && Character.isHighSurrogate(high) && Character.isLowSurrogate(text.charAt(i + 1)))
				{
					i++; // in the case of a valid surrogate pair, we just skip the second char
				}
				else
					return i;
			}
		}
		return -1;
	}

	/**
	 * Replaces illegal XML characters with escape sequences.
	 * 
	 * @param illegalStart position of the first illegal character
	 * @return text with all illegal characters replaced
	 */
	private String escapeSTXChars(CharSequence text, int illegalStart, boolean forElement)
	{
		// The extra capacity is only a guess; each escaped character adds six characters.
		StringBuilder sb = new StringBuilder(text.length() + 20);
		sb.append(text, 0, illegalStart);
		for (int i = illegalStart; i < text.length(); i++)
		{
			char ch = text.charAt(i);
			// Escaping the underscore of a literal _x0041_ gives _x005F_x0041_ in element mode.
			// Unescaping yields _ and then leaves x0041_ as it is, which restores the original.
			if( isST_XstringEscape(text, i) || isLegacyCR(text, i) )
				appendSTXChar(sb, ch, forElement);
			else if (isValidXMLChar(ch))
				sb.append(ch);
			else if ( forElement && (ch == '\t' || ch == '\n' || ch == '\r'))
				sb.append(ch);
			else if (i < text.length() - 1 && Character.isHighSurrogate(ch)
					&& Character.isLowSurrogate(text.charAt(i + 1)))
			{ // a valid surrogate pair is copied as is
				sb.append(ch);
				++i;
				sb.append(text.charAt(i));
			}
			else
				appendSTXChar(sb, ch, forElement);

		}
		return sb.toString();
	}

	/**
	 * Reverses the escaping of illegal XML characters if it was 
	 * necessary to escape them.
	 */
	private String unescapeSTXChars(CharSequence text, int escapeStart)
	{
		StringBuilder sb = new StringBuilder(text.length());
		sb.append(text, 0, escapeStart);
		for (int i = escapeStart; i < text.length(); i++)
		{
			if (isST_XstringEscape(text, i))
			{
				sb.append(unescape(text, i));
				// Skips the rest of the seven-character sequence; the loop increment covers the
				// last one.
				i = i+ESC_LENGTH-1;
			}
			else
				sb.append(text.charAt(i));
		}
		return sb.toString();
	}

	private int findEscape(CharSequence text)
	{
		for (int i = 0; i < text.length(); i++)
			if (isST_XstringEscape(text, i))
				return i;

		return -1;
	}

	private void appendSTXChar(StringBuilder sb, char ch, boolean forElement)
	{
		// Element mode writes upper-case hex and attribute mode lower-case; Character.digit reads
		// both back.
		String hexStr = forElement ? Integer.toHexString(ch).toUpperCase() : Integer.toHexString(ch);
		// A char never exceeds FFFF, so padding always gives four digits: 0x1 becomes _x0001_.
		int headRoom = 4 - hexStr.length();
		sb.append("_x");
		for(int i = 0; i < headRoom; i++)
			sb.append('0');
		sb.append(hexStr);
		sb.append('_');
	}

	// Characters that may be written literally; control characters and surrogates are excluded.
	private boolean isValidXMLChar(char  ch)
	{
		// This also rejects tab, LF and CR, which are below 0x20, and U+FFFE and U+FFFF.
		return ( (ch >= 0x20 && ch <= 0xD7FF) ||
				(ch >= 0xE000 && ch <= 0xFFFD) );
	}
	
	private boolean isLegacyCR(CharSequence text, int i)
	{

		assert i >= 0 && i < text.length() : "Program error; position out of range";
		return text.charAt(i) == '\r' && 
				(i + 1 >= text.length() || text.charAt(i+1) != '\n');
	}

	private boolean isST_XstringEscape(CharSequence text, int start)
	{
		// The length test comes first so the charAt calls stay in range.
		return (text.length() >= start + ESC_LENGTH &&
				text.charAt(start) == '_' &&
				text.charAt(start + 1) == 'x' &&
				Character.digit(text.charAt(start + 2), 16) != -1 &&
				Character.digit(text.charAt(start + 3), 16) != -1 &&
				Character.digit(text.charAt(start + 4), 16) != -1 &&
				Character.digit(text.charAt(start + 5), 16) != -1 && 
				text.charAt(start + ESC_LENGTH -1) == '_');
	}

	/**
	 * @return the char which was escaped here.
	 */
	private char unescape(CharSequence text, int start)
	{
		assert isST_XstringEscape(text, start);
		// The four hex digits sit at start+2 through start+5.
		return (char) Integer.parseInt(text.subSequence(start + 2, start + 6).toString(), 16);
	}
}
