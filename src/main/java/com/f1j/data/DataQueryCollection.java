package com.f1j.data;

import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DataQueryImpl;
import com.f1j.data.source.SourceImpl;
import com.f1j.ss.BookImpl;
import com.f1j.ss.reports.ReportModel;
import com.f1j.util.F1Exception;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The data queries of one data source. The queries themselves are kept by the book's
 * DataQueryMasterCollection; this is the view of those that read from the source.
 */
public class DataQueryCollection
{
    private static Logger s_logger;

    private static Logger getLogger()
    {
        return s_logger == null ? (s_logger = new Logger()) : s_logger;
    }

    private final SourceImpl m_source;

    public DataQueryCollection(SourceImpl source)
    {
        m_source = source;
    }

    public SourceImpl getDataSource()
    {
        return m_source;
    }

    private DataQueryMasterCollection getMaster()
    {
        BookImpl book = m_source.getBook();
        return book.getDataQueryMasterCollection();
    }

    private List<DataQueryImpl> getQueries()
    {
        List<DataQueryImpl> queries = new ArrayList<DataQueryImpl>();
        for (Iterator<DataQuery> it = getMaster().iterator(); it.hasNext();)
        {
            DataQueryImpl query = (DataQueryImpl) it.next();
            if (query.getDataSource() == m_source)
                queries.add(query);
        }
        return queries;
    }

    /**
     * Makes a new query of this source under the given name.
     * @throws F1Exception if the name is invalid or taken
     */
    public DataQuery factory(String name) throws F1Exception
    {
        return getMaster().factory(m_source, name);
    }

    /**
     * Returns the query of this source with the given name (in any case), or null.
     */
    public DataQuery find(String name)
    {
        for (DataQueryImpl query : getQueries())
        {
            if (query.getName().equalsIgnoreCase(name))
                return query;
        }
        return null;
    }

    /**
     * Returns the queries of this source, in the order they were made.
     */
    public DataQuery[] get()
    {
        List<DataQueryImpl> queries = getQueries();
        return queries.toArray(new DataQuery[queries.size()]);
    }

    public String[] getNames()
    {
        List<DataQueryImpl> queries = getQueries();
        String[] names = new String[queries.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = queries.get(i).getName();
        return names;
    }

    public int getSize()
    {
        return getQueries().size();
    }

    /**
     * Removes the query from the book; a query of another source is left alone.
     */
    public void delete(DataQuery query)
    {
        if (query != null && query.getDataSource() == m_source)
            getMaster().delete((DataQueryImpl) query);
    }

    /**
     * Removes all the queries of this source from the book.
     */
    public void clear()
    {
        for (DataQueryImpl query : getQueries())
            getMaster().delete(query);
    }

    /**
     * Returns a query name that no data set of the book has.
     */
    public String generateName()
    {
        return getMaster().getNonDuplicateName(m_source.createQueryName(null), null);
    }

    /**
     * Tells whether a new query of the book can have the name.
     */
    public boolean isNameValid(String name)
    {
        try
        {
            return getMaster().isNameValid(name);
        }
        catch (F1Exception e)
        {
            return false;
        }
    }

    /**
     * Tells whether one of the queries of this source requires the report parameter.
     */
    public boolean isParameterRequired(String name)
    {
        for (DataQueryImpl query : getQueries())
        {
            if (query.isParameterRequired(name))
                return true;
        }
        return false;
    }

    /**
     * Tells whether one of the queries of this source uses the report parameter.
     */
    public boolean isParameterUsed(String name)
    {
        for (DataQueryImpl query : getQueries())
        {
            if (query.isParameterUsed(name))
                return true;
        }
        return false;
    }

    /**
     * Sets whether the queries of this source cache their results. While a report runs, the
     * report model also prepares each query for it, and a view of the book clears what a query
     * cached before, so that a refresh fetches anew what it shows; a query that fails is logged
     * and skipped.
     */
    public void setCaching(boolean caching)
    {
        ReportModel reportModel = m_source.getBook().getReportModel();
        for (DataQueryImpl query : getQueries())
        {
            query.setCaching(caching);
            if (reportModel.getReason().isUndefined())
                continue;
            try
            {
                reportModel.prepare(query, caching);
            }
            catch (Exception e)
            {
                getLogger().logException(e);
            }
        }
    }

    /**
     * Sets up the cache of each query of this source from the query's grant expression; a query
     * that fails is logged and skipped.
     */
    public void initCaching()
    {
        for (DataQueryImpl query : getQueries())
        {
            try
            {
                query.finishRead();
            }
            catch (F1Exception e)
            {
                getLogger().logException(e);
            }
        }
    }
}
