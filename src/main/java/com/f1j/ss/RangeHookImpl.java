package com.f1j.ss;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.SharedObj;

/**
 * Base of the pivot and matrix range hooks. The hook's state follows the sheet range it hangs on:
 * invalidate marks it stale, and validate has the subclass rebuild it through onValidate before
 * it is read.
 */
public abstract class RangeHookImpl extends SharedObj implements RangeHook {

    private final RangeImpl m_ssRange;
    private boolean m_bValid = true;

    protected RangeHookImpl(RangeImpl ssRange) {
        m_ssRange = ssRange;
    }

    protected RangeHookImpl(RangeHookImpl src, CopyInfo ci) {
        super(src, ci);
        m_ssRange = Helpers.getDstCopy(src.m_ssRange, ci);
    }

    protected void sharedCopy(Const src, CopyInfo ci) {
        m_bValid = ((RangeHookImpl)src).m_bValid;
    }

    public final RangeImpl getSSRange() {
        return m_ssRange;
    }

    /**
     * True when the sheet range is currently driven by this hook.
     */
    public final boolean isControlling() {
        return m_ssRange.getControllingHook() == this;
    }

    public void invalidate() {
        m_bValid = false;
    }

    /**
     * Rebuilds a stale state. The flag is set first, so an onValidate that reads the hook does
     * not recurse.
     */
    protected final void validate() {
        if (!m_bValid) {
            m_bValid = true;
            onValidate();
        }
    }

    /**
     * Rebuilds the hook's state from the sheet range.
     */
    public abstract void onValidate();

    /**
     * A cleared hook holds nothing that could be stale.
     */
    public void clear() {
        m_bValid = true;
    }

    public void unhook() {
        invalidate();
    }

    public void checkLegal() {
    }
}
