package com.f1j.swing.ui.chart.wizard;

import com.f1j.chart.Constants;
import com.f1j.stdgui.ui.chart.Resources;
import com.f1j.swing.common.Panel;

import java.awt.event.WindowEvent;

/**
 * Generic Custom Type and Create Dialog
 */
abstract class Dialog extends com.f1j.swing.tools.Dialog implements Constants {

    /**
     * The parent panel is told a child is active at construction and again on every activation.
     */
    public Dialog(Panel panel, boolean modal, int dialogID) {
        super(panel, panel.getAdapter(), Resources.lockAndGetResources(panel.getAdapter().getGroup()), modal, dialogID, dialogID);
        m_jPanel = panel;
        childIsActive();
    }

    public void windowActivated(WindowEvent evt) {
        childIsActive();
    }

    /**
     * Releases the reference to the parent panel when the dialog is closed.
     */
    public void windowClosed(WindowEvent evt) {
        super.windowClosed(evt);
        m_jPanel = null;
    }

    /**
     * Needs m_jPanel to be non-null, which holds only between construction and windowClosed.
     */
    private void childIsActive() {
        m_jPanel.childIsActive();
    }

    /** The parent panel for this object. */
    private Panel m_jPanel;
}
