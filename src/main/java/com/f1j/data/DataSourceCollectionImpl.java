package com.f1j.data;

import com.obvivio.data.jdbc.DerbyConnectionInfo;
import com.obvivio.data.jdbc.DerbySnapshot;
import com.obvivio.util.Collections;
import com.obvivio.util.Debug;
import com.obvivio.util.MergeIterator;
import com.f1j.data.adapter.Adapter;
import com.f1j.data.plugin.DataPlugIn;
import com.f1j.data.query.CacheCloseCause;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DataQueryImpl;
import com.f1j.data.query.cache.DataCache;
import com.f1j.data.source.DOM;
import com.f1j.data.source.DataSetCache;
import com.f1j.data.source.File;
import com.f1j.data.source.InputStream;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.Oda3Source;
import com.f1j.data.source.OdaConnection;
import com.f1j.data.source.PlugInSourceHolder;
import com.f1j.data.source.Source;
import com.f1j.data.source.SourceImpl;
import com.f1j.impl.data.jdbc.ConnectionUtils;
import com.f1j.ss.Book;
import com.f1j.ss.BookImpl;
import com.f1j.ss.BookModel;
import com.f1j.ss.DocumentRole;
import com.f1j.ss.reports.Report;
import com.f1j.swing.designer.Designer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Helpers;
import com.f1j.util.IndexArray;
import com.f1j.util.InvalidArgumentException;
import com.f1j.util.Mutable;
import com.f1j.util.ReflectionHelper;
import com.f1j.util.SharedConst;
import com.f1j.util.SharedObj;
import com.f1j.util.Trial;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * This class encapsulates a set of data source objects and provides
 * iterator type methods, the book that this data source set belongs to, etc.
 */
public class DataSourceCollectionImpl extends SharedObj {
    private static Logger s_logger; // logger for method tracing and diagnostic purposes
    public static final short kBasic = 0;
    public static final short kXSLT = 1;

    static class Logger extends com.f1j.data.Logger {
        /**
         * Returns the book's current report reason as text, for the refresh log lines.
         */
        String getReason(BookImpl book) { return book.getReportModel().getReason().toString(); }
    }

    /**
     * The logger is created on first use.
     */
    private static Logger getLogger() { return s_logger == null ? (s_logger = new Logger()) : s_logger; }

    /**
     * The adapter for this collection.
     */
    private final Adapter m_adapter = new Adapter();

    /**
     * Cached satellite object for the public API.
     */
    private transient API m_api;

    /**
     * Holds at most one plug-in per class, in the order first added.
     */
    private final ArrayList m_plugInTypes = new ArrayList();

    private boolean m_alwaysRefresh;

    /**
     * The data source set -- never <code>null</code>.
     */
    private IndexArray m_dataSources = new IndexArray(SourceImpl.class);

    private final DataCacheStatusImpl m_dataCacheStatus;

    /**
     * Created on demand by getDataSetCacheDataSource. When it is part of the set, it sits at index
     * 0.
     */
    private DataSetCache m_dataSetCache;

    /**
     * The data cache used by the data sources of this set.
     */
    private final DataCache m_dataCache;

    /**
     * When set, refresh skips the data refresh and only recalculates the book.
     */
    private boolean m_useExistingCache;

    /**
     * The book that this data source set belongs to -- never <code>null</code>.
     */
    private final BookImpl m_book;

    /**
     * Returns the data source at the given index.
     *
     * @return the data source -- never <code>null</code>
     */
    private SourceImpl getSource(int index) { return (SourceImpl)m_dataSources.getObject(index); }

    /**
     * Creates the data source set of a book.
     *
     * @param book
     *      The book to which this set belongs -- never <code>null</code>.
     */
    public DataSourceCollectionImpl(BookImpl book)
    {
        m_book = book;
        m_dataCacheStatus = new DataCacheStatusImpl(book);
        // A new collection starts with always-refresh on.
        m_alwaysRefresh = true;
        m_dataCache = new DataCache(book);
    }

    /**
     * m_alwaysRefresh is not set here. It stays false until sharedCopy copies it from the source.
     */
    protected DataSourceCollectionImpl(DataSourceCollectionImpl src, CopyInfo copyInfo)
    {
        super(src, copyInfo);
        m_book = Helpers.getDstCopy(src.m_book, copyInfo);
        // A new status object is made for the destination book rather than copied.
        m_dataCacheStatus = new DataCacheStatusImpl(m_book);
        // because the dataset cache goes with this collection, we need to find the one in the source image book
        m_dataSetCache = Helpers.getDstCopy(src.m_dataSetCache, copyInfo);
        m_dataCache = Helpers.getDstCopy(src.m_dataCache, copyInfo);
    }

    protected Mutable sharedNewInstance(CopyInfo copyInfo)
    {
        return new DataSourceCollectionImpl(this, copyInfo);
    }

    protected void onSetDstCopy(SharedConst src, CopyInfo copyInfo, boolean undoing)
    {
        m_dataSources.setDstCopy(((DataSourceCollectionImpl)src).m_dataSources, copyInfo);
    }

    /**
     * Copies the source data source collection into this data source
     * collection.
     *
     * @param src
     *   the data source collection to be copied.
     * @param copyInfo
     *   information about the objects being copied.
     */
    protected void sharedCopy(Const src, CopyInfo copyInfo)
    {
        DataSourceCollectionImpl originalDSCollection = (DataSourceCollectionImpl)src;
        m_dataSources.copy(originalDSCollection.m_dataSources, copyInfo);
        // because the dataset cache goes with this collection, we need to find where we put it
        if (originalDSCollection.hasDataSetCache())
        {
            // The data set cache, when present, is always kept at index 0 (see addDataSetCache),
            // so after the sources are copied its copy sits there. This must run after the copy of
            // m_dataSources.
            m_dataSetCache = (DataSetCache)m_dataSources.getObject(0);
        }
        m_plugInTypes.clear();
        for (int i = 0; i < originalDSCollection.m_plugInTypes.size(); i++)
        {
            m_plugInTypes.add(i, originalDSCollection.m_plugInTypes.get(i));
        }
        // need to copy these two
        m_alwaysRefresh = originalDSCollection.m_alwaysRefresh;
        m_dataCache.copy(originalDSCollection.m_dataCache, copyInfo);
        super.sharedCopy(src, copyInfo);
    }

