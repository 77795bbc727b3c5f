package com.f1j.data;

import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DataQueryImpl;
import com.f1j.data.source.DataSetRefreshJob;
import com.f1j.data.source.SourceImpl;
import com.f1j.ss.BookImpl;
import com.f1j.ss.reports.Report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Refreshes the data of a book: runs the queries whose data is used, a data range showing it
 * or a data set cache query reading it, source by source in the sources' refresh order and
 * query by query in the queries' refresh order. The data set cache's queries run last, as they
 * read what the others put in the cache. Queries refreshed only at view time run only while a
 * report is viewed. The refresh runs in a RefreshContext.
 */
class DataRefresh
{
    private static Logger s_logger;

    private static Logger getLogger()
    {
        return s_logger == null ? (s_logger = new Logger()) : s_logger;
    }

    private final BookImpl m_book;

    DataRefresh(BookImpl book)
    {
        m_book = book;
    }

    void refresh() throws Exception
    {
        Collection<DataSetRefreshJob> jobs = getJobs();
        Report.Reason reason = m_book.getReportModel().getReason();
        assert logJobs(reason, jobs);
        RefreshContext context = RefreshContext.begin();
        m_book.getLock();
        try
        {
            for (DataSetRefreshJob job : jobs)
                job.run();
        }
        finally
        {
            m_book.releaseLock();
            context.end();
        }
    }

    private boolean logJobs(Report.Reason reason, Collection<DataSetRefreshJob> jobs)
    {
        getLogger().log(m_book.getName(), reason, jobs);
        return true;
    }

    private Collection<DataSetRefreshJob> getJobs()
    {
        DataSourceCollectionImpl sources = m_book.getDataSourceCollectionImpl();
        SourceImpl dataSetCache = sources.hasDataSetCache() ? sources.getDataSetCacheDataSource() : null;
        boolean viewing = m_book.getReportModel().getReason().isViewingReport();
        List<DataSetRefreshJob> jobs = new ArrayList<DataSetRefreshJob>();
        SourceImpl[] ordered = sources.get();
        if (ordered != null)
        {
            for (int i = 0; i < ordered.length; i++)
            {
                if (ordered[i] != dataSetCache)
                    addJobs(ordered[i], viewing, jobs);
            }
        }
        if (dataSetCache != null)
            addJobs(dataSetCache, viewing, jobs);
        return jobs;
    }

    /**
     * Adds the jobs of the used queries of the source, by refresh index; queries without one
     * (-1) follow in the order they were made.
     */
    private void addJobs(SourceImpl source, boolean viewing, List<DataSetRefreshJob> jobs)
    {
        List<DataQueryImpl> queries = new ArrayList<DataQueryImpl>();
        DataQuery[] all = source.getDataQueryCollection().get();
        for (int i = 0; i < all.length; i++)
        {
            DataQueryImpl query = (DataQueryImpl) all[i];
            if ((query.hasListeners() || query.isReferenced()) && (viewing || !query.onlyRefreshedAtViewTime()))
                queries.add(query);
        }
        java.util.Collections.sort(queries, new java.util.Comparator<DataQueryImpl>()
        {
            public int compare(DataQueryImpl a, DataQueryImpl b)
            {
                int ia = a.getRefreshIndex() < 0 ? Integer.MAX_VALUE : a.getRefreshIndex();
                int ib = b.getRefreshIndex() < 0 ? Integer.MAX_VALUE : b.getRefreshIndex();
                return ia < ib ? -1 : (ia == ib ? 0 : 1);
            }
        });
        for (DataQueryImpl query : queries)
            jobs.add(new DataSetRefreshJob(query));
    }
}
