/*
 * Edits two print options of the chart model: the no-color flag through a checkbox and the print
 * size through a radio group.
 */
package com.f1j.swing.ui.chart;

import javax.swing.JCheckBox;

/**
 * This class is a document tab about print options.
 */
class TabPrint extends Tab
{

  // ==================== Tab-Mehtoden ==============================================================================

  /** @see Tab#initLayout */  
  protected void initLayout()
  {
    super.initLayout();
    m_chkNoColor = getJCheckBox(1073873043); 
  }
  
  TabPrint(TabDialog dialog)
  {
    super(dialog,  1073741909);
  }
  
  /** @see Tab#init */
  public void init() throws Throwable
  {
    m_chkNoColor.setSelected(getChartModel().isPrintNoColor());
    // Print size codes start at 1 while the radio group selection starts at 0, so code 2 selects
    // the second button; set adds the 1 back.
    getResourceManager().setRadioGroupSelection(1073873044, getChartModel().getPrintSize() -1);
  }
  
  /** @see Tab#set */
  public void set() throws Throwable
  {
    getChartModel().setPrintNoColor(m_chkNoColor.isSelected());
    getChartModel().setPrintSize((short)(getResourceManager().getRadioGroupSelection(1073873044)+1));
  }

  // ==================== Data ======================================================================================

  private JCheckBox m_chkNoColor;
 
}
