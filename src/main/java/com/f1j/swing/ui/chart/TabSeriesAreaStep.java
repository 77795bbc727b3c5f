/*
 * Edits the stacking, percent and 3D depth options of the chart group. As a TabSeries,
 * initValidated runs only when the series Y axis index differs from the one last loaded, and
 * enableComponents follows it. setValidated runs on set while that index is unchanged.
 */
package com.f1j.swing.ui.chart;

import com.f1j.chart.ChartGroup;
import com.f1j.chart.ChartModel;
import com.f1j.chart.ChartModel3D;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.swing.tools.Label;
import com.f1j.util.F1Exception;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

/**
 * This class is a series option tab for area and stepped charts.
 */
class TabSeriesAreaStep extends TabSeries
{

  TabSeriesAreaStep(TabDialog dialog)
  {
    super(dialog, 1073741910);
  }
  
  // ==================== Tab-Methoden ==============================================================================

  /** @see Tab#initLayout */  
  protected void initLayout()
  {
    super.initLayout();
    m_chkStacked    = getJCheckBox(1073873047);
    m_chkPercent    = getJCheckBox(1073873048);
    m_lblGapDepth   = getLabel(    1073873049);
    m_lblChartDepth = getLabel(    1073873051);
    m_txtGapDepth   = getJTextField(1073873050);
    m_txtChartDepth = getJTextField(1073873052);
  }
  
  /** @see Tab#enableComponents */
  protected void enableComponents()
  {
    // The two depth fields and their labels are shown only for a 3D chart whose X axis is not a
    // value scale.
    boolean bEnable3D = !isXValueScale();
    showControls(m_txtGapDepth,              m_lblGapDepth,               bEnable3D && is3D());
    showControls(m_txtChartDepth,          m_lblChartDepth,           bEnable3D && is3D());
  }
  
  /** @see TabSeries#initValidated */
  protected void initValidated() throws Throwable
  {
    ChartModel model  = getChartModel();
    ChartGroup group  = model.getChartGroup();
    ChartModel3D model3D = model.getChartModel3D();
    
    m_chkStacked.setSelected(group.isStacked());
    m_chkPercent.setSelected(group.isPercent());
    
    m_txtGapDepth.setText   (Integer.toString(model3D.getZGapRatio()));
    m_txtChartDepth.setText (Integer.toString(model3D.getDepthRatio()));
  }

  /** @see TabSeries#setValidated */
  protected void setValidated() throws Throwable
  {
    ChartModel model  = getChartModel();
    ChartGroup group  = model.getChartGroup();
    ChartModel3D model3D = model.getChartModel3D();
    // One exception object is re-initialised with each field and its range before that field is
    // read, so the one rethrown below names the field being handled when the failure occurred.
    DialogDataException e = createDialogDataException();
    try
    {
      // Gap depth is given the range 0 to 500, and chart depth the range 20 to 2000.
      e.init(this, m_txtGapDepth, 0, 500);
      model3D.setZGapRatio(text2Int(m_txtGapDepth));
    
      e.init(this, m_txtChartDepth, 20, 2000);
      model3D.setDepthRatio(text2Int(m_txtChartDepth));
    }
    catch(F1Exception f1e)
    {
      // Any F1Exception from reading or storing a value becomes the dialog exception set for the
      // current field; if only the chart depth fails, the gap depth is already stored.
      throw e;
    }
    
    // The checkboxes are written only after both numbers succeed.
    group.setStacked(m_chkStacked.isSelected());
    group.setPercent(m_chkPercent.isSelected());
  }
  
 
  // ==================== Data ======================================================================================

  private JCheckBox   m_chkStacked;
  private JCheckBox   m_chkPercent;
  
  private Label        m_lblGapDepth;
  private Label        m_lblChartDepth;
 
  private JTextField  m_txtGapDepth;
  private JTextField  m_txtChartDepth;

}
