/*
 * Declares the contract for the set of result caches kept for one query, keyed by sorting model,
 * with one primary cache and index caches built on it; QueryCacheImpl below implements it. Callers
 * create caches, register them with add, choose the primary sorting model, and rebuild the set
 * through validate before row storage is prepared. The string constants are property and file
 * keys, and kNoCache is an int marker.
 */
package com.f1j.data.query;

import com.f1j.data.GrantExpressionImpl;
import com.f1j.data.query.cache.PersistentIndexCollection;
import com.f1j.data.query.cache.PrimaryRowCache;
import com.f1j.util.F1Exception;
import com.f1j.util.QualifiedName;

import java.sql.SQLException;
import java.util.Iterator;

public interface QueryCache
{
    String kProperties = "PROPERTIES";
    String kPropertyNumRowCaches = "NUMCACHES";
    String kPropertyCache = "CACHE";

    String kPropertyCacheType = "CACHETYPE";
    String kPropertyResultType = "RESULTTYPE";
    String kPropertySortInfoCount = "SORTINFOCOUNT";
    String kPropertySortInfoKey = "SORTINFOKEY";
    String kPropertySortInfoType = "SORTINFOTYPE";
    String kPropertySortInfoOrder = "SORTINFOORDER";

    String kFileCacheInfo = "CACHE_INFO";
    String kFileCacheData = "CACHE_DATA";

    int kNoCache = -1;

    /**
     * In QueryCacheImpl, a row-source type with a non-null cache yields an index cache of it and
     * with null a new primary row cache, while text and DOM types get fresh caches.
     */
    ResultCache createCache(QualifiedName name, ResultCache cache, ResultTypeInfo resultType, SortingModelInfo sortingModelInfo, QueryMetaData metaData, boolean forceCach) throws F1Exception, SQLException;

    void add(SortingModelInfo sortingModelInfo, ResultCache cache);

    int getSize();

    void clearCaches(boolean jdbcRelease);

    Iterator iterator();

    void reset(CacheCloseCause cause);

    boolean isAlwaysCache();

    void setAlwaysCache(boolean bAlwaysCache);

    void setAlwaysFillCache(boolean bAlwaysFillCache);

    ResultCache findCache(SortingModelInfo sortingModelInfo);

    void prepareRowStorage(QueryMetaData metaData, boolean alwaysCache) throws F1Exception, SQLException;

    PrimaryRowCache getPrimaryCache();

    SortingModelInfo getSortingModelInfo();

    void flushCaches() throws Exception;

    boolean isCacheFilled() throws SQLException;

    boolean isResultTypeSupported(ResultTypeInfo resultType);

    void setSortingModelInfo(SortingModelInfo sortingModelInfo);

    void setResultRowSource(RowSource source) throws Exception;

    void setResultTextSource(TextSource source);

    void setResultDomSource(DomSource source);

    /**
     * In QueryCacheImpl a null iterator keeps the sorting models already registered, and the
     * primary sorting model is always handled first.
     */
    void validate(Iterator<SortingModelInfo> sortingModelItr) throws F1Exception, SQLException;

    QualifiedName getName();

    void init(GrantExpressionImpl grantExpression, boolean metadata, boolean forceInit) throws F1Exception;

    Iterator getReferencedQueryNames(String query);

    /**
     * Sets the persistent indexes for this query.
     */
    void setPersistentIndexes(PersistentIndexCollection persistentIndexes);
}
