/*
 * Funnels the SharedObj hooks for new instances, precopy, copying, disposal and destination
 * setting through one overridable method, copyEx, which receives a CopyStrategy naming the
 * operation. A subclass can override copyEx alone and call super to keep the base behaviour. The
 * default copyEx runs the base copy, the source's base onSetDstCopy, or the base dispose,
 * according to the strategy's predicates. Reflection checks require the concrete class to
 * implement both copyEx and newInstanceEx.
 */
package com.f1j.util;

public class SharedObjEx
    extends SharedObj {

    // ---------------- Constants ----------------

    private static Class[] s_copyExArgs = {
        Const.class,
        CopyInfo.class,
        CopyStrategy.class
    };

    // ---------------- Instantiation and teardown ----------------

    public SharedObjEx() {
    }

    protected SharedObjEx(SharedObjEx copyFrom, CopyInfo copyInfo) {
        super(copyFrom, copyInfo);
    }

    // ---------------- Assertions ----------------

    @Override
    protected boolean assertValidImpl() {
        assert super.assertValidImpl();

        assert Validator.assertImpl(getClass(), "copyEx", s_copyExArgs);
        assert Validator.assertImpl(getClass(), "newInstanceEx", s_sharedNewInstanceArgs);

        return true;
    }

    // ---------------- SharedObj overloads ----------------

    @Override
    protected final Mutable sharedNewInstance(final CopyInfo copyInfo) {
        // The instance comes from newInstanceEx and is then filled by its own copyEx, with this
        // object as the source.
        final SharedObjEx newInstance = (SharedObjEx)newInstanceEx(copyInfo);
        newInstance.copyEx(this, copyInfo, CopyStrategy.getNewInstanceMethodStrategy());
        return newInstance;
    }

    protected Mutable newInstanceEx(final CopyInfo copyInfo) {
        return super.sharedNewInstance(copyInfo);
    }

    @Override
    protected final void onSetDstCopy(final SharedConst dstCopy, final CopyInfo copyInfo, boolean transposeIndex) {
        // Only a non-null destination with transposeIndex set is routed through the destination's
        // copyEx; every other case goes straight to the base hook.
        if (transposeIndex && dstCopy != null) {
            ((SharedObjEx)dstCopy).copyEx(this, copyInfo, CopyStrategy.getSetDstCopyMethodStrategy());
        }
        else {
            super.onSetDstCopy(dstCopy, copyInfo, transposeIndex);
        }
    }

    private final void superOnSetDstCopy(final SharedConst dstCopy, final CopyInfo copyInfo, boolean transposeIndex) {
        super.onSetDstCopy(dstCopy, copyInfo, transposeIndex);
    }

    @Override
    protected final void precopy(final Const other, CopyInfo copyInfo) {
        copyEx(other, copyInfo, CopyStrategy.getPreCopyMethodStrategy());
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

    protected void copyEx(final Const other, final CopyInfo copyInfo, CopyStrategy itsDoingIt) {
        final SharedObjEx copyFrom = (SharedObjEx)other;

        if (itsDoingIt.isCopy()) {
            // Each branch calls the SharedObj implementation directly, since the overridden hooks
            // would loop back into copyEx.
            super.sharedCopy(other, copyInfo);
        }
        else if (itsDoingIt.isSetDstCopy()) {
            // The source's superOnSetDstCopy is used because it reaches the base hook without
            // routing through copyEx again.
            copyFrom.superOnSetDstCopy(this, copyInfo, true);
        }
        else if (itsDoingIt.isDispose()) {
            super.sharedDispose();
        }
    }

}
