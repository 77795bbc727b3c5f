package com.f1j.data;

import com.f1j.util.F1Exception;

/**
 * Tells whether the data sets of a book hold data from an earlier run, and why that data was
 * dropped when it was.
 */
public interface DataCacheStatus
{
    /**
     * The state of the cached data of a book.
     */
    public enum CacheStatus
    {
        /** no data set holds data */
        NO_CACHE,
        /** data sets hold data from an earlier run */
        CACHED,
        /** cached data was dropped because a data set changed */
        CACHE_RESET_FOR_QUERY_CHANGE,
        /** cached data was dropped because a data source changed */
        CACHE_RESET_FOR_SOURCE_CHANGE
    }

    public CacheStatus getCacheStatus() throws F1Exception;

    /**
     * Tells whether some data set of the book holds data.
     */
    public boolean isAnyQueryDataCached();
}
