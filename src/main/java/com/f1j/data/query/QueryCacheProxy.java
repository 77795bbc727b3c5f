package com.f1j.data.query;

import com.f1j.data.query.cache.DataCache;
import com.f1j.data.query.cache.PrimaryRowCache;
import com.f1j.util.CopyInfo;
import com.f1j.util.Helpers;
import com.f1j.util.Mutable;
import com.f1j.util.NameSpace;
import com.f1j.util.QualifiedName;

/**
 * The query cache that a query holds. Its caches are named after the query, within the folder the
 * data cache keeps data in. Unlike the base class it can be copied: the copy is made over the
 * same data cache, result type and query name as seen from the destination of the copy.
 */
public class QueryCacheProxy extends QueryCacheImpl
{
    private final DataCache m_dataCache;
    private final ResultTypeInfo m_resultTypeInfo;
    private final NameSpace.Name m_queryName;
    private final PrimaryRowCache.EType m_cacheType;
    private final boolean m_forceCachingForRowSource;

    public QueryCacheProxy(final DataCache dataCache, final ResultTypeInfo resultTypeInfo,
                           final NameSpace.Name queryName,
                           final PrimaryRowCache.EType cacheType,
                           final boolean forceCachingForRowSource)
    {
        super(dataCache, resultTypeInfo,
              QualifiedName.create(queryName.getName(),
                                   QualifiedName.create(dataCache.getCacheRoot().getPath(), null)),
              cacheType, forceCachingForRowSource);
        m_dataCache = dataCache;
        m_resultTypeInfo = resultTypeInfo;
        m_queryName = queryName;
        m_cacheType = cacheType;
        m_forceCachingForRowSource = forceCachingForRowSource;
    }

    public Mutable newInstance(final CopyInfo copyInfo)
    {
        return new QueryCacheProxy(dstCopy(m_dataCache, copyInfo), m_resultTypeInfo,
                                   dstCopy(m_queryName, copyInfo), m_cacheType,
                                   m_forceCachingForRowSource);
    }

    // The copy of obj at the destination, or obj itself while it has none.
    private static <T> T dstCopy(final T obj, final CopyInfo copyInfo)
    {
        final T dst = Helpers.getDstCopy(obj, copyInfo);
        return dst != null ? dst : obj;
    }
}
