package com.f1j.swing.tools;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

import javax.swing.ListModel;

/**
 * Implements the FilteredListFilter interface and provides the ability to test
 * the match between a string filter and a list of items using a wildcard of ? 
 * for one character, and * for 0..n characters.
 * 
 *
 */
public class FilteredListWildcardFilter implements FilteredListFilter
{
  /**
   * Replaced on every filter call. match uses the pattern from the most recent call and cannot run
   * before the first one.
   */
  private Pattern m_pattern;
	/**
	 * Iterates through the passed in list, adding all matching objects to the
	 * passed in 'out' List. The contents of 'out' are cleared before adding
	 * the matching objects.
	 */
	public void filter(String filt, List in, List out)
	{
	  filter(filt, in.iterator(), out);
	}
  
  /**
	 * Iterates through the passed in list, adding all matching objects to the
	 * passed in 'out' List. The contents of 'out' are cleared before adding
	 * the matching objects.
	 */
	public void filter(String filt, ListModel in, List out)
	{
	  filter(filt, new ListModelIterator(in), out);
	}
  
	/**
	 * Indicates whether the lower-cased string form of the passed object
	 * matches the current filter pattern.
	 *
	 * @param obj the object to test; null never matches.
	 */
	protected boolean match(Object obj)
	{
	  // Both the item text and the pattern are lowercased, so matching ignores case.
	  return (null != obj) && m_pattern.matcher(obj.toString().toLowerCase()).matches();
	}

	/**
	 * Filters the items in the passed in Iterator and stores the results in the
	 * passed in dest List. 
	 * 
	 * @param f - the filter string.
	 * @param items - the Iterator containing the items to be filtered.
	 * @param filteredList  - the List in which to store the filtered items.
	 */
  private void filter(String f, Iterator items, List filteredList)
  {
    // A null filter is treated as "", which becomes ".*" and matches every non-null item.
    String regExFilter = patternMaker(null != f ? f : "");

    m_pattern = Pattern.compile(regExFilter);
    
    filteredList.clear();
    while (items.hasNext())
    {
      final Object nextObj = items.next();
      if (match(nextObj))
        filteredList.add(nextObj);
    }
  }

  private String patternMaker (String f)
  {
    char[] chars = f.toCharArray();
    
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < chars.length; ++i) 
    {
      // Examples: "a?c*" becomes "a.c.*.*" and "x.y" becomes "x\.y.*". Only non-alphanumerics are
      // escaped, since a backslash before a letter or digit can form a regex construct, while
      // before any other character it stands for that character.
      if (chars[i]=='?')
        buffer.append('.');
      else if (chars[i]=='*')
        buffer.append(".*");
      else if(Character.isLetterOrDigit(chars[i]))
        buffer.append(Character.toLowerCase(chars[i]));
      else
        buffer.append('\\').append(Character.toLowerCase(chars[i]));
    }
    // Allow partial matching by lazily appending ".*" 
    // to string if filter does not end in '?'
    if(!f.endsWith("?"))
      buffer.append(".*");
    // matches() anchors at both ends, so without the trailing ".*" only exact matches would pass.
    // Example: "ab?" becomes "ab." and matches exactly three characters.
    return buffer.toString();
  }
  
  private class ListModelIterator implements Iterator
  {
    private final ListModel m_listModel;
    private int m_nextItem = 0;
    
    ListModelIterator(ListModel listModel)
    {
      m_listModel = listModel;
    }
    
    /* (non-Javadoc)
     * @see java.util.Iterator#hasNext()
     */
    public boolean hasNext()
    {
      // The size is read on every call, so a model that changes during iteration changes where it
      // stops.
      return m_nextItem < m_listModel.getSize();
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#next()
     */
    public Object next() throws NoSuchElementException
    {
      if (!hasNext())
        throw new NoSuchElementException();
      return m_listModel.getElementAt(m_nextItem++);
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#remove()
     */
    public void remove()
    {
      throw new UnsupportedOperationException();
    }
    
  }
}
