package com.f1j.data.source;

import com.f1j.data.DataQueryCollection;
import com.f1j.data.DataRange;
import com.f1j.data.DataSet;
import com.f1j.data.handler.Handler;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DataQueryImpl;
import com.f1j.ss.BookImpl;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.EventSource;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.Helpers;
import com.f1j.util.ListenerMediator;
import com.f1j.util.MediatedListenerList;
import com.f1j.util.SharedIndexObj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * What all the data sources of a book have in common: the name, the book, the refresh order,
 * the data sets that read from the source and the listeners told when the source changes.
 */
public abstract class SourceImpl extends SharedIndexObj implements Source, EventSource
{
    /**
     * The SourceChangeListeners of a source.
     */
    private static final class SourceListenerList extends MediatedListenerList
    {
        SourceListenerList()
        {
            super(SourceChangeListener.class);
        }

        @Override
        protected void notifyListener(EventListener listener, EventObject event) throws F1Exception
        {
            ((SourceChangeListener) listener).onSourceChanged();
        }
    }

    private static Logger s_logger;

    private static Logger getLogger()
    {
        return s_logger == null ? (s_logger = new Logger()) : s_logger;
    }

    protected BookImpl m_book;
    private String m_name;
    private int m_refreshIndex = -1;
    /**
     * A source marked so is taken out of the book before the book is saved.
     */
    private boolean m_enableSourceRemovalBeforeSave;
    private boolean m_bVisibleInManager = true;
    private boolean m_bEnableBackgroundRefresh;
    private final SourceListenerList m_listeners = new SourceListenerList();
    private DataQueryCollection m_dataQueries;

    protected SourceImpl(String name, BookImpl book)
    {
        m_name = name;
        m_book = book;
    }

    /**
     * Used for deep copy; the fields are filled in by sharedCopy.
     */
    protected SourceImpl(SourceImpl src, CopyInfo copyInfo)
    {
        super(src, copyInfo);
    }

    @Override
    protected void sharedCopy(Const src, CopyInfo copyInfo)
    {
        SourceImpl other = (SourceImpl) src;
        m_book = Helpers.<BookImpl>getDstCopy(other.m_book, copyInfo);
        m_name = other.m_name;
        m_refreshIndex = other.m_refreshIndex;
        m_enableSourceRemovalBeforeSave = other.m_enableSourceRemovalBeforeSave;
        m_bVisibleInManager = other.m_bVisibleInManager;
        m_bEnableBackgroundRefresh = other.m_bEnableBackgroundRefresh;
        // The copy's data sets register their own mediators as they are copied.
        m_dataQueries = null;
        super.sharedCopy(src, copyInfo);
    }

    /**
     * Two sources compare equal (0) when they have the same type, name and refresh index; there
     * is no order.
     */
    public int compare(Const src, CopyInfo copyInfo)
    {
        SourceImpl other = (SourceImpl) src;
        return getType() == other.getType() && m_refreshIndex == other.m_refreshIndex
                && (m_name == null ? other.m_name == null : m_name.equals(other.m_name)) ? 0 : 1;
    }

    /**
     * Puts the settings of the source back to those of a new source; the name stays.
     */
    public void reset()
    {
        m_refreshIndex = -1;
        m_enableSourceRemovalBeforeSave = false;
    }

    public abstract short getType();

    public String getName()
    {
        return m_name;
    }

    /**
     * Renames the source; the data set names that were made from the old name follow.
     */
    public void setName(String name) throws F1Exception
    {
        if (name == null ? m_name == null : name.equals(m_name))
            return;
        m_name = name;
        setModified();
    }

    public BookImpl getBook()
    {
        return m_book;
    }

    public Group getGroup()
    {
        return m_book.getGroup();
    }

    public int getRefreshIndex()
    {
        return m_refreshIndex;
    }

    public void setRefreshIndex(int refreshIndex)
    {
        if (refreshIndex != m_refreshIndex)
        {
            m_refreshIndex = refreshIndex;
            setModified();
        }
    }

    public boolean isEnableSourceRemovalBeforeSave()
    {
        return m_enableSourceRemovalBeforeSave;
    }

    public void setEnableSourceRemovalBeforeSave(boolean enable)
    {
        m_enableSourceRemovalBeforeSave = enable;
    }

    public void setEnableBackgroundRefresh(boolean enable)
    {
        m_bEnableBackgroundRefresh = enable;
    }

    /**
     * A source that has no way to be tested is taken as valid.
     */
    public boolean isValid() throws Exception
    {
        return true;
    }

    public boolean allowQuery()
    {
        return true;
    }

    public DataRange[] getDataRanges()
    {
        List<DataRange> ranges = new ArrayList<DataRange>();
        DataQuery[] queries = getDataQueryCollection().get();
        for (int i = 0; i < queries.length; i++)
            ranges.addAll(Arrays.asList(queries[i].getDataRanges()));
        return ranges.toArray(new DataRange[ranges.size()]);
    }

    public void setDataHandler(int handlerType) throws F1Exception
    {
        ((DataQueryImpl) getFirstDataQuery(true)).setDataHandlerType(handlerType);
    }

    /**
     * Returns the type of the data handler of the source's first query, or -1 when it has none.
     */
    public int getDataHandlerType()
    {
        DataQuery query = getFirstDataQuery(false);
        return query == null ? -1 : ((DataQueryImpl) query).getDataHandlerType();
    }

    public Handler getDataHandler()
    {
        DataQuery query = getFirstDataQuery(false);
        return query == null ? null : ((DataQueryImpl) query).getDataHandler();
    }

