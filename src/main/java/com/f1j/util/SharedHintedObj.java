package com.f1j.util;

public class SharedHintedObj extends SharedObj implements Hinted {

    public SharedHintedObj() {
    }

    protected SharedHintedObj(SharedHintedObj copyFrom, CopyInfo copyInfo) {
        super(copyFrom, copyInfo);
    }

    /** Copy hint; a copy whose CopyInfo carries the same hint is treated as optimized. */
    private int m_nCopyHint;
    @Override
    public int getCopyHint() {
        return m_nCopyHint;
    }
    /**
     * Returns the previous hint so a caller can restore it afterwards.
     */
    @Override
    public int setCopyHint(final int nCopyHint) {
        final int nTmp = m_nCopyHint;
        m_nCopyHint = nCopyHint;
        return nTmp;
    }

    @Override
    protected final boolean isOptimized(final CopyInfo ci) {
        // The hint starts at 0, so a CopyInfo with hint 0 treats a fresh object as optimized. A
        // null CopyInfo never counts as optimized.
        return ci != null && m_nCopyHint == ci.getHint();
    }
}
