package com.f1j.util;

import java.util.concurrent.Semaphore;

/**
 * Runs jobs on threads of their own, at most a given number at once, and waits for each. A job
 * that runs longer than the given delay is reported to the listener, which may show it to the
 * user and let the user cancel it.
 */
public class JobPool
{
    /**
     * Told how a job of the pool ended. Each method gets the failure of the job, or null.
     */
    public interface Callback
    {
        /**
         * Called when the job has run to its end.
         */
        void finish(Throwable e) throws Exception;

        /**
         * Called instead of finish when the job was cancelled.
         */
        void cancel(Throwable e) throws Exception;

        /**
         * Called last, however the job ended.
         */
        void cleanup(Throwable e) throws Exception;
    }

    /** how long an ended job waits for the listener to have shown it, in milliseconds */
    private static final long kShowWait = 500;

    private final int m_nThreads;
    private final long m_nDelay;
    private JobListener m_listener;
    private Semaphore m_slots;

    /**
     * A pool that runs at most nThreads jobs at once and reports a job to its listener once it
     * has run for nDelay milliseconds.
     */
    public JobPool(int nThreads, int nDelay)
    {
        m_nThreads = nThreads;
        m_nDelay = nDelay;
    }

    public void setListener(JobListener listener)
    {
        m_listener = listener;
    }

    /**
     * Makes the pool ready to take jobs.
     */
    public void open()
    {
        m_slots = new Semaphore(m_nThreads);
    }

    /**
     * Ends the pool, waiting for the jobs still running.
     */
    public void close() throws InterruptedException
    {
        if (m_slots != null)
        {
            m_slots.acquire(m_nThreads);
            m_slots.release(m_nThreads);
            m_slots = null;
        }
    }

    /**
     * Runs the job and waits for it to end. The callback is told how it ended.
     */
    public void startJob(RunnableWithException job, Callback callback) throws InterruptedException
    {
        if (m_slots == null)
            throw new IllegalStateException();
        m_slots.acquire();
        Job j = new Job(job, callback, m_listener);
        Thread thread = new Thread(j, "JobPool");
        j.m_thread = thread;
        thread.start();
        thread.join(m_nDelay);
        if (thread.isAlive() && j.m_listener != null)
        {
            j.markStarted();
            j.m_listener.onJobStarted(j);
        }
        thread.join();
    }

    /**
     * A job with its callback; it is also the handle the listener cancels it by.
     */
    private final class Job implements Runnable, JobStatusCallback
    {
        private final RunnableWithException m_job;
        private final Callback m_callback;
        private final JobListener m_listener;
        private Thread m_thread;
        private boolean m_bStarted;
        private volatile boolean m_bCancelled;

        Job(RunnableWithException job, Callback callback, JobListener listener)
        {
            m_job = job;
            m_callback = callback;
            m_listener = listener;
        }

        synchronized void markStarted()
        {
            m_bStarted = true;
        }

        synchronized boolean isStarted()
        {
            return m_bStarted;
        }

        public void cancel() throws Exception
        {
            m_bCancelled = true;
            m_thread.interrupt();
        }

        public void run()
        {
            Throwable failure = null;
            try
            {
                try
                {
                    m_job.run();
                }
                catch (Throwable t)
                {
                    failure = t;
                }
                try
                {
                    if (m_bCancelled)
                        m_callback.cancel(new CanceledException());
                    else
                        m_callback.finish(failure);
                }
                finally
                {
                    m_callback.cleanup(failure);
                }
            }
            catch (Throwable t)
            {
                assert Debug.logException(t);
            }
            finally
            {
                m_slots.release();
                if (isStarted())
                {
                    // Let the listener finish showing the job before it is told that it ended.
                    synchronized (m_listener)
                    {
                        try
                        {
                            m_listener.wait(kShowWait);
                        }
                        catch (InterruptedException e)
                        {
                            // ends the wait
                        }
                    }
                    m_listener.onJobEnded();
                }
            }
        }
    }
}
