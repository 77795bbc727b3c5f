package com.f1j.data.query;

import com.f1j.util.CanceledException;
import com.f1j.util.F1Exception;
import com.f1j.util.JobListener;
import com.f1j.util.JobPool;
import com.f1j.util.RunnableWithException;

import java.lang.reflect.UndeclaredThrowableException;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * Runs queries. A query started asynchronously runs on a thread of its own while the calling
 * thread waits for it; once it has run a while the job listener is told, so that the user can see
 * it and cancel it. Without a job listener, and for queries run synchronously, the query runs on
 * the calling thread.
 *
 * @see QueryPoolFactory
 */
public class QueryPool
{
    /**
     * Runs one query and is told how it ended: finish once it has run, or cancel when it was
     * cancelled, and then cleanup in every case.
     */
    public interface QueryCallback extends JobPool.Callback
    {
        void runQuery() throws Exception;
    }

    /**
     * A callback that does nothing but what its subclass overrides.
     */
    public static abstract class QueryAdapter implements QueryCallback
    {
        public void runQuery() throws Exception
        {
        }

        public void finish(Throwable mainThreadException) throws Exception
        {
        }

        public void cancel(Throwable mainThreadException) throws Exception
        {
        }

        public void cleanup(Throwable mainThreadException) throws Exception
        {
        }
    }

    /**
     * Something that can be refreshed, such as a query.
     */
    public interface Refreshable
    {
        void refresh() throws Exception;
    }

    /** how long a query runs before the job listener is told, in milliseconds */
    private static final int kShowDelay = 1000;

    private JobListener m_listener;
    /** the callbacks of the queries running now */
    private final Set<QueryCallback> m_running = new HashSet<QueryCallback>();

    QueryPool(JobListener listener)
    {
        m_listener = listener;
    }

    void setListener(JobListener listener)
    {
        m_listener = listener;
    }

    /**
     * Cancels the queries running now.
     */
    public void cancel()
    {
        final QueryCallback[] running;
        synchronized (m_running)
        {
            running = m_running.toArray(new QueryCallback[m_running.size()]);
        }
        for (int i = 0; i < running.length; i++)
        {
            try
            {
                running[i].cancel(new CanceledException());
            }
            catch (Exception e)
            {
                assert com.obvivio.util.Debug.logException(e);
            }
        }
    }

    private void started(QueryCallback callback)
    {
        synchronized (m_running)
        {
            m_running.add(callback);
        }
    }

    private void ended(QueryCallback callback)
    {
        synchronized (m_running)
        {
            m_running.remove(callback);
        }
    }

    /**
     * Runs the query, on a thread of its own when async is set, and waits for it. A failure other
     * than an F1Exception, an SQLException or an unchecked one is thrown as an F1Exception.
     */
    public void run(DataQueryImpl query, QueryCallback callback, boolean async) throws F1Exception, SQLException
    {
        try
        {
            if (async)
                startQuery(query, callback);
            else
                runQuery(query, callback);
        }
        catch (F1Exception | SQLException | RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new F1Exception((short) 76, e);
        }
    }

    /**
     * Runs the query on a thread of its own and waits for it to end. A failure of the query is
     * handed to the callback and then thrown here.
     */
    public void startQuery(DataQueryImpl query, final QueryCallback callback) throws Exception
    {
        if (m_listener == null)
        {
            runQuery(query, callback);
            return;
        }
        final Throwable[] failure = new Throwable[1];
        final JobPool pool = new JobPool(1, kShowDelay);
        pool.setListener(m_listener);
        pool.open();
        started(callback);
        try
        {
            pool.startJob(new RunnableWithException()
                          {
                              public void run() throws Exception
                              {
                                  try
                                  {
                                      callback.runQuery();
                                  }
                                  catch (Throwable t)
                                  {
                                      failure[0] = t;
                                      throw t instanceof Exception ? (Exception)t : new UndeclaredThrowableException(t);
                                  }
                              }
                          },
                          callback);
        }
        finally
        {
            ended(callback);
            pool.close();
        }
        rethrow(failure[0]);
    }

    /**
     * Runs the query on the calling thread. A failure of the query is handed to the callback and
     * then thrown here.
     */
    public void runQuery(DataQueryImpl query, QueryCallback callback) throws Exception
    {
        Throwable failure = null;
        started(callback);
        try
        {
            callback.runQuery();
        }
        catch (Throwable t)
        {
            failure = t;
        }
        finally
        {
            ended(callback);
        }
        try
        {
            callback.finish(failure);
        }
        finally
        {
            callback.cleanup(failure);
        }
        rethrow(failure);
    }

    private static void rethrow(Throwable failure) throws Exception
    {
        if (failure instanceof Exception)
            throw (Exception)failure;
        if (failure instanceof Error)
            throw (Error)failure;
        if (failure != null)
            throw new UndeclaredThrowableException(failure);
    }
}
