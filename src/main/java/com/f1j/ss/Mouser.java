package com.f1j.ss;

/**
 * Base of the spreadsheet mousers. It knows the spreadsheet controller it works for and starts
 * with the context of the area it handles, and reports its events as spreadsheet UI events
 * carrying the view's selection.
 */
public class Mouser extends com.f1j.mvc.Mouser
{
    private final Controller m_ssController;

    /**
     * Finds the cell under the pointer; null without a spreadsheet controller.
     */
    protected final MouserHelper m_helper;

    /**
     * A mouser of a spreadsheet controller works for that controller; a mouser of any other
     * controller, such as a form control's, has no spreadsheet controller.
     */
    protected Mouser(com.f1j.mvc.Controller controller, short button, boolean b)
    {
        this(controller, controller instanceof Controller ? (Controller) controller : null, button, b, null);
    }

    /**
     * @param controller the controller the mouser belongs to
     * @param ssController the spreadsheet controller it works for
     * @param context the area context of its events, or null
     */
    protected Mouser(com.f1j.mvc.Controller controller, Controller ssController, short button, boolean b,
            com.f1j.ui.mvc.UIEvent.EContext context)
    {
        super(controller, button, b);
        m_ssController = ssController;
        m_helper = ssController == null ? null : new MouserHelper(this, ssController);
        eContext = context;
    }

    /**
     * The view of the spreadsheet controller the mouser works for.
     */
    protected View getSSView()
    {
        return m_ssController.getSSView();
    }

    public com.f1j.ui.mvc.UIEvent.EContext getContext()
    {
        return eContext;
    }

    /**
     * Without a spreadsheet controller the event is the plain one.
     */
    protected com.f1j.ui.mvc.UIEvent createUIEvent(com.f1j.ui.mvc.UIEvent.EAction action)
    {
        if (m_ssController == null)
            return super.createUIEvent(action);
        return new UIEvent(this, action, m_ssController.getSSView().getSelection());
    }
}
