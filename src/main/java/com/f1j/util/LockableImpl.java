package com.f1j.util;

/**
 * Base of an implementation object that belongs to a group and uses the group's lock. The API
 * object handed to callers extends LockableImpl.API.
 */
public abstract class LockableImpl
{
    /** the group whose lock guards this object */
    private final Group m_group;

    /**
     * Constructs the object for the given group.
     */
    protected LockableImpl(Group group)
    {
        m_group = group;
    }

    /**
     * Returns the group this object belongs to.
     */
    public Group getGroup()
    {
        return m_group;
    }

    /**
     * Takes the group's lock.
     */
    public void getLock()
    {
        m_group.getLock();
    }

    /**
     * Gives the group's lock back.
     */
    public void releaseLock()
    {
        m_group.releaseLock();
    }

    /**
     * Base of the API object. Its lock is the lock of the implementation's group.
     */
    protected abstract class API implements Lockable
    {
        public void getLock()
        {
            LockableImpl.this.getLock();
        }

        public void releaseLock()
        {
            LockableImpl.this.releaseLock();
        }
    }
}
