/*
 * Holds the two pieces of per-object state that the ShareableHelperKit copy machinery needs: a
 * copy handle and an undo reference. Each instance method passes this helper, the shared object
 * and a Callback straight through to the kit method of the same name. The nested Callback gives
 * the kit final access to the two private fields, so callback implementations never reimplement
 * that storage. The static Class arrays are parameter lists that subclasses hand to Validator
 * reflection checks in their assertions.
 */
package com.f1j.util;

public class SharedHelper extends Obj implements ShareableHelperKit.AbstractShareableHelper {

    public SharedHelper() {
    }

    protected SharedHelper(SharedHelper copyFrom, CopyInfo copyInfo) {
        super(copyFrom, copyInfo);
    }

    /**
     * Zero until the kit stores a handle through Callback.setCopyHandle; no other code writes it.
     */
    private long m_hCopy = 0;

    /**
     * Written by Callback.setUndoRef without checks, but setUndoRef below allows it to go from
     * null to a value only once before it is cleared.
     */
    private Shared m_undoRef = null;

    public static Class[] s_sharedNewInstanceArgs = { CopyInfo.class };
    public static Class[] s_sharedCopyArgs = { Const.class, CopyInfo.class };
    public static Class[] s_makeDstCopyArgs = { CopyInfo.class };

    public static abstract class Callback extends ShareableHelperKit.AbstractCallback<SharedHelper, Shared, SharedConst, Mutable, Const> {
        @Override
        final long getCopyHandle(SharedHelper helper) {
            return helper.m_hCopy;
        }

        @Override
        final void setCopyHandle(SharedHelper helper, long h) {
            helper.m_hCopy = h;
        }

        @Override
        final Shared getUndoRef(SharedHelper helper) {
            return helper.m_undoRef;
        }

        @Override
        final void setUndoRef(SharedHelper helper, Shared undoRef) {
            helper.m_undoRef = undoRef;
        }
    };

    protected final Shared getUndoRef() {
        return m_undoRef;
    }
    protected final void setUndoRef(final Shared shared) {
        // Clearing to null is always allowed, and setting a value is allowed only while the field
        // is null; the check runs only with assertions enabled.
        assert m_undoRef == null || shared == null; // mustn't be set a second time
        m_undoRef = shared;
    }

    public final boolean hasDstCopy(Shared shared, CopyInfo ci, Callback callback) {
        return ShareableHelperKit.hasDstCopy(this, shared, ci, callback);
    }

    public final SharedConst getDstCopy(Shared shared, CopyInfo ci, Callback callback) {
        return ShareableHelperKit.getDstCopy(this, shared, ci, callback);
    }

    public final SharedConst makeDstCopyForClient(Shared shared, SharedConst client, CopyInfo ci, Callback callback) {
        return ShareableHelperKit.makeDstCopyForClient(this, shared, client, ci, callback);
    }

    public final void setDstCopy(Shared shared, SharedConst copy, CopyInfo ci, boolean fallback, Callback callback) {
        // The cast requires the copy to be a Shared at run time; any other SharedConst throws
        // ClassCastException here.
        ShareableHelperKit.setDstCopy(this, shared, (Shared) copy, ci, fallback, callback);
    }

    public final Shared newInstance(Shared shared, CopyInfo ci, Callback callback) {
        return ShareableHelperKit.<SharedHelper,Shared,SharedConst,Mutable,Const>newInstance(this, shared, ci, callback);
    }

    public final void copy(Shared dstShared, Shared self, SharedHelper src, CopyInfo ci, Callback callback) {
        ShareableHelperKit.copy(dstShared, self, src, ci, callback);
    }

    public final void dispose(SharedConst self, Callback callback) {
        ShareableHelperKit.dispose(this, self, callback);
    }

    // ---- Obj overloads ----

    @Override
    public Mutable newInstance(CopyInfo ci) {
        // The plain Obj path cannot build a helper; SharedObj and SharedIndexObj override
        // newInstance.
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(final Const src, CopyInfo ci) {
        super.copy(src, ci);
    }

    // ---- Encapsulation helpers ----

    public final Shared getUndoRef(CopyInfo ci) {
        // Valid only during an undo copy, and the check runs only with assertions enabled.
        assert ci.isUndo();
        return m_undoRef;
    }

}
