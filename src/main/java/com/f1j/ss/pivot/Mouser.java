package com.f1j.ss.pivot;

/**
 * MVC Mouser implementation for the pivot range mode.
 */
class Mouser extends com.f1j.ss.Mouser {

    // controller
    final Controller m_controller;

    /**
     * Constructor for the Mouser
     * @param controller the Controller owner
     * @param button the mouse button to which this mouser uniquely responds
     * @param context the cell context
     */
    Mouser(Controller controller, short button, com.f1j.ui.mvc.UIEvent.EContext context) {

        // second constructor argument is the spreadsheet controller
        super(controller, controller.getSSController(), button, false, context);
        m_controller = controller;
    }

    /**
     * Whether the pivot preferences of the group let clicks select the cells of pivot ranges.
     */
    boolean isSelectionEnabled() {
        return PreferencesImpl.getPreferences(m_controller.getSSController().getSheet().getBookImpl().getGroup())
                .isSelectionEnabled();
    }
}
