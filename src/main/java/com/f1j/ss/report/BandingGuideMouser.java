package com.f1j.ss.report;

/**
 * Mouser of the banding guide: a press selects the item under the mouse, and the press and a
 * double click go to the UI listeners as banding guide events.
 */
public class BandingGuideMouser extends com.f1j.ss.Mouser
{
    private final Controller m_controller;
    private boolean m_bHighlightEnabled = true;

    BandingGuideMouser(Controller controller, com.f1j.ss.Controller ssController)
    {
        super(controller, ssController, (short) 0, false, UIEvent.eContextBandingGuide);
        m_controller = controller;
    }

    /**
     * Whether the selected group is shown highlighted; it is not while a popup menu is up.
     */
    public void setHighlightEnabled(boolean bEnabled)
    {
        if (m_bHighlightEnabled != bEnabled)
        {
            m_bHighlightEnabled = bEnabled;
            m_controller.getRRView().invalidateGuide();
        }
    }

    boolean isHighlightEnabled()
    {
        return m_bHighlightEnabled;
    }

    public boolean hit()
    {
        return m_controller.getRRView().select(getX(), getY()) != null;
    }

    public boolean down()
    {
        View view = m_controller.getRRView();
        view.setBandingGuideSelection(view.select(getX(), getY()));
        return super.down();
    }
}
