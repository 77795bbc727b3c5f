package com.f1j.data;

import com.f1j.data.query.Alias;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DataQueryImpl;
import com.f1j.data.query.FileQueryImpl;
import com.f1j.data.query.JdbcQuery;
import com.f1j.data.query.Oda3DataSet;
import com.f1j.data.query.OdaDataSet;
import com.f1j.data.source.DOM;
import com.f1j.data.source.File;
import com.f1j.data.source.InputStream;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.Oda3Source;
import com.f1j.data.source.OdaConnection;
import com.f1j.data.source.SourceImpl;
import com.f1j.ss.BookImpl;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.DuplicateNameException;
import com.f1j.util.EventSource;
import com.f1j.util.F1Exception;
import com.f1j.util.Helpers;
import com.f1j.util.IndexArray;
import com.f1j.util.MediatedListenerList;
import com.f1j.util.Mutable;
import com.f1j.util.NameSpace;
import com.f1j.util.SharedConst;
import com.f1j.util.SharedObj;
import com.f1j.util.UnsupportedFeatureException;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

/**
 * All the data queries of a book, whatever their source, and the name space their names and
 * the names of their aliases live in. The DataQueryCollection of a source is the view of the
 * queries of that source.
 */
public class DataQueryMasterCollection extends SharedObj implements EventSource
{
    /**
     * Is told when a data set (a query or an alias) is added to or removed from the book. The
     * data set is a SharedDataSet.
     */
    public interface DataSetCollectionListener extends EventListener
    {
        public void onDataSetAdded(EventObject e, Object dataSet);

        public void onDataSetRemoved(EventObject e, Object dataSet);
    }

    private final class DataSetListenerList extends MediatedListenerList
    {
        private boolean m_added;
        private Object m_dataSet;

        DataSetListenerList()
        {
            super(DataSetCollectionListener.class);
        }

        void fire(boolean added, Object dataSet)
        {
            m_added = added;
            m_dataSet = dataSet;
            try
            {
                notifyAll(new EventObject(DataQueryMasterCollection.this));
            }
            catch (F1Exception e)
            {
                getLogger().logException(e);
            }
            finally
            {
                m_dataSet = null;
            }
        }

        @Override
        protected void notifyListener(EventListener listener, EventObject event)
        {
            if (m_added)
                ((DataSetCollectionListener) listener).onDataSetAdded(event, m_dataSet);
            else
                ((DataSetCollectionListener) listener).onDataSetRemoved(event, m_dataSet);
        }
    }

    private static Logger s_logger;

    private static Logger getLogger()
    {
        return s_logger == null ? (s_logger = new Logger()) : s_logger;
    }

    private BookImpl m_book;
    private final NameSpace m_queryNameSpace;
    private final IndexArray m_queries = new IndexArray(DataQueryImpl.class);
    private final DataSetListenerList m_listeners = new DataSetListenerList();

    public DataQueryMasterCollection(BookImpl book)
    {
        m_book = book;
        m_queryNameSpace = new NameSpace(book.getGroup());
    }

    protected DataQueryMasterCollection(DataQueryMasterCollection src, CopyInfo copyInfo)
    {
        super(src, copyInfo);
        m_book = Helpers.getDstCopy(src.m_book, copyInfo);
        m_queryNameSpace = new NameSpace(m_book.getGroup());
    }

    protected Mutable sharedNewInstance(CopyInfo copyInfo)
    {
        return new DataQueryMasterCollection(this, copyInfo);
    }

    protected void onSetDstCopy(SharedConst src, CopyInfo copyInfo, boolean undoing)
    {
        m_queries.setDstCopy(((DataQueryMasterCollection) src).m_queries, copyInfo);
    }

    /**
     * The names are copied before the queries, which take the copies of their names. A query
     * copied onto the one at its index keeps that one's name, which is thus its name's copy.
     */
    protected void sharedCopy(Const src, CopyInfo copyInfo)
    {
        DataQueryMasterCollection other = (DataQueryMasterCollection) src;
        for (int i = Math.min(m_queries.getSize(), other.m_queries.getSize()); i-- > 0; )
            ((DataQueryImpl) other.m_queries.getObject(i)).getShareableName()
                .setDstCopy(((DataQueryImpl) m_queries.getObject(i)).getShareableName(), copyInfo);
        m_queryNameSpace.copy(other.m_queryNameSpace, copyInfo);
        m_queries.copy(other.m_queries, copyInfo);
        super.sharedCopy(src, copyInfo);
    }

