/*
 * Base for tabs that, in the chart options dialog, own a JChart preview of the model's chart and
 * apply every action straight to the model. The constructor flag picks that mode: it creates the
 * preview, makes actionPerformed call the subclass's updateChartModel and then reapply the format,
 * and makes windowClosed remove and destroy the preview. Without the flag the class only forwards
 * to Tab, and getChart returns null.
 */
package com.f1j.swing.ui.chart;

import com.obvivio.util.Debug;
import com.f1j.swing.engine.chart.JChart;

import java.awt.event.ActionEvent;

/* ------------------------------------------------------------
 * class TabChartOptionsBase
 * Base class for panels with a chart preview control
 */
abstract class TabChartOptionsBase extends Tab
{
    /**
     * Preview chart; null outside options-dialog mode and after windowClosed.
     */
    private JChart      m_jChart;
    private boolean     m_bChartOptionsDlg; // is Tab part of ChartOptionsDialog

    /* -----------------------------------------------------------
     * TabChartOptionsBase
     */
    TabChartOptionsBase(TabDialog parent, int id, boolean bChartOptionsDlg)
    {
        super(parent, id);
        
        m_bChartOptionsDlg = bChartOptionsDlg;
        
        if (bChartOptionsDlg)
        {
            // Created during construction at 275 by 200, so getChartModel must already be usable
            // when the Tab constructor returns.
            m_jChart = JChart.create(getChartModel().getChart(), 275, 200);
        }
    }

    /* -----------------------------------------------------------
     * getChart
     */
    protected JChart getChart()
    {
        // May return null; see m_jChart.
        return m_jChart;
    }

    /* -----------------------------------------------------------
     * isChartOptionsDlg
     */
    protected boolean isChartOptionsDlg()
    {
        return m_bChartOptionsDlg;
    }

    //************************************************************************
    // Events
    //************************************************************************

    /* -----------------------------------------------------------
     * actionPerformed
     */
    public void actionPerformed(ActionEvent e)
    {
        // The base Tab handles the event before the model is touched.
        super.actionPerformed(e);

        if (m_bChartOptionsDlg)
        {
            try
            {
                updateChartModel();     // first update the chart model...
                // ...then set the chart format
                getChartModel().setChartFormat(getFormat());
            }
            catch (Throwable t)
            {
                // Failures are logged only when assertions are enabled and never reach the caller.
                assert Debug.logException(t);
            }
        }
    }

    //************************************************************************
    // Window Methods
    //************************************************************************

    /* -----------------------------------------------------------
     * windowClosed
     */
    protected void windowClosed()
    {
        // Teardown happens only in options-dialog mode, where the preview exists; the preview is
        // removed from the panel before being destroyed, and super.windowClosed runs last.
        if (m_bChartOptionsDlg)
        {
            remove(m_jChart);
            m_jChart.destroy();
            m_jChart = null;        // Make sure not usable.
        }
    	super.windowClosed();
    }

    //************************************************************************
    // Support
    //************************************************************************

    /* -----------------------------------------------------------
     * updateChartModel
     */
    abstract void updateChartModel() throws Throwable;
}
