/*
 * Base class for drawing dialogs that ties a tabbed dialog to a DrawingClient and its drawing
 * model. Both constructors look up the title or resources under the adapter group's lock, store
 * the client and its model, and report the dialog to the client as active. Window activation
 * reports it again. Once the window closes, both references are cleared, so a later activation
 * does nothing.
 */
package com.f1j.swing.ui.drawing;

import com.f1j.drawing.DrawingModel;
import com.f1j.stdgui.ui.drawing.Resources;
import com.f1j.swing.engine.drawing.DrawingClient;

import java.awt.event.WindowEvent;

public abstract class TabDialog extends com.f1j.swing.tools.TabDialog {

    /**
     * Public so that tabs, for example through Tab.getClient, can read the client and model; both
     * are null after windowClosed.
     */
    public DrawingClient m_client;

    public DrawingModel m_dg;

    public TabDialog(DrawingClient client, boolean bModal, int nSheetID) {
        this(client, bModal, nSheetID, false);
    }

    public TabDialog(DrawingClient client, boolean bModal, int nSheetID, boolean noHelp) {
        super(client.getComponent(), client.getAdapter(), bModal,
              Resources.lockAndGetResources(client.getAdapter().getGroup()).getString(nSheetID),
              noHelp);
        m_client = client;
        m_dg = m_client.getDrawingDrawing();

        // Called last, so the client and model are already set when the client is told.
        childIsActive();
    }

    public TabDialog(DrawingClient client, boolean bModal, int nDialogID, int nFirst,
                     int nLast) {
        super(client.getComponent(), client.getAdapter(), bModal,
              Resources.lockAndGetResources(client.getAdapter().getGroup()),
              nDialogID, nFirst, nLast);
        m_client = client;
        m_dg = m_client.getDrawingDrawing();

        childIsActive();
    }

    protected void afterInitLayout() {
        super.afterInitLayout();
    }

    public void windowActivated(WindowEvent e) {
        childIsActive();
    }

    public void windowClosed(WindowEvent e) {
        super.windowClosed(e);
        m_client = null;
        m_dg = null;
    }

    private void childIsActive() {
        // Skipped once windowClosed has cleared the client; otherwise the notification runs under
        // the dialog's lock, released in finally.
        if (m_client != null) {
            getLock();
            try {
                m_client.childIsActive();
            } finally {
                releaseLock();
            }
        }
    }
}
