/*
 * Builds, for one enum token class, a two-way mapping between tokens and qualified XML names. It
 * takes published names from an EnumAdapterMap and resolves their prefixes through a NamespaceMap.
 * Name-to-token lookups go through a HashMap keyed by MapKey, and token-to-name lookups index
 * arrays by the token's ordinal.
 */
package com.f1j.util.xml;

import com.f1j.util.CharBuffer;
import com.f1j.util.enums.EnumAdapter;
import com.f1j.util.enums.EnumAdapterMap;

public final class TokenMap<Token extends Enum>
{
  /**
   * Hash key of namespace URI and local name, with the hash computed once in init.
   */
  private static final class MapKey
  {
    private String m_uri;
    private String m_localName;
    private int    m_hashCode;

    MapKey()
    {
    }


    MapKey(String uri, String localName)
    {
      init(uri, localName);
    }


    MapKey init(String uri, String localName)
    {
      // A null URI is stored as "", so lookups with null and with "" find the same entry.
      m_uri = (uri != null) ? uri : "";
      m_localName = localName;
      m_hashCode = m_uri.hashCode() ^ m_localName.hashCode();
      return this;
    }


    @Override
    public int hashCode()
    {
      return m_hashCode;
    }


    @Override
    public boolean equals(Object rhsObj)
    {
      if (rhsObj == this) return true;
      // The precomputed hash rejects most mismatches before any string comparison.
      if (rhsObj.hashCode() != m_hashCode) return false;
      if (!(rhsObj instanceof MapKey)) return false;
      MapKey rhs = (MapKey) rhsObj;
      return m_localName.equals(rhs.m_localName) && m_uri.equals(rhs.m_uri);
    }
  }

  private final NamespaceMap m_namespaceMap;

  // hash map for qualified names to tokens
  private final java.util.HashMap<MapKey,Token> m_hashMap;

  // tables for token to qualified attributes
  private final String[] m_namespaces;
  private final String[] m_prefixes;
  private final String[] m_localNames;

  // CharBuffer copies for the prefixes and local names
  private final CharBuffer[] m_prefixBufs;
  private final CharBuffer[] m_localNameBufs;

  private final boolean m_isAttributeToken;


  TokenMap(final Class<Token> tokenClass,
      final NamespaceMap namespaceMap,
      final EnumAdapterMap enumAdapterMap,
      final boolean isAttributeToken)
  {
    m_hashMap = new java.util.HashMap<MapKey, Token>();

    // build lookup map
    final EnumAdapter<Token>[] enumAdapters;
    enumAdapters = enumAdapterMap.getClassAdapter(tokenClass).getEnumAdapterConstants();
    
    final Token[] tokenConstants;
    tokenConstants = tokenClass.getEnumConstants();
    m_namespaceMap = namespaceMap;
    m_namespaces   = new String[tokenConstants.length];
    m_prefixes     = new String[tokenConstants.length];
    m_localNames   = new String[tokenConstants.length];
    m_prefixBufs   = new CharBuffer[tokenConstants.length];
    m_localNameBufs = new CharBuffer[tokenConstants.length];
    m_isAttributeToken = isAttributeToken;

    for (EnumAdapter<Token> adapter : enumAdapters)
    {
      if (adapter.hasPublishedName())
      {
        final Token token = adapter.getEnumValue();
        final int tokenOrdinal = token.ordinal();

        final String publishName = adapter.getPublishedName();
        // The published name splits at its first '_': "x_foo" gives prefix "x" and local name
        // "foo". A name with no '_', or one starting with '_', keeps its whole text as local name
        // and gets an empty prefix.
        final int sepIdx = publishName.indexOf('_');

        final String prefix = sepIdx > 0 ? publishName.substring(0, sepIdx) : "";
        final String localName = sepIdx > 0 ? publishName.substring(sepIdx+1) : publishName;
        // unprefixed attributes have no namespace
        final String namespace = sepIdx > 0 || !isAttributeToken
            ? m_namespaceMap.getURI(m_namespaceMap.findPrefix(prefix)) : "";

        // Unprefixed element tokens take the URI bound to the empty prefix, which is the
        // NamespaceMap's default URI, while unprefixed attribute tokens get no namespace. Any
        // prefix used must exist in the namespace map, since findPrefix returns -1 for an unknown
        // one.
        final MapKey mapKey = new MapKey(namespace, localName);
        // If two adapters publish the same qualified name, the later one overwrites the earlier
        // here.
        m_hashMap.put(mapKey, token);
        // Tokens without a published name leave null in these arrays, so the getters below return
        // null for them.
        m_namespaces[tokenOrdinal] = namespace;
        m_prefixes[tokenOrdinal] = prefix;
        m_localNames[tokenOrdinal] = localName;
        m_prefixBufs[tokenOrdinal] = new CharBuffer(prefix);
        m_localNameBufs[tokenOrdinal] = new CharBuffer(localName);
      }
    }
  }


  public NamespaceMap getNamespaceMap()
  {
    return m_namespaceMap;
  }


  public Token getToken(String namespaceURI, String localName)
  {
    // Returns null for a name that no token publishes.
    return m_hashMap.get(new MapKey().init(namespaceURI, localName));
  }


  public String  getNamespace(Token token) { return m_namespaces[token.ordinal()]; }
  public String  getPrefix(Token token) { return m_prefixes[token.ordinal()]; }

  public CharBuffer getPrefixBuf(Token token)
  {
    return m_prefixBufs[token.ordinal()];
  }

  public CharBuffer getLocalNameBuf(Token token)
  {
    return m_localNameBufs[token.ordinal()];
  }

  public String  getLocalName(Token token) { return m_localNames[token.ordinal()]; }
  public boolean isAttributeToken() { return m_isAttributeToken; }

}