    protected void sharedDispose()
    {
        super.sharedDispose();
        m_queries.dispose();
    }

    /**
     * Removes all the queries.
     */
    public void clear()
    {
        DataQueryImpl[] queries = getQueries();
        for (int i = 0; i < queries.length; i++)
            delete(queries[i]);
    }

    public void shrink()
    {
        m_queries.shrink();
    }

    public MediatedListenerList getListenerList()
    {
        return m_listeners;
    }

    public void fireDataSetAdded(Object dataSet)
    {
        m_listeners.fire(true, dataSet);
    }

    public void fireDataSetRemoved(Object dataSet)
    {
        m_listeners.fire(false, dataSet);
    }

    public NameSpace getQueryNameSpace()
    {
        return m_queryNameSpace;
    }

    /**
     * Rejects names with leading or trailing white space, and empty names.
     * @throws InvalidNameException (eDataSetNameInvalid) if the name is not valid
     */
    public static void validateName(String name) throws F1Exception
    {
        if (name == null || name.length() == 0 || !name.equals(name.trim()))
            throw new InvalidNameException(InvalidNameException.eDataSetNameInvalid);
    }

    /**
     * Checks that a new data set can have the name.
     * @return true
     * @throws F1Exception if the name is not valid or another data set has it
     */
    public boolean isNameValid(String name) throws F1Exception
    {
        validateName(name);
        if (m_queryNameSpace.find(name) != null)
            throw new DuplicateNameException();
        return true;
    }

    /**
     * Returns the name if no data set but the given query (which may be null) has it, else the
     * name followed by the first number that no data set has.
     */
    public String getNonDuplicateName(String name, DataQuery query)
    {
        String candidate = name;
        for (int n = 1; ; n++)
        {
            NameSpace.Name found = m_queryNameSpace.find(candidate);
            if (found == null || (query != null && query.getName().equalsIgnoreCase(candidate)))
                return candidate;
            candidate = name + n;
        }
    }

    /**
     * Makes a new query of the source under the name.
     * @throws F1Exception if the name is invalid or another data set has it
     */
    public DataQuery factory(SourceImpl source, String name) throws F1Exception
    {
        isNameValid(name);
        NameSpace.Name queryName = m_queryNameSpace.add(name);
        try
        {
            return add(source, queryName);
        }
        catch (F1Exception e)
        {
            m_queryNameSpace.remove(queryName);
            throw e;
        }
    }

    /**
     * Makes a new query of the source under a name that is in the name space already, such as
     * one read from a file.
     */
    public DataQuery factory(SourceImpl source, NameSpace.Name name) throws F1Exception
    {
        validateName(name.getName());
        if (find(name) != null)
            throw new DuplicateNameException();
        return add(source, name);
    }

    private DataQueryImpl add(SourceImpl source, NameSpace.Name name) throws F1Exception
    {
        DataQueryImpl query;
        if (source instanceof JDBC)
            query = new JdbcQuery(name, (JDBC) source, m_book);
        else if (source instanceof OdaConnection)
            query = new OdaDataSet(name, (OdaConnection) source, m_book);
        else if (source instanceof Oda3Source)
            query = new Oda3DataSet(name, (Oda3Source) source, m_book);
        else if (source instanceof File || source instanceof InputStream || source instanceof DOM)
            query = new FileQueryImpl(name, source, m_book);
        else
            throw new UnsupportedFeatureException();
        m_queries.add(query);
        source.setModified();
        fireDataSetAdded(query);
        return query;
    }

    /**
     * Removes the query, and its aliases, from the book.
     */
    public void delete(DataQueryImpl query)
    {
        if (m_queries.find(query) < 0)
            return;
        for (int i = query.getAliasCount() - 1; i >= 0; i--)
            fireDataSetRemoved(query.getAlias(i));
        query.beforeRemove();
        m_queries.remove(query);
        fireDataSetRemoved(query);
        query.getDataSourceImpl().setModified();
    }

    private DataQueryImpl[] getQueries()
    {
        DataQueryImpl[] queries = new DataQueryImpl[m_queries.getSize()];
        for (int i = 0; i < queries.length; i++)
            queries[i] = (DataQueryImpl) m_queries.getObject(i);
        return queries;
    }

