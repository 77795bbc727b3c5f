/*
 * Base class for a book's data queries. It holds each query's name, data source, data handlers,
 * Intermediate XML options, cached per-result-set metadata, metadata mappers, calculated fields
 * and listeners. Subclasses supply the raw metadata and run the actual refresh; this class caches
 * the metadata, applies the mappers and appends calculated fields on top. Any change to a setting
 * goes through setModifiedAndClearCache, which drops cached data, fires metadata events, asks
 * referencing queries to recheck their fields and marks the source modified. The query is also
 * written to and read from the binary book stream, and write emits fields in the order read
 * expects.
 */
package com.f1j.data.query;

import com.obvivio.util.Collections;
import com.obvivio.util.Debug;
import com.f1j.data.BifReader;
import com.f1j.data.BifWriter;
import com.f1j.data.Constants;
import com.f1j.data.DataQueryMasterCollection;
import com.f1j.data.DataRange;
import com.f1j.data.DuplicateNameException;
import com.f1j.data.GrantExpression;
import com.f1j.data.GrantExpressionImpl;
import com.f1j.data.Preferences;
import com.f1j.data.SharedDataSet;
import com.f1j.data.adapter.Adapter;
import com.f1j.data.handler.Handler;
import com.f1j.data.plugin.PlugInRangeEditor;
import com.f1j.data.query.cache.DataCache;
import com.f1j.data.query.cache.IndexCollection;
import com.f1j.data.source.DataSetCache;
import com.f1j.data.source.Source;
import com.f1j.data.source.SourceChangeListener;
import com.f1j.data.source.SourceImpl;
import com.f1j.ss.ApplicationContext;
import com.f1j.ss.Bif;
import com.f1j.ss.BifBookReader;
import com.f1j.ss.BifBookWriter;
import com.f1j.ss.BookImpl;
import com.f1j.ss.DocumentHelper;
import com.f1j.ss.report.ReportParameter;
import com.f1j.ss.report.ReportParameterCollectionImpl;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.EventSource;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.Helpers;
import com.f1j.util.InvalidArgumentException;
import com.f1j.util.InvalidNameException;
import com.f1j.util.ListenerMediator;
import com.f1j.util.MediatedListenerList;
import com.f1j.util.Mutable;
import com.f1j.util.NameSpace;
import com.f1j.util.ObjConst;
import com.f1j.util.SharedIndexObj;
import com.f1j.util.SharedObj;
import com.f1j.util.StringHelpers;
import com.f1j.util.Trial;

import java.io.File;
import java.security.AccessControlException;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The query listens to its Source through m_sourceChangeMediator and to its handlers through
 * Handler.HandlerListener. It also acts as the EventSource for data ranges and other
 * QueryListeners, and MetaDataSource supplies the metadata those listeners read.
 */
