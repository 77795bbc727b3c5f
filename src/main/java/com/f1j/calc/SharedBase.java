/*
 * The public final entry points (newInstance, copy, dispose and the destination-copy methods) all
 * forward to a per-instance SharedHelper. They pass one static callback that casts its arguments
 * back to SharedBase and invokes the protected hooks. Subclasses change behavior by overriding
 * those hooks, never the final methods. isOptimized(ci) lets a subclass skip sharing for a given
 * CopyInfo: newInstance then returns this and copy does nothing. The copy constructor registers
 * each new copy with its source, so getDstCopy on the source later finds it.
 */
package com.f1j.calc;

import com.obvivio.util.Debug;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.Shared;
import com.f1j.util.SharedConst;
import com.f1j.util.SharedHelper;
import com.f1j.util.Validator;

/**
    Base class of shared objects. Copying, instantiation and disposal are delegated to a
    SharedHelper, which calls back into the overridable shared* methods.
*/
public class SharedBase extends Base implements Shared
{
    public SharedBase()
    {
    }
    /**
     * After the Base copy, records this object as anOther's destination copy for ci, flagged as
     * not third-party, so lookups through the source's helper return this instance.
     */
    protected SharedBase(SharedBase anOther, CopyInfo ci)
    {
        super(anOther, ci);
        anOther.setDstCopy(this, ci, false);
    }
    /**
     * Runs only when assertions are enabled. Besides the base checks, it asks Validator to check
     * the runtime class against SharedHelper's argument lists for the three named hooks. It always
     * returns true so it can sit inside an assert.
     */
    protected boolean assertValidImpl()
    {
        assert super.assertValidImpl();
        assert new Debug.AssertBlock()
        {
            protected void run()
            {
                Validator.assertImpl(getClass(),
                    "sharedNewInstance",
                    SharedHelper.s_sharedNewInstanceArgs);
                Validator.assertImpl(getClass(),
                    "sharedCopy",
                    SharedHelper.s_sharedCopyArgs);
                Validator.assertImpl(getClass(),
                    "makeDstCopy",
                    SharedHelper.s_makeDstCopyArgs,
                    SharedBase.class);
            }
        }.result();
        return true;
    }
    /**
     * Stateless and shared by every instance. Each method casts to SharedBase and calls the
     * matching protected hook, so any object the helper hands back must be a SharedBase or the
     * cast fails.
     */
    private static SharedHelper.Callback s_sharedCallback
        = new SharedHelper.Callback()
    {
        public SharedHelper getHelper(Shared shared)
        {
            return ((SharedBase)shared).m_sharedHelper;
        }
        public void onSetDstCopy(SharedConst sc, Shared src, CopyInfo ci, boolean third)
        {
            ((SharedBase)sc).onSetDstCopy(src, ci, third);
        }
        public Mutable sharedNewInstance(SharedConst sc, CopyInfo ci)
        {
            return ((SharedBase)sc).sharedNewInstance(ci);
        }
        public void sharedCopy(Const anOther, Shared copy, CopyInfo ci)
        {
            ((SharedBase)copy).sharedCopy(anOther, ci);
        }
        public void sharedDispose(SharedConst sc)
        {
            ((SharedBase)sc).sharedDispose();
        }
        public void precopy(Const anOther, Shared copy, CopyInfo ci)
        {
            ((SharedBase)copy).precopy(anOther, ci);
        }
        public boolean hasDstCopyOnDemand(SharedConst sc, CopyInfo ci)
        {
            return ((SharedBase)sc).hasDstCopyOnDemand(ci);
        }
        public Shared makeDstCopy(SharedConst sc, CopyInfo ci)
        {
            return ((SharedBase)sc).makeDstCopy(ci);
        }
        public SharedConst getBorrowingClient(SharedConst sc)
        {
            return ((SharedBase)sc).getBorrowingClient();
        }
    };
    public final boolean hasDstCopy(CopyInfo ci)
    {
        return m_sharedHelper.hasDstCopy(this, ci, s_sharedCallback);
    }
    public SharedConst getDstCopy(CopyInfo ci)
    {
        return m_sharedHelper.getDstCopy(this, ci, s_sharedCallback);
    }
    protected final void setDstCopy(SharedConst dstCopy, CopyInfo ci, boolean bThirdParty)
    {
        // An optimized object is never duplicated, so it may only be registered as its own
        // destination copy.
        assert !isOptimized(ci) || dstCopy == this;
        m_sharedHelper.setDstCopy(this, (Shared)dstCopy, ci, bThirdParty,
            s_sharedCallback);
    }
    /**
     * The public form always marks the registration as third-party, unlike the copy constructor's
     * registration.
     */
    public final void setDstCopy(SharedConst dstCopy, CopyInfo ci)
    {
        setDstCopy(dstCopy, ci, true);
    }
    protected void onSetDstCopy(SharedConst dstCopy, CopyInfo ci, boolean bThirdParty)
    {
    }
    /**
     * Default is never optimized; a subclass returning true makes newInstance return this and copy
     * a no-op for that CopyInfo.
     */
    protected boolean isOptimized(CopyInfo ci)
    {
        return false;
    }
    protected Mutable sharedNewInstance(CopyInfo ci)
    {
        return super.newInstance(ci);
    }
    public final Mutable newInstance(CopyInfo ci)
    {
        return isOptimized(ci) ? this
            : m_sharedHelper.newInstance(this, ci, s_sharedCallback);
    }
    protected final Const _clone(CopyInfo ci)
    {
        return super._clone(ci);
    }
    /**
     * The source's isOptimized decides, not this object's, and both helpers are passed so the
     * helper can consult the source's copy state.
     */
    public final void copy(Const anOther, CopyInfo ci)
    {
        SharedBase src = (SharedBase)anOther;
        if (!src.isOptimized(ci))
        {
            m_sharedHelper.copy(src, this, src.m_sharedHelper, ci, s_sharedCallback);
        }
    }
    public final void dispose()
    {
        m_sharedHelper.dispose(this, s_sharedCallback);
    }
    protected void precopy(Const src, CopyInfo ci)
    {
    }
    protected void sharedCopy(Const anOther, CopyInfo ci)
    {
        super.copy(anOther, ci);
    }
    protected void sharedDispose()
    {
        super.dispose();
    }
    protected boolean hasDstCopyOnDemand(CopyInfo ci)
    {
        return false;
    }
    protected Shared makeDstCopy(CopyInfo ci)
    {
        return null;
    }
    /**
     * Reaching the base version trips the assertion when assertions are on; with them off it
     * returns null.
     */
    protected SharedConst getBorrowingClient()
    {
        assert false;
        return null;
    }
    public final SharedConst makeDstCopyForClient(SharedConst borrower, CopyInfo ci)
    {
        return m_sharedHelper.makeDstCopyForClient(this, borrower, ci, s_sharedCallback);
    }


    /**
     * One helper per instance, created with the object; the callback's getHelper returns it for
     * the helper's own use.
     */
    private final SharedHelper m_sharedHelper = new SharedHelper();
}