    public boolean isEmpty()
    {
        return m_queries.isEmpty();
    }

    /**
     * Returns the queries of the book, in the order they were made.
     */
    public Iterator<DataQuery> iterator()
    {
        return iterator(false);
    }

    /**
     * Returns the queries of the book; with externalOnly, only those not of the data set cache.
     */
    public Iterator<DataQuery> iterator(boolean externalOnly)
    {
        List<DataQuery> queries = new ArrayList<DataQuery>();
        DataQueryImpl.ExternalQuerySelector external = new DataQueryImpl.ExternalQuerySelector();
        DataQueryImpl[] all = getQueries();
        for (int i = 0; i < all.length; i++)
        {
            if (!externalOnly || external.select(all[i]))
                queries.add(all[i]);
        }
        return queries.iterator();
    }

    /**
     * Returns all the data sets of the book: each query followed by its aliases.
     */
    public Iterator<DataSet> getAllDataSets()
    {
        List<DataSet> dataSets = new ArrayList<DataSet>();
        DataQueryImpl[] all = getQueries();
        for (int i = 0; i < all.length; i++)
        {
            dataSets.add(all[i]);
            for (int j = 0; j < all[i].getAliasCount(); j++)
                dataSets.add(all[i].getAlias(j));
        }
        return dataSets.iterator();
    }

    /**
     * Returns the query with the name (in any case), or null; an alias name finds nothing.
     */
    public DataQuery find(String name)
    {
        return find(name, false);
    }

    /**
     * Returns the query with the name (in any case), or null; with resolveAlias, an alias name
     * finds the query the alias refers to.
     */
    public DataQuery find(String name, boolean resolveAlias)
    {
        NameSpace.Name found = m_queryNameSpace.find(name);
        if (found == null)
            return null;
        if (found.getOriginal() != null)
        {
            if (!resolveAlias)
                return null;
            found = found.getOriginal();
        }
        return find(found);
    }

    /**
     * Returns the query whose name object is the given one, or null.
     */
    public DataQueryImpl find(NameSpace.Name name)
    {
        DataQueryImpl[] all = getQueries();
        for (int i = 0; i < all.length; i++)
        {
            if (all[i].getShareableName() == name)
                return all[i];
        }
        return null;
    }

    /**
     * Returns the data set, a query or an alias, of the name, or null.
     */
    public DataSet findDataSet(NameSpace.Name name)
    {
        return findDataSet(name.getLastKnownName());
    }

    /**
     * Returns the data set, a query or an alias, with the name (in any case), or null.
     */
    public DataSet findDataSet(String name)
    {
        NameSpace.Name found = m_queryNameSpace.find(name);
        if (found == null)
            return null;
        if (found.getOriginal() == null)
            return find(found);
        DataQueryImpl query = find(found.getOriginal());
        return query == null ? null : query.findAlias(name);
    }

    /**
     * Returns the query of the data set: the data set itself when it is a query, the query it
     * refers to when it is an alias; null for null.
     */
    public DataQuery getDataQuery(DataSet dataSet)
    {
        if (dataSet == null)
            return null;
        if (dataSet instanceof Alias)
            return find(((Alias) dataSet).getQuery());
        return find(dataSet.getName());
    }

    /**
     * Tells whether a data set, a query or an alias, has the name.
     */
    public boolean exists(String name)
    {
        return m_queryNameSpace.find(name) != null;
    }

    /**
     * Finishes reading each query once the whole book was read.
     */
    public void finishRead() throws F1Exception
    {
        DataQueryImpl[] all = getQueries();
        for (int i = 0; i < all.length; i++)
            all[i].finishRead();
    }

    /**
     * Tells whether the cache of some query holds data.
     */
    public boolean hasCachedData() throws Exception
    {
        DataQueryImpl[] all = getQueries();
        for (int i = 0; i < all.length; i++)
        {
            if (all[i].getCache().isCacheFilled())
                return true;
        }
        return false;
    }

    /**
     * Writes the cache of each query.
     */
    public void writeQueryCacheInfo() throws Exception
    {
        DataQueryImpl[] all = getQueries();
        for (int i = 0; i < all.length; i++)
            all[i].writeQueryCache();
    }
}
