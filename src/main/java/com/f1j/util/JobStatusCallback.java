package com.f1j.util;

/**
 * Lets the one who follows a job stop it.
 */
public interface JobStatusCallback
{
    /**
     * Cancels the job.
     */
    void cancel() throws Exception;
}
