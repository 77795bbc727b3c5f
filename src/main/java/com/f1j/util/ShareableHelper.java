package com.f1j.util;

/**
 * Keeps the copy handle and the undo reference of a shareable object, and applies the rules of
 * ShareableHelperKit to it through a Callback that leads back to the object's hooks.
 */
public class ShareableHelper<T extends ShareableHelper<T>> extends CopyableImpl<T>
    implements ShareableHelperKit.AbstractShareableHelper
{
    /** the handle under which the CopyInfo of the copy in progress keeps this object's copy */
    private long m_hCopy = 0;

    /** for a copy saved for undo, the object it was saved from */
    private ShareableHelper m_undoRef = null;

    public ShareableHelper()
    {
    }

    protected ShareableHelper(ShareableHelper that, CopyInfo ci)
    {
        super(that, ci);
    }

    /**
     * Leads from the helper back to the hooks of the shareable object, S, whose copies are made
     * from sources of type C.
     */
    public interface Callback<S, C>
    {
        ShareableHelper getHelper(S shareable);

        void onSetDstCopy(S shareable, S dst, CopyInfo ci, boolean immediate);

        S sharedNewInstance(S shareable, CopyInfo ci);

        void sharedDispose(S shareable);

        void sharedCopy(C src, S shareable, CopyInfo ci);

        S makeDstCopy(S shareable, CopyInfo ci);

        boolean hasDstCopyOnDemand(S shareable, CopyInfo ci);

        ShareableConst getBorrowingClient(S shareable);

        void precopy(C src, S shareable, CopyInfo ci);
    }

    /**
     * Turns a Callback into the kit's callback, which also reaches this class's fields.
     */
    @SuppressWarnings("unchecked")
    private static final class Adapter
        extends ShareableHelperKit.AbstractCallback<ShareableHelper, ShareableHelper, ShareableHelper, ShareableHelper, ShareableHelper>
    {
        private final Callback m_callback;

        Adapter(Callback callback)
        {
            m_callback = callback;
        }

        @Override
        long getCopyHandle(ShareableHelper helper)
        {
            return helper.m_hCopy;
        }

        @Override
        void setCopyHandle(ShareableHelper helper, long h)
        {
            helper.m_hCopy = h;
        }

        @Override
        ShareableHelper getUndoRef(ShareableHelper helper)
        {
            return helper.m_undoRef;
        }

        @Override
        void setUndoRef(ShareableHelper helper, ShareableHelper undoRef)
        {
            helper.m_undoRef = undoRef;
        }

        @Override
        public ShareableHelper getHelper(ShareableHelper shareable)
        {
            return m_callback.getHelper(shareable);
        }

        @Override
        public void onSetDstCopy(ShareableHelper self, ShareableHelper dstCopy, CopyInfo ci, boolean immediate)
        {
            m_callback.onSetDstCopy(self, dstCopy, ci, immediate);
        }

        @Override
        public ShareableHelper getBorrowingClient(ShareableHelper self)
        {
            return (ShareableHelper) m_callback.getBorrowingClient(self);
        }

        @Override
        public ShareableHelper sharedNewInstance(ShareableHelper self, CopyInfo ci)
        {
            return (ShareableHelper) m_callback.sharedNewInstance(self, ci);
        }

        @Override
        public void sharedCopy(ShareableHelper src, ShareableHelper dst, CopyInfo ci)
        {
            m_callback.sharedCopy(src, dst, ci);
        }

        @Override
        public void sharedDispose(ShareableHelper self)
        {
            m_callback.sharedDispose(self);
        }

        @Override
        public void precopy(ShareableHelper src, ShareableHelper dst, CopyInfo ci)
        {
            m_callback.precopy(src, dst, ci);
        }

        @Override
        public boolean hasDstCopyOnDemand(ShareableHelper self, CopyInfo ci)
        {
            return m_callback.hasDstCopyOnDemand(self, ci);
        }

        @Override
        public ShareableHelper makeDstCopy(ShareableHelper self, CopyInfo ci)
        {
            return (ShareableHelper) m_callback.makeDstCopy(self, ci);
        }
    }

    /**
     * Gives back the storage the object does not use. There is none here.
     */
    public void shrink()
    {
    }

    /**
     * Compares the state this class keeps, which is none: the subclasses compare their own.
     */
    public int compare(T that, CollateInfo ci)
    {
        return 0;
    }

    protected final boolean hasDstCopy(ShareableHelper shareable, CopyInfo ci, Callback callback)
    {
        return ShareableHelperKit.hasDstCopy(this, shareable, ci, new Adapter(callback));
    }

    protected final ShareableHelper getDstCopy(ShareableHelper shareable, CopyInfo ci, Callback callback)
    {
        return ShareableHelperKit.getDstCopy(this, shareable, ci, new Adapter(callback));
    }

    protected final void setDstCopy(ShareableHelper shareable, ShareableHelper dst, CopyInfo ci, boolean immediate, Callback callback)
    {
        ShareableHelperKit.setDstCopy(this, shareable, dst, ci, immediate, new Adapter(callback));
    }

    protected final ShareableHelper newInstance(ShareableHelper shareable, CopyInfo ci, Callback callback)
    {
        return ShareableHelperKit.newInstance(this, shareable, ci, new Adapter(callback));
    }

    protected final void copy(ShareableHelper src, ShareableHelper self, ShareableHelper srcHelper, CopyInfo ci, Callback callback)
    {
        ShareableHelperKit.copy(src, self, srcHelper, ci, new Adapter(callback));
    }

    protected final void dispose(ShareableHelper self, Callback callback)
    {
        ShareableHelperKit.dispose(this, self, new Adapter(callback));
    }
}
