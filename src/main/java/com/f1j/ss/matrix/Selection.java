/*
 * Keeps a matrix-layer range paired with a spreadsheet selection object and keeps that selection's
 * active-cell range consistent with it. Changes to the range tell the spreadsheet selection to
 * invalidate itself. Updates, level changes, validation and direct sets all end in
 * fixupActiveRange, which gives the active cell's matrix range this range's row and column levels.
 * The group comes from the spreadsheet selection. Row and column fixups are guarded against nested
 * calls.
 */
package com.f1j.ss.matrix;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Group;
import com.f1j.util.GroupMember;
import com.f1j.util.Mutable;

public class Selection extends RangeImpl implements GroupMember {
    private final com.f1j.ss.Selection m_ssSelection;
    private boolean m_isFixup = false;

    public Selection(com.f1j.ss.Selection selection) {
        super(selection);
        m_ssSelection = selection;
    }

    protected Selection(Selection other, CopyInfo copyInfo) {
        super(other, copyInfo);
        // The copy is paired with the copy of the spreadsheet selection made under the same
        // CopyInfo, so source and destination keep matching partners.
        m_ssSelection = (com.f1j.ss.Selection) other.m_ssSelection.getDstCopy(copyInfo);
    }

    public Mutable sharedNewInstance(CopyInfo copyInfo) {
        // A Selection copy is made only when the spreadsheet selection also copies to a Selection;
        // otherwise the copy falls back to a plain range copy.
        return m_ssSelection.getDstCopy(copyInfo) instanceof com.f1j.ss.Selection
                ? new Selection(this, copyInfo)
                : super.sharedNewInstance(copyInfo);
    }

    public void sharedCopy(Const src, CopyInfo copyInfo) {
        super.sharedCopy(src, copyInfo);
        // Except during undo, this asserts that the pairing holds: the source's spreadsheet
        // selection maps under this CopyInfo to this object's spreadsheet selection.
        assert copyInfo.isUndo()
                || (!(src instanceof Selection)
                || m_ssSelection == ((Selection) src).m_ssSelection.getDstCopy(copyInfo));
    }

    public Group getGroup() {
        return m_ssSelection.getGroup();
    }

    protected void modified() {
        assert !isControlling();
        m_ssSelection.invalidateSelection();
    }

    public final void updateSSRange() {
        super.updateSSRange();
        // The active cell is checked before the active range is realigned, so the fixup works on
        // the cell the spreadsheet selection settled on.
        m_ssSelection.checkActiveCell();
        fixupActiveRange();
    }

    public void onSetLevel() {
        super.onSetLevel();
        fixupActiveRange();
    }

    public void onValidate() {
        super.onValidate();
        fixupActiveRange();
    }

    public void fixupFromDirectSet() {
        fixupActiveRange();
    }

    public CallbackInitializer getCallbackInitializer() {
        return new SelectionCallbackInitializer(this);
    }

    // Helpers
    private void fixupActiveRange() {
        // The active cell's matrix range takes this selection's row and column levels, and
        // invalidate makes it recompute with them.
        RangeImpl matrixRange = m_ssSelection.getActiveCellRange().getMatrixRangeRange();
        matrixRange.setRowLevel(getRowLevel());
        matrixRange.setColLevel(getColLevel());
        matrixRange.invalidate();
    }

    final com.f1j.ss.Selection getSSSelection() {
        return m_ssSelection;
    }

    protected void checkFixup() {
        // m_isFixup makes a nested checkFixup call, made while the row or column set is fixing up,
        // return at once. The finally block clears the flag even when a set throws.
        if (!m_isFixup) {
            m_isFixup = true;
            try {
                // Fixup both the row and the column set
                getRowSet().checkFixup();
                getColSet().checkFixup();
            } finally {
                m_isFixup = false;
            }
        }
    }
}
