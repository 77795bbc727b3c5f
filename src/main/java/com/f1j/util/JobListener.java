package com.f1j.util;

/**
 * Follows a job that runs in the background, for instance to show its progress to the user.
 */
public interface JobListener
{
    /**
     * Told when the job has run long enough to be shown. The callback lets the listener cancel
     * the job.
     */
    void onJobStarted(JobStatusCallback callback);

    /**
     * Told when a job that was started has ended.
     */
    void onJobEnded();
}
