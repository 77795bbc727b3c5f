package com.f1j.data;

import com.f1j.data.query.CacheCloseCause;
import com.f1j.data.query.CacheListener;
import com.f1j.data.query.QueryCache;
import com.f1j.ss.BookImpl;
import com.f1j.util.F1Exception;

/**
 * The DataCacheStatus of a book. It listens to the caches of the book's data sets and keeps the
 * cause of the last one closed.
 */
public class DataCacheStatusImpl implements CacheListener
{
    /**
     * The public view of the status.
     */
    private class API implements DataCacheStatus
    {
        private DataCacheStatusImpl getImpl()
        {
            return DataCacheStatusImpl.this;
        }

        public DataCacheStatus.CacheStatus getCacheStatus() throws F1Exception
        {
            return getImpl().getCacheStatus();
        }

        public boolean isAnyQueryDataCached()
        {
            return getImpl().isAnyQueryDataCached();
        }
    }

    private final BookImpl m_book;
    private final API m_api = new API();
    private CacheCloseCause m_lastCloseCause;

    public DataCacheStatusImpl(BookImpl book)
    {
        m_book = book;
    }

    public DataCacheStatus getAPI()
    {
        return m_api;
    }

    /**
     * Accepts only views made by getAPI; null maps to null.
     */
    public static DataCacheStatusImpl fromAPI(DataCacheStatus status)
    {
        return status == null ? null : ((API) status).getImpl();
    }

    public void onCacheClosed(QueryCache cache, CacheCloseCause cause)
    {
        m_lastCloseCause = cause;
    }

    /**
     * The cause of the last cache closed for a change of a data set or source wins; else the
     * status says whether data is cached.
     */
    public DataCacheStatus.CacheStatus getCacheStatus() throws F1Exception
    {
        if (m_lastCloseCause == CacheCloseCause.QUERY_CHANGED)
            return DataCacheStatus.CacheStatus.CACHE_RESET_FOR_QUERY_CHANGE;
        if (m_lastCloseCause == CacheCloseCause.SOURCE_CHANGED)
            return DataCacheStatus.CacheStatus.CACHE_RESET_FOR_SOURCE_CHANGE;
        return isAnyQueryDataCached() ? DataCacheStatus.CacheStatus.CACHED : DataCacheStatus.CacheStatus.NO_CACHE;
    }

    public boolean isAnyQueryDataCached()
    {
        try
        {
            return m_book.getDataQueryMasterCollection().hasCachedData();
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
