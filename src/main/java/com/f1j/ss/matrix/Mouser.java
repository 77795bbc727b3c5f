package com.f1j.ss.matrix;

/**
 * MVC Mouser implementation for the Matrix Range mode.
 */
class Mouser extends com.f1j.ss.Mouser {

    // controller
    private final Controller m_controller;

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

    /** Convenience constructor allowing a null context argument */
    Mouser(Controller controller, short button) {
        // Leaves the cell context unset.
        this(controller, button, null);
    }

    /**
     * Used to create an UIEvent
     * @return the UIEvent created
     */
    protected com.f1j.ui.mvc.UIEvent createUIEvent(com.f1j.ui.mvc.UIEvent.EAction action) {
        // Produces the matrix range UIEvent type instead of the base spreadsheet event.
        return new UIEvent(this, action);
    }

    /**
     * Get the tool tip text displayed while the mouse is hovering.
     * @return tool tip text or null to disable a mouse hover tool tip
     */
    public String getToolTipText() {
        
        // Get the name of the selected Matrix Range
        MatrixRangeImpl matrixRange = ((View)getView()).getSelectedMatrixRange();
        // No tool tip is shown when no matrix range is selected.
        return (matrixRange != null)? matrixRange.getName().toString() : null;
    }
}
