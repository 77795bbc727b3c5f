/*
 * Edits the chart group's radar category-label visibility and vary-colors flag. initValidated
 * copies both flags into checkboxes, and setValidated writes them back without validation. The
 * vary-colors box is enabled only when the group reports that it uses vary colors, and keeps its
 * state if that query throws.
 */
package com.f1j.swing.ui.chart;

import com.f1j.chart.ChartGroup;
import com.f1j.util.F1Exception;

import javax.swing.JCheckBox;

class TabSeriesRadar extends TabSeries
{
    private JCheckBox   m_chkCategoryLabels;
    private JCheckBox   m_chkVaryColors;

    TabSeriesRadar(TabDialog dialog)
    {
        super(dialog, 1073741919);
    }

    protected void enableComponents()
    {
        try
        {
            m_chkVaryColors.setEnabled(getChartModel().getChartGroup().usesVaryColors());
        }
        catch (F1Exception ex){}
    }

    protected void initLayout()
    {
        super.initLayout();
        m_chkCategoryLabels = getJCheckBox( 1073873098);
        m_chkVaryColors     = getJCheckBox( 1073873056);
    }

    protected void initValidated() throws Throwable
    {
        ChartGroup  cg = getChartModel().getChartGroup();
        
        m_chkCategoryLabels.setSelected(cg.isRadarCategoryLabelsVisible());
        m_chkVaryColors.setSelected(cg.isVaryColors());
    }

    protected void setValidated() throws Throwable
    {
        ChartGroup cg = getChartModel().getChartGroup();
        cg.setRadarCategoryLabelsVisible(m_chkCategoryLabels.isSelected());
        cg.setVaryColors(m_chkVaryColors.isSelected());
    }
}