    /**
     * Disposes of the data source set.
     */
    protected void sharedDispose()
    {
        super.sharedDispose();
        // The sources are disposed after the base class.
        m_dataSources.dispose();
    }

    /**
     * Initializes the data cache.
     */
    public void init() { m_dataCache.init(); }

    /**
     * Creates a new data source object by cloning the one specified.
     * The clone keeps the original name if it is free; otherwise the
     * default name with an appended counter is used.
     *
     * @param rptSource
     *      The data source object to clone -- never <code>null</code>.
     * @return
     *      The new data source object.
     * @throws F1Exception
     *      If the data cache could not be prepared to take on a new data source
     *      object.
     * @see #getDefaultName
     * @see #makeUniqueName
     */
    public SourceImpl factory(SourceImpl rptSource) throws F1Exception
    {
        // Make sure the data cache is ready to accept a new data source.
        getDataCache().checkIsInitialized();

        // Clone the source and its contents.
        SourceImpl newRptSource = (SourceImpl)rptSource.clone(m_book.getNullCopyInfo());

        // Name it.
        newRptSource.setName(makeUniqueName(rptSource.getName()));

        // Add it to the set, appending it to the end.
        m_dataSources.add(newRptSource);

        return newRptSource;
    }

    /**
     * Creates a new data source object with the specified name in
     * the set.
     *
     * @param name
     *      The name of the new data source -- never <code>null</code>.
     * @param type
     *      The type of the new data source.
     * @return
     *      The new data source object with the specified name.
     * @throws F1Exception
     *      When the data cache is not initialized or if the data source by
     *      the specified name already exists.
     * @see #checkIfNameExists
     */
    public SourceImpl factory(String name, int type) throws F1Exception
    {
        return factory(name, type, null, false);
    }

    /**
     * Creates a new data source object with the specified name in
     * the set.
     *
     * @param name
     *      The name of the new data source -- never <code>null</code>.
     * @param type
     *      The type of the new data source.
     * @param isHidden
     *      not used.
     * @return
     *      The new data source object with the specified name, or <code>null</code>
     *      if the type is unknown.
     * @throws F1Exception
     *      When the data cache is not initialized or if the data source by
     *      the specified name already exists.
     * @see #checkIfNameExists
     *
     */
    public SourceImpl factory(String name, int type, DataPlugIn dataPlugIn, boolean isHidden) throws F1Exception
    {
        // Checks run in this order: trial, name form, cache readiness, then uniqueness. Nothing is
        // created or added if any of them throws.
        Trial.checkTrial("Data Sources are not supported in the free API");

        // check that the data source name is valid
        validateSourceName(name);

        // Make sure the data cache is ready to accept a new data source.
        getDataCache().checkIsInitialized();

        // Make sure the new name is not taken already.
        checkIfNameExists(name);

        // Instantiate the new data source.
        SourceImpl newRptSource = null;
        // Type 1 and any unlisted type create nothing: null is returned and the set is unchanged.
        switch (type)
        {
            case 0:
                newRptSource = new JDBC(name, m_book);
                break;
            case 2:
                newRptSource = new File(name, m_book);
                break;
            case 3:
                newRptSource = new OdaConnection(name, m_book);
                break;
            case 4:
                newRptSource = new Oda3Source(name, m_book);
                break;
            case 5:
                newRptSource = new InputStream(name, m_book);
                break;
            case 6:
                boolean throwException = false;
                try {
                    // The DOM source is built by reflection. Any failure to load or construct it,
                    // errors included, becomes F1Exception 58.
                    ReflectionHelper reflectionHelper = new ReflectionHelper("com.f1j.data.source.DOM");
                    newRptSource = (SourceImpl)reflectionHelper.newInstance(new Object[] {name, m_book});
                } catch (Throwable t) {
                    throwException = true;
                }
                if (throwException)
                    throw new F1Exception((short) 58);
                break;
            case 7:
                // A plug-in must be given for type 7. Its class is recorded once in the plug-in
                // type list before the holder is made.
                assert dataPlugIn != null;
                addPlugInSourceType(dataPlugIn);
                newRptSource = new PlugInSourceHolder(name, m_book, dataPlugIn);
                break;
            default:
        }

        if (newRptSource != null)
        {
            // Add it to the set, appending it to the end.
            m_dataSources.add(newRptSource);
        }
        return newRptSource;

    }

    /**
     * Rejects names with leading or trailing white space, such as " Sales"; white space inside the
     * name is allowed. The name must not be null, since trim is called on it.
     */
    public static void validateSourceName(String name) throws F1Exception
    {
        String trimmedName = name.trim();
        if (!name.equals(trimmedName))
        {
            throw new InvalidNameException(InvalidNameException.eDataSourceNameInvalid);
        }
    }

    private int getSize() { return m_dataSources.getSize(); }

    /**
     * Clears the queries of the given data source and removes it from
     * the set of data sources.
     *
     * @param dataSource
     *      The data source for deletion; <code>null</code> is ignored.
     */
    private void delete(SourceImpl dataSource)
    {
        // The source's queries are cleared before it leaves the set.
        if(dataSource != null)
        {
            dataSource.getDataQueryCollection().clear();
            m_dataSources.remove(dataSource);
        }
    }

    /**
     * Locates the data source with the specified name.
     *
     * @param name
     *      The name of the data source -- never <code>null</code>
     * @return
     *      The data source with the specified name, or <code>null</code>.
     */
    public SourceImpl find(String name)
    {
        int index = getIndex(name);
        return index >= 0 ? this.getSource(index) : null;
    }

