/*
 * Edits the print paper size and orientation of the chart model. init selects one orientation
 * radio button from isPrintLandscape and selects the paper size combo entry, and set writes both
 * back.
 */
package com.f1j.swing.ui.chart;

import javax.swing.JComboBox;
import javax.swing.JRadioButton;

/**
 * This class is a document tab about the paper size and orientation used for printing.
 */
class TabPage extends Tab
{

  TabPage(TabDialog dialog)
  {
    super(dialog, 1073741907);
  }
  
  // ==================== Tab Methods ===============================================================================

  /** @see Tab#initLayout */  
  protected void initLayout()
  {
    super.initLayout();
    m_cmbPaperSize = getJComboBox    (1073873041);
    m_rdbPortrait  = getJRadioButton(1073873034);
    m_rdbLandscape = getJRadioButton(1073873037);
  }
  
  /** @see Tab#init */
  public void init() throws Throwable
  {
    // Exactly one button is selected: landscape when the model says so, otherwise portrait.
    if(getChartModel().isPrintLandscape())
      m_rdbLandscape.setSelected(true);
    else
      m_rdbPortrait.setSelected(true);
   // Paper size codes start at 1 and combo indexes at 0, so code 1 selects index 0; set adds the 1
   // back.
   m_cmbPaperSize.setSelectedIndex(getChartModel().getPrintPaperSize()-1);
  }
  
  /** @see Tab#set */
  public void set() throws Throwable
  {
    getChartModel().setPrintLandscape(m_rdbLandscape.isSelected());
    getChartModel().setPrintPaperSize((short)(m_cmbPaperSize.getSelectedIndex()+1));
  }
  
  // ==================== Data ======================================================================================

  private JComboBox    m_cmbPaperSize;
  private JRadioButton m_rdbPortrait;
  private JRadioButton m_rdbLandscape;
 
}
