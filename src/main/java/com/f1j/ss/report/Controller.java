/*
 * Adds a banding guide mouser, made with the controller, to the report range overlay controller;
 * in picking it gets the mouse only when the base picking took none and the mouser reports a hit,
 * and the controller refuses to be copied.
 */
package com.f1j.ss.report;

import com.f1j.mvc.OverlayController;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

/**
 * Report range overlay controller. It adds the banding guide mouser on top of the base picking.
 */
public class Controller extends OverlayController
{
    private final BandingGuideMouser m_bandingGuideMouser;

    public Controller(com.f1j.ss.Controller ssController, View view)
    {
        super(ssController, view);
        m_bandingGuideMouser = new BandingGuideMouser(this, ssController);
    }

    /**
     * Both copy hooks throw, so a copy of this controller fails.
     */
    @Override
    protected final Mutable sharedNewInstance(CopyInfo cpi) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected final void sharedCopy(Const src, CopyInfo cpi) {
        throw new UnsupportedOperationException();
    }

    View getRRView()
    {
        return (View)getView();
    }

    public BandingGuideMouser getBandingGuideMouser()
    {
        return m_bandingGuideMouser;
    }

    @Override
    protected boolean pickMouser(com.f1j.mvc.Mouser[] results)
    {
        // The base mousers keep priority; the banding guide goes into the first slot of results
        // only as a fallback, so results must hold at least one slot.
        boolean handled = super.pickMouser(results);
        if (!handled && m_bandingGuideMouser.hit())
        {
            results[0] = m_bandingGuideMouser;
            handled = true;
        }
        return handled;
    }
}
