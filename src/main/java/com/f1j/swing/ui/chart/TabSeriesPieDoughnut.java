/*
 * Edits the start angle, doughnut percent, explosion, vary colors and pie weighting.
 * enableComponents shows the doughnut-percent pair only when the chart type is not 6. It shows
 * weighting only for type 6 when the compatibility mode allows multiple pies. initValidated loads
 * the fields from the group and model. setValidated range-checks the three text fields before
 * writing the checkboxes.
 */
package com.f1j.swing.ui.chart;

import com.f1j.chart.ChartGroup;
import com.f1j.chart.Compatibility;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.swing.tools.Label;
import com.f1j.util.F1Exception;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

class TabSeriesPieDoughnut extends TabSeries
{
    private JCheckBox       m_chkVaryColors;
    private JCheckBox       m_chkWeighting;
    private JTextField      m_txtStartAngle;
    private JTextField      m_txtDgPercent;
    private JTextField      m_txtExplosion;

    private Label           m_lblDgPercent;

    TabSeriesPieDoughnut(TabDialog dialog)
    {
        super(dialog, 1073741918);
    }


    protected void initLayout()
    {
        super.initLayout();
        m_chkVaryColors = getJCheckBox(     1073873056);
        m_chkWeighting  = getJCheckBox(     1073873092);
        m_txtStartAngle = getJTextField(    1073873095);
        m_txtDgPercent  = getJTextField(    1073873097);
        m_txtExplosion  = getJTextField(    1073873079);
        m_lblDgPercent  = getLabel(         1073873096);
    }

    protected void enableComponents()
    {
        boolean bPie = (getChartModel().getChartType() == 6);

        showControls(m_lblDgPercent,  m_txtDgPercent, !bPie);
        m_chkWeighting.setVisible(bPie && allowsMultiplePies());

        try
        {
            m_chkVaryColors.setEnabled(getChartModel().getChartGroup().usesVaryColors());
        }
        catch (F1Exception ex){}
    }

    protected void initValidated() throws Throwable
    {
        ChartGroup  cg  = getChartModel().getChartGroup();

        m_chkVaryColors.setSelected(cg.isVaryColors());
        m_chkWeighting.setSelected(cg.isPiesWeighted());
        m_txtStartAngle.setText(Integer.toString(cg.getStartAngle()));
        m_txtDgPercent.setText(Integer.toString(cg.getDoughnutPercent()));
        // The stored explosion passes through Math.bound with limits 0 and 1000, the same limits
        // setValidated checks.
        m_txtExplosion.setText(Integer.toString(com.f1j.math.Math.bound(0, getChartModel().getExplosion(), 1000)));
    }

    protected void setValidated() throws Throwable
    {
        ChartGroup cg = getChartModel().getChartGroup();

        // The exception is aimed at each field with its limits just before that field is parsed:
        // start angle 0 to 360, doughnut percent 10 to 90, explosion 0 to 1000. The doughnut
        // percent is checked even when its field is hidden.
        DialogDataException ddeException = createDialogDataException();

        try
        {
            ddeException.init(this, m_txtStartAngle, 0,360);
            cg.setStartAngle(text2Int(m_txtStartAngle));

            ddeException.init(this, m_txtDgPercent, 10,90);
            cg.setDoughnutPercent(text2Int(m_txtDgPercent));

            ddeException.init(this, m_txtExplosion, 0,1000);
            getChartModel().setExplosion(text2Int(m_txtExplosion));
        }
        catch (F1Exception lException)
        {
            throw ddeException;
        }

        // Checkboxes are written only after all three numbers pass.
        cg.setPiesWeighted(m_chkWeighting.isSelected());
        cg.setVaryColors(m_chkVaryColors.isSelected());
    }

    /**
     * Asks the library's Compatibility rules whether the model's current compatibility mode
     * permits multiple pies.
     */
    private boolean allowsMultiplePies()
    {
        return Compatibility.allowsMultiplePies(getChartModel().getCompatibilityMode());
    }

}