    /**
     * Locates the data source listening to the given range.
     */
    private SourceImpl find(DataRangeImpl dataRange)
    {
        // Returns the first source, in set order, that listens to the range, or null if none does.
        for (Iterator it = iterator(); it.hasNext();)
        {
            SourceImpl ds = (SourceImpl)it.next();
            if (ds.isListening(dataRange))
            {
                return ds;
            }
        }
        return null;
    }

    SourceImpl[] get()
    {
        SourceImpl[] dataSources = (SourceImpl[])m_dataSources.getObjects();
        SourceImpl[] orderedDataSources = new SourceImpl[m_dataSources.getSize()];
        System.arraycopy(dataSources, 0, orderedDataSources, 0, orderedDataSources.length);

        // A quick bubble sort by refresh index will suffice here.
        boolean sorted = false;
        // Only a strictly smaller refresh index causes a swap, so sources with equal indexes keep
        // their order in the set. The array being sorted is a copy, so the stored order is
        // untouched.
        while (!sorted)
        {
            sorted = true;
            for (int index=0; index < orderedDataSources.length-1; index++)
            {
                if ( orderedDataSources[index+1].getRefreshIndex() <
                     orderedDataSources[index].getRefreshIndex() )
                {
                    SourceImpl rs = orderedDataSources[index];
                    orderedDataSources[index] = orderedDataSources[index+1];
                    orderedDataSources[index+1] = rs;
                    sorted = false;
                }
            }
        }

        // An empty set gives null, not an empty array; getNames passes that null on.
        return orderedDataSources.length > 0 ? orderedDataSources : null;
    }

    /**
     * Accesses the data cache object currently utilized by the data sources
     * in the set.
     */
    public DataCache getDataCache()
    {
        return m_dataCache;
    }

    /**
     * Gets a lazily-created data source implementation that does nothing except create the DataSetCache
     * for the collection.
     * @return ALWAYS non-null
     */
    public DataSetCache getDataSetCacheDataSource()
    {
        // Creating the cache does not add it to m_dataSources; addDataSetCache does that.
        if (m_dataSetCache == null)
        {
            m_dataSetCache = new DataSetCache(m_book);
        }

        return m_dataSetCache;
    }

    /**
     * @return true if the collection has a data set cache in it, otherwise false
     */
    public boolean hasDataSetCache()
    {
        if (!m_dataSources.isEmpty())
        {
            // The data set cache counts only when it sits at index 0. A cache object that was
            // created but never added gives false.
            return m_dataSources.getObject(0) == m_dataSetCache;
        } else
        {
            return false;
        }
    }

    /**
     * Calls prepareDataSetCaches for all data sources, with the dataset cache being last (because it is
     * used as a target for the others).
     */
    public void prepareDataSetCacheDatabase(boolean doRefresh) throws Exception
    {
        // get an instance of the dataset cache to start things off
        SourceImpl dataSetCache = getDataSetCacheDataSource();

        // we do the data set cache last as other data sources actually will use it as their target
        for (Iterator it = getExternalDataSources(); it.hasNext(); )
        {
            SourceImpl dataSource = (SourceImpl)it.next();
            if (dataSource != dataSetCache)
            {
                dataSource.prepareDataSetCaches(doRefresh);
            }
        }

        // now we do the data set cache caches
        dataSetCache.prepareDataSetCaches(doRefresh);
    }

    /**
     * Get all (user-created) data sources, excluding the built-in DataSetCache.
     * @return an iterator for all data sources
     */
    public Iterator getExternalDataSources()
    {
        // Compares by identity against the data set cache. Asking for the cache creates it if
        // needed, so this works whether or not the cache has been added to the set.
        return Collections.select(iterator(), new Collections.Selector()
        {
            public boolean select(Object element) { return (SourceImpl)element != getDataSetCacheDataSource(); }
        });
    }

    /**
     * Get all (user-created) DataQuerys, excluding the built-in DataSetCache
     * @return an iterator for all queries
     */
    public Iterator getExternalQueries()
    {
        // Chains the query iterators of each external source, one source after another.
        return new MergeIterator(Collections.collect(getExternalDataSources(), new Collections.Collector()
        {
            public Object collect(Object element) { return ((SourceImpl)element).iterator(); }
        }));
    }

    /**
     * Get all the queries that are referenced by all of the collection's data sources
     */
    public Collection getAllReferencedQueries()
    {
        // A set, so a query referenced by several sources appears once.
        Collection allQueries = new HashSet();

        for (Iterator dsIter = iterator(); dsIter.hasNext();)
        {
            SourceImpl dataSource = (SourceImpl)dsIter.next();
            allQueries.addAll(dataSource.getAllReferencedQueries());
        }

        return allQueries;
    }

    /**
     * Access to the adapter of this collection.
     */
    public Adapter getAdapter()
    {
        return m_adapter;
    }

    /**
     * Obtains the names of the data sources in the set.
     *
     * @return
     *      The array of names of the data sources, or <code>null</code> if there are none.
     */
    private String[] getNames()
    {
        SourceImpl[] rptSources = this.get();
        if (rptSources == null)
            return null;

        String[] sources = new String[rptSources.length];
        for (int i = 0; i < sources.length; i++)
            sources[i] = rptSources[i].getName();
        return sources.length > 0 ? sources : null;
    }

    /**
     * Refreshes all of the data sources in this collection, unless the existing
     * cache is to be used, and then recalculates the book.
     */
    public void refresh() throws Exception
    {
        // The logging is wrapped in assert, so it runs only when assertions are enabled.
        assert getLogger().entering("***************** Reason = " + getLogger().getReason(getBook()) + " *****************");

        Performance.Timer timer = Performance.getTimer("REFRESH");
        timer.log("reason=" + getLogger().getReason(getBook()));

        try
        {
            // skip the refresh when the existing cache is to be used
            if (!m_useExistingCache)
            {
                // ensure that db is ready
                prepareDataSetCacheDatabase(false);

                // update time parameters
                m_book.getReportParameterCollection().updateTimeParameters();

                // refresh data
                new DataRefresh(m_book).refresh();
            }
        } finally
        {
            // The book is recalculated even when the refresh was skipped for the existing cache,
            // and even when it threw.
            m_book.recalcAllNow();
            timer.log("reason=" + getLogger().getReason(getBook())).remove();
            assert getLogger().exiting("***************** Reason = " + getLogger().getReason(getBook()) + " *****************");
        }
    }

