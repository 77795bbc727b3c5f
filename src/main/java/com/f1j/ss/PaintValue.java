/*
 * Holds a cell's value together with what painting it needs: its format, text runs, merged range,
 * formula and matrix flags, and whether its hyperlink was followed. It is filled only from a Cell
 * through copy(Cell) or set(Cell, CharBuffer). The generic newInstance and copy(Const, CopyInfo)
 * throw UnsupportedOperationException instead.
 */
package com.f1j.ss;

import com.f1j.impl.drawing.paint.MFTextRuns;
import com.f1j.ss.styles.Format;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.Mutable;
import com.f1j.util.Value;

/**
  * @exclude
  */
class PaintValue extends Value
{
    Format m_format;           // cached format from encoded format
    TArea m_mergedCell;        // cached merged cell range
    boolean m_bIsFormula;      // flag if a formula
    boolean m_bIsMatrix;       // flag if a matrix formula
    boolean m_bIsNull;
    boolean m_bIsFollowedHyperlink;

    MFTextRuns m_textRuns;    // text runs

    @Override
    public Mutable newInstance(com.f1j.util.CopyInfo copyInfo)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(Const info, com.f1j.util.CopyInfo copyInfo)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Takes the value through super.copy and also takes the cell's format, text runs and
     * followed-hyperlink state.
     */
    public void copy(Cell cell)
    {
        super.copy(cell);
        m_format = cell.getFormat();
        m_textRuns = cell.getTextRuns();

        m_bIsFollowedHyperlink = cell.isHyperlinkFollowed();
    }

    /**
     * Uses the given text as the value and the cell's format, but drops any text runs.
     */
    public void set(Cell cell, CharBuffer value)
    {
        this.setValue(value);

        m_format = cell.getFormat();

        m_textRuns = null;

        m_bIsFollowedHyperlink = cell.isHyperlinkFollowed();
    }

    public final boolean isFormula()
    { return m_bIsFormula; }

    public final boolean isMatrix()
    { return m_bIsMatrix; }

    /**
     * Resets the value and the cached references; the boolean flags keep their values.
     */
    @Override
    public final void clear()
    {
        super.clear();
        m_format = null;
        m_mergedCell = null;

        m_textRuns = null;
    }

}
