/*
 * Declares the operations a book uses on its data sources: creating a source through the factory
 * overloads, finding one by name or data range, refreshing data, metadata and parameters, managing
 * plug-in source types, caching and the data set cache, and reaching the grant expressions.
 * getLock and releaseLock are declared as a pair around the other calls.
 */
package com.f1j.data;

import com.f1j.data.adapter.Adapter;
import com.f1j.data.plugin.DataPlugIn;
import com.f1j.data.source.Source;
import com.f1j.ss.Book;
import com.f1j.util.F1Exception;
import java.util.Iterator;

/**
 * The data sources of a book, with the data set cache and the grant expressions that limit
 * what each user may see of the cached data.
 */
public interface DataSourceCollection {
    DataSourceCollectionImpl getDataSourceCollectionImpl();

    void getLock();

    void releaseLock();

    void delete(Source dataSource);

    /**
     * The factory overloads differ only in what they add to the name and type: a hidden flag, a
     * plug-in, or both.
     */
    Source factory(String name, int type) throws F1Exception;

    Source factory(String name, int type, boolean isHidden) throws F1Exception;

    Source factory(String name, int type, DataPlugIn dataPlugIn) throws F1Exception;

    Source factory(String name, int type, DataPlugIn dataPlugIn, boolean isHidden) throws F1Exception;

    Source factory(Source dataSource) throws F1Exception;

    Source find(String name);

    Source find(DataRange dataRange);

    Source[] get();

    Adapter getAdapter();

    Book getBook();

    DataCacheStatus getDataCacheStatus();

    Source getDataSetCacheDataSource();

    String[] getNames();

    int getSize();

    void refresh() throws Exception;

    void refreshMetadata() throws Exception;

    void refreshParameters();

    void releaseConnections();

    void setCaching(boolean caching);

    void initialize() throws F1Exception;

    void initCaching();

    Iterator iterator();

    boolean isParameterRequired(String name);

    boolean isParameterUsed(String name);

    void addPlugInSourceType(DataPlugIn dataPlugIn);

    DataPlugIn[] getPlugInSourceTypes();

    Source getDataSource(String name);

    boolean isNameValid(String name);

    String generateName();

    void setAlwaysRefresh(boolean needsToRefresh);

    boolean alwaysRefresh();

    String[] getLogInfo();

    void addDataSetCache();

    void removeDataSetCache();

    boolean hasDataSetCache();

    /**
     * GrantExpressionsImpl.API implements the GrantExpressions interface returned here, and each
     * of its methods takes the book's lock itself.
     */
    GrantExpressions getGrantExpressions();
}
