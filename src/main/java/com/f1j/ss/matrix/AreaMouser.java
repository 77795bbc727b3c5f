/*
 * Handles the mouse over the row and column tab areas of the selected matrix range: it asks the
 * active painter's AreaPainter for this mouser's context which tab is under the pointer, then
 * selects that tab's section. A button-1 press starts a drag selection; move() and up() extend the
 * selection while it lasts, and up() ends it. move() and hit() share m_highlightedTab, so only the
 * tab under the pointer is shown highlighted.
 */
package com.f1j.ss.matrix;

import com.f1j.util.InstanceLocal;

public class AreaMouser extends Mouser {
    /**
     * The painter is looked up on every call, so it follows whichever painter the view has active
     * at that moment.
     */
    private AreaPainter getPainter() {
        return m_view.getActivePainter().getAreaPainter(getContext());
    }

    private View m_view;

    /**
     * The tab shown highlighted now, or null; hit() clears it when the pointer leaves the tabs,
     * and checkHighlight() moves it to another tab.
     */
    private Tab m_highlightedTab;

    @Override
    protected com.f1j.ui.mvc.UIEvent createUIEvent(com.f1j.ui.mvc.UIEvent.EAction action) {
        return new UIEvent(this, action);
    }

    AreaMouser(View view, Controller controller, short defCursor, com.f1j.ui.mvc.UIEvent.EContext context) {
        super(controller, defCursor, context);
        m_view = view;
    }

    /**
     * True only from a button-1 press on a tab until the next up(); while it holds, move() and
     * up() extend the selection.
     */
    private boolean m_isSelecting = false;

    /**
     * Anchor section of a press that did not extend; it is null after an extending press and after
     * up().
     */
    private SectionImpl m_downSection = null;

    private Tab select(boolean extend) {
        final int x = getX();
        final int y = getY();

        // A null tab means the pointer is not over a tab, and select() then returns null without
        // changing the selection.
        Tab tab = getPainter().findTab(x, y);

        if (tab != null) {
            final SectionImpl sec = tab.getSection();
            // The section chosen by an earlier call is read and written through an InstanceLocal
            // built from the view's group and this mouser.
            InstanceLocal buttonDownSection = new InstanceLocal(m_view.getGroup(), this, null) {
            };

            // An extending call over the same section as before does nothing, so repeated moves
            // within one tab cost nothing; a plain press always proceeds.
            if (sec != buttonDownSection.get() || !extend) {
                Selection sel = m_view.getSelection();

                // When extending and the remembered section is not the anchor, the selection is
                // first reset to the anchor, so the extent runs from where the drag began.
                if (extend && m_downSection != null && buttonDownSection.get() != m_downSection)
                    sel.setSection(m_downSection, false);

                buttonDownSection.set(sec);

                // Button 1 always changes the selection; other buttons change it only when the
                // section is not already selected, so such a click inside the current selection
                // keeps it.
                if (getButton() == 1 || !sel.contains(sec)) {
                    if (extend)
                        sel.setExtent(sec);
                    else {
                        getSSView().getSelection().getActiveCellConst().getRC(sec.getCellAxis());

                        sel.setSection(sec, false);
                    }
                }
            }
        }
        return tab;
    }

    /**
     * Press the mouse button.
     * 
     * @return <code>true</code> if the event is consumed.
     */
    @Override
    public boolean down() {
        getSSView().requestFocus();

        // Holding Control or Shift extends the current selection instead of replacing it.
        final boolean extend = isControlDown() || isShiftDown();

        Tab tab = select(extend);

        if (tab != null) {
            SectionImpl sec = tab.getSection();

            // Only a button-1 press starts a drag selection.
            m_isSelecting = getButton() == 1;
            // An extending press stores no anchor, so a later drag does not reset the selection to
            // it.
            m_downSection = extend ? null : sec;

            getSSView().invalidateSelection();
        }

        return super.down();
    }

    @Override
    public boolean up() {
        // A last extension at the release position covers any movement since the most recent move
        // event.
        if (m_isSelecting)
            select(true);

        m_downSection = null;
        m_isSelecting = false;

        return super.up();
    }

    /**
     * Return whether a tab is underneath the current mouse position.
     * 
     * @return <code>true</code> if a tab is underneath the current mouse position.
     */
    @Override
    public boolean hit() {
        // A hit needs both the base hit and a tab under the pointer; on a miss the highlight is
        // cleared so it does not stay on a tab the pointer has left.
        boolean r = super.hit();
        r = r && pickTab() != null;

        if (!r)
            checkClearHighlight();

        return r;
    }

    private Tab pickTab() {
        return getPainter().pickTab(getX(), getY());
    }

    // ------------------------------------------------------------
    // --- Highlighting ---
    // ------------------------------------------------------------

    private void checkHighlight() {
        if (m_view.isUIEnabled()) {
            Tab newTab = pickTab();

            // The highlight changes only when the tab under the pointer changes: the old tab is
            // turned off, then the new one is turned on. A null new tab only clears the highlight.
            if (newTab != m_highlightedTab) {
                checkClearHighlight();
                m_highlightedTab = newTab;
                checkShowHighlight();
            }
        }
    }

    private void checkClearHighlight() {
        // While the view's UI is disabled, every highlight change is skipped.
        if (m_view.isUIEnabled() && m_highlightedTab != null) {
            m_highlightedTab.setIsHighlighted(false);
            m_highlightedTab = null;
        }
    }

    private void checkShowHighlight() {
        if (m_view.isUIEnabled() && m_highlightedTab != null)
            m_highlightedTab.setIsHighlighted(true);
    }

    /**
     * The mouse is moved if this <code>Mouser</code> is active.
     * 
     * @return <code>true</code> if the movement is consumed, <code>false</code> otherwise.
     */
    @Override
    public boolean move() {
        // The highlight is updated before the selection is extended, so both follow the same
        // pointer position.
        checkHighlight();

        if (m_isSelecting)
            select(true);

        return super.move();
    }

    @Override
    public boolean wantsFocusOnDown() {
        // Returns false because down() itself asks the spreadsheet view for focus.
        return false;
    }

    @Override
    public boolean wantMovesWithMouseUp() {
        return true;
    }

    protected int getPosition() {
        // The first row or first column of the range's bounds, depending on whether this is the
        // row or the column painter.
        return getPainter().getPosition();
    }
}