    public void makeUsed()
    {
        setUsedIndexFlag();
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
     * Gets the source ready for use once the book's sources are set up. A plain source needs
     * nothing.
     */
    public void initialize() throws F1Exception
    {
    }

    /**
     * Throws when the source is set to a driver the product doesn't support. A plain source has
     * no driver.
     */
    public void checkForUnsupportedDriver() throws F1Exception
    {
    }

    /**
     * Releases what the source holds open. A plain source holds nothing.
     */
    public void releaseConnection()
    {
    }

    /**
     * Returns a line for the log that tells what the source is.
     */
    public String getLogInfo()
    {
        return "Connection: " + getName() + "  Type: " + getType();
    }

    /**
     * Returns the queries of this source.
     */
    public Iterator<DataQuery> iterator()
    {
        return Arrays.asList(getDataQueryCollection().get()).iterator();
    }

    /**
     * Returns the names of the data sets the queries of this source read from.
     */
    public Collection<String> getAllReferencedQueries()
    {
        Collection<String> names = new HashSet<String>();
        DataQuery[] queries = getDataQueryCollection().get();
        for (int i = 0; i < queries.length; i++)
        {
            for (Iterator<String> it = ((DataQueryImpl) queries[i]).getReferencedQueryNames(); it.hasNext();)
                names.add(it.next());
        }
        return names;
    }

    /**
     * Returns the names of the data sets the given queries read from, and of those that these
     * read from in turn, each once.
     */
    public Iterator<String> getAllDeepReferencedQueryNames(Iterator<DataQueryImpl> queries)
    {
        Set<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        List<String> ordered = new ArrayList<String>();
        LinkedList<DataQueryImpl> pending = new LinkedList<DataQueryImpl>();
        while (queries.hasNext())
            pending.add(queries.next());
        while (!pending.isEmpty())
        {
            for (Iterator<String> it = pending.removeFirst().getReferencedQueryNames(); it.hasNext();)
            {
                String name = it.next();
                if (!names.add(name))
                    continue;
                ordered.add(name);
                DataSet set = m_book.getDataQueryMasterCollection().findDataSet(name);
                if (set instanceof DataQueryImpl)
                    pending.add((DataQueryImpl) set);
            }
        }
        return ordered.iterator();
    }

    /**
     * Refreshes the parameters of each query of this source.
     */
    public void refreshParameters()
    {
        DataQuery[] queries = getDataQueryCollection().get();
        for (int i = 0; i < queries.length; i++)
            ((DataQueryImpl) queries[i]).refreshParameters();
    }

    /**
     * Prepares the data set cache of each query of this source; the queries are run only when
     * doRefresh is true.
     */
    public void prepareDataSetCaches(boolean doRefresh) throws Exception
    {
        DataQuery[] queries = getDataQueryCollection().get();
        for (int i = 0; i < queries.length; i++)
        {
            ((DataQueryImpl) queries[i]).prepareDataSetCache(doRefresh
                    ? DataQueryImpl.MetaDataMode.RUN_QUERY_IF_NECESSARY
                    : DataQueryImpl.MetaDataMode.DO_NOT_RUN_QUERY);
        }
    }

    public DataQueryCollection getDataQueryCollection()
    {
        if (m_dataQueries == null)
            m_dataQueries = new DataQueryCollection(this);
        return m_dataQueries;
    }

    /**
     * Returns the first data set of this source; when it has none, one is made if create is true,
     * else null is returned.
     */
    public DataQuery getFirstDataQuery(boolean create)
    {
        DataQueryCollection queries = getDataQueryCollection();
        DataQuery[] all = queries.get();
        if (all.length > 0)
            return all[0];
        if (!create)
            return null;
        try
        {
            return queries.factory(queries.generateName());
        }
        catch (F1Exception e)
        {
            logException(e);
            return null;
        }
    }

    /**
     * Makes a data set name from the given name that tells this source's data sets from those
     * of other sources: the source name, '_' and the name.
     */
    public String createQueryName(String name)
    {
        return (name == null || name.length() == 0) ? m_name : m_name + "_" + name;
    }

    /**
     * Tells whether one of the data sets of this source feeds the given data range.
     */
    public boolean isListening(DataRange dataRange)
    {
        DataQuery[] queries = getDataQueryCollection().get();
        for (int i = 0; i < queries.length; i++)
        {
            if (((DataQueryImpl) queries[i]).isListening(dataRange))
                return true;
        }
        return false;
    }

    public MediatedListenerList getListenerList()
    {
        return m_listeners;
    }

    public void addChangeListener(ListenerMediator mediator)
    {
        mediator.setSource(this);
    }

    public void removeChangeListener(ListenerMediator mediator)
    {
        if (mediator.getSource() == this)
            mediator.unregister();
    }

    /**
     * Marks the book modified.
     */
    public void setModified()
    {
        if (m_book != null)
            m_book.modified(false);
    }

    /**
     * Marks the book modified and tells the listeners the source changed.
     */
    protected void sourceModified()
    {
        setModified();
        fireSourceChangedEvent();
    }

    /**
     * Tells the SourceChangeListeners that the source changed; their failures are logged.
     */
    protected void fireSourceChangedEvent()
    {
        try
        {
            m_listeners.notifyAll(new EventObject(this));
        }
        catch (F1Exception e)
        {
            logException(e);
        }
    }

    /**
     * Logs the exception; returns true so that it can stand in an assert.
     */
    protected boolean logException(Exception e)
    {
        getLogger().logException(e);
        return true;
    }
}
