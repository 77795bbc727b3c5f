package com.f1j.util;

/**
 * An object whose use is guarded by a lock. Every getLock is matched by one releaseLock, usually
 * in a finally block.
 */
public interface Lockable
{
    /**
     * Waits for the lock and takes it.
     */
    void getLock();

    /**
     * Gives the lock back.
     */
    void releaseLock();
}