    /**
     * Marks all external queries modified, prepares the cache database
     * and reloads the metadata of the data set cache queries.
     */
    public void refreshMetadata() throws Exception
    {
        // mark all query caches dirty so that they get rebuilt
        // we can skip the DataSetCache queries
        Iterator queries = getExternalQueries();
        while (queries.hasNext())
        {
            DataQueryImpl query = (DataQueryImpl)queries.next();
            query.setModifiedAndClearCache(true, CacheCloseCause.QUERY_CHANGED);
        }

        // This runs after every external query is marked modified, and the metadata of the data
        // set cache queries is read only after preparation.
        prepareDataSetCacheDatabase(false);

        // get metadata for the queries in the dataset cache
        for (Iterator it = getDataSetCacheDataSource().iterator(); it.hasNext();)
        {
            DataQuery query = (DataQuery)it.next();
            query.getMetaData(false);
        }
    }

    static class Snapshot
    {
        static String snapshot()
        {
            return snapshot(Designer.getInstance().getDesignIndexFromOldest(0).jBook().getBook());
        }

        static String snapshot(DataQueryImpl dataQuery)
        {
            return snapshot(dataQuery.getBook());
        }

        static String snapshot(Book book)
        {
            return snapshot(((BookImpl) book).getDataSourceCollectionImpl());
        }

        static String snapshot(BookModel bookModel)
        {
            return snapshot(bookModel.getBook());
        }

        /**
         * Assumes the cache uses a Derby connection. On an SQL failure the message is returned in
         * place of a snapshot.
         */
        static String snapshot(DataSourceCollectionImpl dataSources)
        {
            DataCache dataCache = dataSources.getDataCache();
            try
            {
                return DerbySnapshot.snapshot((DerbyConnectionInfo) dataCache.getJdbcConnectionInfo());
            } catch (SQLException e)
            {
                getLogger().logException(e);
                return e.getMessage();
            }
        }
    }   

    /**
     * Refreshes the parameters of each data source in the set.
     */
    private void refreshParameters()
    {
        for (Iterator it = iterator(); it.hasNext();)
        {
            SourceImpl ds = (SourceImpl)it.next();
            ds.refreshParameters();
        }
    }

    /**
     * Drops the cached failed connections and releases the connection of
     * each data source.
     */
    private void releaseConnections()
    {
        // Recorded connection failures are forgotten first, so the next attempt is not cut short
        // by an old failure.
        destroyBadConnections();

        for (Iterator it = iterator(); it.hasNext();)
        {
            SourceImpl ds = (SourceImpl)it.next();
            ds.releaseConnection();
        }
    }

    public void deleteConnections()
    {
        assert getLogger().entering();

        destroyBadConnections();

        // Delete the data sources.
        for (Iterator it = new Collections.ArrayIterator(get()); it.hasNext();)
        {
            SourceImpl dataSource = (SourceImpl)it.next();
            delete(dataSource);
        }

        // Disconnect the cache from external resources.
        getDataCache().release();

        assert getLogger().exiting();
    }

    /**
     * Releases the external resources used by the data cache.
     */
    public void releaseExternalResources()
    {
        assert getLogger().entering();

        // Tear down connections.
        getDataCache().release();

        assert getLogger().exiting();
    }

    /**
     * Checks if the given data source name already exists in this set.
     *
     * @param name
     *          The name of the data source queried for this set.
     * @throws F1Exception
     *          If the data source name is empty or exists.
     */
    public void checkIfNameExists(String name) throws F1Exception
    {
        // Null throws InvalidArgumentException. A blank name raises error 31, and a name already
        // taken, compared without case, raises error 57.
        if (name == null)
            throw new InvalidArgumentException();
        else if (name.trim().length() == 0)
            // Cannot send an empty or null data source name.
            throwF1Exception((short) 31);
        else if (this.getIndex(name) >= 0)
        // Data source name already exists.
        throwF1Exception((short) 57);
    }

    /**
     * Returns the position of the data source in this set that has the specified name.
     *
     * @param name
     *      The name to search for in the set -- never <code>null</code>.
     * @return
     *      The position of the data source found in the set or -1 if
     *      not found.
     * @see IndexArray
     */
    private int getIndex(String name)
    {
        int index = m_dataSources.getSize();

        // Scans from the end. The loop stops at the first match or falls through to -1 when
        // nothing matches. Names are compared without case through the book group, so "Sales" and
        // "SALES" clash.
        while (--index >= 0 && !m_book.getGroup().equalsIgnoreCase(getSource(index).getName(), name))
            ;

        return index;
    }

// G E N E R A T E.   U T I L I T Y.   M E T H O D S .

    /**
     * Generates a possible name for a new source. If the given name is taken,
     * the default name with an appended count is tried until a free one is found.
     *
     * @param rootName
     *      The root name of the data source.
     * @return
     *      A new name for the source.
     * @see #checkIfNameExists
     */
    private String makeUniqueName(String rootName) throws F1Exception
    {
        // The given name is kept if it is free. Otherwise the counter goes after the default name,
        // not after the given name. With default name D and "Orders" taken, "D 1" is tried, then
        // "D 2". Any other error, such as a blank name, is rethrown.
        String defaultName = getDefaultName();

        int count = 1;
        boolean tryAgain;
        do
        {
            tryAgain = false;
            try
            {
                checkIfNameExists(rootName);
            } catch (F1Exception e)
            {
                switch (e.getError())
                {
                    // 57 is the error checkIfNameExists raises for a taken name, and only that
                    // error leads to another try.
                    case 57:
                        tryAgain = true;
                        rootName = new StringBuffer(defaultName).
                            append(" ").append(count++).toString();
                        break;
                    default:
                        throw e;
                }
            }
        } while (tryAgain);

        return rootName;
    }

