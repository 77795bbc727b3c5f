package com.f1j.data.source;

import com.f1j.data.query.DataQueryImpl;

/**
 * The refresh of one data set, as a refresh of a book's data runs it.
 */
public class DataSetRefreshJob
{
    private final DataQueryImpl m_query;

    public DataSetRefreshJob(DataQueryImpl query)
    {
        m_query = query;
    }

    public DataQueryImpl getQuery()
    {
        return m_query;
    }

    /**
     * Runs the data set's query and hands its results to the data set's listeners.
     */
    public void run() throws Exception
    {
        m_query.getRefreshable(null).refresh();
    }

    /**
     * Returns a line for the log: the data set and its source.
     */
    public String toString()
    {
        return "DataSet := " + m_query.getName() + " : Source := " + m_query.getDataSource().getName() + "\n";
    }
}
