/*
 * Edits the bubble-size ratio and vary-colors flag of the chart model's chart group. initValidated
 * fills the checkbox and the ratio field from the group, and setValidated range-checks the ratio
 * before writing both back.
 */
package com.f1j.swing.ui.chart;

import com.f1j.chart.ChartGroup;
import com.f1j.chart.ChartModel;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.util.F1Exception;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

class TabSeriesBubble extends TabSeries
{
    private JCheckBox m_chkVaryColors;

    private JTextField m_txtBubbleRatio;

    TabSeriesBubble(TabDialog dialog)
    {
        super(dialog, 1073741915);
    }


    protected void initLayout()
    {
        super.initLayout();

        m_chkVaryColors    = getJCheckBox( 1073873056);
        m_txtBubbleRatio   = getJTextField(1073873083);
    }

    protected void enableComponents()
    {
        try
        {
            m_chkVaryColors.setEnabled(getChartModel().getChartGroup().usesVaryColors());
        }
        catch (F1Exception ex){}
    }

    protected void initValidated() throws Throwable
    {
        ChartModel ss   = getChartModel();
        ChartGroup  cg  = ss.getChartGroup();

        m_chkVaryColors.setSelected(cg.isVaryColors());
        m_txtBubbleRatio.setText(Integer.toString(cg.getBubbleSize()));
    }

    protected void setValidated() throws Throwable
    {
        ChartModel ss  = getChartModel();
        ChartGroup  cg = ss.getChartGroup();

        // init aims the exception at the ratio field with the range 0 to 300. Any F1Exception from
        // parsing or from the setter is then rethrown as this dialog exception, tied to that
        // field.
        DialogDataException ddeException = createDialogDataException();

        try
        {
            ddeException.init(this, m_txtBubbleRatio, 0,300);
            cg.setBubbleSize(text2Int(m_txtBubbleRatio));
        }
        catch (F1Exception lException)
        {
            throw ddeException;
        }
        // Vary colors is written only after the ratio succeeds; a bad ratio throws first and
        // leaves the flag unchanged.
        cg.setVaryColors(m_chkVaryColors.isSelected());
    }
}
