/*
 * Edits line options of the chart group and the 3-D model: stacked, percent, vary colors, high-low
 * lines, drop lines, open-close bars, and three gap and depth ratios. enableComponents decides
 * which controls are enabled or visible from is3D and isXValueScale. It runs again whenever the
 * open-close box fires an action. initValidated copies group and 3-D values into the controls.
 * setValidated checks the three ratio fields against fixed ranges and then writes the checkboxes
 * back.
 */
package com.f1j.swing.ui.chart;

import com.f1j.chart.ChartGroup;
import com.f1j.chart.ChartModel;
import com.f1j.chart.ChartModel3D;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.swing.tools.Label;
import com.f1j.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

class TabSeriesLine extends TabSeries
{
    private JCheckBox   m_chkStacked;
    private JCheckBox   m_chkPercent;
    private JCheckBox   m_chkVaryColors;
    private JCheckBox   m_chkHiLo;
    private JCheckBox   m_chkDropLines;
    private JCheckBox   m_chkOpenCloseBars;

    private Label       m_lblGapWidth;
    private Label       m_lblGapDepth;
    private Label       m_lblChartDepth;

    private JTextField  m_txtGapWidth;
    private JTextField  m_txtGapDepth;
    private JTextField  m_txtChartDepth;

    TabSeriesLine(TabDialog dialog)
    {
        super(dialog, 1073741916);
    }


    protected void initLayout()
    {
        super.initLayout();

        m_chkStacked    = getJCheckBox( 1073873047);
        m_chkPercent    = getJCheckBox( 1073873048);
        m_chkVaryColors = getJCheckBox( 1073873056);

        m_chkHiLo        = getJCheckBox( 1073873084);
        m_chkDropLines   = getJCheckBox( 1073873085);
        m_chkOpenCloseBars = getJCheckBox( 1073873086);

        m_lblGapWidth   = getLabel(     1073873061);
        m_lblGapDepth   = getLabel(     1073873049);
        m_lblChartDepth = getLabel(     1073873051);

        m_txtGapWidth   = getJTextField(1073873062);
        m_txtGapDepth   = getJTextField(1073873050);
        m_txtChartDepth = getJTextField(1073873052);
    }

    public void actionPerformed(ActionEvent e)
    {
        // Toggling open-close bars changes whether the gap-width pair is enabled, since that pair
        // depends on this checkbox.
        if (e.getSource() == m_chkOpenCloseBars)
            enableComponents();

        super.actionPerformed(e);
    }

    protected void enableComponents()
    {
        boolean b3D       = is3D();
        // bS is true when the X axis is not a value scale; the gap and depth controls are shown
        // only then.
        boolean bS      =   !isXValueScale();

        // In 3-D, stacked and percent are disabled and the high-low, drop-line and open-close
        // checkboxes are hidden.
        m_chkStacked.setEnabled(!b3D);
        m_chkPercent.setEnabled(!b3D);

        try
        {
            m_chkVaryColors.setEnabled(getChartModel().getChartGroup().usesVaryColors());
        }
        catch (F1Exception ex){}

        m_chkHiLo.setVisible(!b3D);
        m_chkDropLines.setVisible(!b3D);
        m_chkOpenCloseBars.setVisible(!b3D);

        // Gap width is shown only in 2-D with a non-value X axis, and is enabled only while
        // open-close bars is checked. Gap depth and chart depth are shown only in 3-D with a
        // non-value X axis.
        showControls(m_lblGapWidth,  m_txtGapWidth, bS && !b3D);
        enableControls(m_lblGapWidth,  m_txtGapWidth,  m_chkOpenCloseBars.isSelected());
        showControls(m_txtGapDepth,   m_lblGapDepth,   bS && b3D);
        showControls(m_txtChartDepth, m_lblChartDepth, bS && b3D);
    }

    protected void initValidated() throws Throwable
    {
        ChartModel ss   = getChartModel();
        ChartGroup  cg  = ss.getChartGroup();
        // Both the 2-D and 3-D ratios are loaded whatever the mode, so hidden fields still hold
        // the current model values.
        ChartModel3D s3d = ss.getChartModel3D();

        m_chkStacked.setSelected(cg.isStacked());
        m_chkPercent.setSelected(cg.isPercent());
        m_chkVaryColors.setSelected(cg.isVaryColors());
        m_chkHiLo.setSelected(cg.isHighLowLinesVisible());
        m_chkDropLines.setSelected(cg.isDropLinesVisible());
        m_chkOpenCloseBars.setSelected(cg.isOpenCloseBarsVisible());
        
        m_txtGapWidth.setText(Integer.toString(cg.getXGapRatio()));
        m_txtGapDepth.setText(Integer.toString(s3d.getZGapRatio()));
        m_txtChartDepth.setText(Integer.toString(s3d.getDepthRatio()));
    }

    protected void setValidated() throws Throwable
    {
        ChartModel ss  = getChartModel();
        ChartGroup cg = ss.getChartGroup();
        ChartModel3D s3d = ss.getChartModel3D();

        // Before each field is parsed, the exception is re-aimed at it with its range: gap width 0
        // to 500, gap depth 0 to 500, chart depth 20 to 2000. Ratios written before a failing
        // field stay written.
        DialogDataException ddeException = createDialogDataException();

        try
        {
            ddeException.init(this, m_txtGapWidth, 0,500);
            cg.setXGapRatio(text2Int(m_txtGapWidth));

            ddeException.init(this, m_txtGapDepth, 0,500);
            s3d.setZGapRatio(text2Int(m_txtGapDepth));

            ddeException.init(this, m_txtChartDepth, 20,2000);
            s3d.setDepthRatio(text2Int(m_txtChartDepth));
        }
        catch (F1Exception lException)
        {
            throw ddeException;
        }

        // Checkbox states are applied only after all three ratios pass.
        cg.setStacked(m_chkStacked.isSelected());
        cg.setPercent(m_chkPercent.isSelected());
        cg.setVaryColors(m_chkVaryColors.isSelected());
        cg.setHighLowLinesVisible(m_chkHiLo.isSelected());
        cg.setDropLinesVisible(m_chkDropLines.isSelected());
        cg.setOpenCloseBarsVisible(m_chkOpenCloseBars.isSelected());
    }
}
