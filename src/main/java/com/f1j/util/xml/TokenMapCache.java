/*
 * Caches TokenMap instances per token class and NamespaceMap object, so each combination is built
 * once. getMap first tries an unlocked lookup. On a miss, Cache.add builds the map under the
 * shared singleton's mutex.
 */
package com.f1j.util.xml;

import com.f1j.util.enums.EnumAdapterMap;

class TokenMapCache
{
  private final EnumAdapterMap m_enumAdapterMap;
  private final Cache          m_cache = new Cache();


  TokenMapCache(final EnumAdapterMap enumAdapterMap)
  {
    m_enumAdapterMap = enumAdapterMap;
  }


  <Token extends Enum>TokenMap<Token> getMap(final Class<Token> tokenClass,
      final NamespaceMap nsMap, final boolean isAttributeToken)
  {
    // A fresh Key is used on each call because add stores it in the map; re-initializing a stored
    // instance later would change its hash.
    final Key key = new Key();
    TokenMap<Token> tokenMap = m_cache.get(key.init(tokenClass, nsMap));
    if (tokenMap == null)
        tokenMap = m_cache.add(key, tokenClass, nsMap, m_enumAdapterMap, isAttributeToken);
    else
    {
      // The attribute flag is not part of the key, so a given class and NamespaceMap pair must
      // always be requested with the same flag.
      assert tokenMap.getNamespaceMap() == nsMap;
      assert tokenMap.isAttributeToken() == isAttributeToken;
    }
    return tokenMap;
  }


  private static final class Key
  {
    private Class<? extends Enum>   m_tokenClass;
    private NamespaceMap            m_namespaceMap;
    private int                     m_hashCode;


    Key init(final Class<? extends Enum>  tokenClass,
             final NamespaceMap           nsMap)
    {
      m_tokenClass    = tokenClass;
      m_namespaceMap  = nsMap;
      // Identity hashes together with == comparison mean that two equal but distinct NamespaceMap
      // objects get separate cache entries.
      m_hashCode      = System.identityHashCode(m_tokenClass)
                      ^ System.identityHashCode(m_namespaceMap);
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
      if (!(rhsObj instanceof Key)) return false;
      Key rhs = (Key)rhsObj;
      return m_tokenClass == rhs.m_tokenClass
          && m_namespaceMap == rhs.m_namespaceMap;
    }
  }


  private static final class Cache
  {
    private static com.f1j.util.MirroredSingletonMap<Key, TokenMap<? extends Enum>> s_singleton =
        new com.f1j.util.MirroredSingletonMap<Key, TokenMap<? extends Enum>>()
    {
      @Override protected
      java.util.Map<Key, TokenMap<? extends Enum>> createMap()
      {
        return new java.util.HashMap<Key, TokenMap<? extends Enum>>();
      }
    };

    java.util.Map<Key, TokenMap<? extends Enum>> m_cache;

    Cache()
    {
      m_cache = s_singleton.createMirror();
    }


    <T extends Enum> TokenMap<T> add(final Key key,
        final Class<T> tokenClass, final NamespaceMap nsMap,
        final EnumAdapterMap enumAdapterMap, final boolean isAttributeToken)
    {
      synchronized(s_singleton.getMutex())
      {
        // Rechecking under the mutex returns a map stored after the caller's unlocked miss,
        // instead of building a second one.
        if (m_cache.containsKey(key)) return get(key);
        final TokenMap<T> tokenMap = new TokenMap<T>(tokenClass, nsMap, enumAdapterMap, isAttributeToken);
        m_cache.put(key, tokenMap);
        return tokenMap;
      }
    }


    <T extends Enum>TokenMap<T> get(final Key key)
    {
      // The cast holds because the key includes the token class that the stored map was built for.
      return (TokenMap<T>)m_cache.get(key);
    }
  }
}
