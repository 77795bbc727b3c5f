package com.f1j.ss.styles;

import com.f1j.impl.drawing.paint.Font;
import com.f1j.util.CopyInfo;

/**
 * Font that carries an outline index.
 */
public class OutlineFont extends Font {

    /**
     * Fixed at construction and part of equality. Fonts that differ only in index are not equal.
     */
    private final int m_index;

    /**
     * Create a new Font objet and assign it an index value.
     */
    public OutlineFont(int index) {
        m_index = index;
    }

    /**
     * Copy constructor.
     */
    public OutlineFont(OutlineFont src, CopyInfo copyInfo) {
        super(src, copyInfo);
        m_index = src.m_index;
    }

    /**
     * Copy the given font into this one.
     */
    public void copy(Font src) {
        // Passes a null CopyInfo and leaves m_index unchanged, so the index survives the copy.
        super.copy(src, null);
    }

    @Override
    protected Font sharedNewInstance(CopyInfo copyInfo) {
        return new OutlineFont(this, copyInfo);
    }

    @Override
    protected void sharedCopy(Font src, CopyInfo copyInfo) {
        super.sharedCopy(src, copyInfo);
    }

    @Override
    public boolean equals(Font rhs, CopyInfo info) {
        return super.equals(rhs, info)
            && m_index == ((OutlineFont)rhs).m_index;
    }

    @Override
    public int hashCode() {
        // Shift binds tighter than XOR, giving super ^ (1 << m_index). Index 3 flips bit 3, value
        // 8. Java uses only the low five bits of the shift count, so index 32 hashes like 0.
        return super.hashCode() ^ 1 << m_index;
    }
}
