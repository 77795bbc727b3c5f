package com.f1j.data.source;

import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DataQueryImpl;
import com.f1j.data.query.JdbcQuery;
import com.f1j.data.query.cache.DataCache;
import com.f1j.ss.BookImpl;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.data.query.cache.JdbcDatabase;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * The data source of a book's data set cache: a JDBC source whose connection is the one of the
 * cache database, where the data of the book's other data sets is kept. Its queries (data set
 * cache queries) read from those data sets by name.
 */
public class DataSetCache extends JDBC
{
    /** the connection to the cache database, kept while it stays valid */
    private JdbcDatabase.Connection m_cacheConnection;

    public DataSetCache(BookImpl book)
    {
        super(book.getDataSourceCollectionImpl().getDataSetCacheName(), book);
    }

    /**
     * Used for deep copy.
     */
    protected DataSetCache(DataSetCache src, CopyInfo copyInfo)
    {
        super(src, copyInfo);
    }

    public Mutable sharedNewInstance(CopyInfo copyInfo)
    {
        return new DataSetCache(this, copyInfo);
    }

    public short getType()
    {
        return 8;
    }

    private DataCache getDataCache()
    {
        return getBook().getDataSourceCollectionImpl().getDataCache();
    }

    /**
     * Returns the connection to the cache database; a connection no longer valid for the cache
     * is replaced.
     */
    public synchronized Connection establishConnection() throws SQLException
    {
        m_cacheConnection = getDataCache().getJdbcConnection(m_cacheConnection);
        return m_cacheConnection == null ? null : m_cacheConnection.getOpenConnection();
    }

    /**
     * Gives the cache database's connection back to the cache.
     */
    public void releaseConnection()
    {
        if (m_cacheConnection != null)
        {
            try
            {
                getDataCache().close(m_cacheConnection);
            }
            catch (SQLException e)
            {
                logException(e);
            }
            m_cacheConnection = null;
        }
    }

    /**
     * Returns the names of the queries of this source that read from the named data set.
     */
    public Collection<String> getAllReferencingQueries(String queryName)
    {
        Collection<String> names = new ArrayList<String>();
        DataQuery[] queries = getDataQueryCollection().get();
        for (int i = 0; i < queries.length; i++)
        {
            for (Iterator<String> it = ((DataQueryImpl) queries[i]).getReferencedQueryNames(); it.hasNext();)
            {
                if (it.next().equalsIgnoreCase(queryName))
                {
                    names.add(queries[i].getName());
                    break;
                }
            }
        }
        return names;
    }

    /**
     * A data set was renamed: the queries of this source that read from it follow the new name.
     */
    public void sourceDatasetRenamed(String oldName, String newName)
    {
        DataQuery[] queries = getDataQueryCollection().get();
        for (int i = 0; i < queries.length; i++)
            ((JdbcQuery) queries[i]).sourceDataSetRenamed(oldName, newName);
    }
}
