/*
 * Edits the BopPop settings of the chart model's chart group, plus the model's explosion value.
 * initLayout looks up the controls by numeric id. initValidated copies the group's values into the
 * controls, and setValidated writes them back. Both reach the group through
 * getChartModel().getChartGroup(). The split combo box decides which of four option panels is
 * visible, so updateVisibleComponents runs after values are loaded and whenever the combo fires an
 * action.
 */
package com.f1j.swing.ui.chart;

import com.f1j.chart.ChartGroup;
import com.f1j.chart.ChartModel;
import com.f1j.swing.tools.NumberWheel;
import com.f1j.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

class TabSeriesBopPop extends TabSeries
{
    private JCheckBox   m_chkVaryColors;
    private JCheckBox   m_chkSeriesLines;
    private JCheckBox   m_chkTypeBar;
    private JComboBox   m_cboSplit;
    private NumberWheel m_nwPosition;
    private NumberWheel m_nwPercentValue;
    private NumberWheel m_nwSize;
    private NumberWheel m_nwGapWidth;
    private JTextField  m_txtValue;
    private JTextField  m_txtExplosion;
    private JTextField  m_txtCustom;
    private JPanel      m_pnlPosition;
    private JPanel      m_pnlValue;
    private JPanel      m_pnlPercent;
    private JPanel      m_pnlCustom;
    /**
     * Fixed percent that initValidated loads into the percent wheel when auto-split is on.
     * setValidated later stores whatever the wheel holds as the split percent.
     */
    private final int kDefaultPercentForDialog = 10;

    TabSeriesBopPop(TabDialog dialog)
    {
        super(dialog, 1073741914);
    }

    public void actionPerformed(ActionEvent e)
    {
        // Changing the split type swaps the visible option panel before the event reaches the base
        // class handler.
        if (e.getSource() == m_cboSplit)
            updateVisibleComponents();

        super.actionPerformed(e);
    }

    protected void initLayout()
    {
        super.initLayout();
        // Every control field is assigned only here, so the other methods depend on initLayout
        // having run first.
        m_chkVaryColors  = getJCheckBox(    1073873056);
        m_chkSeriesLines = getJCheckBox(    1073873057);
        m_chkTypeBar     = getJCheckBox(    1073873080);
        m_cboSplit       = getJComboBox(    1073873065);
        m_nwPosition     = getNumberWheel(  1073872986);
        m_nwPercentValue = getNumberWheel(  1073873073);
        m_nwSize         = getNumberWheel(  1073872918);
        m_nwGapWidth     = getNumberWheel(  1073873062);
        m_txtValue       = getJTextField(   1073873006);
        m_txtExplosion   = getJTextField(   1073873079);
        m_txtCustom      = getJTextField(   1073872904);
        m_pnlPosition    = getJPanel(       1073873066);
        m_pnlValue       = getJPanel(       1073873069);
        m_pnlPercent     = getJPanel(       1073873071);
        m_pnlCustom      = getJPanel(       1073872905);
    }

    protected void enableComponents()
    {
        // An F1Exception from the model leaves the checkbox's enabled state as it was.
        try
        {
            m_chkVaryColors.setEnabled(getChartModel().getChartGroup().usesVaryColors());
        }
        catch (F1Exception ex){}
    }

    protected void initValidated() throws Throwable
    {
        ChartModel ss  = getChartModel();
        ChartGroup  cg = ss.getChartGroup();
        
        m_chkVaryColors.setSelected(cg.isVaryColors());
        m_chkSeriesLines.setSelected(cg.isSeriesLinesVisible());
        m_chkTypeBar.setSelected(cg.isBopPopTypeBar());
        // The stored split type is used directly as the combo index, so the combo items must
        // follow the model's split-type codes in order.
        m_cboSplit.setSelectedIndex(cg.getBopPopSplitType());
        m_nwPosition.setValue(cg.getBopPopSplitPosition());
        // When auto-split is on, show the default percent (10%) instead of the stored one.
        double percentForDlg = cg.isBopPopAutoSplit()? kDefaultPercentForDialog: cg.getBopPopSplitPercent();
        m_nwPercentValue.setValue(percentForDlg);
        m_nwSize.setValue(cg.getBopPopSizePercent());
        m_nwGapWidth.setValue(cg.getBopPopGapRatio());
        // The split value is shown with Double.toString (5 shows as "5.0") and is parsed back with
        // text2Double in setValidated.
        m_txtValue.setText(Double.toString(cg.getBopPopSplitValue()));
        m_txtExplosion.setText(Integer.toString(ss.getExplosion()));
        // Panels are updated last, so their visibility matches the combo index just set.
        updateVisibleComponents();
    }

    protected void updateVisibleComponents()
    {
        // Index 0 shows the position panel, 1 the value panel, 2 the percent panel and 3 the
        // custom panel. Any other index, such as -1 with no selection, hides all four.
        int explosionType = m_cboSplit.getSelectedIndex();
        m_pnlPosition.setVisible(explosionType == 0);
        m_pnlValue.setVisible(explosionType == 1);
        m_pnlPercent.setVisible(explosionType == 2);
        m_pnlCustom.setVisible(explosionType == 3);
        
        // The custom field is shown as plain read-only text: disabled, transparent and without a
        // border.
        m_txtCustom.setEnabled(false);
        m_txtCustom.setOpaque(false);
        m_txtCustom.setBorder(BorderFactory.createEmptyBorder());
    }

    protected void setValidated() throws Throwable
    {
        ChartModel ss  = getChartModel();
        ChartGroup cg = ss.getChartGroup();

        cg.setVaryColors(m_chkVaryColors.isSelected());
        cg.setSeriesLinesVisible(m_chkSeriesLines.isSelected());
        cg.setBopPopTypeBar(m_chkTypeBar.isSelected());
        // The combo index is narrowed to short for the model; for example, index 2 is stored as
        // split type 2.
        cg.setBopPopSplitType((short)m_cboSplit.getSelectedIndex());
        // Wheel values are cast to int and passed on without the DialogDataException range checks
        // used by the text fields in other tabs.
        cg.setBopPopSplitPosition((int)m_nwPosition.getValue(), false);
        cg.setBopPopSplitPercent((int)m_nwPercentValue.getValue());
        cg.setBopPopSizePercent((int)m_nwSize.getValue());
        cg.setBopPopGapRatio((int)m_nwGapWidth.getValue());
        // There is no catch here, so an exception from text2Double or text2Int leaves
        // setValidated. Every setting applied before it stays applied.
        cg.setBopPopSplitValue(text2Double(m_txtValue));
        ss.setExplosion(text2Int(m_txtExplosion));
    }
}
