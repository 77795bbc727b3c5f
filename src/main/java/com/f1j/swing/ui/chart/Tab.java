package com.f1j.swing.ui.chart;

import com.f1j.chart.ChartModel;
import com.f1j.chart.Constants;
import com.f1j.chart.Format;
import com.f1j.stdgui.ui.chart.Resources;

import javax.swing.JComponent;

/**
 * Base class of the tabs of the chart format dialogs. A tab works on the chart model of its
 * dialog and on the format the dialog took from the selection; the dialog applies that format
 * once the tabs have been set.
 */
abstract class Tab extends com.f1j.swing.tools.Tab implements Constants
{
    private final TabDialog m_dialog;

    /**
     * The tab ID also serves as its help topic ID.
     */
    Tab(TabDialog dialog, int id)
    {
        super(dialog, Resources.lockAndGetResources(dialog.getGroup()), id, id);
        m_dialog = dialog;
    }

    protected TabDialog getTabDialog()
    {
        return m_dialog;
    }

    /**
     * Returns the chart model of the dialog; null once the dialog has closed.
     */
    ChartModel getChartModel()
    {
        return m_dialog.getChartModel();
    }

    /**
     * Returns the format the dialog took from the selection; the tabs set their values into it.
     */
    Format getFormat()
    {
        return m_dialog.getFormatDirect();
    }

    boolean is3D()
    {
        return m_dialog.is3D();
    }

    /**
     * Whether the chart plots its X values on a value scale, as scatter and bubble charts do.
     */
    boolean isXValueScale()
    {
        return getChartModel().getChart().isXValueScale();
    }

    /**
     * Shows or hides a field together with its label.
     */
    protected static void showControls(JComponent c1, JComponent c2, boolean bVisible)
    {
        c1.setVisible(bVisible);
        c2.setVisible(bVisible);
    }
}
