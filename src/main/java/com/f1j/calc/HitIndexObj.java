package com.f1j.calc;

import com.f1j.util.CopyInfo;
import com.f1j.util.IndexObj;

/**
 * An indexed object that an edit can hit. m_bHit is set while an undoable edit checks which
 * formulas, sheets and books it touches, and cleared again afterwards.
 */
public class HitIndexObj extends IndexObj {
    public boolean m_bHit;

    public HitIndexObj() {
    }

    protected HitIndexObj(HitIndexObj src, CopyInfo ci) {
        super(src, ci);
    }

    public boolean isHit() {
        return m_bHit;
    }

    public void setHit() {
        m_bHit = true;
    }

    /**
     * Sets the hit state and returns it.
     */
    public boolean setHit(boolean bHit) {
        return m_bHit = bHit;
    }

    public void clearHit() {
        m_bHit = false;
    }
}
