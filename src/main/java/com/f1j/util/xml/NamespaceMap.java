package com.f1j.util.xml;

/**
 * Map representation of namespaces - prefix and corresponding URI.
 * 
 * To merge one NamespaceMap into another without re-declaring
 * namespaces, you should call the merge() method of whichever
 * is to remain the root; in this way only local namespace 
 * declarations will be written by the XMLWriter.
 */
public final class NamespaceMap
{
  /**
   * Parallel lists: index i of both forms one entry. Entries 0 to 2 are always xml, xmlns and the
   * default namespace.
   */
  private final java.util.List<String> m_prefixList = new java.util.ArrayList<String>();
  private final java.util.List<String> m_uriList    = new java.util.ArrayList<String>();
  /**
   * Number of leading entries that are never declared. It is 3 when the default URI is empty and 2
   * otherwise, so a non-empty default gets an xmlns declaration.
   */
  private final int m_unwrittenCount;
  /**
   * Index of the first entry that merge() inherited from a parent map. Such entries are never
   * declared.
   */
  private int m_inheritedStart = Integer.MAX_VALUE;
  private java.util.Map<NamespaceMap,NamespaceMap> m_mergeMap;


  public NamespaceMap()                       { this(""); }
  public NamespaceMap(final String defaultURI)
  {
    // These prefixes are reserved by XML Namespaces. They are present for lookup but never
    // declared.
    add("xml", "http://www.w3.org/XML/1998/namespace");
    add("xmlns", "http://www.w3.org/2000/xmlns/");
    add("", defaultURI);
    m_unwrittenCount = defaultURI.length() > 0 ? 2 : 3;
  }


  public boolean equals(Object rhs)
  {
    if (rhs.getClass() != getClass()) return false;
    NamespaceMap rhsNS = (NamespaceMap)rhs;
    return m_prefixList.equals(rhsNS.m_prefixList)
        && m_uriList.equals(rhsNS.m_uriList)
        && m_unwrittenCount == rhsNS.m_unwrittenCount
        && m_inheritedStart == rhsNS.m_inheritedStart;
  }


  public int hashCode()
  {
    return (m_prefixList.hashCode() ^ m_uriList.hashCode()) + m_unwrittenCount;
  }


  /**
   * Creates and returns the "union" of the given and current namespace map.
   * The prefixes of the given namespace map will take precedence. To control
   * the count of writable namespaces use this method from the "parent" node
   * as anchor and call merge with the "child" map.
   */
  public NamespaceMap merge(final NamespaceMap nsMap)
  {
    // A null child leaves this map as the result.
    if (nsMap == null) return this;
    // Results are cached per child map, so repeated merges return the same instance. This lets
    // identity-keyed TokenMapCache lookups hit.
    if (m_mergeMap == null)
    {
      m_mergeMap = new java.util.HashMap<NamespaceMap,NamespaceMap>();
    }
    else
    {
      final NamespaceMap cachedMap = m_mergeMap.get(nsMap);
      if (cachedMap != null) return cachedMap;
    }

    // A non-empty default on the child wins, otherwise the parent's is kept. The unwritten count
    // is recomputed from the chosen URI.
    final NamespaceMap mergedMap =
        new NamespaceMap(nsMap.m_unwrittenCount == 2 ? nsMap.m_uriList.get(2) : m_uriList.get(2));

    // The child's own entries go first, then parent entries whose prefix is not yet taken. Parent
    // {a→u1} merged with child {a→u2, b→u3} gives a→u2, b→u3.
    for (int i = 3; i < nsMap.m_uriList.size(); ++i)
    {
      mergedMap.add(nsMap.m_prefixList.get(i), nsMap.m_uriList.get(i));
    }
    mergedMap.m_inheritedStart = mergedMap.m_uriList.size();
    for (int i = 3; i < m_uriList.size(); ++i)
    {
      final String prefix = m_prefixList.get(i);
      if (!mergedMap.m_prefixList.contains(prefix)) mergedMap.add(prefix, m_uriList.get(i));
    }

    m_mergeMap.put(nsMap, mergedMap);
    return mergedMap;
  }


  /**
   * No duplicate check. findPrefix returns the first matching entry.
   */
  public NamespaceMap add(String prefix, String URI)
  {
    m_prefixList.add(prefix);
    m_uriList.add(URI);

    return this;
  }
  
  
  public int getCount()
  {
    assert m_prefixList.size() == m_uriList.size();
    return m_prefixList.size();
  }
  /**
   * True if the mapping entry is not inherited.
   */
  public boolean wantsWrite(int i) { return i >= m_unwrittenCount && i < m_inheritedStart; }
  public String getPrefix(int i)   { return m_prefixList.get(i); }
  public String getURI(int i)      { return m_uriList.get(i); }
  
  /**
   * Returns -1 when the prefix is absent.
   */
  public int findPrefix(final String prefix)
  {
    for (int i = 0; i < m_prefixList.size(); ++i)
    {
      if (m_prefixList.get(i).equals(prefix)) return i;
    }
    return -1;
  }
}
