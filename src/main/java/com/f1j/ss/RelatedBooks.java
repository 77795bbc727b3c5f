package com.f1j.ss;

import com.f1j.util.Const;
import com.f1j.util.Mutable;
import com.f1j.util.SharedObj;

/**
 * Shared recalc state for a set of books. Copying through the shared-object mechanism is refused.
 */
public class RelatedBooks extends SharedObj
{
    /**
     * Current change count.
     */
    public int m_iChangeCount;
    /**
     * Identifies the most recent change count of cleared cells.
     */
    public int m_iCellsClearedChangeCount;
    /**
     * Whether a recalc is needed.
     */
    public boolean m_bNeedsRecalc;
    /**
     * Recalc was interrupted
     */
    public boolean m_wasInterrupted;
    /**
     * Specifies if we need to recalculate based on stable cells as well
     */
    public boolean m_bLookAtStableCells;
    /**
     * The related books.
     */
    public BookImpl[] m_books;

    // change count constants:
    public static final int kConstantChangeCount = 0;
    public static final int kStableChangeCount = kConstantChangeCount + 1;
    public static final int kMinVariableChangeCount = kStableChangeCount + 1;
    public static final int kMaxVariableChangeCount = 0x7fff;
    public static final int kNeverCheckChangeCount = 0xffff;
    public static final int kForceRecalcChangeCount = kNeverCheckChangeCount;

    public RelatedBooks(BookImpl book) {
        // Starts with the single given book. invalidateRecalc then marks it as needing a recalc
        // and bumps the count.
        m_books = new BookImpl[] { book };
        invalidateRecalc();
    }

    @Override
    protected final Mutable sharedNewInstance(com.f1j.util.CopyInfo info) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected final void sharedCopy(Const arg0, com.f1j.util.CopyInfo arg1) {
        throw new UnsupportedOperationException();
    }

    public boolean contains(BookImpl book) {
        int i;
        // Compares by identity, not equals.
        for (i = m_books.length; i-- > 0;) {
            if (m_books[i] == book) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bumps the change count only when no recalc is already pending, or the last one was
     * interrupted. Repeated invalidations between recalcs therefore share one count.
     */
    public final void invalidateRecalc() {
        if (!m_bNeedsRecalc || m_wasInterrupted) {
            m_bNeedsRecalc = true;
            m_wasInterrupted = false;
            m_iChangeCount++;
        }
    }

    public final int getChangeCount() {
        return m_iChangeCount;
    }

    /**
     * Same as {@link #getChangeCount} but also invalidates the current change count.
     * 
     * @see #getChangeCount
     */
    public final int getNewChangeCount() {
        invalidateRecalc();
        return m_iChangeCount;
    }

    /**
     * Sets the cleared cells change count to a new change count.
     */
    public final void clearedCells() {
        // Also marks a recalc as needed, through getNewChangeCount.
        m_iCellsClearedChangeCount = getNewChangeCount();
    }

    public final void setLookAtStableCells() {
        m_bLookAtStableCells = true;
    }

    public static final boolean isConstantChangeCount(int changeCount) {
        return changeCount == kConstantChangeCount;
    }

    public static final boolean isVariableChangeCount(int changeCount) {
        return changeCount >= kMinVariableChangeCount && changeCount <= kMaxVariableChangeCount;
    }
}
