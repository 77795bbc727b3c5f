package com.f1j.ss.matrix;

/**
 * The MouserHelper class provides facilities used by Mousers
 */
public class MouserHelper {
    private final com.f1j.mvc.Mouser m_mouser;
    private final Controller m_controller;

    // previous find coordinates
    private int m_x;
    private int m_y;

    // last tab found
    private Tab m_tab;

    /**
     * Constructor for a Mouser helper class
     * @param mouser the owning mouser
     * @param controller the associated Controller
     */
    protected MouserHelper(com.f1j.mvc.Mouser mouser, Controller controller) {
        // Starting at -1 forces the first checkSection to run the hit test, unless the mouse is
        // exactly at (-1, -1).
        m_x = -1;
        m_y = -1;
        m_mouser = mouser;
        m_controller = controller;
    }

    /**
     *  Check to see if the section (tab) hit-test needs to be performed.
     */
    private void checkSection() {
        int x = m_mouser.getX();
        int y = m_mouser.getY();
        // The same point as last time reuses the cached tab, including a cached null.
        if (x == m_x && y == m_y) {
            return;
        }
        m_x = x;
        m_y = y;

        // find a tab that contains the point
        Painter painter = getView().getActivePainter();
        // The row area is searched first; the column area is searched only when no row tab
        // contains the point.
        m_tab = painter.getAreaPainter(UIEvent.eContextRowArea).findTab(x, y);
        if (m_tab == null) {
            m_tab = painter.getAreaPainter(UIEvent.eContextColumnArea).findTab(x, y);
        }
    }

    /**
     * Get the View from the mouser
     * @return the mouser View
     */
    protected View getView() { return (View)m_controller.getView(); }

    /**
     * Get the Spreadsheet View from the mouser
     * @return the mouser's Spreadsheet View
     */
    protected com.f1j.ss.View getSSView() { return getView().getSSView(); }

    /**
     * Get the Tab that contains the current mouse coordinates
     * @return the Tab containing the current mouse coordinates or null
     */
    protected Tab getTab() { checkSection(); return m_tab; }
}
