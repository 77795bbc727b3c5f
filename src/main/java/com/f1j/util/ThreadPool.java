package com.f1j.util;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A pool of background threads that run jobs handed to invokeLater: at least nMinThreads are
 * kept, and a new one is started for a job when all are busy, up to nMaxThreads. Killed threads
 * are started again by the next job.
 */
public class ThreadPool
{
    /** seconds an idle thread above the minimum waits for a job before it ends */
    private static final long kKeepAlive = 60;

    private final int m_nMinThreads;
    private final int m_nMaxThreads;
    private ThreadPoolExecutor m_executor;

    public ThreadPool(int nMinThreads, int nMaxThreads)
    {
        m_nMinThreads = nMinThreads;
        m_nMaxThreads = nMaxThreads;
    }

    /**
     * Runs the job on a thread of the pool. When every thread is busy and no more may be
     * started, the job runs on the calling thread.
     */
    public synchronized void invokeLater(Runnable job)
    {
        if (m_executor == null)
        {
            m_executor = new ThreadPoolExecutor(m_nMinThreads, m_nMaxThreads, kKeepAlive, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), new ThreadFactory()
                {
                    public Thread newThread(Runnable r)
                    {
                        Thread thread = new Thread(r, "ThreadPool");
                        thread.setDaemon(true);
                        return thread;
                    }
                }, new ThreadPoolExecutor.CallerRunsPolicy());
        }
        m_executor.execute(job);
    }

    /**
     * Stops the threads, interrupting the jobs that run on them.
     */
    public synchronized void killThreads()
    {
        if (m_executor != null)
        {
            m_executor.shutdownNow();
            m_executor = null;
        }
    }
}