public abstract class DataQueryImpl extends SharedIndexObj implements DataQuery, Constants, SharedDataSet,
                                                                      com.f1j.util.EventSource,
                                                                      SourceChangeListener, Handler.HandlerListener,
                                                                      MetaDataSource
{
    /**
     * Flag bit tested with a bitwise AND against the flags passed to read.
     */
    public static final int VIEW_TIME_QUERY_FLAG = 0x40;
    /**
     * When read sees this bit in its flags, it marks the loaded metadata as out of date so the
     * next metadata request fetches it again.
     */
    public static final int METADATA_NOT_CURRENT_FLAG = 0x80;
    /**
     * Created lazily by getLogger on first use, then reused.
     */
    private static Logger s_logger;
    protected static final int kUseAllResultSets = -1;

    /**
     * Returns the shared logger, creating it on the first call.
     */
    private static Logger getLogger()
    {
        return s_logger == null ? (s_logger = new Logger()) : s_logger;
    }

    /**
     * Selects the queries whose data source is exactly the given Source object; it compares
     * references, not names.
     */
    public static class BySourceSelector implements Collections.Selector
    {
        private final Source m_source;

        public BySourceSelector(Source source)
        {
            m_source = source;
        }

        public boolean select(Object o)
        {
            return ((DataQuery)o).getDataSource() == m_source;
        }
    }

    /**
     * Reusable name matcher; detectDependsOn sets a new name before each scan. Matching ignores
     * case, so "Orders" selects a query named "ORDERS".
     */
    public static class ByNameSelector implements Collections.Selector
    {
        private String m_queryName;

        public void setQueryName(String queryName)
        {
            m_queryName = queryName;
        }

        public boolean select(Object o)
        {
            return ((DataQuery)o).getName().equalsIgnoreCase(m_queryName);
        }
    }

    /**
     * Selects queries that do not belong to the book's data set cache source, i.e. queries that
     * read a data source directly rather than other queries.
     */
    public static class ExternalQuerySelector implements Collections.Selector
    {
        public boolean select(Object o)
        {
            final DataQueryImpl query = (DataQueryImpl)o;
            return query.getDataSource()
                   != query.getBook().getDataSourceCollectionImpl().getDataSetCacheDataSource();
        }
    }

    /**
     * Filters queries down to the ones that reference at least one query in dependencies, by name
     * and ignoring case. The result is a new list, so changing it leaves both inputs as they were.
     */
    public static Collection<DataQueryImpl> getDirectDependents(Collection<DataQueryImpl> queries,
                                                               Collection<DataQueryImpl> dependencies)
    {
        return Collections.makeList(Collections.select(queries.iterator(),
                                                       getDependsOnListSelector(dependencies)));
    }

    /**
     * Wraps detectDependsOn as a Selector so it can be passed to the Collections helpers; each
     * element tested must be a DataQueryImpl.
     */
    public static Collections.Selector getDependsOnListSelector(final Collection list)
    {
        return new Collections.Selector()
        {
            public boolean select(Object o)
            {
                return DataQueryImpl.detectDependsOn((DataQueryImpl)o, list);
            }
        };
    }

    // True if the query references any query in the given collection.
    public static boolean detectDependsOn(DataQueryImpl query, Collection queries)
    {
        // One selector is reused and re-pointed at each referenced name in turn. The method
        // returns at the first name found in the collection, so a query referencing A and B stops
        // after A if A is present. The base getReferencedQueryNames yields nothing, so a query
        // without an overriding subclass never depends on anything.
        final ByNameSelector selector = new ByNameSelector();
        final Iterator referencedQueryNames = query.getReferencedQueryNames();
        while (referencedQueryNames.hasNext())
        {
            selector.setQueryName(referencedQueryNames.next().toString());
            if (Collections.detect(queries.iterator(), selector))
            {
                return true;
            }
        }
        return false;
    }

/*-----------------------------------------------------------------------
	Data Members
-----------------------------------------------------------------------*/
    // Basic.
    protected boolean                m_areFieldsValid = true;
    /**
     * Shown by isVisibleInManager; this class stores the value and never reads it.
     */
    private boolean				     m_bVisibleInManager = true;
    /**
     * Final shared name in the book's data query namespace; setName renames it in place and
     * aliases hang off it.
     */
    private final NameSpace.Name     m_name;
    /**
     * Index into m_dataHandlers of the active handler, or -1 for none; getDataHandler returns null
     * when it is -1.
     */
    private int                      m_dataHandlerType;
    /**
     * One handler per type, created by Handler.createHandlers for the source's group; reset sets
     * each non-null one's code page to 0.
     */
    private Handler[]                m_dataHandlers;
    /**
     * Kept between -1 and 128 by setRefreshIndex, and set back to -1 by reset.
     */
    private int                      m_refreshIndex;
    /**
     * Per-query options with the application defaults as their fallback table, so getProperty
     * finds a default whenever this query has no entry of its own.
     */
    protected java.util.Properties   m_intermediateXmlOptions;
    /**
     * Indexes both m_mdCache and m_mappers; getMetaData and getRawMetaData read only this slot.
     */
    private int                      m_iResultSetToUse;
    // MetaData Mappers are used to re-map the column names, change the types, etc.
    // for the query, one mapper per result set.
    private MetaDataMapperImpl[]     m_mappers;
    /**
     * Set by clearMetaDataCache and by read's flag. It is cleared only when fresh metadata is
     * stored, in getAllRawMetaData or updateMetaData.
     */
    protected boolean                m_metadataOutOfDate;
    /**
     * Raw metadata per result set, filled by read, getAllRawMetaData and updateMetaData; a slot
     * can be null when nothing was stored for it.
     */
    protected CachedMetaData[]       m_mdCache;

    // Cache
    private final DataQueryCache m_cache = new DataQueryCache(this);

    // Listeners
    private final QueryListenerList m_queryListeners = new QueryListenerList(this);
    /**
     * Registered with m_source in the constructor and removed in beforeRemove; the source's change
     * notices reach onSourceChanged through it.
     */
    private final ListenerMediator m_sourceChangeMediator = new ListenerMediator(this);

    // View time.
    private boolean                  m_onlyRefreshAtViewTime;
    /**
     * Calculated fields are appended after the basic fields, both in row data (DecoratedRowSource)
     * and in metadata (getModelMetaData).
     */
    private final CalculatedRowSource  m_calculatedRowSource = new CalculatedRowSource(this);

    // Flags.
    private boolean                  m_is9xOrLater = true;
    // Priority specifies the order in which queries are run (1 to 1000).
    private short                    m_priority = 500;

    // Associations with other objects
    protected Source m_source;
    /**
     * Fixed at construction; most locking goes through this book, and calculated-field methods use
     * its group's lock.
     */
    protected final BookImpl m_book;
    /**
     * Grant expression kept by its shareable name; it is resolved against the data cache's grant
     * expression collection when needed.
     */
    private NameSpace.Name m_grantExpression;
    
/*-----------------------------------------------------------------------
    Allows asynchronous query execution; "ess.async.query=false"
    forces queries to run synchronously.
-----------------------------------------------------------------------*/
    private static boolean ALLOW_ASYNC_QUERY = true;

    /**
     * Reads ess.async.query once at class load. Any value other than "true", ignoring case, turns
     * asynchronous refresh off for every query. If a security manager denies reading the property,
     * the flag stays true; the exception is logged only when assertions are enabled, because the
     * logging call sits inside the assert.
     */
    static 
    { 
        try 
        { 
            ALLOW_ASYNC_QUERY	= "true".equalsIgnoreCase
                                  (
                                      System.getProperty
                                      (
                                          "ess.async.query", 
                                          "true"
                                      )
                                  ); 
        }
        catch (AccessControlException e)
        {
            assert getLogger().logException(e);
        }
    }

    // Bring in the standard Intermediate XML options.
    private static final java.util.Properties s_defaultIntermediateXmlOptions
                                                  = new java.util.Properties();
    /**
     * Built-in option values; getDefaultIntermediateXmlOptions hands them out as a fallback table,
     * never as the entries of the returned object.
     */
    static
    {
        s_defaultIntermediateXmlOptions.put("SchemaVersion", "930");
        s_defaultIntermediateXmlOptions.put("IncludeColumnLabel",  "true");
        s_defaultIntermediateXmlOptions.put("IncludeTableName",    "true");
        s_defaultIntermediateXmlOptions.put("EnableGrouping",      "true");
        s_defaultIntermediateXmlOptions.put("EncodeFloatingPoint", "true");
        s_defaultIntermediateXmlOptions.put("IncludeValueAttribute", "false");
        s_defaultIntermediateXmlOptions.put("TrimStringValues",    "false");
    }

    /**
     * Returns an empty Properties whose defaults are the static table. getProperty on it falls
     * back to these values, and put on it changes only the new object.
     */
    public static java.util.Properties getDefaultIntermediateXmlOptions()
    {
        return new java.util.Properties(s_defaultIntermediateXmlOptions);
    }

    /**
     * Application-level defaults come from the preferences of this query's group, so queries in
     * different groups can start from different option values.
     */
    private java.util.Properties getApplicationDefaultIntermediateXmlOptions()
    {
        return Preferences.Factory.getPreferences(getGroup())
            .getDefaultIntermediateXmlOptions();
    }

    /**
     * Delegates to the shared name, so a rename through m_name shows here at once.
     */
    public String getName()
    {
        return m_name.getName();
    }

    public NameSpace.Name getShareableName()
    {
        return m_name;
    }

    public BookImpl getBook()
    {
        return m_book;
    }

    /**
     * Every query of one book shares this namespace, which is what keeps query names unique.
     */
    public NameSpace getNameSpace()
    {
        return getBook().getDataQueryNameSpace();
    }

    public Group getGroup()
    {
        return getBook().getGroup();
    }

    // Index of the result set whose metadata this query uses.
    public int getResultSetToUse()
    {
        return m_iResultSetToUse;
    }

    /**
     * Nothing happens if the index is unchanged, so repeated calls do not clear the cache. For
     * example, with two cached metadata entries, moving to index 1 clears only data, while moving
     * to index 2 also marks the metadata stale and fires a metadata event.
     */
    public void setResultSetToUse(int iResultSet)
    {
        if (m_iResultSetToUse != iResultSet)
        {
            m_iResultSetToUse = iResultSet;
            setModifiedAndClearCache
            (
                // Metadata has to be reloaded when the new index lies outside the cached metadata.
                (m_mdCache == null || m_iResultSetToUse>=m_mdCache.length)
            );
        }
    }


    /**
     * Only SQLException is rewrapped, as an F1Exception carrying its localized message; the
     * original exception is not chained.
     */
    public boolean isCacheFilled() throws F1Exception
    {
        try
        {
            return getCache().isCacheFilled();
        }
        catch(SQLException sqlex)
        {
            throw new F1Exception(sqlex.getLocalizedMessage());
        }
    }
    public DataQueryCache getCache()
    {
        return m_cache;
    }

    public CalculatedRowSource getCalculatedFields()
    {
        return m_calculatedRowSource;
    }

    /**
     * A query of the data set cache source always reports 32767, the largest short, whatever its
     * stored priority; other queries return the stored value.
     */
    public short getPriority()
    {
        return isDataSetCacheQuery()
            ? (short) 32767 : m_priority;
    }

    /**
     * The value must lie in 1..1000; 0 or 1001 throws and leaves the stored priority as it was. No
     * modification event is fired.
     */
    public void setPriority(short priority) throws F1Exception
    {
        if (priority < 1 || priority > 1000)
        {
            throw new InvalidValueException
                (InvalidValueException.INVALID_PRIORITY_VALUE);
        }
        m_priority = priority;
    }

    /**
     * Wraps the row source so that calculated fields follow the basic fields; see
     * DecoratedRowSource at the end of the class.
     */
    private RowSource decorateRowSource(RowSource resultSource)
    {
        return new DecoratedRowSource(resultSource, m_calculatedRowSource);
    }

    /**
     * Each new result row source is decorated before the cache stores it, so cache readers always
     * see the calculated fields too.
     */
    void setResultRowSource(RowSource rowSource) throws Exception
    {
        getCache().setResultRowSource(decorateRowSource(rowSource));
    }

    public boolean is9xQueryOrLater()
    {
        return m_is9xOrLater;
    }

    public void setIs9xQueryOrLater(boolean bIs9xOrLater)
    {
        m_is9xOrLater = bIs9xOrLater;
    }

    /**
     * The base query has no sorting: the model it returns is empty, and applying any model throws
     * F1Exception code 45.
     */
    public SortingModelInfoModifier getSortingModelInfoModifier()
    {
        return new SortingModelInfoModifier()
        {
            public SortingModelInfo getSortingModelInfo()
            {
                // Return an empty model.
                return new SortingModelInfoImpl();
            }

            public void applySortingModelInfo(SortingModelInfo smi)
                throws F1Exception
            {
                throw new F1Exception((short) 45);
            }
        };
    }

    public GroupingModelInfoModifier getGroupingModelInfoModifier()
    {
        // By default, don't allow modification to the grouping.
        return null;
    }

    public int[] getGroupingColumns()
    {
        // By default, no grouping columns.
        return null;
    }

    public int[] getSortingColumns()
    {
        // By default, no sorting columns.
        return null;
    }

    public int[] getSortingTypes()
    {
        // By default, no sorting types.
        return null;
    }

    /**
     * The base query always rejects grouping changes with code 45; subclasses can override this
     * and store the columns with pullApartAndSetGroupingColumns.
     */
    public void setGroupingColumns(int[] iGroupingColumns) throws F1Exception
    {
        throw new F1Exception((short) 45);
    }


    /**
     * The base query has no direct row source and returns null.
     */
    public RowSource getRowSource() throws Exception
    {
        return null;
    }

    public boolean isVisibleInManager()
    {
        return m_bVisibleInManager;
    }

    public void setVisibleInManager(boolean bVisibleInManager)
    {
        m_bVisibleInManager = bVisibleInManager;
    }

    /**
     * Called on each referencing query by setModifiedAndClearCache, with the changed query as
     * argument; the base version does nothing.
     */
    protected void checkFieldValidity(DataQueryImpl querySource)
    {
    }

    /**
     * Marks metadata stale without discarding m_mdCache, so writeMetaData can still fall back to
     * the old entries. Calculated fields are invalidated too, since their metadata follows the
     * base fields.
     */
    protected void clearMetaDataCache()
    {
        m_metadataOutOfDate = true;
        m_calculatedRowSource.invalidate();
    }

    /**
     * False for both a null and an empty array.
     */
    public boolean hasCachedMetaData()
    {
        return m_mdCache != null && m_mdCache.length > 0;
    }

    public boolean hasProblem()
    {
        return false;
    }

    /**
     * The cast requires m_source to be a SourceImpl, or a ClassCastException is thrown.
     */
    protected void setModified()
    {
        // The modification is broadcast through the query's data source.
        ((SourceImpl)m_source).setModified();
    }

    void fireMetaData() throws F1Exception
    {
        m_queryListeners.fireMetadata();
    }

    /**
     * Order: cached data is cleared first so listeners never see stale rows during the metadata
     * event. With bFireMetaData true the metadata cache is marked stale as well; otherwise only
     * calculated fields are invalidated. m_areFieldsValid is set only if firing succeeds, but the
     * finally block always asks every referencing query that still exists to recheck its fields
     * and always marks the source modified, even when the event throws.
     */
    public void setModifiedAndClearCache(boolean bFireMetaData,
                                         CacheCloseCause cause)
        throws F1Exception
    {
        clearCache(cause);   // destroy any cached data
        try
        {
            if (bFireMetaData)
            {
                clearMetaDataCache();
                fireMetaData();
            }
            else
            {
                m_calculatedRowSource.invalidate();
                fireMetaData();
            }
            m_areFieldsValid = true;
        }
        finally
        {
            // Let the referencing queries recheck their fields.
            Collection<String> oRefQueryNames = getReferencingQueryNames();
            if (oRefQueryNames != null)
            {
                final DataQueryMasterCollection dqmc
                    = m_book.getDataQueryMasterCollection();
                for (String sRefQueryName : oRefQueryNames)
                {
                    DataQuery query = dqmc.find(sRefQueryName);
    
                    if (query != null)
                    {
                        DataQueryImpl.fromDataQuery(query).checkFieldValidity(this);
                    }
                }
            }
            setModified();
        }
    }

    /**
     * Convenience form with cause QUERY_CHANGED. It logs an F1Exception instead of throwing it, so
     * callers cannot tell whether the listeners succeeded.
     */
    public void setModifiedAndClearCache(boolean bFireMetaData)
    {
        try
        {
            setModifiedAndClearCache(bFireMetaData,
                                     CacheCloseCause.QUERY_CHANGED);
        }
        catch (F1Exception e)
        {
            getLogger().logException(e);
        }
    }

    /**
     * Looks in this query's own entries first, then in the defaults table it was built with; null
     * when neither has the option.
     */
    public String getIntermediateXmlOption(String sOption)
    {
        return m_intermediateXmlOptions.getProperty(sOption);
    }

    /**
     * Returns a copy of the options, so entries put on it are not stored in this query.
     */
    public Properties getIntermediateXmlOptions()
    {
        return (Properties) m_intermediateXmlOptions.clone();
    }

    /**
     * Stores the value in this query's own table only; the shared defaults are not touched.
     */
    public void setIntermediateXmlOption(String sOption, String sValue) throws F1Exception
    {
        m_intermediateXmlOptions.put(sOption, sValue);
    }
    

    //-----------------------------------------------------------
    // Tiny constructor for copy processing to use.
    //-----------------------------------------------------------
    protected DataQueryImpl(DataQueryImpl other, CopyInfo copyInfo)
    {
        // Used when the query is copied or undone. m_book must be mapped before the name, because
        // getNameSpace reads it through getBook.
        super(other, copyInfo);
        final com.f1j.ss.CopyInfo ssCopyInfo = (com.f1j.ss.CopyInfo)copyInfo;
        m_book = Helpers.<BookImpl>getDstCopy(other.m_book, copyInfo);
        m_is9xOrLater = other.m_is9xOrLater;
        // An undo, a whole-book copy or a copy within one book reuses the mapped name. Copying a
        // single query into another book instead adds the name to that book's namespace and makes
        // it unique if it collides.
        if (copyInfo.isUndo() || ssCopyInfo.isCopyEntireBook()
            || !ssCopyInfo.isCopyBetweenBooks())
        {
            m_name = Helpers.getDstCopy(other.m_name, copyInfo);
        }
        else
        {
            m_name = getNameSpace().addAndMakeUnique(other.m_name);
        }
    }

   /**
    * Small constructor for derived classes to use.
    *
    * @param name                 the unique name of this query
    * @param source               the Source for which this query is made
    * @param book                 the book this query is contained in
    */
  protected DataQueryImpl (NameSpace.Name name, Source source, BookImpl book) throws F1Exception
   {
        // Rejected in the trial API before any state is set.
        Trial.checkTrial ("Data Set creation is not supported in the free API");

      // A null source is rejected, since the handlers and the change listener below both need it.
      if(source == null)
         {
            ObjConst.throwF1BadArgument();
         }

      DataQueryMasterCollection.validateName (name.getName());
      m_book = book;

      m_name = name;

      // Set other members.
      m_source = source;

      m_dataHandlerType = -1;
      // Each query starts with its own empty option table that falls back to the application
      // defaults.
      m_intermediateXmlOptions = new java.util.Properties(getApplicationDefaultIntermediateXmlOptions());
      m_refreshIndex = -1;
      // Handlers are built for the source's group and hold this query as their listener; no
      // handler type is selected yet.
      m_dataHandlers = Handler.createHandlers (m_source.getGroup(), m_book, this);

      // Must be undone by beforeRemove, or the source keeps notifying a removed query.
      m_source.addChangeListener(m_sourceChangeMediator);
}

    /**
     * The data cache is shared book-wide through the data source collection; indexes and grant
     * expressions are looked up there.
     */
    DataCache getDataCache()
    {
        return m_book.getDataSourceCollectionImpl().getDataCache();
    }

// Couple of routines to make upcasting cleaner.
    public static DataQueryImpl fromDataQuery(DataQuery query)
    {
        // DataQuery instances are always instances of DataQueryImpl.
        return (DataQueryImpl) query;
    }

    /**
     * Same cast as fromDataQuery, for code that only holds the EventSource view.
     */
    public static DataQueryImpl fromEventSource(EventSource eventSource)
    {
        // EventSource instances from DataQuery are always instances of DataQueryImpl.
        return (DataQueryImpl) eventSource;
    }

    /**
     * Detaches the query before removal, in order: stop listening to the source, drop cached data,
     * report parameter associations and indexes, then release the name. Each data range still
     * bound to the query is then unbound via setDataQuery(dr, null). An exception on one range is
     * only reported through asserts, and the loop moves on to the next range.
     */
    public void beforeRemove()
    {
        m_source.removeChangeListener (m_sourceChangeMediator);
        clearCache(CacheCloseCause.QUERY_CHANGED);
        clearParameters();
        clearIndexes();

        getNameSpace().remove(m_name);

        // drop all ranges that associate with this query

      DataRange[] rangearray = getDataRanges();

      for(int ii = 0; ii < rangearray.length; ++ii)
            {
              DataRange dr = rangearray[ii];
              try
{
                  dr.getSheet().getDataRangeCollection().setDataQuery(dr, null);
              }
 catch (F1Exception e) {
        assert false : "Unexpected Exception when preparing to remove a Query: " + e;
        assert logException (e);
 }
            }
    }

    /**
     * Copies state from another query during a copy. Report parameter associations are renamed
     * first, from the other query's name to this one's, while both names are known. Handlers,
     * options, mappers, metadata cache, listeners and calculated fields are then copied before
     * super.sharedCopy. Source and grant expression are mapped to their destination copies after
     * it. The cache is rebuilt with factory before copying the other's cache into it.
     */
    public void sharedCopy(Const cOther, CopyInfo copyInfo)
    {
        final DataQueryImpl other = (DataQueryImpl)cOther;

        m_book.getReportParameterCollection(false).
            updateAssociatedQueryName(other.getDataSource().getName(),
                                      getName(),
                                      other.getName());
        m_dataHandlerType = other.m_dataHandlerType;
        m_dataHandlers = Helpers.clone(other.m_dataHandlers, copyInfo);

        m_refreshIndex = other.m_refreshIndex;
        m_intermediateXmlOptions = 
        Helpers.clone(other.m_intermediateXmlOptions);
        m_iResultSetToUse = other.m_iResultSetToUse;
        m_mappers = Helpers.clone(other.m_mappers, copyInfo);
        // Copy each cached metadata from the other to this new query.
        m_mdCache = Helpers.clone(other.m_mdCache, copyInfo);

        // Copy listeners.
        m_queryListeners.copy(other.m_queryListeners, copyInfo);
        m_onlyRefreshAtViewTime = other.m_onlyRefreshAtViewTime;
        m_calculatedRowSource.copy(other.m_calculatedRowSource, copyInfo);
        m_priority = other.m_priority;

        super.sharedCopy(cOther, copyInfo);

        m_source = Helpers.getDstCopy(other.m_source, copyInfo);
        m_grantExpression = Helpers.getDstCopy
        (
            other.m_grantExpression,
            copyInfo
        );

        m_cache.factory();
        m_cache.copy(other.m_cache, copyInfo);

        // When copying into another book, carry the associated report
        // parameters over to the destination book.
        final com.f1j.ss.CopyInfo ssCopyInfo = (com.f1j.ss.CopyInfo) copyInfo;
        // Only when copying into a different book: every report parameter linked to the source
        // query is added to the destination book and linked to this copy.
        if (ssCopyInfo.getDstBook() != null &&
            ssCopyInfo.getDstBook() != ssCopyInfo.getSrcBook())
        {
            final Iterator iterator = ssCopyInfo.getSrcBook().getReportParameterCollection(false)
                .getAssociatedParameters(other);
            while (iterator.hasNext())
            {
                final ReportParameter parameter = (ReportParameter) iterator.next();
                ((ReportParameterCollectionImpl)
                 ssCopyInfo.getDstBook().getReportParameterCollection(false)).add(parameter,
                                                                                  this);
            }
        }
    }

    /**
     * Returns 0 only for another DataQueryImpl with exactly the same name (case sensitive),
     * otherwise 1. It never returns a negative value, so it says equal or not and does not give an
     * order.
     */
    public int compare(Const other, CopyInfo copyInfo)
    {
        assert (getName() != null) && (getName().length() > 0); // DataQuery already created

        if (!(other instanceof DataQueryImpl))
        {
            return 1;
        }

        return this.getName().equals(((DataQueryImpl)other).getName()) ? 0 : 1;
    }

    /**
     * Restores defaults: each handler's code page goes to 0, no handler type, refresh index -1,
     * and a fresh option table backed by the current application defaults. Metadata, mappers and
     * calculated fields are kept.
     */
    protected void reset()
    {
        for (int i = 0; i < m_dataHandlers.length; ++i)
        {
            if (null != m_dataHandlers[i])
            {
                m_dataHandlers[i].setCodePage(0);
            }
        }
        m_dataHandlerType = -1;
        m_refreshIndex = -1;
        m_intermediateXmlOptions = new java.util.Properties(getApplicationDefaultIntermediateXmlOptions());
    }

    /**
     * Hook called by read once the shared part is loaded. mds holds the loaded metadata, with null
     * slots for empty entries, or is null when none was stored.
     */
    protected void read(QueryMetaData[] mds, BifReader reader)
            throws Exception
    {
    }

    /**
     * Convert a legacy field type code to a java.sql.Types value.
     */
    private static int convertSQLType(int type11)
    {
          // Maps the legacy type codes shown here to JDBC types. Any code not listed, for example
          // 0x40, becomes VARCHAR.
          switch (type11)
          {
              case 0x1  : return Types.SMALLINT;
              case 0x2  : return Types.INTEGER;
              case 0x3  : return Types.BIGINT;
              case 0x10 : return Types.REAL;
              case 0x20 : return Types.DOUBLE;
              case 0xff : return Types.DOUBLE;
              case 0x100: return Types.BIT;
              case 0x400: return Types.VARCHAR;
              case 0x800: return Types.LONGVARCHAR;
              case 0x4000: return Types.DATE;
              case 0x8000: return Types.TIME;
              case 0xC000: return Types.TIMESTAMP;
              default   : return Types.VARCHAR;
          }
    }

    /**
     * Keeps only the JDBC types listed here; any other value, for example Types.BLOB, is turned
     * into VARCHAR.
     */
    private static int getValidSQLType(int nType)
    {
        switch(nType)
        {
            case Types.BIT:
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.BOOLEAN:
                return nType;
            default:
                return Types.VARCHAR;
        }
    }

    /**
     * Stream layout: metadata count, and only if positive the result set index, then for each slot
     * a field count; a slot with fields then has its fields followed by a group count and groups.
     * After that comes the mapper count and one entry per mapper, then subclass data via read(mds,
     * reader). A count of 0 leaves m_mdCache and m_iResultSetToUse untouched, matching
     * writeMetaData, which writes only the 0.
     */
    public void read(BifReader primaryReader, boolean readDRGroupData, int flags) throws Exception
    {
        m_metadataOutOfDate = (flags & DataQueryImpl.METADATA_NOT_CURRENT_FLAG) > 0;

        //-----------------
        // Read binary data
        //-----------------
        BifBookReader reader = primaryReader.getBifBookReader();

        MetadataField fieldMetadata[];
        MetadataGroup tmpGroup[];

        // Initialize the metadata
        QueryMetaDataImpl[] qmdi = null;

        final int iMetaDataArrayCount = reader.getInt();
        if(iMetaDataArrayCount > 0) // something here
            {
                m_mdCache     = new CachedMetaData[iMetaDataArrayCount];
                qmdi = new QueryMetaDataImpl[iMetaDataArrayCount];

                // This is the result set/schema number that was in use at write time.
                m_iResultSetToUse = reader.getInt();

                for(int jj = 0; jj < iMetaDataArrayCount; ++jj)
                {
                    int iFieldCount = reader.getInt();
                    if (iFieldCount > 0)
                    {
                        fieldMetadata = new MetadataField[iFieldCount];
                        for(int ii = 0; ii < iFieldCount; ++ii)
                        {
                            String fieldName = reader.readString();
                            fieldName = makeValidField
                            (
                                reader.getBook(),
                                fieldName
                            );
                            int fieldType = reader.getInt();
                            int fieldGroup = reader.getInt();

                            int sqlType;
                            // Fallback SQL size, precision and scale, used when the stream carries
                            // none (old versions, or readDRGroupData false).
                            long sqlSize = 32672;
                            int sqlPrecision = 31;
                            int sqlScale = 10;
                            String fieldQualifiedName;

                            // Streams older than version 11 hold only the legacy type code. The
                            // SQL type is derived from it and the plain field name stands in for
                            // the qualified name, so nothing more is read for this field.
                            if (reader.getF1Version() < Bif.kF1ReadVersion11)
                            {
                                sqlType = convertSQLType(fieldType);
                                fieldQualifiedName = fieldName;
                            }
                            else
                            {
                                // Version 11 streams may hold SQL types outside the supported
                                // list, so they are normalized; version 12 and later streams are
                                // trusted as stored.
                                if (reader.getF1Version() < Bif.kF1ReadVersion12)
                                {
                                    sqlType = getValidSQLType(reader.getInt());
                                }
                                else
                                {
                                    sqlType = reader.getInt();
                                }
                                // Must be true exactly when the stream holds size, precision and
                                // scale; otherwise the following reads are taken from the wrong
                                // bytes.
                                if (readDRGroupData)
                                {
                                    sqlSize      = reader.getLong();
                                    sqlPrecision = reader.getInt();
                                    sqlScale     = reader.getInt();
                                }
                                fieldQualifiedName = reader.readString();
                                fieldQualifiedName = makeValidField
                                (
                                    reader.getBook(),
                                    fieldQualifiedName
                                );
                            }

                            MetadataField metadataField =
                                createMetadataField
                                (
                                    fieldQualifiedName,
                                    fieldName,
                                    fieldType,
                                    fieldGroup,
                                    sqlType,
                                    sqlSize,
                                    sqlPrecision,
                                    sqlScale
                                );
                            fieldMetadata[ii] = metadataField;
                        }

                        // The group count is present only when the slot had at least one field;
                        // writeMetaData follows the same rule.
                        int iGroupCount = reader.getInt();
                        tmpGroup = new MetadataGroup[iGroupCount];

                        for(int kk = 0; kk < iGroupCount; ++kk)
                        {
                            String groupName = reader.readString();
                            int iColIndex = reader.getInt();

                            MetadataGroup mdg = new MetadataGroup(groupName, iColIndex);
                            tmpGroup[kk] = mdg;
                        }

                        // A slot with zero fields is left null in both qmdi and m_mdCache.
                        qmdi[jj] = new QueryMetaDataImpl(fieldMetadata, tmpGroup);
                        m_mdCache[jj] = new CachedMetaData(qmdi[jj]);
                    }
                }
            }

        // Read MetaDataMappers
        int iMapperCount = reader.getInt();
        // A count of 0 leaves m_mappers as it was.
        if (iMapperCount > 0)
        {
            m_mappers = new MetaDataMapperImpl[iMapperCount];
            for (int nn = 0; nn < iMapperCount; ++nn)
            {
                int isOK = reader.getInt();
                if (isOK == -1)
                {
                    // The mapper[i] was null at write time.
                    continue;
                }
                // The mapper always reads its stored data. A metadata slot that was written with
                // zero fields reads back null, and the mapper then starts from empty metadata.
                m_mappers[nn] = new MetaDataMapperImpl((qmdi!=null && nn<qmdi.length) ?
                        qmdi[nn] : null, this, reader);
            }
        }

        // Read subclass data
        read(qmdi, primaryReader);
    }

    /**
     * Runs after the whole book is read. A query refreshed only at view time has its cache reset
     * first, so stored data is not kept. The cache is then initialized with the grant expression
     * found by this query's stored name.
     */
    public void finishRead() throws F1Exception
    {
        if ( onlyRefreshedAtViewTime() )
        {
            m_cache.reset(CacheCloseCause.UNKNOWN);
        }
        m_cache.init(
            getDataCache().getGrantExpressions().find(
                getGrantExpressionName()), 
            true, 
            false);
    }

    /**
     * Factory hook so subclasses can return their own field type; the base builds a plain
     * MetadataField.
     */
    protected MetadataField createMetadataField
    (
        String qualifiedName,
        String name,
        int iType,
        int iGroup,
        int sqlType,
        long sqlSize,
        int sqlPrecision,
        int sqlScale
    )
    {
        return new MetadataField(qualifiedName, name, iType,
                                 iGroup, sqlType, sqlSize,
                                 sqlPrecision, sqlScale);
    }

    /**
     * Hook for subclasses to rewrite field names read from the stream; the base returns the name
     * unchanged.
     */
    protected String makeValidField(BookImpl book,
                                    String   rawField)
    {
        return rawField;  // overridden with valid form
    }


    /**
     * Layout: legacy id, an empty book name, the grant expression name (empty when none), the
     * source name, priority as a short, the metadata block, then the mapper block. If metadata
     * cannot be fetched without running the query, the last cached metadata is used and the error
     * is logged.
     */
    public void write(BifWriter primaryWriter) throws Exception
    {
        BifBookWriter writer = primaryWriter.getBookWriter();
        int idLegacy = m_name.getLegacyNewIndex();

        // Write id
        writer.putInt(idLegacy);

        // Write BookName (unused)
        writer.writeString("");

        // Write GrantExpression Name
        writer.writeString(null == m_grantExpression ? "" : m_grantExpression.getName());

        // Write Source's Name
        writer.writeString(getDataSource().getName());

        writer.putShort(m_priority);

        // Write the array of metadata.
        writeMetaData(writer);

        QueryMetaData[] aMetaData = null;
        try
        {
            aMetaData = getAllRawMetaData
            (
                true,
                MetaDataMode.DO_NOT_RUN_QUERY
            );
        }
        catch(Exception e)
        {
            aMetaData = m_mdCache;
            getLogger().logException(e);
        }
        // Only mappers that have a matching metadata slot are written. With 3 mappers and 2
        // metadata entries, count 2 is written and the third mapper is dropped; with no metadata,
        // no mapper is written.
        int iMapperCount
            = Math.min
            (
                (m_mappers != null ? m_mappers.length : 0),
                (aMetaData != null ? aMetaData.length : 0)
            );
        writer.putInt(iMapperCount);
        for (int nn=0; nn<iMapperCount; ++nn)
        {
            // -1 marks an empty mapper slot; read skips such slots and leaves them null.
            if (m_mappers[nn] == null)
            {
                writer.putInt(-1);
            }
            else
            {
                m_mappers[nn].write(writer);
            }
        }
    }

    /**
     * Hook for extra data; the base writes nothing.
     */
    public void writeExtended(BifWriter bifwriter) throws Exception
    {
    }
    public void writeCache(BifBookWriter writer) throws Exception
    {
        getCache().writeCache(writer);
    }

    /**
     * Root directory for cache files, resolved from the book's document.
     */
    protected File getCacheInfoRoot()
    {
        return ApplicationContext.getCacheInfoRoot(m_book.getDocument());
    }
    public void writeQueryCache() throws Exception
    {
        getCache().writeQueryCache();
    }
    public void readCache(BifBookReader reader) throws Exception
    {
        getCache().readCache(reader);
    }

    /**
     * Metadata is requested without running the query; on failure the last cached entries are
     * written instead. A null slot is written as 0 fields, which read turns back into a null slot.
     * Null names are written as empty strings. Size, precision and scale are always written, so a
     * reader must pass readDRGroupData true for this layout.
     */
    protected void writeMetaData(BifBookWriter writer) throws Exception
    {
        QueryMetaData[] aMetaData = null;
        try
        {
            aMetaData = getAllRawMetaData
            (
                true,
                MetaDataMode.DO_NOT_RUN_QUERY
            );
        }
        catch (Exception e)
        {
            assert dumpDebugInfo(e, "Got exception when getting metadata so use last one.");
            aMetaData = m_mdCache;
        }

        // Get the array of metadata.
        if(aMetaData == null || aMetaData.length == 0)
{
            // Can't get metadata so stop.
            writer.putInt(0);
        }
 else
         {
             // Write out the array of QueryMetaData objects.
             writer.putInt(aMetaData.length);
             writer.putInt(getResultSetToUse());
             for(int jj = 0; jj < aMetaData.length; ++jj)
             {
                 final QueryMetaData qmd = aMetaData[jj];
             
                 if (null == qmd)
                 {
                     writer.putInt(0);
                 }
                 else
                 {
                     final int fieldCount = qmd.getFieldCount();
                     writer.putInt(fieldCount);

                     if (fieldCount > 0)
                     {
                         String name;
                         for (int ii = 0; ii < fieldCount; ++ii)
                         {
                             name = qmd.getFieldName(ii);
                             writer.writeString((null == name)? "" : name);
                             writer.putInt(qmd.getFieldType(ii));
                             writer.putInt(qmd.getFieldGroup(ii));
                             writer.putInt(qmd.getSQLFieldType(ii));
                             writer.putLong(qmd.getSQLFieldSize(ii));
                             writer.putInt(qmd.getSQLFieldPrecision(ii));
                             writer.putInt(qmd.getSQLFieldScale(ii));
                             name = qmd.getQualifiedFieldName(ii);
                             writer.writeString((null == name) ? "" : name);
                         }

                         final int groupCount = qmd.getGroupCount();
                         writer.putInt(groupCount);
                         
                         for (int ii = 0; ii < groupCount; ++ii)
                         {
                             name = qmd.getGroupName(ii);
                             writer.writeString((null == name) ? "" : name);
                             writer.putInt(qmd.getGroupIndex(ii));
                         }
                     }
                 }
             }
         }
     }

    /**
     * Scans the listeners in order, unwrapping each mediator. It returns the first DataRange whose
     * name matches using the group's case-insensitive comparison, or null. Listeners that are not
     * DataRanges are skipped.
     */
    public DataRange findDataRange(String sRangeName)
    {
        DataRange drFound = null;
        for (Iterator di = m_queryListeners.iterator();
             (null == drFound) && di.hasNext(); )
        {
            EventListener listener = ((ListenerMediator)di.next()).getListener();
            if (listener instanceof DataRange)
            {
                DataRange dr = (DataRange)listener;
                if (getGroup().equalsIgnoreCase(dr.getName(), sRangeName))
                {
                    drFound = dr;
                }
            }
        }
        return drFound;
    }
    
    /**
     * A range that is not a QueryListener can never be registered, so it is reported as not
     * listening without searching.
     */
    public boolean isListening(DataRange dataRange)
    {
        return (dataRange instanceof QueryListener)
               && m_queryListeners.contains((QueryListener)dataRange);
    }
    
    public boolean isListening(String sRangeName)
    {
        return null != findDataRange(sRangeName);
    }
    
    /**
     * Picks the report parameters this query uses; with viewOnly set, only view parameters
     * qualify.
     */
    class UsedParameterSelector implements Collections.Selector
    {
        private boolean m_viewOnly;
        
        UsedParameterSelector() { this(false); }

        UsedParameterSelector(boolean viewOnly)
        {
            m_viewOnly = viewOnly;
        }

        public boolean select(Object o)
        {
            ReportParameter rp = (ReportParameter)o;
            return (!m_viewOnly || rp.isView()) &&
                DataQueryImpl.this.isParameterUsed(rp.getName());
        }
    }
    
    /**
     * True if any book report parameter is both a view parameter and used by this query. The base
     * isParameterUsed always returns false, so this is false unless a subclass overrides it.
     */
    public boolean isUsingViewParameters()
    {
        return
            Collections
            .detect
             (
                getBook().getReportParameterCollection(false).iterator(),
                new UsedParameterSelector(true)
             );
    }


    public boolean isMetadataOutOfDate()
    {
        return m_metadataOutOfDate;
    }



    public boolean isParameterUsed(String sName)
    {
        return false;
    }


    public boolean isParameterRequired(String sName)
    {
        return false;
    }

    public PlugInRangeEditor
    getPlugInRangeEditor(DataRange range)
        throws F1Exception
    {
        return null;
    }
    
    /**
     * Model metadata is the mapped metadata of the active result set with the calculated fields'
     * metadata appended.
     */
    public QueryMetaData getModelMetaData(boolean bUseCache, MetaDataMode runQuery) throws Exception
    {
        return getModelMetaData(getMetaData(bUseCache, runQuery), runQuery);
    }

    /**
     * Uses DO_NOT_RUN_QUERY for the calculated field metadata.
     */
    public QueryMetaData getModelMetaData(QueryMetaData qmd) throws Exception
    {
        return getModelMetaData(qmd, MetaDataMode.DO_NOT_RUN_QUERY);
    }

    public QueryMetaData getModelMetaData(QueryMetaData qmd, MetaDataMode runQuery) throws Exception
    {
        return new DecoratedQueryMetaData(qmd, m_calculatedRowSource.getMetaData(runQuery));
    }
    
    /**
     * Each result set's raw metadata passes through the mapper at the same index. Result sets
     * beyond the mapper array stay unmapped: with 1 mapper and 3 result sets, only index 0 is
     * mapped. A new array is built, so the cached array is not changed.
     */
    public QueryMetaData[] getAllMetaData(boolean bUseCache) throws Exception
    {
        QueryMetaData[] qmdRaw = getAllRawMetaData(bUseCache, MetaDataMode.RUN_QUERY_IF_NECESSARY);
        if (m_mappers != null && qmdRaw != null)
        {
            QueryMetaData[] qmdMapped = new QueryMetaData[qmdRaw.length];
            for (int nn=0; nn<qmdRaw.length; ++nn)
            {
                qmdMapped[nn] =
                    nn < m_mappers.length ?
                    MetaDataMapperImpl.getMappedMetaData(m_mappers[nn], qmdRaw[nn]) :
                    qmdRaw[nn];
            }
            qmdRaw = qmdMapped;
        }
        return qmdRaw;
    }

    /** Retrieve the unmapped database meta data for this query.
     * The metadata is refetched if bUseCache is false, the metadata has
     * been marked as out of date, or the cache is not filled.
     * @param bUseCache if set to false, forces the metadata to be refetched.
     * @return The metadata of the result set in use, or null.
     * @throws Exception
     */
    @Override
    public QueryMetaData getRawMetaData(boolean bUseCache) throws Exception
    {
        return getRawMetaData(bUseCache, MetaDataMode.RUN_QUERY_IF_NECESSARY);
    }
    
    /**
     * If the cache holds too few result sets for the selected index, and both caching and running
     * are allowed, it fetches once more without the cache. For example, with index 1 and one
     * cached entry it refetches; if the result is still one entry long, null is returned.
     */
    protected QueryMetaData getRawMetaData(boolean bUseCache, MetaDataMode runQuery) throws Exception
    {
    	QueryMetaData[] qmdArray = getAllRawMetaData(bUseCache, runQuery);
    	
    	if ((qmdArray != null && qmdArray.length <= getResultSetToUse())
    			&& (bUseCache && runQuery.allowRunQuery()))
    	{
    		// try again without using the cache
    		qmdArray = getAllRawMetaData(false, runQuery);
    	}
    	
    	return (qmdArray == null || qmdArray.length <= getResultSetToUse()
                    ? null
                    : qmdArray[getResultSetToUse()]);
    }
    
    /**
     * How far a metadata request may go. USE_CACHE_ONLY is the only mode for which
     * willTryToGetMetaDataFromQuery is false. RUN_QUERY_DIRECTLY may run but not prepare;
     * DO_NOT_RUN_QUERY and ERROR_IF_QUERY_NEEDED may prepare but not run; RUN_QUERY_IF_NECESSARY
     * may do both.
     */
    public static enum MetaDataMode
    {
        USE_CACHE_ONLY, ERROR_IF_QUERY_NEEDED, RUN_QUERY_IF_NECESSARY, DO_NOT_RUN_QUERY, RUN_QUERY_DIRECTLY;

        public boolean willTryToGetMetaDataFromQuery()
        {
            return allowPrepare() || allowRunQuery();
        }
        
        public boolean allowRunQuery()
        {
            return this == RUN_QUERY_DIRECTLY || this == RUN_QUERY_IF_NECESSARY;
        }
        
        public boolean allowPrepare()
        {
            return this == RUN_QUERY_IF_NECESSARY || this == DO_NOT_RUN_QUERY || this == ERROR_IF_QUERY_NEEDED;
        }
    }
    
    /**
     * Subclasses fetch metadata from the data source here; the shown code calls only the array
     * form below.
     */
    protected abstract QueryMetaData getRawMetaDataDirect(MetaDataMode runQuery) throws Exception;
    public abstract QueryMetaData[] getAllRawMetaDataDirect(MetaDataMode runQuery) throws Exception; 

    /** 
     * Fetches, caches, and returns the metadata array
     * for all available result sets.
     * @param bUseCache Whether the cache should be used.
     * @return The cached metadata array. Don't write to this
     * or else its validity will be compromised.
     * @throws Exception
     */

    protected QueryMetaData[] getAllRawMetaData(boolean bUseCache, MetaDataMode runQuery) throws Exception
    {
        // Refetches when the caller bypasses the cache or doesUseCacheNeedToBeUpdated says so. If
        // the direct fetch returns null, the old cache and its stale flag are kept. Each entry is
        // wrapped in a new CachedMetaData, and the array is replaced only when its length changes.
        if (!bUseCache || doesCacheNeedToBeUpdated(runQuery))
        {
            final QueryMetaData[] mdArray = getAllRawMetaDataDirect(runQuery);
            if(mdArray != null)
            {
                // Ensure that the cache array will
                // be large enough.
                if (m_mdCache == null || m_mdCache.length != mdArray.length)
                {
                    m_mdCache = new CachedMetaData[mdArray.length];
                }

                // Copy each metadata from the new metadata array
                // to the corresponding cached metadata object.
                for(int jj = 0; jj < mdArray.length; ++jj)
                {
                    m_mdCache[jj] = new CachedMetaData(mdArray[jj]);
                }

                // Mark metadata current
                m_metadataOutOfDate = false;
            }
        }
        // Return the cached metadata
        // (may be the original or the copy
        // depending on if it has just been
        // overwritten/set).
        return m_mdCache;
    }

    /**
     * An empty or missing cache always forces a fetch, even in USE_CACHE_ONLY mode. A stale cache
     * forces one only when the mode may prepare or run the query.
     */
    private boolean doesCacheNeedToBeUpdated(MetaDataMode runQuery)
    {
        return (m_mdCache == null || m_mdCache.length == 0) ||
		(m_metadataOutOfDate && runQuery.willTryToGetMetaDataFromQuery());
    }

    /**
     * Stores metadata for one result set. The array grows to index + 1 and keeps the old entries.
     * For example, a cache of length 1 updated at index 3 becomes length 4 with slots 1 and 2
     * null. An existing slot is reinitialized in place. The whole cache is then marked current.
     */
    protected void updateMetaData(int iResultsToUpdate, QueryMetaData queryMd)
    {
        // Update the metadata in the cache
        // storing it up to the result number
        // specified.
        if(m_mdCache == null || iResultsToUpdate >= m_mdCache.length)
        {
            CachedMetaData[] arrayNew =
                                new CachedMetaData[iResultsToUpdate + 1];

            if(m_mdCache != null)
{
                System.arraycopy(m_mdCache, 0, arrayNew, 0, m_mdCache.length);
            }
            m_mdCache = arrayNew;
        }

        if(m_mdCache[iResultsToUpdate] == null)
        {
            m_mdCache[iResultsToUpdate] = new CachedMetaData(queryMd);
        }
        else
        {
            m_mdCache[iResultsToUpdate].init(queryMd);
        }

        // Set the cache up-to-date.
        m_metadataOutOfDate = false;
    }

    //--------------------------------------------------------------------
    // PUBLIC INTERFACE CODE
    //--------------------------------------------------------------------

    public void refreshParameters()
    {
    }

    /***
    * Answer the Data Handler
    * @return ref to DataHandler
    ***/
    public Handler getDataHandler()
    {
        // -1 means no handler type is set; any other value must be a valid index into
        // m_dataHandlers.
        return (-1 == m_dataHandlerType) ? null : m_dataHandlers[m_dataHandlerType];
    }

    protected boolean isDataHandlerTypeValid(int iType)
    {
        return Handler.isValidType(iType);
    }

    /**
     * Validates and switches the handler, then clears cached data and notifies listeners without
     * reloading metadata.
     */
    public void setDataHandlerType(int iHandlerType) throws F1Exception
    {
        setDataHandlerTypeImpl(iHandlerType);
        setModifiedAndClearCache(false);
    }

    // Does not take the book lock.
    public void setDataHandlerTypeImpl(int iHandlerType) throws F1Exception
    {
        // Invalid types throw before anything changes.
        if(!isDataHandlerTypeValid(iHandlerType))
        {
            throwF1BadArgument();
        }
        m_dataHandlerType = iHandlerType;
        // The cache is rebuilt so that it matches the new handler.
        m_cache.factory();
    }

    /**
     * True when the document has no type, passes the version check in DocumentHelper, or is being
     * designed.
     */
    boolean supportsRuntimeCaching()
    {
        return ((getBook().getDocument().getDocumentType() == null) ||
                DocumentHelper.isActuate9OrLater(getBook().getDocument())
                || DocumentHelper.isDesigning(getBook().getDocument()));
    }


    /**
     * True only for queries whose result type is a row source and whose name appears among the
     * queries referenced by the book's data set cache source.
     */
    public boolean isReferenced()
    {
        boolean       bReferenced = false;
        final SourceImpl srcCache   = getDataSetCacheDataSource();
        if(getResultType().isRowSourceType() &&
              srcCache.getAllReferencedQueries().contains(getName()))

        {
            bReferenced = true;   // isReferenced
        }
        return bReferenced;
    }


    public boolean isDataSetCacheQuery()
    {
        return getDataSource() == getDataSetCacheDataSource();
    }

    /**
     * The base query references no other query; subclasses that combine queries override this.
     */
    public Iterator<String> getReferencedQueryNames()
    {
        return new Collections.EmptyIterator<String>();
    }

    public Iterator<String> getDeepReferencedQueryNames()
    {
        return new HashSet<String>().iterator();
    }

    /**
     * Names of the queries that use this one, taken from the data set cache source, or an empty
     * list when the book has none.
     */
    public Collection<String> getReferencingQueryNames()
    {
        final DataSetCache dsc = getDataSetCacheDataSource();
        return
            null != dsc
            ? dsc.getAllReferencingQueries(getName())
            : new ArrayList<String>();
    }

    private DataSetCache getDataSetCacheDataSource()
    {
        return (DataSetCache)getBook().getDataSourceCollection()
            .getDataSetCacheDataSource();
    }


    protected QueryPool getQueryPool()
    {
        return getBook().getQueryPool();
    }


    /**
     * Builds a refresh task for the query pool; the book lock must already be held. With a
     * mediator, only that mediator receives query events during the refresh; the original
     * listeners are saved and restored in finally even if the refresh throws. With null, the
     * listeners are left alone.
     */
    public QueryPool.Refreshable getRefreshable
        (
            final ListenerMediator           qllmMediator
        )
    {
        assert (qllmMediator == null)
                || getBook().getReportModel().getReason().isSubset();
        assert getBook().hasLock();
        
        return new QueryPool.Refreshable()
        {
            public void refresh() throws Exception
            {
                saveState();
                try
                {
                    DataQueryImpl.this.
                        refresh( getBook().getDataSourceCollection().
                                    getAdapter() );
                }
                finally
                {
                    restoreState();
                }
            }
            
            // Created along with the task, and only when a mediator was given; saveState and
            // restoreState do nothing when it is null.
            private final QueryListenerList m_savedListeners 
                = (null != qllmMediator) ? 
                  new QueryListenerList(DataQueryImpl.this) 
                  : null;
            
            private void saveState()
            {
                if (null != m_savedListeners)
                {
                    m_savedListeners.addAll(m_queryListeners);
                    m_queryListeners.clear();
                    m_queryListeners.add(qllmMediator);
                }
            }
            
            private void restoreState()
            {
                if (null != m_savedListeners)
                {
                    m_queryListeners.clear();
                    m_queryListeners.addAll(m_savedListeners);
                }
            }
            
        };
    }

    /**
     * @param adapter
     * @throws Exception
     */
    protected abstract void refresh(Adapter adapter) throws Exception;


    /**
     * Before-open events fire on the caller's thread before the query is queued: calculated rows
     * are reset, listeners see the new query context, and the context is then bound. After-open
     * events fire only if callback.runQuery returns normally. The other callbacks are passed
     * through unchanged. The query pool runs the query in the background only when both async and
     * the ess.async.query flag allow it.
     */
    protected void refresh
        (
            final boolean                    async,
            final QueryPool.QueryCallback    callback
        )
        throws Exception
    {
        class RunQueryEventActivation
        {
            private RunQueryEventActivation() throws F1Exception
            {
            }
            
            private void fireBeforeOpenEvents() throws Exception
            {
               final DataQueryCache cache
                   = DataQueryImpl.this.getCache();

                m_calculatedRowSource.reset();
                final DataQueryCache.QueryContextBinder qcb
                    = cache.createQueryContextBinder();
                m_queryListeners.fireBeforeOpen( qcb.getQueryContext() );
                qcb.bind();
            }
            
            private void fireAfterOpenEvents() throws F1Exception
            {
                m_queryListeners.fireAfterOpen();
            }
        }
        final RunQueryEventActivation events = new RunQueryEventActivation();
        
        events.fireBeforeOpenEvents();

        final QueryPool.QueryCallback callbackWithEvents
            = new QueryPool.QueryCallback()
              {
                  public void runQuery() throws Exception
                  {
                      callback.runQuery();
                      events.fireAfterOpenEvents();
                  }
                  
                  public void finish(final Throwable throwable) throws Exception
                  {
                      callback.finish(throwable);
                  }


                  public void cancel(final Throwable throwable) throws Exception
                  {
                      callback.cancel(throwable);
                  }
                  
                  public void cleanup(final Throwable throwable) throws Exception
                  {
                      callback.cleanup(throwable);
                  }
              };

        if (async && ALLOW_ASYNC_QUERY)
        {
            getQueryPool().startQuery(this, callbackWithEvents);
        }
        else
        {
            getQueryPool().runQuery(this, callbackWithEvents);
        }
    }

    public int getRefreshIndex()
    {
        return m_refreshIndex;
    }


    /**
     * Clamps to -1..128: 200 is stored as 128 and -5 as -1. It does not mark the query modified.
     */
    public void setRefreshIndex(int iRefreshIndex)
    {
        iRefreshIndex = Math.min(iRefreshIndex, 128);
        m_refreshIndex = Math.max(iRefreshIndex, -1);
    }

    public int getDataHandlerType()
    {
        return m_dataHandlerType;
    }


    /**
     * Mapper for result set 0 only; getMappedMetaData returns the mapper for the active result set
     * instead.
     */
    public MetaDataMapper getMapper()
    {
        return m_mappers==null ? null : m_mappers[0];
    }

    /**
     * Replaces every mapper with a new array of the same length, so mappers for result sets not
     * listed are dropped. It marks the query modified and fires metadata but does not clear cached
     * data.
     */
    public void setMappers(MetaDataMapper[] mappers) throws F1Exception
    {
        m_mappers = new MetaDataMapperImpl[mappers.length];
        for (int nIndex = 0; nIndex<mappers.length; ++nIndex)
        {
            m_mappers[nIndex] = (MetaDataMapperImpl) mappers[nIndex];
        }

        setModified();
        fireMetaData();
    }

    
    /**
     * Returns null for no mapper array, a negative index or an index beyond the array, instead of
     * throwing.
     */
    public MetaDataMapper getMapper(int iIndex)
    {
        final MetaDataMapper mapper
            = (m_mappers == null || iIndex < 0 || iIndex >= m_mappers.length)
              ? null : m_mappers[iIndex];
        return mapper;
    }

    /**
     * Under the book lock, returns the mapper at iIndex. With create set and no mapper there, it
     * builds one from the current mapped metadata, which may run the query, and stores it through
     * setMapper.
     */
    public MetaDataMapper getMapper(int iIndex, boolean create) throws Exception
    {
        try
        {
            m_book.getLock();
            MetaDataMapperImpl mapper
                = (m_mappers == null || iIndex < 0 || iIndex >= m_mappers.length)
                  ? null : m_mappers[iIndex];
            // creating a mapper if it was null but create==true
            if (create && mapper == null)
            {
                // Initialize map from the current metadata.
                mapper = new MetaDataMapperImpl(getMetaData(true),
                                                this);
                setMapper(mapper, iIndex);
            }
            return mapper;
        }
        finally
        {
            m_book.releaseLock();
        }
    }
    

    public MetaDataMapper[] getMappers()
    {
        return m_mappers;
    }


    public MetaDataMappingInfo getMetaDataMappingInfo() throws Exception
    {
        return  getMetaDataMappingInfo(0);
    }

    
    /**
     * With a mapper at the index, the info describes that mapping. Otherwise it is an unmapped
     * info sized to the active raw metadata's field count, or 0 when none is available.
     */
    public MetaDataMappingInfo getMetaDataMappingInfo(int iMapperIndex)
        throws Exception
    {
        m_book.getLock();
        try
        {
            MetaDataMapper mapper = getMapper(iMapperIndex);
            if(mapper != null)
{
                return new MetaDataMappingInfoImpl((MetaDataMapperImpl)mapper);
            }
 else
{
                QueryMetaData raw = getRawMetaData(true);
                return new MetaDataMappingInfoImpl(raw != null ? getRawMetaData(true).getFieldCount() : 0);
            }
        }
        finally
        {
            m_book.releaseLock();
        }
    }

    
    public void setMetaDataMappingInfo(MetaDataMappingInfo mappingInfo)
        throws Exception
    {
        setMetaDataMappingInfo(0, mappingInfo);
    }

    
    /**
     * A mapped info overwrites the name and type of the first getMapCount columns of the mapper,
     * creating the mapper if needed. A null or unmapped info removes the mapper at that index.
     * Either way listeners get a metadata event.
     */
    public void setMetaDataMappingInfo
        (
            int iMapperIndex,
            MetaDataMappingInfo mappingInfo
        )
        throws Exception
    {
        m_book.getLock();
    	try
    	{
            if(mappingInfo != null && mappingInfo.isMapped())
                {
                        // Ensure that we have a mapper.
                        MetaDataMapperImpl map =
                            (MetaDataMapperImpl)getMapper(iMapperIndex, true);

                        int nColumnCount = mappingInfo.getMapCount();
                        for (int nn=0; nn < nColumnCount; ++nn)
                        {
                            map.setNameMap(nn, mappingInfo.getNameMap(nn));
                            map.setTypeMap(nn, mappingInfo.getTypeMap(nn));
                        }

                        setModified();
                        fireMetaData();
                }
            else
                {
                        // Null map means unmapped.
                        setMapper(null, iMapperIndex);
                }
        }
        finally
        {
            m_book.releaseLock();
        }
    }

    public void prepareDataSetCache() throws Exception
    {
        prepareDataSetCache(MetaDataMode.RUN_QUERY_IF_NECESSARY);
    }

    /**
     * Delegates to the cache; the mode limits whether preparing may run the query.
     */
    public void prepareDataSetCache(MetaDataMode runQuery) throws Exception
    {
        getCache().prepareDataSetCache(runQuery);
    }

    public void clearCache()
    {
        clearCache(CacheCloseCause.UNKNOWN);
    }

    /**
     * The shared data cache is told about the change before this query's cache is cleared.
     */
    public void clearCache(CacheCloseCause cause)
    {
        getDataCache().onChange();
        getCache().clearCache(cause); // don't free cached metadata...
    }
    /**
     * Uses getReportParameterCollection() without an argument, unlike sharedCopy, which passes
     * false.
     */
    public void clearParameters()
    {
        m_book.getReportParameterCollection().removeQueryAssociation(this);
    }

    /**
     * Drops every index registered under this query's shareable name.
     */
    public void clearIndexes()
    {
        getDataCache().getIndexes().removeAll(getShareableName());
    }

    public void setCaching(boolean bAlwaysCache)
    {
       getCache().setAlwaysCache(bAlwaysCache);
    }

    
    /**
     * Grows the mapper array to iIndex + 1 when needed and keeps existing entries; a null mapper
     * leaves the slot empty. It marks the query modified and fires metadata without clearing
     * cached data.
     */
    public void setMapper(MetaDataMapperImpl mapper, int iIndex) throws F1Exception
    {
        if (m_mappers == null)
        {
            m_mappers = new MetaDataMapperImpl[iIndex + 1];
        }
        else if (m_mappers.length <= iIndex)
        {
            MetaDataMapperImpl[] newMappers = new MetaDataMapperImpl[iIndex + 1];
            System.arraycopy(m_mappers, 0, newMappers, 0, m_mappers.length);
            m_mappers = newMappers;
        }

        m_mappers[iIndex] = mapper;
        setModified();
        fireMetaData();
    }



    /**
     * Under the book lock. A new name is validated only when it differs from the old one beyond
     * case, since a case-only rename keeps the query's own slot. Report parameter links are
     * updated with both names after the rename. Any exact change, including case only, clears
     * cached data, prepares the data set cache and tells the data sets about the rename.
     * Exceptions other than F1Exception are logged and swallowed.
     */
    public void setName(final String sName) throws F1Exception
    {
        m_book.getLock();
        try
        {
            final String sold = getName();
    
            if(!getGroup().equalsIgnoreCase(sName, sold))
                {
                    m_book.getDataQueryMasterCollection().isNameValid(sName);
                }
    
            m_name.rename(sName);   // safely rename the query in the namespace collection
    
            // Now update all of the Parameter Query associations
            // "oldname" and "newname" are required because this query's name
            // has already changed.
            m_book.getReportParameterCollection().updateAssociatedQueryName
            (
                getDataSource().getName(),
                sold,
                getName()
            );
    
            if(!sold.equals(sName))
                {
                    setModifiedAndClearCache(false);
        
                    // prepare for an immediate refresh of this query in case it is
                    // referenced by another Dataset
                    prepareDataSetCache();
        
                    // Inform all of the Datasets of the change.
                    getDataSetCacheDataSource().sourceDatasetRenamed(sold, sName);
                }
        }
        catch (Exception e)
        {
            if (e instanceof F1Exception)
                throw (F1Exception)e;
            Debug.logException(e);
        }
        finally
        {
            m_book.releaseLock();
        }
    }

   /**
    * Marks both this query and its source as used.
    */
   public void makeUsed()
   {
       setUsedIndexFlag();
       m_source.makeUsed();
   }

   /**
    * Collects the DataRanges among the listeners in listener order, skipping other listener kinds.
    */
   protected Collection _getDataRanges()
    {
        Collection drc = new ArrayList();
        for (Iterator li = m_queryListeners.iterator(); li.hasNext(); )
        {
            ListenerMediator qll = (ListenerMediator)li.next();

            EventListener listener = qll.getListener();
            if (listener instanceof DataRange)
            {
                drc.add(listener);
            }
        }
        return drc;
    }
    
    public DataRange[] getDataRanges()
    {
        final Collection drc = _getDataRanges();
        return (DataRange[])drc.toArray(new DataRange[drc.size()]);
    }

    public Source getDataSource()
    {
        return m_source;
    }

    public SourceImpl getDataSourceImpl()
    {
        return (SourceImpl)m_source;
    }

    /**
     * Rejects null and otherwise replaces the source, then clears the cache and reloads metadata.
     * The source change listener stays registered on the previous source.
     */
    public void setDataSource(Source ds) throws F1Exception
    {
        if(ds == null)
        {
            throwF1BadArgument();
        }
        m_source = ds;

        // mark object as modified - clear cache
        setModifiedAndClearCache(true);
    }


    public boolean getPreviewMode()
    {
         return false;
    }


    public void setPreviewMode(boolean bPreview)
    {
    }


    /**
     * Throws F1Exception code 57 when a range with the same name, ignoring case, already listens
     * to this query.
     */
    public void checkForDuplicateRangeName(String sRangeName) throws F1Exception
    {
        // Determine if Another Registered DataRange has the same name as youself
        if(isListening(sRangeName))
        {
            throw new F1Exception((short) 57);
        }
    }


    public void update()
    {
    }


    public boolean isValid() throws Exception
    {
        return true;
    }

    /**
     * EventSource implementation
     */
    public com.f1j.util.EventSource getEventSource()
    {
        return this;
    }

    public MediatedListenerList getListenerList()
    {
        return m_queryListeners;
    }

    public boolean hasListeners()
    {
        return m_queryListeners.hasListeners();
    }


    /*************************************************************************
    * E N D   P U B L I C   I N T E R F A C E
    *************************************************************************/

    // Called by a Source when it has changed.  This query will simply get the new metadata.
    public void onSourceChanged() throws F1Exception
    {

        // Called when the source changes: cached data is cleared with cause SOURCE_CHANGED and
        // metadata is reloaded. The data set cache is then prepared without running the query.
        // Non-F1 exceptions are logged rather than thrown.
        setModifiedAndClearCache(true, CacheCloseCause.SOURCE_CHANGED);

        // prepare for an immediate refresh of this query's DataRanges
        try
        {
            prepareDataSetCache(MetaDataMode.DO_NOT_RUN_QUERY);
        }
        catch (Exception e)
        {
            if (e instanceof F1Exception)
                throw (F1Exception)e;
            Debug.logException(e);
        }
    }


    /**
     * Throws F1Exception code 2 at the first number below 1; an empty array passes.
     */
    protected void validateGroupingColumnNumbers(int[] columnNumbers)
        throws F1Exception
    {
        for (int nColumnNumber : columnNumbers)
        {
            if (nColumnNumber < 1)
            {
                throw new F1Exception((short) 2);
            }
        }
    }


    /**
     * Stores grouping columns as a colon-joined option: {2, 5, 7} becomes "2:5:7". A null or empty
     * array removes the query's own entry, so lookups fall back to any default for the option.
     */
    protected void pullApartAndSetGroupingColumns(int[] iGroupingColumns) throws F1Exception
    {
        // Join the grouping column numbers with ':'s and store them as an option.

        if(iGroupingColumns != null && iGroupingColumns.length != 0)
            {
                // Ensure the numbers are valid.
                validateGroupingColumnNumbers(iGroupingColumns);
                StringBuffer sgroupingColumns = new StringBuffer();
                final int nlen = iGroupingColumns.length;
                for(int ii = 0; ii < nlen; ++ii)
                    {
                        if(ii > 0)
                    {
                            sgroupingColumns.append(':');
                        }
                        sgroupingColumns.append(iGroupingColumns[ii]);
                }
                setIntermediateXmlOption("GroupingColumns",
                                         sgroupingColumns.toString());
            }
        else
            {
                m_intermediateXmlOptions.remove("GroupingColumns");
            }
    }

    /**
     * Trims whitespace and replaces each '!' with '_': " a!b " becomes "a_b".
     */
    protected String filterColumnName(String sColumnName)
    {
        sColumnName = sColumnName.trim();
        return sColumnName.replace('!', '_');
    }


    /**
     * Reverses pullApartAndSetGroupingColumns: "2:5:7" gives {2, 5, 7}. StringTokenizer skips
     * empty tokens, so "2::5" gives {2, 5}. An absent or empty option gives null, and a
     * non-numeric token throws NumberFormatException.
     */
    protected int[] retrieveAndParseGroupingColumns() throws NumberFormatException
    {
        String sgroupingColumns = getIntermediateXmlOption("GroupingColumns");
        int[] iGroupingColumns = null;

        if(sgroupingColumns != null && sgroupingColumns.length() != 0)
            {
                StringTokenizer st = new StringTokenizer(sgroupingColumns, ":");
                iGroupingColumns = new int[st.countTokens()];

                int ii = 0;
                while(st.hasMoreTokens())
                {
                    String token = st.nextToken();
                    iGroupingColumns[ii] = Integer.parseInt(token);
                    ++ii;
                }
            }
        return iGroupingColumns;
    }

    /**
     * Stores the name directly, with no lock, cache clearing or event.
     */
    public void setGrantExpression(NameSpace.Name grantExpression)
    {
        m_grantExpression = grantExpression;
    }

    /**
     * Under the book lock. Nothing changes when the expression is the same object
     * getGrantExpression returns. Otherwise the stored name is replaced, or cleared for null, and
     * cached data is cleared.
     */
    public void setGrantExpression(GrantExpression grantExpression)
    {
        getBook().getLock();
        try
        {
            if (getGrantExpression() != grantExpression)
            {
                if (null == grantExpression)
                {
                    m_grantExpression = null;
                }
                else
                {
                    m_grantExpression = GrantExpressionImpl.
                        fromAPI(grantExpression).getShareableName();
                }
                setModifiedAndClearCache(false);
            }
        }
        finally
        {
            getBook().releaseLock();
        }
    }

    public String getGrantExpressionName()
    {
        return (null != m_grantExpression) ? m_grantExpression.getName() : null;
    }

    /**
     * Looks up the grant expression by its stored name in the shared data cache. If no such
     * expression exists any more, the stored name is cleared, so this getter can change state.
     */
    public GrantExpression getGrantExpression()
    {
        getBook().getLock();
        try
        {
            final DataCache cache =
                getBook().getDataSourceCollectionImpl().getDataCache();
            final GrantExpressionImpl gei = cache
                .getGrantExpressions().find(getGrantExpressionName());
            if (null == gei)
            {
                m_grantExpression = null;
            }
            return (null == gei) ? null : gei.getAPI();
        }
        finally
        {
            getBook().releaseLock();
        }
    }

    private Alias createAlias(final NameSpace.Alias alias)
    {
        return new AliasImpl(alias);
    }
    
    /**
     * Adds the alias to the query's name, tells the master collection listeners, and marks the
     * query modified; an invalid name throws before any event.
     */
    public Alias addAlias(final String name) throws InvalidNameException
    {
        getBook().getLock();
        try
        {
            final Alias a = createAlias(getShareableName().addAlias(name, false));
            getBook().getDataQueryMasterCollection().fireDataSetAdded(a);
            setModified();
            return a;
        }
        finally
        {
            getBook().releaseLock();
        }
    }
    
    public Alias findAlias(final String name)
    {
        getBook().getLock();
        try
        {
            return createAlias(m_name.findAlias(name));
        }
        finally
        {
            getBook().releaseLock();
        }
    }
    
    public int getAliasCount()
    {
        getBook().getLock();
        try
        {
            return m_name.getAliasCount();
        }
        finally
        {
            getBook().releaseLock();
        }
    }
    
    /**
     * Checks the range with getAliasCount, which takes the same book lock again, and throws
     * IndexOutOfBoundsException outside 0..count-1.
     */
    public Alias getAlias(final int index)
    {
        getBook().getLock();
        try
        {
            if (index < 0 || index >= getAliasCount())
            {
                throw new IndexOutOfBoundsException();
            }
            return createAlias(m_name.getAlias(index));
        }
        finally
        {
            getBook().releaseLock();
        }
    }
    
    /**
     * Looks the alias up first, so the removed event and modification happen only when an alias
     * with that name exists.
     */
    public void removeAlias(final String name)
    {
        getBook().getLock();
        try
        {
            final Alias a = findAlias(name);
            if (a != null)
            {
                m_name.removeAlias(name);
                getBook().getDataQueryMasterCollection().fireDataSetRemoved(a);
                setModified();
            }
        }
        finally
        {
            getBook().releaseLock();
        }
    }
    
    /**
     * Checks the name against the index collection's rules and rejects internal names; nothing is
     * added.
     */
    public void checkIndexName(final String name) throws InvalidNameException
    {
        getBook().getLock();
        try
        {
            getDataCache().getIndexes().validate(name);
            if (IndexCollection.isInternalName(name))
                throw new InvalidNameException();
        }
        finally
        {
            getBook().releaseLock();
        }
    }
    
    /**
     * Internal names are rejected before adding. The index is registered under this query's
     * shareable name, and the query is marked modified.
     */
    public Index addIndex(final String name) throws InvalidNameException
    {
        getBook().getLock();
        try
        {
            if (IndexCollection.isInternalName(name))
                throw new InvalidNameException();
            final Index result = getDataCache().getIndexes().add(getShareableName(), name).getAPI();
            setModified();
            return result;
        }
        finally
        {
            getBook().releaseLock();
        }
    }
    
    public Index findIndex(final String name)
    {
        getBook().getLock();
        try
        {
            final IndexImpl result = getDataCache().getIndexes().find(getShareableName(),
                                                                      name);
            return  (result == null ? null : result.getAPI());
        }
        finally
        {
            getBook().releaseLock();
        }
    }
    /**
     * Iterates this query's index entries without taking the book lock; indexes() does the same
     * under the lock and returns API objects.
     */
    public Iterator indexImpls()
    {
        return getDataCache().getIndexes().iterator(getShareableName());
    }

    public Iterator indexes()
    {
        getBook().getLock();
        try
        {
            return Collections.collect(indexImpls(),
                                       new Collections.Collector()
            {
                public Object collect(Object o)
                {
                    return ((IndexImpl)o).getAPI();
                }
            });
        }
        finally
        {
            getBook().releaseLock();
        }
    }
    
    /**
     * Removes the index only if one with that name exists and marks the query modified; a missing
     * name is ignored.
     */
    public void removeIndex(final String name)
    {
        getBook().getLock();
        try
        {
            final IndexImpl index = IndexImpl.fromAPI(findIndex(name));
            if (index != null)
            {
                getDataCache().getIndexes().remove(index);
                setModified();
            }
        }
        finally
        {
            getBook().releaseLock();
        }
    }
    
    /**
     * Under the group lock. A null or empty name throws an invalid-name error, and an existing
     * name throws a duplicate error. The new field starts with an empty expression and the group's
     * locale. Cached data is cleared, and a failure while preparing the data set cache is logged
     * but does not undo the added field.
     */
    public CalculatedField addCalculatedField(final String sName)
        throws F1Exception
    {
        getGroup().getLock();
        try
        {
            if (null == sName || sName.length() == 0)
            {
                throw new com.f1j.data.InvalidNameException
                          (
                              com.f1j.data.InvalidNameException
                              .eInvalidFieldName
                          );
            }

            if (null != m_calculatedRowSource.findField(sName))
            {
                throw new DuplicateNameException
                          (
                              DuplicateNameException.eDuplicateFieldName
                          );
            }

            final CalculatedFieldImpl field
                = m_calculatedRowSource.addField
                  (
                      sName, 
                      "", 
                      getGroup().getBasicLocaleInfo()
                  );
            setModifiedAndClearCache(false);
            // prepare for an immediate refresh of this query in case it is
            // referenced by another Dataset
            try
            {
                prepareDataSetCache();
            }
            catch(Exception e)
            {
                Debug.logException(e);
            }

            return field.getAPI();
        }
        finally
        {
            getGroup().releaseLock();
        }
    }

    /**
     * Checks in order: the new name must be non-empty and unused, and the old field must exist. A
     * rename that changes only case returns the same field and clears nothing. Otherwise the field
     * is replaced under the new name, and a failure there becomes an InvalidArgumentException.
     * After a real rename the cache is cleared and the data set cache is prepared, with failures
     * there logged.
     */
    public CalculatedField renameCalculatedField
        (
            final String sOldName,
            final String sNewName
        )
        throws InvalidArgumentException
    {
        getGroup().getLock();
        try
        {
            if (null == sNewName || sNewName.length() == 0)
            {
                throw new com.f1j.data.InvalidNameException
                      (
                          com.f1j.data.InvalidNameException.eInvalidFieldName
                      );
            }

            if (null != m_calculatedRowSource.findField(sNewName))
            {
                throw new DuplicateNameException
                          (
                              DuplicateNameException.eDuplicateFieldName
                          );
            }

            final CalculatedFieldImpl calculatedField
                = m_calculatedRowSource.findField(sOldName);
            
            if (null == calculatedField)
            {
                throw new InvalidArgumentException();
            }

            final CalculatedFieldImpl oField;
            if (StringHelpers.equalsIgnoreCase(sNewName, sOldName, true))
            {
                oField = calculatedField;
            }
            else
            {
                try { oField = m_calculatedRowSource.replaceField(sNewName, calculatedField); }
                catch (F1Exception e) { throw new InvalidArgumentException(e.getMessage()); }

                setModifiedAndClearCache(false);
                // prepare for an immediate refresh of this query in case it is
                // referenced by another Dataset
                try
                {
                    prepareDataSetCache();
                }
                catch(Exception e)
                {
                    Debug.logException(e);
                }
            }

            return oField.getAPI();
        }
        finally
        {
            getGroup().releaseLock();
        }
    }

    /**
     * Null or empty names return null without searching.
     */
    public CalculatedField findCalculatedField(String sName)
    {
        getGroup().getLock();
        try
        {
            if (null == sName || sName.length() == 0)
            {
                return null;
            }

            final CalculatedFieldImpl cfi = m_calculatedRowSource.findField(sName);
            return null == cfi ? null : cfi.getAPI();
        }
        finally
        {
            getGroup().releaseLock();
        }
    }

    /**
     * Maps the calculated fields to their API objects under the group lock.
     */
    public Iterator getCalculatedFieldIterator()
    {
        getGroup().getLock();
        try
        {
            return Collections.collect
                   (
                       m_calculatedRowSource.fields(),
                       new Collections.Collector()
                       {
                           public Object collect(final Object o)
                           {
                               return ((CalculatedFieldImpl)o).getAPI();
                           }
                       }
                   );
        }
        finally
        {
            getGroup().releaseLock();
        }
    }

    public int getCalculatedFieldCount()
    {
        getGroup().getLock();
        try
        {
            return m_calculatedRowSource.getFieldCount();
        }
        finally
        {
            getGroup().releaseLock();
        }
    }

    /**
     * Throws IndexOutOfBoundsException outside 0..count-1.
     */
    public CalculatedField getCalculatedField(int iIndex)
    {
        getGroup().getLock();
        try
        {
            if (iIndex < 0 || iIndex >= m_calculatedRowSource.getFieldCount())
            {
                throw new IndexOutOfBoundsException();
            }
            return m_calculatedRowSource.getField(iIndex).getAPI();
        }
        finally
        {
            getGroup().releaseLock();
        }
    }

    /**
     * A null or empty name or an unknown field is ignored silently. Only an actual removal clears
     * cached data and prepares the data set cache.
     */
    public void removeCalculatedField(String sName) throws F1Exception
    {
        getGroup().getLock();
        try
        {
            if (null == sName || sName.length() == 0)
            {
                return;
            }

            CalculatedFieldImpl cfi = m_calculatedRowSource.findField(sName);
            if (null != cfi)
            {
                m_calculatedRowSource.remove(cfi);
                setModifiedAndClearCache(false);
                // prepare for an immediate refresh of this query in case it is
                // referenced by another Dataset
                try
                {
                    prepareDataSetCache();
                }
                catch(Exception e)
                {
                    Debug.logException(e);
                }
            }
        }
        finally
        {
            getGroup().releaseLock();
        }
    }

    /**
     * Sets the flag with no lock and no modification; setViewTime does both.
     */
    public void setViewTimeDirect(boolean bOnlyAtViewTime)
    {
        m_onlyRefreshAtViewTime = bOnlyAtViewTime;
    }

    /**
     * Under the book lock: sets the flag, clears cached data and prepares the data set cache,
     * logging any preparation failure.
     */
    public void setViewTime(boolean bOnlyAtViewTime)
    {
        getBook().getLock();
        try
        {
            setViewTimeDirect(bOnlyAtViewTime);
            setModifiedAndClearCache(false);
            // prepare for an immediate refresh of this query in case it is
            // referenced by another Dataset
            try
            {
                prepareDataSetCache();
            }
            catch(Exception e)
            {
                Debug.logException(e);
            }
        }
        finally
        {
            getBook().releaseLock();
        }
    }

    public boolean getViewTime()
    {
        getBook().getLock();
        try
        {
            return m_onlyRefreshAtViewTime;
        }
        finally
        {
            getBook().releaseLock();
        }
    }

    /**
     * Only a data set cache query can reference other queries here. It is true as soon as one
     * referenced query has a grant expression. Because getGrantExpression is called, a referenced
     * query's stale grant name may be cleared as a side effect.
     */
    public boolean referencesSecureQuery()
    {
        return
            isDataSetCacheQuery()
            && Collections.detect
               (
                   getReferencedQueryNames(),
                   new Collections.Selector()
                   {
                       public boolean select(final Object oRefQueryName)
                       {
                           final String sName = oRefQueryName.toString();
                           final DataQueryImpl dq
                               = DataQueryImpl.fromDataQuery(
                                   getBook().getDataQueryMasterCollection()
                                   .find(sName)
                               );
                           final boolean result
                               = null != dq.getGrantExpression();
                           return result;
                       }
                   }
               );
    }

    /**
     * True if a data set cache query references any query that is itself refreshed only at view
     * time. This recurses through onlyRefreshedAtViewTime, so a view-time query two references
     * deep also counts.
     */
    public boolean referencesViewTimeQuery()
    {
        return
            isDataSetCacheQuery()
            && Collections.detect
               (
                   getReferencedQueryNames(),
                   new Collections.Selector()
                   {
                       public boolean select(final Object oName)
                       {
                           final DataQueryImpl dq
                               = DataQueryImpl.fromDataQuery(
                                   getBook().getDataQueryMasterCollection()
                                   .find(oName.toString())
                               );
                           final boolean result
                               = dq.onlyRefreshedAtViewTime();
                           return result;
                       }
                   }
               );
    }

    /**
     * Checked in order and stops at the first true: the explicit view-time flag, use of view
     * parameters, a referenced secured query, then a referenced view-time query.
     */
    public boolean onlyRefreshedAtViewTime()
    {
        return getViewTime()
               || isUsingViewParameters()
               || referencesSecureQuery()
               || referencesViewTimeQuery();
    }

    /***************************************************************************
    *  DataQuery Metadata Methods
    ***************************************************************************/
    public QueryMetaData getMetaData(boolean bUseCache, MetaDataMode runQuery)
        throws Exception
    {
        // Raw metadata for the active result set passed through the mapper at the same index.
        return MetaDataMapperImpl.getMappedMetaData(
            getMapper(getResultSetToUse()),
            getRawMetaData(bUseCache, runQuery));
    }

    public void onHandlerChange()
    {
        // Do nothing.
    }
    // This is the one method that should be used to retrieve DataQuery metadata
    public QueryMetaData getMetaData(boolean bUseCache)
        throws Exception
    {
        return getMetaData(bUseCache, MetaDataMode.RUN_QUERY_IF_NECESSARY);
    }
    /**
     * Despite its name, returns the mapper for the active result set, not metadata.
     */
    public MetaDataMapper getMappedMetaData()
    {
        return getMapper(getResultSetToUse());
    }

    /**
     * Metadata of a single query field as read from the stored book.
     */
    public static class MetadataField extends SharedObj
            implements QueryField
    {
        /**
         * Holds values read from the stream; the copy operations below throw, so these objects are
         * never copied through SharedObj.
         */
        private final int m_group;
        private final int m_type;
        private final String m_fieldName;
        private final String m_strQualifiedName;
        private final int m_sqlType;
        private final long m_sqlSize;
        private final int m_sqlPrecision;
        private final int m_sqlScale;

        public MetadataField(String qualifiedName, String name, int iType, int iGroup,
                             int sqlType, long sqlSize, int sqlPrecision, int sqlScale)
        {
            m_strQualifiedName = qualifiedName;
            m_fieldName = name;
            m_type = iType;
            m_group = iGroup;
            m_sqlType = sqlType;
            m_sqlSize = sqlSize;
            m_sqlPrecision = sqlPrecision;
            m_sqlScale = sqlScale;
        }

        public int getGroup()
        {
            return m_group;
        }


        public int getType()
        {
            return m_type;
        }


        public String getName()
        {
            return m_fieldName;
        }


        public String getQualifiedName()
        {
            return m_strQualifiedName;
        }


        public int getSQLType()
        {
            return m_sqlType;
        }


        public long getSQLSize()
        {
            return m_sqlSize;
        }


        public int getSQLPrecision()
        {
            return m_sqlPrecision;
        }


        public int getSQLScale()
        {
            return m_sqlScale;
        }


        public Mutable sharedNewInstance(CopyInfo copyInfo)
        {
            throw new UnsupportedOperationException();
        }

        public void sharedCopy(Const cOther, CopyInfo copyInfo)
        {
            throw new UnsupportedOperationException();
        }
    }


    /**
     * Group entry read from the stream: a name and the index of the field it groups on.
     */
    private static class MetadataGroup extends SharedObj
            implements QueryGroup
    {
        private final int m_colIndex;
        private final String m_groupName;

        MetadataGroup(String groupName, int colIndex)
        {
            m_groupName = groupName;
            m_colIndex = colIndex;
        }

        public int getFieldIndex()
        {
            return m_colIndex;
        }

        public String getName()
        {
            return m_groupName;
        }

        public Mutable sharedNewInstance(CopyInfo copyInfo)
        {
            throw new UnsupportedOperationException();
        }

        public void sharedCopy(Const cOther, CopyInfo copyInfo)
        {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Row source with calculated fields after the basic ones. A request for the index equal to the
     * basic field count, the first calculated field, points the calculated source at the current
     * basic row before reading. For example, with 5 basic fields, index 5 does this and indexes 0
     * to 4 read the basic row directly.
     */
    private static class DecoratedRowSource extends com.f1j.data.query.DecoratedRowSource
    {
        DecoratedRowSource(RowSource basic, RowSource calculated)
        {
                super(basic, calculated);
        }

        public FieldValue getFieldValue(final int fieldIndex) throws F1Exception
        {
            if (fieldIndex == getDecorated().getMetaData().getFieldCount())
            {
                ((CalculatedRowSource)getDecorator()).setSourceRow(getDecorated());
            }
            return super.getFieldValue(fieldIndex);
        }
    }
}
