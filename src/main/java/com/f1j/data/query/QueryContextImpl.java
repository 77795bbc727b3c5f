package com.f1j.data.query;

import com.f1j.data.query.cache.RowCache;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The query context of one run of a query. It collects the result listeners and, once bound,
 * hands them the result: listeners to text or a DOM are told when it is set; the first listener
 * to rows in the query's own order gets each row as it is read; the other row listeners, one
 * after another, and the rowset listeners are handed the rows once they have all been read.
 */
class QueryContextImpl implements QueryContext
{
    private final DataQueryCache m_cache;
    private final boolean m_notifyResultListeners;
    private final ArrayList<Binding> m_bindings = new ArrayList<Binding>();
    private final ArrayList<SortingModelInfo> m_sortingInfos = new ArrayList<SortingModelInfo>();

    QueryContextImpl(DataQueryCache cache, boolean notifyResultListeners)
    {
        m_cache = cache;
        m_notifyResultListeners = notifyResultListeners;
    }

    public void addResultListener(ResultListener listener) throws UnsupportedListenerException
    {
        addResultListener(listener, null, false);
    }

    public void addResultListener(ResultListener listener, SortingModelInfo sortingInfo) throws UnsupportedListenerException
    {
        addResultListener(listener, sortingInfo, false);
    }

    public void addResultListener(ResultListener listener, SortingModelInfo sortingInfo, boolean mainRowset)
        throws UnsupportedListenerException
    {
        if (!isResultListenerSupported(listener))
            throw new UnsupportedListenerException();
        final Binding binding = new Binding(listener, sortingInfo);
        // Listeners to the main rowset come before the others.
        if (mainRowset)
            m_bindings.add(0, binding);
        else
            m_bindings.add(binding);
        if (sortingInfo != null)
            m_sortingInfos.add(sortingInfo);
    }

    public boolean isResultListenerSupported(ResultListener listener)
    {
        if (listener instanceof RowListener || listener instanceof RowsetListener)
            return m_cache.isResultTypeSupported(ResultTypeInfo.getRowSourceTypeInfo());
        if (listener instanceof TextListener)
            return m_cache.isResultTypeSupported(ResultTypeInfo.getTextSourceTypeInfo());
        if (listener instanceof DomListener)
            return m_cache.isResultTypeSupported(ResultTypeInfo.getDomSourceTypeInfo());
        return false;
    }

    public void addSortingModelInfos(Iterator<SortingModelInfo> sortingInfos)
    {
        while (sortingInfos.hasNext())
            m_sortingInfos.add(sortingInfos.next());
    }

    public boolean isNotifyResultListeners()
    {
        return m_notifyResultListeners;
    }

    /**
     * Makes the caches for the orders asked for and binds the listeners to the handlers of the
     * query's result, for this run of the query only.
     */
    void bindHandlers(Group group) throws F1Exception, SQLException
    {
        m_cache.validate(m_sortingInfos.iterator());
        final SortingModelInfo primary = m_cache.getSortingModelInfo();
        final Run run = new Run(m_cache.getCurrentProxy(), m_cache.getRowResultProxy());
        for (int i = 0; i < m_bindings.size(); i++)
        {
            final Binding binding = m_bindings.get(i);
            final ResultListener listener = binding.m_listener;
            if (listener instanceof TextListener)
                run.m_textListeners.add((TextListener)listener);
            else if (listener instanceof DomListener)
                run.m_domListeners.add((DomListener)listener);
            else if (listener instanceof RowListener && run.m_rowListeners.isEmpty()
                     && (binding.m_sortingInfo == null || binding.m_sortingInfo.equals(primary)))
                run.m_rowListeners.add((RowListener)listener);
            else
                run.m_afterRows.add(binding);
        }
        run.bind();
    }

    private static class Binding
    {
        final ResultListener m_listener;
        final SortingModelInfo m_sortingInfo;

        Binding(ResultListener listener, SortingModelInfo sortingInfo)
        {
            m_listener = listener;
            m_sortingInfo = sortingInfo;
        }
    }

    /**
     * Hands one run's result to the listeners, and then lets go of the handlers. Rows in the
     * query's own order are handed on to one listener as they are read. Once all rows are read,
     * and so every cache is filled, each other row listener in turn is handed the rows of its
     * cache and each rowset listener the rowset of its cache, so no two runs through the rows
     * interleave (a report range holds the calc engine's one resolve session through its run).
     */
    private class Run implements RowListener, TextListener, DomListener
    {
        /** takes the text or the DOM */
        private final QueryCacheImpl m_proxy;
        /** takes the rows, into the caches that findCache searches */
        private final QueryCacheImpl m_rowProxy;
        final ArrayList<RowListener> m_rowListeners = new ArrayList<RowListener>();
        final ArrayList<Binding> m_afterRows = new ArrayList<Binding>();
        final ArrayList<TextListener> m_textListeners = new ArrayList<TextListener>();
        final ArrayList<DomListener> m_domListeners = new ArrayList<DomListener>();

        Run(QueryCacheImpl proxy, QueryCacheImpl rowProxy)
        {
            m_proxy = proxy;
            m_rowProxy = rowProxy;
        }

        void bind()
        {
            if (!m_rowListeners.isEmpty() || !m_afterRows.isEmpty())
                m_rowProxy.getRowHandler().addListener((RowListener)this);
            if (!m_textListeners.isEmpty())
                m_proxy.getTextHandler().addListener((TextListener)this);
            if (!m_domListeners.isEmpty())
                m_proxy.getDomHandler().addListener((DomListener)this);
        }

        public void onRow(Row row) throws F1Exception
        {
            for (int i = 0; i < m_rowListeners.size(); i++)
                m_rowListeners.get(i).onRow(row);
        }

        public void onEnd() throws F1Exception
        {
            m_rowProxy.getRowHandler().removeListener((RowListener)this);
            for (int i = 0; i < m_rowListeners.size(); i++)
                m_rowListeners.get(i).onEnd();
            try
            {
                for (int i = 0; i < m_afterRows.size(); i++)
                {
                    final Binding binding = m_afterRows.get(i);
                    final RowCache cache = (RowCache)m_cache.findCache(binding.m_sortingInfo);
                    if (binding.m_listener instanceof RowsetListener)
                    {
                        final RowsetHandler handler = cache.getRowsetHandler();
                        handler.addListener((RowsetListener)binding.m_listener);
                        handler.notifyListeners();
                    }
                    else
                    {
                        final RowHandler handler = cache.getRowHandler();
                        handler.addListener((RowListener)binding.m_listener);
                        handler.iterate();
                    }
                }
            }
            catch (F1Exception e)
            {
                throw e;
            }
            catch (Exception e)
            {
                throw new F1Exception(e);
            }
        }

        public void onText(TextSource textSource) throws F1Exception
        {
            m_proxy.getTextHandler().removeListener(this);
            for (int i = 0; i < m_textListeners.size(); i++)
                m_textListeners.get(i).onText(textSource);
        }

        public void onDom(DomSource domSource)
        {
            m_proxy.getDomHandler().removeListener(this);
            for (int i = 0; i < m_domListeners.size(); i++)
                m_domListeners.get(i).onDom(domSource);
        }
    }
}
