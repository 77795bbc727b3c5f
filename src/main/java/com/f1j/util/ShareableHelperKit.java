package com.f1j.util;

/**
 * The rules by which a shareable object finds, records and makes its copy during a copy that a
 * CopyInfo describes. Each object keeps a copy handle, which the CopyInfo turns into the copy,
 * and, for undo, a reference to the object it was saved from: an undo rollback puts that object
 * back in place of a new instance. The helper classes keep those two fields and reach them
 * through an AbstractCallback, which also leads back to the object's own hooks.
 */
public final class ShareableHelperKit
{
    private ShareableHelperKit()
    {
    }

    /**
     * Marks a class that keeps the copy handle and the undo reference of a shareable object.
     */
    public interface AbstractShareableHelper
    {
    }

    /**
     * Reaches the fields of a helper and the hooks of the shareable object it serves.
     */
    public static abstract class AbstractCallback<THelper extends AbstractShareableHelper, TShareable, TShareableConst, TCopyable, TConst>
    {
        abstract long getCopyHandle(THelper helper);

        abstract void setCopyHandle(THelper helper, long h);

        abstract TShareable getUndoRef(THelper helper);

        abstract void setUndoRef(THelper helper, TShareable undoRef);

        public abstract THelper getHelper(TShareable shareable);

        public abstract void onSetDstCopy(TShareableConst self, TShareable dstCopy, CopyInfo ci, boolean immediate);

        public abstract TShareableConst getBorrowingClient(TShareableConst self);

        public abstract TCopyable sharedNewInstance(TShareableConst self, CopyInfo ci);

        public abstract void sharedCopy(TConst src, TShareable dst, CopyInfo ci);

        public abstract void sharedDispose(TShareableConst self);

        public abstract void precopy(TConst src, TShareable dst, CopyInfo ci);

        public abstract boolean hasDstCopyOnDemand(TShareableConst self, CopyInfo ci);

        public abstract TShareable makeDstCopy(TShareableConst self, CopyInfo ci);
    }

    /**
     * Tells whether shared has a copy for ci: one recorded, or one it can make on demand.
     */
    @SuppressWarnings("unchecked")
    public static <THelper extends AbstractShareableHelper, TShareable, TShareableConst, TCopyable, TConst>
        boolean hasDstCopy(THelper helper, TShareable shared, CopyInfo ci,
            AbstractCallback<THelper, TShareable, TShareableConst, TCopyable, TConst> callback)
    {
        if (ci == null)
            return false;
        return ci.isValidCopyHandle(callback.getCopyHandle(helper))
            || callback.hasDstCopyOnDemand((TShareableConst) shared, ci);
    }

    /**
     * Returns the copy of shared for ci. An object that has none, and can make none on demand,
     * is not part of the copy and stands for itself.
     */
    @SuppressWarnings("unchecked")
    public static <THelper extends AbstractShareableHelper, TShareable, TShareableConst, TCopyable, TConst>
        TShareableConst getDstCopy(THelper helper, TShareable shared, CopyInfo ci,
            AbstractCallback<THelper, TShareable, TShareableConst, TCopyable, TConst> callback)
    {
        if (ci == null)
            return (TShareableConst) shared;
        long h = callback.getCopyHandle(helper);
        if (ci.isValidCopyHandle(h))
            return (TShareableConst) ci.getDstCopy(h, shared);
        if (callback.hasDstCopyOnDemand((TShareableConst) shared, ci))
        {
            TShareable dst = callback.makeDstCopy((TShareableConst) shared, ci);
            // The copy made may be one that was there already, which nothing has recorded yet.
            if (!ci.isValidCopyHandle(callback.getCopyHandle(helper)))
                setDstCopy(helper, shared, dst, ci, false, callback);
            return (TShareableConst) dst;
        }
        return (TShareableConst) shared;
    }

