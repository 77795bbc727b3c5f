/*
 * Base class for designer dialogs. It parents each dialog on the design frame's desktop, uses the
 * frame's resource group, and centers the packed dialog over that desktop whenever it is
 * positioned.
 */
package com.f1j.swing.designer;

import com.f1j.stdgui.designer.Resources;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;

/******************************************************************************
*  Dialog base class for dialogs located above the desktop.
******************************************************************************/

abstract class Dialog extends com.f1j.swing.tools.Dialog
{
    private final JComponent m_desktop;
    private final DesignFrame m_designFrame;

    Dialog(DesignFrame designFrame, boolean bModal, int descriptionResId)
    {
        // Uses the same resource id for both the title and the description.
        this(designFrame, bModal, descriptionResId, descriptionResId);
    }

    Dialog(DesignFrame designFrame, boolean bModal, int titleResId, int descriptionResId)
    {
        super(designFrame.m_desktop, null, DesignFrame.getGroup(),
                Resources.lockAndGetResources(DesignFrame.getGroup()),
                bModal, titleResId, descriptionResId);
        m_designFrame = designFrame;
        m_desktop = designFrame.m_desktop;
        // Tells the frame a child dialog is active as soon as one is built.
        designFrame.childIsActive();
        // Closing the dialog does not hand focus back to the parent.
        setParentFocusOnClose(false);
    }

    protected DesignFrame getDesignFrame()
    { return m_designFrame; }

    protected JComponent getDesktop()
    { return m_desktop; }

    @Override
    public void windowClosed(WindowEvent e)
    {
        super.windowClosed(e);
    }

    @Override
    protected void setPosition()
    {
        // Packing first means getSize returns the laid-out size.
        pack();
        Dimension awtDlg = getSize();
        Dimension awtMan = m_desktop.getSize();
        // The desktop has to be showing on screen for getLocationOnScreen to work.
        Point awtLoc = m_desktop.getLocationOnScreen();
        // For example, a desktop at (100,50) sized 800x600 and a dialog sized 400x300 give
        // (100+200, 50+150) = (300,200).
        setLocation(
                awtLoc.x + (awtMan.width - awtDlg.width)/2,
                awtLoc.y + (awtMan.height - awtDlg.height)/2);
        // With a null layout, components keep the bounds the pack gave them.
        getContentPane().setLayout(null);
    }

}
