/*
 * Edits the chart group's vary-colors flag through one checkbox. initValidated loads it,
 * setValidated stores it, and enableComponents enables it only when the group reports that it uses
 * vary colors.
 */
package com.f1j.swing.ui.chart;

import com.f1j.util.F1Exception;

import javax.swing.JCheckBox;

class TabSeriesScatter extends TabSeries
{
    private JCheckBox m_chkVaryColors;

    TabSeriesScatter(TabDialog dialog)
    {
        super(dialog, 1073741920);
    }

    protected void initLayout()
    {
        super.initLayout();
        m_chkVaryColors     = getJCheckBox( 1073873056);
    }

    protected void enableComponents()
    {
        try 
        {
            // If the query throws F1Exception, the box keeps its current enabled state.
            m_chkVaryColors.setEnabled(getChartModel().getChartGroup().usesVaryColors());
        }
        catch (F1Exception ex){}
    }

    protected void initValidated() throws Throwable
    {
        m_chkVaryColors.setSelected(getChartModel().getChartGroup().isVaryColors());
    }

    protected void setValidated() throws Throwable
    {
        getChartModel().getChartGroup().setVaryColors(m_chkVaryColors.isSelected());
    }
}
