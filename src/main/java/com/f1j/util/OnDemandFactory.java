package com.f1j.util;

/**
 * Makes a shared object the first time it is asked for, and hands back the same one afterwards.
 * Copying the factory copies the object, if it was made.
 */
public abstract class OnDemandFactory extends CopyableImpl<OnDemandFactory>
{
    private SharedWithClient m_object;

    /**
     * Makes the object.
     */
    protected abstract SharedWithClient createObject();

    /**
     * The client that borrows the object, such as the sheet of a drawing, or null. When the
     * factory is copied, the object is copied along with its client.
     */
    protected SharedConst getFactoryBorrowingClient()
    {
        return null;
    }

    /**
     * Returns the object, making it if it is not there yet.
     */
    public SharedWithClient getObject()
    {
        if (m_object == null)
            m_object = createObject();
        return m_object;
    }

    /**
     * Returns the object, or null if it was not made.
     */
    public SharedWithClient getObjectIfThere()
    {
        return m_object;
    }

    public boolean hasObject()
    {
        return m_object != null;
    }

    public void setObject(SharedWithClient object)
    {
        m_object = object;
    }

    /**
     * Forgets the object.
     */
    @Override
    public void clear()
    {
        m_object = null;
    }

    /**
     * Disposes of the object and forgets it.
     */
    public void deepClear()
    {
        if (m_object != null)
            m_object.dispose();
        m_object = null;
    }

    /**
     * Takes the copy of src's object: the one made for this copy already, the copy made for the
     * copy of its borrowing client, or a new clone.
     */
    @Override
    public void copy(OnDemandFactory src, CopyInfo info)
    {
        SharedWithClient object = src.m_object;
        SharedConst client = src.getFactoryBorrowingClient();
        if (object == null)
            m_object = null;
        else if (client != null)
            m_object = (SharedWithClient) object.makeDstCopyForClient(client, info);
        else if (object.hasDstCopy(info))
            m_object = (SharedWithClient) object.getDstCopy(info);
        else
            m_object = (SharedWithClient) object.clone(info);
    }
}
