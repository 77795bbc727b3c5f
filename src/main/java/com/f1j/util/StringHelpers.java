package com.f1j.util;

import com.obvivio.util.IteratorEnumerator;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class StringHelpers
{
	/**
	 * Without trim, a whitespace-only string is returned unchanged, not as null.
	 */
	public static String toNullIfPossible(String string, boolean trim)
	{
		String result = string;
		if(result != null)
		{
			if(trim)
				result = result.trim();
			if(result.length() < 1)
				result = null;
		}
		return result;
	}

	public static String toNullIfPossible(String string)
	{
		return toNullIfPossible(string, false);
	}

	/**
	 * Never returns null.
	 */
	public static String toEmptyIfPossible(String string, boolean trim)
	{
		String result = string;
		if(result == null)
			result = "";
		else if(trim)
			result = result.trim();
		return result;
	}

	public static String toEmptyIfPossible(String string)
	{
		return toEmptyIfPossible(string, false);
	}

	/**
	 * With nullEquivalence, null and "" match, and so do whitespace-only strings when trim is set.
	 * Those values are already trimmed by toNullIfPossible, which is why the trim below is skipped
	 * in that case.
	 */
	public static boolean equals(String string, String other, boolean trim, boolean ignoreCase, boolean nullEquivalence)
	{
		boolean result = (string == other);

		if(!result && nullEquivalence)
		{
			string = toNullIfPossible(string, trim);
			other  = toNullIfPossible(other,  trim);
			result = (string == other);
		}

		if(!result && string != null && other != null)
		{
			if(trim && !nullEquivalence)
			{
				string = string.trim();
				other  = other.trim();
			}
			result = (ignoreCase ? string.equalsIgnoreCase(other) : string.equals(other));
		}

		return result;
	}

	public static boolean equals(String string, String other, boolean trim, boolean ignoreCase)
	{
		return equals(string, other, trim, ignoreCase, false);
	}

	public static boolean equals(String string, String other, boolean trim)
	{
		return equals(string, other, trim, false);
	}

	public static boolean equalsIgnoreCase(String string, String other, boolean trim)
	{
		return equals(string, other, trim, true);
	}

	public static boolean equals(String string, String other)
	{
		return equals(string, other, false, false);
	}

	public static boolean equalsIgnoreCase(String string, String other)
	{
		return equals(string, other, false, true);
	}

	public static boolean isNotNullOrEmpty(String string, boolean trim)
	{
		return !isNullOrEmpty(string, trim);
	}

	public static boolean isNullOrEmpty(String string, boolean trim)
	{
		return (getLength(string, trim) < 1);
	}

	public static boolean isNotNullOrEmpty(String string)
	{
		return !isNullOrEmpty(string, false);
	}

	public static boolean isNullOrEmpty(String string)
	{
		return isNullOrEmpty(string, false);
	}

	public static int getLength(String string, boolean trim)
	{
		int result = 0;
		if(string != null)
		{
			if(trim)
				string = string.trim();
			result = string.length();
		}
		return result;
	}

	public static int getLength(String string)
	{
		return getLength(string, false);
	}

	public static String removeWhitespace(String string)
	{
		return removeAll(string, " \t\n\r");
	}

	public static String removeAll(String string, String removeChars)
	{
		if(removeChars == null)
			return string;

		StringBuffer buffer = new StringBuffer();
		CharacterIterator iter = new StringCharacterIterator(string);
		iter.first();

		while(iter.current() != CharacterIterator.DONE)
		{
			if(removeChars.indexOf(iter.current()) == -1)
				buffer.append(iter.current());
			iter.next();
		}

		return buffer.toString();
	}

	public static String[] commaDelimitedToArrayOfStrings(String string)
	{
		return commaDelimitedToArrayOfStrings(string, false);
	}

	public static String[] commaDelimitedToArrayOfStrings(String string, boolean stripSurroundingQuotes)
	{
		Enumeration elements = string == null ? getEmptyEnumeration() : new SimpleCommaDelimitedTokenizer(string, stripSurroundingQuotes);
		return asArrayOfStrings(elements);
	}

	public static String wrapString(String original, int lineLength)
	{
		return wrapString(original, lineLength, Integer.MAX_VALUE);
	}

	/*
	 * Tries to make the string break at a space between words.
	 */
	public static String wrapString(String original, int lineLength, int maxLines)
	{
        original = original.trim();

        String nextLine;
        StringBuffer result	= new StringBuffer();
        // Empty lines yield no token, so blank lines in the input are dropped from the result.
        StringTokenizer original_lines = new StringTokenizer(original, "\n", false);
        int line_count  = 0;
        int breakLocation;

        while(original_lines.hasMoreTokens())
        {
            nextLine = original_lines.nextToken();

            while(nextLine.length() > lineLength)
            {
                /* find last blank at or before break location */
            	breakLocation = nextLine.lastIndexOf(' ', lineLength);

            	/* If there were no blanks find the first blank, else just break the line */
            	if (breakLocation < 0)
            	{
	            	// No blank at or before lineLength, so the line breaks at the first blank
	            	// after it. A long word overflows the line rather than being split. Only a
	            	// line with no blanks at all is cut hard at lineLength.
	            	breakLocation = nextLine.indexOf(' ');

	                if (breakLocation < 0)
	                {
	                	breakLocation = lineLength;
	                }
            	}

            	line_count++;

            	// Inside this loop the remaining text is always longer than lineLength, so the
            	// third clause always holds here. Once line_count reaches maxLines, the text is
            	// always cut at the break point and an ellipsis (U+2026) is appended instead of a
            	// newline.
            	if (line_count >= maxLines
            			&& ((line_count != maxLines) || original_lines.hasMoreTokens() || nextLine.length() >= lineLength))
            	{
                    result.append(nextLine.substring(0, breakLocation));
            		result.append('\u2026');
            		return result.toString();
            	}

                result.append(nextLine.substring(0, breakLocation));
                result.append('\n');
                // Blanks at the break point are trimmed off, so the next wrapped line never starts
                // with spaces.
                nextLine = nextLine.substring(breakLocation).trim();
            }

            // The last piece of each input line ends with '\n' too, e.g. ("aaa bbb ccc", 7) gives
            // "aaa bbb\nccc\n".
            if(nextLine.length() > 0) {
                line_count++;

                // Here the ellipsis only marks that further input lines remain beyond maxLines.
                if (line_count >= maxLines
                		&& ((line_count != maxLines) || original_lines.hasMoreTokens()))
                    {
                    	result.append(nextLine);
                		result.append('\u2026');
                    	break;
                    }
                else
                {
                    result.append(nextLine);
                    result.append('\n');
            }
        }
        }

        return result.toString();
   }

	public static class Iterator implements java.util.Iterator
	{
		// Constructor:
		protected Iterator(String[] strings)
		{
			m_strings = strings;
			m_count = m_strings == null ? 0 : m_strings.length;
		}

		// Methods:
		private String getString(int index){ return m_strings[index]; }
		protected void reset(){ m_index = 0; m_next = null; }

		// INTERFACE -- java.util.Iterator
		public Object next()
		{
			// Returns whatever the last hasNext() call found and never advances by itself, so
			// hasNext() must precede each next().
			if(m_next == null)
				throw new NoSuchElementException();
			return m_next;
		}

		public boolean hasNext()
		{
			// Null entries in the array are skipped.
			while(m_index < m_count)
			{
				m_next = getString(m_index++);
				if(m_next != null)
					return true;
			}

			m_next = null;
			return false;
		}

		public void remove(){ throw new UnsupportedOperationException(); }

		// Members:
		protected final String[] m_strings;
		protected final int m_count;
		protected String m_next;
		protected int m_index;
	}

	public static java.util.Iterator iterator(final String[] strings)
	{
		return new Iterator(strings);
	}

	public static Enumeration getElements(String[] strings)
	{
		return getElements(strings, -1);
	}

	public static Enumeration getElements(final String[] strings, int count)
	{
		if(strings == null)
			return getEmptyEnumeration();

		// A count of -1 means the whole array. A larger count is capped at the array length. The
		// enumeration reads the given array directly.
		final int numItems = count == -1 ? strings.length : Math.min(count, strings.length);
		return new Enumeration()
		{
			public boolean hasMoreElements(){ return m_index < numItems; }
			public Object nextElement(){ return strings[m_index++]; }
			private int m_index;
		};
	}

	private static Enumeration getEmptyEnumeration()
	{
		return new Enumeration()
		{
			public boolean hasMoreElements(){ return false; }
			public Object nextElement(){ throw new NoSuchElementException(); }
		};
	}

	/**
	 * Splits on any of the delimiter characters and never yields empty tokens. The default ", "
	 * splits on commas and on spaces.
	 */
	public static Enumeration getElements(String string, String delims)
	{
		return string != null
			? (Enumeration) new StringTokenizer(string, delims)
			: getEmptyEnumeration();
	}

	public static Enumeration getElements(String string)
	{
		return getElements(string, ", ");
	}

	public static boolean equals(String[] first, String[] second)
	{
		return java.util.Arrays.equals(first, second);
	}

	/**
	 * Matches whole tokens only, not substrings: ("a, bc", "b") is false.
	 */
	public static boolean contains(String string, String subString)
	{
		return contains(StringHelpers.getElements(string), subString);
	}

	public static boolean contains(String[] strings, String subString)
	{
		return (StringHelpers.findIndex(strings, subString) != -1);
	}

	public static boolean contains(Enumeration strings, String subString)
	{
		while(strings.hasMoreElements())
			if(strings.nextElement().equals(subString))
				return true;
		return false;
    }

	public static ArrayList asArrayListOfStrings(String[] strings)
	{
		return asArrayListOfStrings(StringHelpers.getElements(strings));
	}

	public static ArrayList asArrayListOfStrings(Enumeration elements)
	{
		ArrayList result = new ArrayList();

		if(elements != null)
		{
			Object next;
			while(elements.hasMoreElements())
			{
				next = elements.nextElement();
				assert(next instanceof String);
				result.add(next);
			}
		}

		return result;
	}

	public static ArrayList asArrayListOfStrings(String string)
	{
		return StringHelpers.asArrayListOfStrings(getElements(string));
	}

	public static ArrayList asArrayListOfStrings(String string, String delims)
	{
		return StringHelpers.asArrayListOfStrings(getElements(string, delims));
	}

	public static String[] asArrayOfStrings(Enumeration elements)
	{
		return (String[]) StringHelpers.asArrayListOfStrings(elements).toArray(new String[0]);
	}

	public static String[] asArrayOfStrings(String string, String delims)
	{
		return StringHelpers.asArrayOfStrings(getElements(string, delims));
	}

	public static String[] asArrayOfStrings(String string)
	{
		return StringHelpers.asArrayOfStrings(getElements(string));
	}

	public static String asCsvString(Enumeration enumeration)
	{
		return asCsvString(enumeration, false);
	}

	public static String asCsvString(java.util.Iterator iterator)
	{
		return asCsvString(iterator, false);
	}

    public static void asCsvString(StringBuffer buffer, Enumeration enumeration)
    {
        asCsvString(buffer, enumeration, false);
    }

    public static void asCsvString(StringBuffer buffer, java.util.Iterator iterator)
    {
        asCsvString(buffer, iterator, false);
    }

    public static StringBuffer asCsvStringBuffer(StringBuffer buff, java.util.Iterator iterator)
    {
        asCsvString(buff, iterator, false);

        return buff;
    }

    public static String asCsvString(String[] strings)
	{
        return asCsvString(strings, false);
	}

    public static String asCsvString(Enumeration enumeration, boolean skipEmpties)
    {
        // Local members:
        StringBuffer buffer = new StringBuffer();
        asCsvString(buffer, enumeration, skipEmpties);
        return buffer.toString();
    }
    
    public static String asCsvString(java.util.Iterator iterator, boolean skipEmpties)
    {
    	return asCsvString(new IteratorEnumerator(iterator), skipEmpties);
    }

    public static void asCsvString(StringBuffer buffer, Enumeration enumeration, boolean skipEmpties)
    {
        if(enumeration != null)
        {
            String delimiter = null;
            while(enumeration.hasMoreElements())
            {
                Object object = enumeration.nextElement();
                String nextString = object == null ? null : object.toString();
                // With skipEmpties, null and "" entries are dropped without leaving a delimiter.
                // Without it, a null entry is written as "null".
                if(skipEmpties && !isNotNullOrEmpty(nextString))
                    continue;
                if(delimiter == null)
                {
                    delimiter = ", ";
                }
                else
                {
                    buffer.append(delimiter);
                }
                buffer.append(nextString);
            }
        }
    }
    
    public static void asCsvString(StringBuffer buffer, java.util.Iterator iterator, boolean skipEmpties)
    {
    	asCsvString(buffer, new IteratorEnumerator(iterator), skipEmpties);
    }

    public static String asCsvString(String[] strings, boolean skipEmpties)
    {
        Enumeration nameList = StringHelpers.getElements(strings);

        String result = asCsvString(nameList, skipEmpties);

        return result;
    }

    /**
     * Both the first and the last character must be a double quote.
     */
    public static boolean isQuoted(String string)
    {
    	return
    		isNotNullOrEmpty(string) && string.length() > 0 && string.charAt(0) == '\"' &&
    		string.length() > 0 && string.charAt(string.length() - 1) == '\"';
    }

    /**
     * Adds only the missing quote at each end, and inner quotes are left as they are.
     */
    public static String quote(String string)
    {
		if (string == null || string.length() < 1)
			return "\"\"";
		if (!string.startsWith("\""))
			string = ('"' + string);
		if (!string.endsWith("\""))
			string = (string + '"');
		return string;
	}

    public static String quoteWithEscapedQuotes(String string)
    {
		if(isNullOrEmpty(string))
			return "\"\"";
        // The regex matches a single double quote, so a"b becomes "a""b".
        return '"' + string.replaceAll("\\\"", "\"\"") + '"';
    }

	public static String unquote(String string)
	{
		return
			isQuoted(string) && string.length() > 1
				? string.substring(1, string.length() - 1)
				: string;
	}

	/**
	 * Surround a string with specified string.<br>
	 * Do nothing if string already starts or ends with it.
	 */
	public static String surround(String string, String sur)
	{
		StringBuffer result = new StringBuffer(string);
		if(!string.startsWith(sur) && !string.endsWith(sur))
		{
			result.insert(0, sur);
			result.append(sur);
		}
		return result.toString();
	}

	// Search operations:

	public static int findIndex(String[] haystack, String needle){ return findIndex(haystack, needle, false, false, false); }
	public static int findIndex(String[] haystack, String needle, boolean trim){ return findIndex(haystack, needle, trim, false, false); }
	public static int findIndex(String[] haystack, String needle, boolean trim, boolean ignoreCase){ return findIndex(haystack, needle, trim, ignoreCase, false); }
	/**
	 * Returns the first match under the given comparison rules, or -1 for a null haystack.
	 */
	public static int findIndex(String[] haystack, String needle, boolean trim, boolean ignoreCase, boolean nullEquivalence)
	{
		int index = -1;
		if(haystack != null)
			for(int i = 0; i < haystack.length && index == -1; i++)
				if(equals(haystack[i], needle, trim, ignoreCase, nullEquivalence))
					index = i;

		return index;
	}

	/**
	 * The haystack and needle must not be null. Null entries are passed over, and matching is
	 * exact and case-sensitive.
	 */
	public static int findLastIndex(String[] haystack, String needle)
	{
		int result = -1;
		int cursor = haystack.length;

		while(--cursor >= 0)
		{
			if(needle.equals(haystack[cursor]))
			{
				result = cursor;
				break;
			}
		}

		return result;
	}

	/**
	 * Returns a new array unless both inputs are null, in which case the result is null. Element
	 * strings are shared, not copied.
	 */
	public static String[] addStrings(String[] first, String[] second)
	{
		String result[];

		if(second == null)
			result = copyStrings(first);
		else if(first == null)
			result = copyStrings(second);
		else
		{
			int size = first.length + second.length;
			result = new String[size];

			// Copy the first strings:
			System.arraycopy(first, 0, result, 0, first.length);

			// Add the second strings:
			System.arraycopy(second, 0, result, first.length, second.length);
		}
		return result;
	}

	public static String[] copyStrings(String[] strings)
	{
		String result[] = strings;

		if(result != null)
		{
			result = new String[strings.length];
			System.arraycopy(strings, 0, result, 0, strings.length);
		}

		return result;
	}

	public static String doubleUpQuotes(String source, boolean addSurroundingQuotes)
	{
		String result = source;

		// Search for occurrences of the double-quote.
		// Start at the very beginning:
		int index = source.indexOf('"');
		if (index >= 0)
		{
			// The search resumes at index + 2 to skip the quote just inserted, so each original
			// quote is doubled once. ab"c becomes ab""c.
			do
			{
				// Insert a second double-quote here:

				// Grab the part up to and including the index:
				result = result.substring(0, index + 1) + '\"' + result.substring(index + 1);

				// Search for the next occurrence:
				index = result.indexOf('"', index + 2);
			}
			while(index >= 0);

			// Surrounding quotes are added only if a quote was doubled and the result starts or
			// ends with a doubled quote. "x becomes """x".
			if (addSurroundingQuotes)
			{
				// Okay.  Now we may need to add surrounding double-quotes.
				// Sigh.  This only matters if we actually made substitutions,
				// and only then if the string begins or ends with a double-quote:
				if (result.startsWith("\"\"") || result.endsWith("\"\""))
					result = '\"' + result + '\"';
			}
		}
		return result;
	}

	public static String undoubleQuotes(String source)
	{
		String result = source;

		// Search for occurrences of the double-quote.
		// Start at the very end:
		int index = source.lastIndexOf("\"\"");
		// Scans from the end and steps back past each pair it collapses. a""""b becomes a""b.
		while(index >= 0)
		{
			// Remove this second double-quote:

			// Grab the part up to and including the index:
			result = result.substring(0, index + 1) + result.substring(index + 2);

			// Search for the next occurrence:
			index = result.lastIndexOf("\"\"", index - 2);
		}
		return result;
	}

	public static String stripStartAndEnd(String string, char start, char end)
	{
		return stripStartAndEnd(string, Character.toString(start), Character.toString(end));
	}

	/**
	 * Each marker is removed at most once: "((x))" with '(' and ')' gives "(x)".
	 */
	public static String stripStartAndEnd(String string, String start, String end)
	{
		String result = string;

		if(isNotNullOrEmpty(result))
		{
			if(start != null)
				if(result.startsWith(start))
					result = result.substring(start.length());

			if(end != null)
				if(result.endsWith(end))
					result = result.substring(0, result.length() - end.length());
		}

		return result;
	}

	// Inner classes:
	public static class SimpleCommaDelimitedTokenizer implements Enumeration
	{
	    /**
	     * Commas inside single or double quotes do not split. An unclosed quote runs to the end of
	     * the string. Elements are trimmed. A trailing comma adds no empty element, but "a,,b"
	     * gives "a", "", "b". unquote strips only double quotes, so with stripping, a, "b,c", 'd'
	     * gives a / b,c / 'd'.
	     */
	    public SimpleCommaDelimitedTokenizer(String string, boolean stripSurroundingQuotes)
	    {
	        StringArray elements = new StringArray();
	        int endIndex = string.length();
	        final int STATE_NONE = 0;
	        final int STATE_IN_DOUBLE_QUOTE = STATE_NONE + 1;
	        final int STATE_IN_SINGLE_QUOTE = STATE_IN_DOUBLE_QUOTE + 1;
	        int state = STATE_NONE;

			StringBuffer sb = new StringBuffer();
			char c;
			String element;
			for(int i = 0; i < endIndex; i++)
			{
				c = string.charAt(i);
				switch(state)
				{
					case STATE_NONE:
						if(c == ',')
						{
							// We've encountered a comma - emit what we have so far:
							element = sb.toString().trim();
							elements.add(stripSurroundingQuotes ? StringHelpers.unquote(element) : element);
							sb.setLength(0);
						}
						else
						{
							sb.append(c);
							if(c == '\"')
								state = STATE_IN_DOUBLE_QUOTE;
							else if(c == '\'')
								state = STATE_IN_SINGLE_QUOTE;
						}
						break;

					case STATE_IN_DOUBLE_QUOTE:
						// In this state, ignore commas, but start over in 'none' mode when another quote is encountered:
						sb.append(c);
						if(c == '\"')
							state = STATE_NONE;
						break;

					case STATE_IN_SINGLE_QUOTE:
						// In this state, ignore commas, but start over in 'none' mode when another quote is encountered:
						sb.append(c);
						if(c == '\'')
							state = STATE_NONE;
						break;
				}
			}

			// Check the remaining string:
			if(sb.length() > 0)
			{
				element = sb.toString().trim();
				elements.add(stripSurroundingQuotes ? StringHelpers.unquote(element) : element);
			}

			m_enum = elements.getElements();
	    }

		// INTERFACE -- Enumeration
		public boolean hasMoreElements() { return m_enum.hasMoreElements(); }
		public Object nextElement() { return m_enum.nextElement(); }

		private final Enumeration m_enum;
    }

	public static int compareTo(String first, String second)
	{
		return compareTo(first, second, false);
	}

	/**
	 * A null sorts before any string. The result is always -1, 0 or 1, never the raw difference.
	 */
	public static int compareTo(String first, String second, boolean ignoreCase)
	{
		if(first == second)
			return 0;
		if(first == null && second != null)
			return -1;
		if(first != null && second == null)
			return 1;

		int result = ignoreCase ? first.compareToIgnoreCase(second) : first.compareTo(second);
		if(result < 0)
			return -1;
		if(result > 0)
			return 1;
		return 0;
	}

	/**
	 * Instances serve as sentinels compared by identity, and the private constructor keeps the set
	 * fixed at three.
	 */
	static class SplitState
	{
		private SplitState(){}
		static final SplitState ESCAPE_STATE =	new SplitState();
		static final SplitState DELIM_STATE =	new SplitState();
		static final SplitState STRING_STATE =	new SplitState();
	}

	/**
	 * Joins a string array with provided delimiter and escape character
	 * @param strings	String array to be joined
	 * @param delimChar	Delimiter character
	 * @param escChar	Escape character
	 * @return joined string
	 */
	public static String joinWithEscape(String[] strings, char delimChar, char escChar)
	{
		StringBuffer result = new StringBuffer();
		for(int i =0; i <strings.length; i++)
		{
			if(i > 0)
				result.append(delimChar);
			result.append(StringHelpers.escapeString(strings[i], delimChar, escChar));
		}
		return result.toString();
	}

	/**
	 * Inserts escape characters into a single string.
	 * @param string		The string to be processed
	 * @param specialChar	Special character to be escaped
	 * @param escChar	character to be inserted in front of special character
	 * @return escaped string
	 */
	public static String escapeString(String string, char specialChar, char escChar)
	{
		// The escape character is escaped as well, so splitWithEscape with the same pair restores
		// the pieces. ["a,b","c"] with ',' and '\' joins to "a\,b,c".
		if(string.indexOf(specialChar) == -1 && string.indexOf(escChar) == -1)
			return string;
		StringBuffer buff =  new StringBuffer();
		int len = string.length();
		for (int i = 0; i < len; i++)
		{
			if(string.charAt(i) == specialChar || string.charAt(i) == escChar)
				buff.append(escChar);
			buff.append(string.charAt(i));
		}
		return buff.toString();
	}

	/**
	 * Splits a string by the provided delimiter and escape characters.<br>
	 * The escape character will have no affect on the next character regardless of what that character is.<br>
	 * e.g. if escape = '\' and delimiter = ',', the the string "a\,b,c" would be split into "a,b" and "c".
	 * @param string	string to split
	 * @param delim		delimiter character
	 * @param esc		escape character
	 * @param addEmptyStrings	true if empty strings in result should be added to the result
	 * @return split string
	 */
	public static String[] splitWithEscape(String string, char delim, char esc, boolean addEmptyStrings)
	{
		// We'll need a state machine for dealing with this properly:
		SplitState state = SplitState.STRING_STATE;

		int len = string.length();

		List reslist = new ArrayList();
		StringBuffer buf = new StringBuffer();
		char c;

		for(int i = 0; i < len; i++)
		{
			c = string.charAt(i);
			if(state == SplitState.ESCAPE_STATE)
			{
				buf.append(c);
				state = SplitState.STRING_STATE;
			}
			else if(state == SplitState.DELIM_STATE)
			{
				// A run of delimiters yields one empty string per extra delimiter, and only when
				// addEmptyStrings is set. With it, "a,,b" gives a / "" / b.
				if(c == delim)
				{
					if(addEmptyStrings)
					{
						reslist.add("");
					}
				}
				else if(c == esc)
				{
					state = SplitState.ESCAPE_STATE;
				}
				else
				{
					buf.append(c);
					state = SplitState.STRING_STATE;
				}
			}
			else // STRING_STATE
			{
				if(c == delim)
				{
					// A leading delimiter adds an empty first element only with addEmptyStrings.
					// Without it, empty pieces are never added.
					if(buf.length() > 0 || addEmptyStrings)
					{
						reslist.add(buf.toString());
						buf.setLength(0);
					}
					state = SplitState.DELIM_STATE;
				}
				else if(c == esc)
				{
					state = SplitState.ESCAPE_STATE;
				}
				else
				{
					buf.append(c);
				}
			}
		}

		// With addEmptyStrings a trailing delimiter gives a final empty string. A trailing lone
		// escape character is dropped.
		if(buf.length() > 0 || addEmptyStrings)
		{
			reslist.add(buf.toString());
		}

		return (String[]) reslist.toArray(new String[reslist.size()]);
	}

	/**
	 * Replaces each carriage-return and newline in the input string with two literal
	 * characters (a \ followed by either a 'r' or a 'n').  If there are any such literal
	 * occurrences in the input string then they are also replaced.
	 * 
	 * The returned string should be considered a merged string and will need subsequent
	 * 'unmerging' (using StringHelpers.unMergeLines) before this chunk of text is
	 * considered multi-line.
	 */
	public static String mergeLines(String string)
	{
        if (string == null)
            return string;

		// First, there is nothing to do if we don't have any cr's or nl's, literal or not:
		if(string.indexOf('\n') == -1 && string.indexOf('\r') == -1
			&& string.indexOf("\\n") == -1 && string.indexOf("\\r") == -1)
			return string;

		StringBuffer result = new StringBuffer();

		int length = string.length();
		char c;

		for(int i = 0; i < length; i++)
		{
			c = string.charAt(i);
			switch(c)
			{
				case '\n':	// Newline
					result.append("\\n");
					break;
				case '\r':	// Carriage return
					result.append("\\r");
					break;
                // Backslashes are doubled so unMergeLines can tell a literal backslash-n in the
                // text from an encoded newline.
                case '\\':
                    result.append("\\\\");
                    break;
				default:
					result.append(c);
					break;
			}
		}

		return result.toString();
	}

	/**
	 * Reverses the affect of mergeLines above.
	 */
	public static String unMergeLines(String mergedString)
	{
        if (mergedString == null)
            return mergedString;

		// First, there is nothing to do if we don't have any escaped cr's or nl's:
		if(mergedString.indexOf("\\n") == -1 && mergedString.indexOf("\\r") == -1)
			return mergedString;

		StringBuffer unmergedString = new StringBuffer();

		int length = mergedString.length();
		char c;

		for(int i = 0; i < length; i++)
		{
			c = mergedString.charAt(i);
			if (c == '\\')
            {
                // We have a potential match
                if(i < (length-1))
                {
                    // We have more chars, so we are good:
                    i++;
                    c = mergedString.charAt(i);

					switch(c)
					{
						case 'n' :
							unmergedString.append('\n');
							break;

						case 'r' :
							unmergedString.append('\r');
							break;

						case '\\' :
							unmergedString.append('\\');
							break;

						// An unknown escape keeps both characters, so "\t" stays as backslash plus
						// t.
						default :
							// Output the backslash again and set up to output the rest normally:
							unmergedString.append('\\');
								unmergedString.append(c);
					}
                }
				else
				{
					// A backslash as the very last character is kept unchanged.
					unmergedString.append(c);
			    }
            }
			else
			{
				unmergedString.append(c);
			}
		}

		return unmergedString.toString();
	}

	/**
	 * Add a string to a stringbuffer while keeping a separator between them if
	 * the buffer is not empty.
	 */
	public static StringBuffer appendWithSeparator(StringBuffer buffer, String separator, String addString)
	{
		// The separator goes in whenever the buffer already holds anything, including text not
		// added by this method.
		if (buffer.length()>0) buffer.append(separator);
		buffer.append(addString);
		return buffer;
	}
}
