/*
 * Shared object whose copy operations pass through SharedHelper to the kit with one static
 * callback, s_sharedCallback. That callback casts back to SharedObj and calls the protected hooks
 * (sharedNewInstance, sharedCopy, sharedDispose, precopy, onSetDstCopy, hasDstCopyOnDemand,
 * makeDstCopy, getBorrowingClient). The public entry points are final, so subclasses change
 * behaviour only through those hooks. isOptimized lets a subclass turn a copy into a no-op:
 * newInstance then returns this object and copy does nothing. InnerAdapter exposes the outer
 * object's copy operations for an inner view, converting between outer objects and adapters.
 */
package com.f1j.util;

public class SharedObj
    extends SharedHelper
    implements SharedWithClient {

    public SharedObj() {
    }

    protected SharedObj(SharedObj copyFrom, CopyInfo copyInfo) {
        super(copyFrom, copyInfo);
        // The copy constructor records the new object as copyFrom's destination, passing false as
        // the last flag where the public setDstCopy passes true.
        copyFrom.setDstCopy(this, copyInfo, false);
    }

    // ---------------- Assertions ----------------

    @Override
    protected boolean assertValidImpl() {
        assert super.assertValidImpl();
        // Reflection checks that the concrete class implements each hook; the makeDstCopy check
        // also passes SharedObj.class.
        assert Validator.assertImpl(getClass(), "sharedNewInstance", s_sharedNewInstanceArgs);
        assert Validator.assertImpl(getClass(), "sharedCopy", s_sharedCopyArgs);
        assert Validator.assertImpl(getClass(), "makeDstCopy", s_makeDstCopyArgs, SharedObj.class);
        return true;
    }

    // ---------------- Internals for SharedHelper ----------------

    private static SharedHelper.Callback s_sharedCallback = new SharedHelper.Callback() {
        @Override
        public SharedHelper getHelper(Shared shared) {
            // Every Shared passed to this callback must be a SharedObj; any other object throws
            // ClassCastException.
            return (SharedObj)shared;
        }

        @Override
        public void onSetDstCopy(SharedConst self, Shared dstCopy, CopyInfo ci, boolean fallback) {
            ((SharedObj)self).onSetDstCopy(dstCopy, ci, fallback);
        }

        @Override
        public SharedConst getBorrowingClient(SharedConst this_) {
            return ((SharedObj)this_).getBorrowingClient();
        }

        @Override
        public Mutable sharedNewInstance(SharedConst self, CopyInfo ci) {
            return ((SharedObj)self).sharedNewInstance(ci);
        }

        @Override
        public void sharedCopy(Const src, Shared dst, CopyInfo ci) {
            ((SharedObj)dst).sharedCopy(src, ci);
        }

        @Override
        public void sharedDispose(SharedConst self) {
            ((SharedObj)self).sharedDispose();
        }

        @Override
        public void precopy(Const src, Shared dst, CopyInfo ci) {
            ((SharedObj)dst).precopy(src, ci);
        }

        @Override
        public boolean hasDstCopyOnDemand(SharedConst self, CopyInfo ci) {
            return ((SharedObj)self).hasDstCopyOnDemand(ci);
        }

        @Override
        public Shared makeDstCopy(SharedConst self, CopyInfo ci) {
            return ((SharedObj)self).makeDstCopy(ci);
        }
    };

    @Override
    public final boolean hasDstCopy(CopyInfo copyInfo) {
        return hasDstCopy(this, copyInfo, s_sharedCallback);
    }

    @Override
    public SharedConst getDstCopy(CopyInfo copyInfo) {
        return getDstCopy(this, copyInfo, s_sharedCallback);
    }

    protected final void setDstCopy(final SharedConst dstCopy, CopyInfo copyInfo, boolean transposeIndex) {
        // An optimized copy may record only itself or null as its destination.
        assert !isOptimized(copyInfo) || dstCopy == this || dstCopy == null;

        // An optimized copy keeps no destination, so clearing it is skipped.
        if ((dstCopy != null) || !isOptimized(copyInfo)) {
            setDstCopy(this, dstCopy, copyInfo, transposeIndex, s_sharedCallback);
        }
    }

    @Override
    public final void setDstCopy(final SharedConst dstCopyConst, CopyInfo copyInfo) {
        setDstCopy(dstCopyConst, copyInfo, true);
    }

    protected void onSetDstCopy(final SharedConst selfCopy, CopyInfo ci, boolean transposeIndex) {
    }

    // ---------------- Instantiation and teardown ----------------

    protected boolean isOptimized(CopyInfo ci) {
        return false;
    }

    @Override
    public final Mutable newInstance(final CopyInfo copyInfo) {
        // When optimized, the object itself is the new instance and nothing is registered.
        return (!isOptimized(copyInfo) ? newInstance(this, copyInfo, s_sharedCallback) : this);
    }

    protected Mutable sharedNewInstance(final CopyInfo copyInfo) {
        return super.newInstance(copyInfo);
    }

    // ---------------- Copying ----------------

    @Override
    protected final Const _clone(final CopyInfo copyInfo) {
        return super._clone(copyInfo);
    }

    @Override
    public final void copy(final Const other, CopyInfo copyInfo) {
        final SharedObj copyFrom = (SharedObj)other;
        // When the source is optimized, nothing is copied and this object keeps its state.
        if (!copyFrom.isOptimized(copyInfo)) {
            copy(copyFrom, this, copyFrom, copyInfo, s_sharedCallback);
        }
    }

    @Override
    public final void dispose() {
        dispose(this, s_sharedCallback);
    }

    protected void precopy(final Const other, CopyInfo copyInfo) {
    }

    protected void sharedCopy(final Const other, CopyInfo copyInfo) {
        super.copy(other, copyInfo);
    }

    protected void sharedDispose() {
        super.dispose();
    }

    protected boolean hasDstCopyOnDemand(CopyInfo copyInfo) {
        return false;
    }

    protected Shared makeDstCopy(CopyInfo copyInfo) {
        return null;
    }

    @Override
    public SharedConst getBorrowingClient() {
        // There is no borrowing client at this level; with assertions off this returns null.
        assert false;
        return null;
    }

    @Override
    public final SharedConst makeDstCopyForClient(SharedConst borrower, CopyInfo ci) {
        return makeDstCopyForClient(this, borrower, ci, s_sharedCallback);
    }

    protected abstract class InnerAdapter extends Obj.InnerAdapter
        implements SharedWithClient {

        protected InnerAdapter() {
        }

        private SharedObj getSharedObj() {
            return SharedObj.this;
        }

        @Override
        public SharedConst makeDstCopyForClient(SharedConst borrower, CopyInfo ci) {
            // The outer object's result is mapped to its adapter by fromOuter before it is
            // returned.
            return (SharedObj.InnerAdapter)fromOuter(SharedObj.this.makeDstCopyForClient(borrower, ci));
        }

        @Override
        public SharedConst getBorrowingClient() {
            return null;
        }

        @Override
        public boolean hasDstCopy(CopyInfo ci) {
            return SharedObj.this.hasDstCopy(ci);
        }

        @Override
        public SharedConst getDstCopy(CopyInfo ci) {
            return (InnerAdapter)fromOuter(SharedObj.this.getDstCopy(ci));
        }

        @Override
        public void setDstCopy(final SharedConst dstCopy, CopyInfo ci) {
            // The destination must be an InnerAdapter; it is unwrapped to its outer SharedObj, and
            // null passes through.
            SharedObj.this.setDstCopy(dstCopy == null ? null : ((InnerAdapter)dstCopy).getSharedObj(), ci);
        }

    }
}
