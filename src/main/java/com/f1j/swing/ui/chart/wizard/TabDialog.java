/*
 * Base for the wizard's tabbed dialogs, holding the parent panel and the chart model being edited
 * until the window closes. The panel is told that a child is active at construction and on each
 * activation. createUndoableEdit records changes under the dialog's title.
 */
package com.f1j.swing.ui.chart.wizard;

import com.f1j.chart.ChartModel;
import com.f1j.chart.Constants;
import com.f1j.mvc.UndoableEdit;
import com.f1j.stdgui.ui.chart.Resources;
import com.f1j.swing.common.Panel;
import com.f1j.util.F1Exception;

import java.awt.event.WindowEvent;

/** Base class for the wizard's tab dialogs. */
abstract class TabDialog extends com.f1j.swing.tools.TabDialog implements Constants {
    private Panel         m_jPanel;
    /** The chart model edited by this dialog. */
    private ChartModel   m_chartModel;

    protected TabDialog(Panel panel, ChartModel chartModel, boolean modal, int titleID, boolean redraw)
    {
        // The title text is looked up by titleID in the resources of the panel's group before the
        // superclass is built.
        super(panel, panel.getAdapter(), modal, Resources.lockAndGetResources(panel.getAdapter().getGroup()).getString(titleID), redraw);
        m_jPanel = panel;
        m_chartModel = chartModel;
        // Requires a non-null panel, which is used here before any event arrives.
        childIsActive();
    }

    Panel getPanel() {
        return m_jPanel;
    }

    ChartModel getChartModel() {
        return m_chartModel;
    }

    public void windowActivated(WindowEvent evt) {
        childIsActive();
    }

    /**
     * Releases the chart model and parent panel when the dialog is closed.
     */
    public void windowClosed(WindowEvent evt) {
        super.windowClosed(evt);
        // After the window closes, getPanel and getChartModel return null and createUndoableEdit
        // cannot run, so all three are usable only while the dialog is open.
        m_chartModel = null;
        m_jPanel = null;
    }

    // *** protected overrides *********************************************** //
    protected UndoableEdit createUndoableEdit() throws F1Exception {
        // The edit is named with the dialog's title text.
        return m_chartModel.createUndoableEdit(getTitle());
    }

    // *** Private methods *************************************************** //
    private void childIsActive() {
        m_jPanel.childIsActive();
    }
}
