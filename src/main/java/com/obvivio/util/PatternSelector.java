package com.obvivio.util;

import java.util.Iterator;

/** Use regular expressions to select/reject objects from enumerations based on string values.
 */
public class PatternSelector implements Collections.Selector {
	// We are supporting multiple patterns as regular strings though we may create patterns for each.
	private final String[] m_patterns;
	
	/** Initialize with no patterns; iterators are passed through unchanged.
	 */
	public PatternSelector() {
		// With no patterns, select and reject return the given iterator unchanged.
		this(null);
	}
	
	/** Initialize to select items matching any of the patterns.
	 * @param pPatterns Regular expressions applied to each item's .toString().
	 */
	public PatternSelector(String[] pPatterns) {
		m_patterns = pPatterns;
	}
	
	/** Select/reject items from an enumeration.
	 * @param i Original enumeration of items.
	 * @return Enumeration of selected items.
	 */
	public Iterator select(Iterator i) {
		return m_patterns == null ? i : Collections.select(i, this);
	}
	public Iterator reject(Iterator i) {
		return m_patterns == null ? i : Collections.reject(i, this);
	}		
	/** Select items from an enumeration.
	 * @param o The object to test.
	 * @return TRUE to select item, FALSE to reject item.
	 */
	public boolean select(Object o) {
		// m_patterns must be non-null here. The iterator methods only hand this selector on when
		// it is. String.matches needs the whole string to match, and each pattern is recompiled on
		// every call. An empty array rejects everything.
		String str = o.toString();
		for (int i = 0; i < m_patterns.length; i++)
			if (str.matches(m_patterns[i]))
				return true;
		return false;
	}
}