    /**
     * Obtains the localized default name for new sources.
     *
     * @return
     *      The default name.
     */
    public String getDefaultName()
    {
        return Resources.getResources(m_book.getGroup()).getString(1073741856);
    }

    /**
     * Returns the name of the data set cache data source.
     */
    public String getDataSetCacheName()
    {
        return Resources.getResources(m_book.getGroup()).getString(1073741865);
    }

    /**
     * Initializes each of the sources in this set.
     *
     * @throws F1Exception
     *      When source could not be initialized.
     */
    private void initialize() throws F1Exception
    {
        for (Iterator it = iterator(); it.hasNext();)
        {
            SourceImpl ds = (SourceImpl)it.next();
            ds.initialize();
        }

    }

// P A R A M E T E R.   U T I L I T Y.   P R O T O C O L.   M E T H O D S

    /**
     * Returns <tt>true</tt> if the given parameter is required by any of the
     * data sources in the set.
     *
     * @param name
     *      The name of the parameter for which we are searching.
     * @return
     *      <tt>true</tt> if the parameter is required by any of the data sources;
     *      otherwise, <tt>false</tt>.
     */
    private boolean isParameterRequired(String name)
    {
        boolean result = false;

        for (Iterator it = iterator(); it.hasNext();)
        {
            SourceImpl ds = (SourceImpl)it.next();
            DataQueryCollection dqc = ds.getDataQueryCollection();
            // Sources without a query collection are skipped; the search stops at the first source
            // that requires the parameter.
            if (dqc != null && dqc.isParameterRequired(name))
            {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Returns <tt>true</tt> if the given parameter is being used by any of the
     * data sources in the set.
     *
     * @param name
     *      The name of the parameter for which we are searching.
     * @return
     *      <tt>true</tt> if the parameter is used by any of the data sources;
     *      otherwise, <tt>false</tt>.
     */
    private boolean isParameterUsed(String name)
    {
        boolean result = false;

        for (Iterator it = iterator(); it.hasNext();)
        {
            SourceImpl ds = (SourceImpl)it.next();
            DataQueryCollection dqc = ds.getDataQueryCollection();
            if (dqc != null && dqc.isParameterUsed(name))
            {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Iterates through all the DataSources (and resulting DataQueries)
     * and sets their caching.
     *
     * @param arg
     *      The caching setting passed to each data query collection.
     */
    private void setCaching(boolean arg)
    {
        for (Iterator it = iterator(); it.hasNext();)
        {
            SourceImpl ds = (SourceImpl)it.next();
            DataQueryCollection dqc = ds.getDataQueryCollection();
            if (dqc != null)
            {
                dqc.setCaching(arg);
            }
        }
    }

    /**
     * Iterates through all the data sources and initializes the caching
     * of their data queries.
     */
    private void initCaching()
    {
        for (Iterator it = iterator(); it.hasNext();)
        {
            SourceImpl ds = (SourceImpl)it.next();
            DataQueryCollection dqc = ds.getDataQueryCollection();
            if (dqc != null)
            {
                dqc.initCaching();
            }
        }
    }

    private void addPlugInSourceType(DataPlugIn dataPlugIn)
    {
        // Plug-ins match by class, so a second instance of a class already listed is not added and
        // the first one stays.
        if (!contains(dataPlugIn))
        {
            m_plugInTypes.add(dataPlugIn);
        }
    }

    private boolean contains(DataPlugIn dataPlugIn)
    {
        int size = m_plugInTypes.size();
        for (int i = 0; i < size; i++)
        {
            Object item = m_plugInTypes.get(i);
            if (item.getClass().equals(dataPlugIn.getClass()))
            {
                return true;
            }
        }
        return false;

    }

    private DataPlugIn[] getPlugInSourceTypes()
    {
        // Returns a new array; changing it does not touch the list.
        DataPlugIn[] dataPlugIns = new DataPlugIn[m_plugInTypes.size()];
        m_plugInTypes.toArray(dataPlugIns);

        return dataPlugIns;
    }

// I N F O R M A T I O N
    public BookImpl getBook() { return m_book; }

    private boolean isNameValid(String name)
    {
        return find(name) == null;
    }

    /**
     * Unlike makeUniqueName, the bare default name is tried first, then the default name followed
     * by " 1", " 2" and so on.
     */
    private String generateName()
    {
        String prefixName = getDefaultName();
        int num = 1;
        String name = prefixName;

        while (!isNameValid(name))
        {
            name = prefixName + " " + num++;
        }

        return name;
    }

// S U P P O R T   D R I V E R S

    public void checkForUnsupportedDriver() throws F1Exception
    {
        Iterator it = iterator();
        while (it.hasNext())
        {
            SourceImpl dataSource = (SourceImpl)it.next();
            dataSource.checkForUnsupportedDriver();
        }
    }

    public DataCacheStatus getDataCacheStatus()
    {
        return m_dataCacheStatus.getAPI();
    }

    public String[] getLogInfo()
    {
        // One entry per source, in set order.
        String[] s = new String[m_dataSources.getSize()];
        int i=0;
        for (Iterator it = iterator(); it.hasNext();)
        {
            SourceImpl ds = (SourceImpl)it.next();
            s[i++] = ds.getLogInfo();
        }
        return s;
    }

    public Iterator iterator() {return m_dataSources.iterator();}

    /**
     * Add Dataset Cache to the datasource collection unless it's already there.
     */
    private void addDataSetCache()
    {
        // The cache always goes to index 0, which hasDataSetCache, removeDataSetCache and
        // sharedCopy depend on. The trial check throws before anything changes.
        Trial.checkTrial("Data Set Objects are not supported in the free API");

        DataSetCache dataSetCache = getDataSetCacheDataSource();
        if (m_dataSources.getObject(0) != dataSetCache)
        {
            m_dataSources.insert(dataSetCache, 0);
        }
    }

    /**
     * Remove Dataset Cache from the datasource collection if it is present.
     */
    private void removeDataSetCache()
    {
        // Removes the cache only from index 0. The object stays in m_dataSetCache and can be added
        // again.
        if (m_dataSetCache!=null && m_dataSources.getObject(0) == m_dataSetCache) {
            m_dataSources.delete(0, 1);
        }
    }

    /**
     * If the trial has expired, then remove the Dataset Cache from the data sources.
     *
     * Called after reading the data from persistence.
     */
    private void removeDataSetCacheDataSourceIfTrialExpired()
    {
        try
        {
            // checkTrial throws TimedOutError once the trial has expired; otherwise it returns
            // without effect.
            Trial.checkTrial("");
        }
        catch (Trial.TimedOutError e)
        {
            BookImpl book = getBook();
            DataSourceCollectionImpl dataSources = book.getDataSourceCollectionImpl();
            // Goes through the API, so the removal runs under the book lock.
            dataSources.getAPI().removeDataSetCache();
        }
    }

    /**
     * Failures while preparing the cache database are logged and not rethrown. The grant
     * expression sync and the trial check still run after reading.
     */
    public void finishRead(boolean keepExistingCache) throws GrantExpressionException
    {
        try
        {
            // the cache database is prepared only after the book has been loaded
            prepareDataSetCacheDatabase(keepExistingCache);

        } catch (Exception e)
        {
            Debug.logException(e);
        }

        // make sure datasource collection is in consistent state
        // concretely, make sure grant expressions array matches the list of grant expressions
        getDataCache().getGrantExpressions().onFinishedRead();

        removeDataSetCacheDataSourceIfTrialExpired();
    }

    public static boolean canBePersisted(SourceImpl dataSource)
    {
        // Sources marked for removal before save, input stream sources and DOM sources are all
        // left out of saving.
        return !dataSource.isEnableSourceRemovalBeforeSave()
                && !(dataSource instanceof InputStream)
                && !(dataSource instanceof DOM);
    }

    public void setUseExistingCache(boolean useExistingCache)
    {
        m_useExistingCache = useExistingCache;
    }

    public boolean useExistingCache()
    {
        return m_useExistingCache;
    }

// API (satellite) support
    private void getLock() { m_book.getLock(); }
    private void releaseLock() { m_book.releaseLock(); }

    /**
     * The package level satellite getter
     */
    public DataSourceCollection getAPI()
    {
        // Created on first use and then reused. The field is transient, so it is not part of
        // serialized state.
        if (m_api == null)
            m_api = new API();
        return m_api;
    }

    public static DataSourceCollectionImpl fromAPI(DataSourceCollection dataSources)
    {
        // A null collection maps to null.
        return dataSources == null ? null : dataSources.getDataSourceCollectionImpl();
    }

    /**
     * Public view of the collection. Most methods hold the book lock and release it in finally.
     * getAdapter, getBook, getDataCacheStatus and getDataSetCacheDataSource do not take the lock.
     */
    protected class API implements DataSourceCollection
    {

        public final DataSourceCollectionImpl getDataSourceCollectionImpl()
        {
            return DataSourceCollectionImpl.this;
        }

        public final void getLock() { getDataSourceCollectionImpl().getLock(); }
        public final void releaseLock() { getDataSourceCollectionImpl().releaseLock(); }

        public void delete(Source dataSource)
        {
            getLock();
            try
            {
                // The data set cache cannot be deleted through the API; removeDataSetCache takes
                // it out of the set instead.
                if (getDataSetCacheDataSource() == dataSource)
                {
                    throw new UnsupportedOperationException();
                }
                DataSourceCollectionImpl.this.delete((SourceImpl)dataSource);
            } finally
            {
                releaseLock();
            }
        }

        public Source factory(String name, int type) throws F1Exception
        {
            return factory(name, type, null, false);
        }

        public Source factory(String name, int type, boolean isHidden) throws F1Exception
        {
            return factory(name, type, null, isHidden);
        }

        public Source factory(String name, int type, DataPlugIn dataPlugIn) throws F1Exception
        {
            return factory(name, type, dataPlugIn, false);
        }

        public Source factory(String name, int type, DataPlugIn dataPlugIn, boolean isHidden) throws F1Exception
        {
            getLock();
            try {
                DataSourceCollectionImpl dataSourceCollectionImpl = getDataSourceCollectionImpl();
                SourceImpl newDataSource = dataSourceCollectionImpl.factory(name, type, dataPlugIn, isHidden);
                // The book is marked modified only after creation succeeds; a factory that throws
                // leaves it unmarked.
                dataSourceCollectionImpl.m_book.modified(false);
                return newDataSource;
            } finally {
                releaseLock();
            }
        }

        public Source factory(Source dataSource) throws F1Exception
        {
            getLock();
            try {
                DataSourceCollectionImpl dataSourceCollectionImpl = getDataSourceCollectionImpl();
                SourceImpl newDataSource = dataSourceCollectionImpl.factory((SourceImpl)dataSource);
                dataSourceCollectionImpl.m_book.modified(false);
                return newDataSource;
            } finally {
                releaseLock();
            }
        }

        public Source find(String name)
        {
            getLock();
            try {
                return getDataSourceCollectionImpl().find(name);
            } finally {
                releaseLock();
            }
        }

        public Source find(DataRange dataRange)
        {
            getLock();
            try {
                return getDataSourceCollectionImpl().find((DataRangeImpl)dataRange);
            } finally {
                releaseLock();
            }
        }

        public Source[] get()
        {
            getLock();
            try {
                return getDataSourceCollectionImpl().get();
            } finally {
                releaseLock();
            }
        }

        public Adapter getAdapter()
        {
            return getDataSourceCollectionImpl().getAdapter();
        }

        public Book getBook()
        {
            return getDataSourceCollectionImpl().getBook();
        }

        public DataCacheStatus getDataCacheStatus()
        {
            return getDataSourceCollectionImpl().getDataCacheStatus();
        }

        public Source getDataSetCacheDataSource()
        {
            return getDataSourceCollectionImpl().getDataSetCacheDataSource();
        }

        public String[] getNames()
        {
            getLock();
            try {
                return getDataSourceCollectionImpl().getNames();
            } finally {
                releaseLock();
            }
        }

        public int getSize()
        {
            getLock();
            try {
                return getDataSourceCollectionImpl().getSize();
            } finally {
                releaseLock();
            }
        }

        public void refresh() throws Exception
        {
            getLock();
            try {
                // Report mode is forced to 0 for the run. If the run throws, the previous mode is
                // put back before rethrowing; after a successful run the mode stays 0.
                short currentReportMode = m_book.getReportMode();
                if (currentReportMode != 0)
                {
                    m_book.setReportMode((short) 0);
                }

                DataSourceCollectionImpl dataSourceCollection =
                    getDataSourceCollectionImpl();

                // Caching is turned off and reset before the run, and it is reset again afterwards
                // whether or not the run succeeded.
                dataSourceCollection.setCaching(false);
                dataSourceCollection.initCaching();
                try {
                    Report report = new Report(m_book, DocumentRole.VIEW) ;
                    report.run(false);
                } catch (Exception e)
                {
                    if (currentReportMode != 0)
                        m_book.setReportMode(currentReportMode);
                    throw e;
                } finally
                {
                    // reinitialize caching whether or not the report ran
                    dataSourceCollection.initCaching();
                }
            } finally {
                releaseLock();
            }
        }

        public void refreshMetadata() throws Exception
        {
            getLock();
            try {
                getDataSourceCollectionImpl().refreshMetadata();
            } finally {
                releaseLock();
            }
        }

        public void refreshParameters()
        {
            getLock();
            try {
                getDataSourceCollectionImpl().refreshParameters();
            } finally {
                releaseLock();
            }
        }

        public void releaseConnections()
        {
            getLock();
            try {
                getDataSourceCollectionImpl().releaseConnections();
            } finally {
                releaseLock();
            }
        }

        public void setCaching(boolean caching)
        {
            getLock();
            try {
                getDataSourceCollectionImpl().setCaching(caching);
            } finally {
                releaseLock();
            }
        }

        public void initialize() throws F1Exception
        {
            getLock();
            try {
                getDataSourceCollectionImpl().initialize();
            } finally {
                releaseLock();
            }
        }

        public void initCaching()
        {
            getLock();
            try {
                getDataSourceCollectionImpl().initCaching();
            } finally {
                releaseLock();
            }
        }

        public Iterator iterator()
        {
            getLock();
            try {
                return getDataSourceCollectionImpl().iterator();
            } finally {
                releaseLock();
            }
        }

        public boolean isParameterRequired(String name)
        {
            getLock();
            try {
                return getDataSourceCollectionImpl().isParameterRequired(name);
            } finally {
                releaseLock();
            }
        }

        public boolean isParameterUsed(String name)
        {
            getLock();
            try {
                return getDataSourceCollectionImpl().isParameterUsed(name);
            } finally {
                releaseLock();
            }
        }

        public void addPlugInSourceType(DataPlugIn dataPlugIn)
        {
            getLock();
            try {
                getDataSourceCollectionImpl().addPlugInSourceType(dataPlugIn);
            } finally {
                releaseLock();
            }
        }

        public DataPlugIn[] getPlugInSourceTypes()
        {
            getLock();
            try {
                return getDataSourceCollectionImpl().getPlugInSourceTypes();
            } finally {
                releaseLock();
            }
        }

        public Source getDataSource(String name)
        {
            getLock();
            try {
                return getDataSourceCollectionImpl().find(name);
            } finally {
                releaseLock();
            }
        }

        public boolean isNameValid(String name)
        {
            getLock();
            try {
                return getDataSourceCollectionImpl().isNameValid(name);
            } finally {
                releaseLock();
            }
        }

        public String generateName()
        {
            getLock();
            try {
                return getDataSourceCollectionImpl().generateName();
            } finally {
                releaseLock();
            }
        }

        public void setAlwaysRefresh(boolean needsToRefresh)
        {
            getLock();
            try {
                m_alwaysRefresh = needsToRefresh;
            } finally {
                releaseLock();
            }
        }

        public boolean alwaysRefresh()
        {
            getLock();
            try {
                return m_alwaysRefresh;
            } finally {
                releaseLock();
            }
        }

        public String[] getLogInfo()
        {
            getLock();
            try {
                return getDataSourceCollectionImpl().getLogInfo();
            } finally {
                releaseLock();
            }
        }

        public void addDataSetCache()
        {
            getLock();
            try {
                getDataSourceCollectionImpl().addDataSetCache();
            } finally {
                releaseLock();
            }
        }

        public void removeDataSetCache()
        {
            getLock();
            try {
                getDataSourceCollectionImpl().removeDataSetCache();
            } finally {
                releaseLock();
            }
        }

        public boolean hasDataSetCache()
        {
            getLock();
            try {
                return getDataSourceCollectionImpl().hasDataSetCache();
            } finally {
                releaseLock();
            }
        }

        public GrantExpressions getGrantExpressions()
        {
            getLock();
            try {
                return m_dataCache.getGrantExpressions().getAPI();
            } finally {
                releaseLock();
            }
        }
    }

    /**
     * One remembered connection attempt, keyed by driver, database, user, password and properties.
     */
    private static class ConnectionInfo {
        private final String m_strDriver;
        private final String m_strDatabase;
        private final String m_strUser;
        private final String m_strPassword;
        private final Properties m_props;

        // The cached exception of the last failed attempt; it is rethrown while the
        // time since it was thrown is within the retry interval.
        private SQLException m_sqlException;
        /**
         * Time of the cached failure, taken from System.currentTimeMillis.
         */
        private long m_lTimeWhenExceptionWasThrown;

        private ConnectionInfo(String strDriver, String strDatabase, String strUser, String strPassword, Properties props) {
            // An empty Properties is treated as none. It then matches a null argument in equals,
            // and the user/password form of establishConnection is used.
            if (props != null && props.isEmpty()) {
                props = null;
            }
            m_strDriver = strDriver;
            m_strDatabase = strDatabase;
            m_strUser = strUser;
            m_strPassword = strPassword;
            m_props = props;
        }

        private boolean equals(String strDriver, String strDatabase, String strUser, String strPassword, Properties props)
        {
            return
                    equals(m_strDriver, strDriver)     &&
                    equals(m_strDatabase, strDatabase) &&
                    equals(m_strUser, strUser) &&
                    equals(m_strPassword, strPassword) &&
                    equals(m_props, props);
        }

        /**
         * Null-aware: two nulls are equal, and a null is never equal to a non-null.
         */
        private static boolean equals(String str1, String str2) {
            return (str1 == str2) || (str1 != null && str2 != null && str1.equals(str2));
        }

        private static boolean equals(Properties props1, Properties props2) {
            return (props1 == props2) || (props1 != null && props2 != null && props1.equals(props2));
        }

        /**
         * Returns null rather than throwing when a fresh attempt fails. The failure and its time
         * are kept so the caller can throw it, and later calls within the retry interval fail
         * without trying again.
         */
        private Connection getConnection() throws SQLException
        {
            // Rethrow the cached failure until the retry interval has passed.
            if (m_sqlException != null &&
                    ((System.currentTimeMillis() - m_lTimeWhenExceptionWasThrown) < getRetryTime()))
            {
                // A new exception is made on each call, so only the message of the first failure
                // is carried over; its stack trace points here.
                throw new SQLException(m_sqlException.getMessage());
            }
            // The interval has passed, or nothing failed, so the old failure is forgotten before
            // the next real attempt.
            m_sqlException = null;
            try {
                return
                        (m_props == null)
                        ?
                                ConnectionUtils.getInstance().establishConnection(m_strDriver, m_strDatabase, m_strUser, m_strPassword)
                        :
                                ConnectionUtils.getInstance().establishConnection(m_strDriver, m_strDatabase, m_props);
            } catch (SQLException e) {
                m_sqlException = e;
                m_lTimeWhenExceptionWasThrown = System.currentTimeMillis();
                return null;
            }
        }

        //
        // returns true if the entry could be purged: there is no cached failure
        // or its retry interval has passed.
        //
        private boolean purge() {
            return m_sqlException == null || (System.currentTimeMillis() - m_lTimeWhenExceptionWasThrown >= getRetryTime());
        }
    }

    private final List<ConnectionInfo> m_lstConnections = new ArrayList<ConnectionInfo>();

    /**
     * Only failed attempts are kept in m_lstConnections. A successful connection is returned
     * without being stored, so each success opens a new connection through ConnectionUtils.
     * Arguments match with null-aware equality, and empty properties count as no properties.
     */
    public Connection getJDBCConnection(
            String strDriver,
            String strDatabase,
            String strUser,
            String strPassword,
            Properties props) throws SQLException
    {
        synchronized (m_lstConnections) {
            // Expired failures are dropped first, so any entry that still matches below is within
            // its retry interval and fails fast.
            purgeConnections();

            for (ConnectionInfo oConnectionInfo: m_lstConnections) {
                if (oConnectionInfo.equals(strDriver, strDatabase, strUser, strPassword, props)) {
                    Connection oConnection = oConnectionInfo.getConnection();
                    if (oConnection == null) {
                        throw oConnectionInfo.m_sqlException;
                    } else {
                        return oConnection;
                    }
                }
            }

            // A new failure is recorded so that the same arguments fail fast until the retry
            // interval ends; a success is not recorded.
            ConnectionInfo oConnectionInfo = new ConnectionInfo(strDriver, strDatabase, strUser, strPassword, props);
            Connection oConnection = oConnectionInfo.getConnection();
            if (oConnection == null) {
                m_lstConnections.add(oConnectionInfo);
                throw oConnectionInfo.m_sqlException;
            } else {
                return oConnection;
            }
        }
    }

    /**
     * Walks backwards so removing an entry does not shift the entries not yet visited.
     */
    private void purgeConnections() throws SQLException {
        synchronized (m_lstConnections) {
            for (int iCount = m_lstConnections.size() - 1; iCount >= 0; iCount--) {
                ConnectionInfo oConnectionInfo = m_lstConnections.get(iCount);
                if (oConnectionInfo.purge()) {
                    m_lstConnections.remove(iCount);
                }
            }
        }
    }

    /**
     * Forgets every recorded failure, so the next request for any connection makes a real attempt.
     */
    private void destroyBadConnections() {
        synchronized (m_lstConnections) {
            for (int iCount = m_lstConnections.size() - 1; iCount >= 0; iCount--) {
                m_lstConnections.remove(iCount);
            }
        }
    }

    private static long s_lRetryTime = -1;
    private static long getRetryTime() {
        // -1 means the value has not been read yet; the stored value is in milliseconds. The
        // property is in seconds: "30" gives 30000 ms, and the default "15" gives 15000 ms. It is
        // read once and kept for the life of the class.
        if (s_lRetryTime == -1) {
            try {
                String strSeconds = System.getProperty("ess.connection.retry.time", "15");
                s_lRetryTime = Long.parseLong(strSeconds) * 1000L;
            } catch (Throwable e) {
                // fall back on 15 seconds
                s_lRetryTime = 15 * 1000;
            }
        }
        return s_lRetryTime;
    }
}