    /**
     * Returns the copy of shared for ci, making one when the borrowing client is being copied
     * too; otherwise shared stands for itself.
     */
    @SuppressWarnings("unchecked")
    public static <THelper extends AbstractShareableHelper, TShareable, TShareableConst, TCopyable, TConst>
        TShareableConst makeDstCopyForClient(THelper helper, TShareable shared, TShareableConst client, CopyInfo ci,
            AbstractCallback<THelper, TShareable, TShareableConst, TCopyable, TConst> callback)
    {
        if (ci == null || hasDstCopy(helper, shared, ci, callback))
            return getDstCopy(helper, shared, ci, callback);
        if (client != null && ((ShareableConst) client).hasDstCopy(ci))
        {
            TShareable dst = newInstance(helper, shared, ci, callback);
            copy(shared, dst, helper, ci, callback);
            return (TShareableConst) dst;
        }
        return (TShareableConst) shared;
    }

    /**
     * Records copy as the copy of shared for ci; a null copy forgets the one recorded. Only a
     * change is passed on to onSetDstCopy: a copy that is recorded already is not recorded again,
     * and an object that stands for itself passes nothing on, as its parts stand for themselves.
     * A copy saved for undo remembers shared as the object it was saved from.
     */
    @SuppressWarnings("unchecked")
    public static <THelper extends AbstractShareableHelper, TShareable, TShareableConst, TCopyable, TConst>
        void setDstCopy(THelper helper, TShareable shared, TShareable copy, CopyInfo ci, boolean immediate,
            AbstractCallback<THelper, TShareable, TShareableConst, TCopyable, TConst> callback)
    {
        if (ci == null)
            return;
        if (copy == null)
        {
            callback.setCopyHandle(helper, 0L);
        }
        else
        {
            long h = callback.getCopyHandle(helper);
            if (ci.isValidCopyHandle(h))
            {
                assert ci.getDstCopy(h, shared) == copy;
                return;
            }
            callback.setCopyHandle(helper, ci.addDstCopy(shared, copy));
            if (copy == shared)
                return;
            if (ci.isUndoSave())
                callback.setUndoRef(callback.getHelper(copy), shared);
        }
        callback.onSetDstCopy((TShareableConst) shared, copy, ci, immediate);
    }

    /**
     * Makes a new, empty instance of shared for ci and records it as the copy. An undo rollback
     * takes back the object that shared was saved from instead.
     */
    @SuppressWarnings("unchecked")
    public static <THelper extends AbstractShareableHelper, TShareable, TShareableConst, TCopyable, TConst>
        TShareable newInstance(THelper helper, TShareable shared, CopyInfo ci,
            AbstractCallback<THelper, TShareable, TShareableConst, TCopyable, TConst> callback)
    {
        TShareable undoRef = callback.getUndoRef(helper);
        TShareable dst = ci != null && ci.isUndoRollback() && undoRef != null ? undoRef
            : (TShareable) callback.sharedNewInstance((TShareableConst) shared, ci);
        if (ci != null && dst != shared && !hasRecordedCopy(helper, ci, callback))
            setDstCopy(helper, shared, dst, ci, false, callback);
        return dst;
    }

    /**
     * Fills self from src, recording self as the copy of src first if nothing is recorded.
     */
    @SuppressWarnings("unchecked")
    public static <THelper extends AbstractShareableHelper, TShareable, TShareableConst, TCopyable, TConst>
        void copy(TShareable src, TShareable self, THelper srcHelper, CopyInfo ci,
            AbstractCallback<THelper, TShareable, TShareableConst, TCopyable, TConst> callback)
    {
        if (ci != null && src != self && !hasRecordedCopy(srcHelper, ci, callback))
            setDstCopy(srcHelper, src, self, ci, false, callback);
        callback.precopy((TConst) src, self, ci);
        callback.sharedCopy((TConst) src, self, ci);
    }

    /**
     * Disposes of self and forgets its copies.
     */
    public static <THelper extends AbstractShareableHelper, TShareable, TShareableConst, TCopyable, TConst>
        void dispose(THelper helper, TShareableConst self,
            AbstractCallback<THelper, TShareable, TShareableConst, TCopyable, TConst> callback)
    {
        callback.sharedDispose(self);
        callback.setCopyHandle(helper, 0L);
        callback.setUndoRef(helper, null);
    }

    private static <THelper extends AbstractShareableHelper, TShareable, TShareableConst, TCopyable, TConst>
        boolean hasRecordedCopy(THelper helper, CopyInfo ci,
            AbstractCallback<THelper, TShareable, TShareableConst, TCopyable, TConst> callback)
    {
        return ci.isValidCopyHandle(callback.getCopyHandle(helper));
    }
}
