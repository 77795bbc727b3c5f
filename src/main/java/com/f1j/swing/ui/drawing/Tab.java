/*
 * Base class for the tabs of the drawing dialogs. It records the owning TabDialog, so subclasses
 * can reach that dialog and its DrawingClient.
 */
package com.f1j.swing.ui.drawing;

import com.f1j.stdgui.ui.drawing.Resources;
import com.f1j.swing.engine.drawing.DrawingClient;
import com.f1j.swing.tools.Container;
import com.f1j.util.RscBase;

//================================================================
// Tab
//================================================================
public abstract class Tab extends com.f1j.swing.tools.Tab {

    private final TabDialog m_dialog;

    public Tab(Container container, RscBase resources, int nSheetID, int nHelpID) {
        super(container, resources, nSheetID, nHelpID);
        // The cast succeeds only when the dialog returned by the base class is a drawing
        // TabDialog.
        m_dialog = (TabDialog) getDialog();

    }

    public Tab(TabDialog dialog, int nSheetID, int nHelpID) {
        // Resources are fetched under the dialog group's lock; the two-int constructor below uses
        // one ID for both the sheet and the help topic.
        this(dialog, Resources.lockAndGetResources(dialog.getGroup()), nSheetID, nHelpID);
    }

    public Tab(TabDialog dialog, int nID) {
        this(dialog, nID, nID);
    }

    protected TabDialog getTabDialog() {
        return m_dialog;
    }

    protected DrawingClient getClient() {
        return getTabDialog().m_client;
    }

    protected void windowClosed() {
        super.windowClosed();
    }
}
