/*
 * Edits the stacking, clustering, color, series line, bar-as-line, gap, overlap and depth settings
 * of a bar or column chart group. Through TabSeries, initValidated loads the controls when the
 * series Y axis index changes, and setValidated stores them. enableComponents then shows or
 * enables controls according to 2D or 3D, the X value scale, the compatibility mode and the
 * stacked and percent boxes. It runs again whenever either of those boxes is clicked.
 */
package com.f1j.swing.ui.chart;

import com.f1j.chart.ChartGroup;
import com.f1j.chart.ChartModel;
import com.f1j.chart.ChartModel3D;
import com.f1j.chart.Compatibility;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.swing.tools.Label;
import com.f1j.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

/**
 * This class is a series option tab for bar and column charts.
 */
class TabSeriesBarColumn extends TabSeries
{

  TabSeriesBarColumn(TabDialog dialog)
  {
    super(dialog, 1073741912);
  }

  // ==================== Tab-Methoden ==============================================================================

  /** @see Tab#initLayout */  
  protected void initLayout()
  {
    super.initLayout();
    m_chkStacked    = getJCheckBox(1073873047);
    m_chkPercent    = getJCheckBox(1073873048);
    m_chkClustered  = getJCheckBox(1073873055);
    m_chkVaryColors = getJCheckBox(1073873056);
    m_chkSeriesLines= getJCheckBox(1073873057);
    m_chkBarAsLine  = getJCheckBox(1073873058);
    m_lblGapWidth   = getLabel(    1073873061);
    m_lblOverlap    = getLabel(    1073873059);
    m_lblGapDepth   = getLabel(    1073873049);
    m_lblChartDepth = getLabel(    1073873051);
    m_txtGapWidth   = getJTextField(1073873062);
    m_txtOverlap    = getJTextField(1073873060);
    m_txtGapDepth   = getJTextField(1073873050);
    m_txtChartDepth = getJTextField(1073873052);
  }


  /** @see Tab#actionPerformed */  
  public void actionPerformed(ActionEvent e)
  {
    Object src = e.getSource();
    // Toggling stacked or percent changes which controls apply, so enable states are recomputed
    // before Tab handles the event.
    if (src == m_chkStacked || src == m_chkPercent)
      enableComponents();
    super.actionPerformed(e);
  }    
  
  /** @see Tab#enableComponents */
  protected void enableComponents()
  {
    boolean bEnable3D  = !isXValueScale();
    boolean bStackPerc = m_chkStacked.isSelected() || m_chkPercent.isSelected();
    try
    {
      // If the group lookup throws F1Exception, the checkbox keeps its previous enabled state.
      m_chkVaryColors.setEnabled(getChartModel().getChartGroup().usesVaryColors());
    }
    catch(F1Exception e){}
    
    boolean b3D = is3D();
    // Clustered applies only to 3D charts without an X value scale and is disabled while stacked
    // or percent is on; for example, ticking stacked greys it out and enables series lines.
    m_chkClustered.setVisible(bEnable3D && b3D);
    m_chkClustered.setEnabled(!bStackPerc);
    
    // Series lines appear only in 2D without an X value scale and are enabled only while stacked
    // or percent is on.
    m_chkSeriesLines.setVisible(!b3D && bEnable3D);
    m_chkSeriesLines.setEnabled(bStackPerc);
    
    m_chkBarAsLine.setVisible(!b3D && allowsShowBarAsLine());
    
    // Gap width shows whenever the X axis is not a value scale, overlap only in 2D, and the depth
    // fields only in 3D.
    showControls(m_txtGapWidth,  m_lblGapWidth,   bEnable3D);
    showControls(m_txtOverlap,    m_lblOverlap,    bEnable3D && !b3D);
    showControls(m_txtGapDepth,   m_lblGapDepth,   bEnable3D && b3D);
    showControls(m_txtChartDepth, m_lblChartDepth, bEnable3D && b3D);
  }
  
  /** @see TabSeries#initValidated */
  protected void initValidated() throws Throwable
  {
    ChartModel model  = getChartModel();
    ChartGroup group  = model.getChartGroup();
    ChartModel3D model3D = model.getChartModel3D();
    
    m_chkStacked.setSelected(group.isStacked());
    m_chkPercent.setSelected(group.isPercent());
    m_chkClustered.setSelected(model3D.isClustered());
    m_chkVaryColors.setSelected(group.isVaryColors());

    m_chkSeriesLines.setSelected(group.isSeriesLinesVisible());
    m_chkBarAsLine.setSelected(model.isSeriesDrawBarsAsLines());

    m_txtGapWidth.setText(Integer.toString(group.getXGapRatio()));
    // Overlap is shown as the negated bar gap ratio, so a ratio of -25 displays as 25;
    // setValidated negates it back.
    m_txtOverlap.setText (Integer.toString(-group.getBarGapRatio()));
    m_txtGapDepth.setText(Integer.toString(model3D.getZGapRatio()));
    m_txtChartDepth.setText(Integer.toString(model3D.getDepthRatio()));
  }

  /** @see TabSeries#setValidated */
  protected void setValidated() throws Throwable
  {
    ChartModel model  = getChartModel();
    ChartGroup group  = model.getChartGroup();
    ChartModel3D model3D = model.getChartModel3D();
    DialogDataException e = createDialogDataException();
    try
    {
      // The range -100 to 100 applies to the displayed overlap, so an entry of 100 is stored as a
      // bar gap ratio of -100.
      e.init(this, m_txtOverlap, -100, 100);
      group.setBarGapRatio(-text2Int(m_txtOverlap));

      e.init(this, m_txtGapWidth, 0, 500);
      group.setXGapRatio(text2Int(m_txtGapWidth));
    
      e.init(this, m_txtGapDepth, 0, 500);
      model3D.setZGapRatio(text2Int(m_txtGapDepth));
    
      e.init(this, m_txtChartDepth, 20, 2000);
      model3D.setDepthRatio(text2Int(m_txtChartDepth));
    }
    catch(F1Exception f1e)
    {
      // The rethrown exception names the field that was initialised last, and any fields handled
      // before it are already stored in the model.
      throw e;
    }
    
    // The checkboxes are stored only after all four numbers succeed.
    group.setStacked(m_chkStacked.isSelected());
    group.setPercent(m_chkPercent.isSelected());
    model3D.setClustered(m_chkClustered.isSelected());
    group.setVaryColors(m_chkVaryColors.isSelected());

    group.setSeriesLinesVisible(m_chkSeriesLines.isSelected());
    model.setSeriesDrawBarsAsLines(m_chkBarAsLine.isSelected());
  }  
  
  private boolean allowsShowBarAsLine()
  {
    return Compatibility.allowsShowBarAsLine(getChartModel().getCompatibilityMode());
  }

  
  
  // ==================== Data ======================================================================================

  private JCheckBox   m_chkStacked;
  private JCheckBox   m_chkPercent;
  private JCheckBox   m_chkClustered;
  private JCheckBox   m_chkVaryColors;
  private JCheckBox   m_chkSeriesLines;
  private JCheckBox   m_chkBarAsLine;
  private Label        m_lblGapWidth;
  private Label        m_lblOverlap;
  private Label        m_lblGapDepth;
  private Label        m_lblChartDepth;
  private JTextField  m_txtGapWidth;
  private JTextField  m_txtOverlap;
  private JTextField  m_txtGapDepth;
  private JTextField  m_txtChartDepth;

}
