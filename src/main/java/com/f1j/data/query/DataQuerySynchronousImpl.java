package com.f1j.data.query;

import com.f1j.data.adapter.Adapter;
import com.f1j.data.source.Source;
import com.f1j.ss.BookImpl;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.NameSpace;

/**
 * A data query whose refresh runs on the calling thread: the query is run by finishRefresh,
 * between the events that tell the query's listeners it is opened.
 */
public abstract class DataQuerySynchronousImpl extends DataQueryImpl
{
    protected DataQuerySynchronousImpl(NameSpace.Name name, Source source, BookImpl book) throws F1Exception
    {
        super(name, source, book);
    }

    protected DataQuerySynchronousImpl(DataQuerySynchronousImpl src, CopyInfo copyInfo)
    {
        super(src, copyInfo);
    }

    protected void refresh(final Adapter adapter) throws Exception
    {
        refresh(false, new QueryPool.QueryAdapter()
                {
                    public void runQuery() throws Exception
                    {
                        finishRefresh(adapter);
                    }
                });
    }

    /**
     * Runs the query and hands its result to the cache.
     */
    public abstract void finishRefresh(Adapter adapter) throws Exception;
}
