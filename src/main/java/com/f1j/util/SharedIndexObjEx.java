/*
 * Funnels the SharedIndexObj hooks for new instances, destination setting, copying and disposal
 * through one overridable method, copyEx, which receives a CopyStrategy naming the operation. A
 * subclass can override copyEx alone and call super for the default step. The default copyEx runs
 * the base copy, the base onSetDstCopy of the source, or the base dispose, according to the
 * strategy's predicates. assertValidImpl checks by reflection that the concrete class implements
 * copyEx.
 */
package com.f1j.util;

public class SharedIndexObjEx
    extends SharedIndexObj {

    // ---------------- Constants ----------------

    private static Class[] s_copyExArgs = { Const.class, CopyInfo.class, CopyStrategy.class };

    // ---------------- Instantiation and teardown ----------------

    public SharedIndexObjEx() {
    }

    protected SharedIndexObjEx(SharedIndexObjEx copyFrom, CopyInfo copyInfo) {
        super(copyFrom, copyInfo);
    }

    // ---------------- Assertions ----------------

    @Override
    protected boolean assertValidImpl() {
        assert super.assertValidImpl();
        assert Validator.assertImpl(getClass(), "copyEx", s_copyExArgs);
        return true;
    }

    // ---------------- SharedIndexObj overloads ----------------

    @Override
    protected final Mutable sharedNewInstance(final CopyInfo copyInfo) {
        // The instance comes from newInstanceEx and is then filled by its own copyEx, with this
        // object as the source.
        final SharedIndexObjEx newInstance = (SharedIndexObjEx)newInstanceEx(copyInfo);
        newInstance.copyEx(this, copyInfo, CopyStrategy.getNewInstanceMethodStrategy());
        return newInstance;
    }

    protected Mutable newInstanceEx(final CopyInfo copyInfo) {
        return super.sharedNewInstance(copyInfo);
    }

    @Override
    protected final void onSetDstCopy(final SharedConst dstCopy, final CopyInfo copyInfo) {
        // The destination, not this object, runs copyEx; its set-destination branch calls back
        // into this source's superOnSetDstCopy to reach the base hook.
        if (dstCopy != null) {
            ((SharedIndexObjEx)dstCopy).copyEx(this, copyInfo, CopyStrategy.getSetDstCopyMethodStrategy());
        }
        else {
            super.onSetDstCopy(dstCopy, copyInfo);
        }
    }

    private final void superOnSetDstCopy(final SharedConst dstCopy, final CopyInfo copyInfo, boolean transposeIndex) {
        super.onSetDstCopy(dstCopy, copyInfo);
    }

    @Override
    protected final void sharedCopy(final Const other, CopyInfo copyInfo) {
        copyEx(other, copyInfo, CopyStrategy.getCopyMethodStrategy());
    }

    @Override
    protected final void sharedDispose() {
        // Dispose has no caller-supplied CopyInfo, so one is obtained here and released in finally
        // even when copyEx throws.
        CopyInfo copyInfo = CopyInfo.getCopyInfo();
        try {
            copyEx(this, copyInfo, CopyStrategy.getDisposeMethodStrategy());
        }
        finally {
            copyInfo.release();
        }
    }

    protected void copyEx(final Const other, final CopyInfo copyInfo, final CopyStrategy itsDoingIt) {
        final SharedIndexObjEx copyFrom = (SharedIndexObjEx)other;
        if (itsDoingIt.isCopy()) {
            // Each branch calls the SharedIndexObj implementation directly; calling the overridden
            // hooks here would loop back into copyEx.
            super.sharedCopy(other, copyInfo);
        }
        else if (itsDoingIt.isSetDstCopy()) {
            copyFrom.superOnSetDstCopy(this, copyInfo, true);
        }
        else if (itsDoingIt.isDispose()) {
            super.sharedDispose();
        }
    }

}
