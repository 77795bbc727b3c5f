/*
 * Lets the user pick which Y axis the series uses. The list is rebuilt from the model on init and
 * again after set. A list position equals the axis index, so the model's index selects the entry
 * directly.
 */
package com.f1j.swing.ui.chart;

import com.f1j.chart.ChartModel;
import com.f1j.chart.Compatibility;
import com.f1j.stdgui.ui.chart.Resources;
import com.f1j.swing.tools.ScrollList;
import com.f1j.util.F1Exception;

import javax.swing.JComponent;

/**
 * This tab allows the user to set the value axis for the series.
 */
class TabSeriesAxis extends Tab
{
  TabSeriesAxis(TabDialog dialog)
  {
    super(dialog, 1073741911);
  }
  
  
  // ==================== Tab-Methoden ==============================================================================

  /** @see Tab#initLayout */  
  protected void initLayout()
  {
    super.initLayout();
    m_lstYIndex = getScrollList(String.class, 1073873054);
  }
  
  /** @see Tab#getFocusControl */  
  protected JComponent getFocusControl()
  {
    return m_lstYIndex;
  } 
  
  /** @see Tab#init */
  public void init() throws Throwable
  {
     initAxisIndexList();
  }
  
  /** @see Tab#set */
  public void set() throws Throwable
  {
    // Changing this index makes TabSeries tabs reload their options the next time they become
    // active or are set, since they compare it with the index they last loaded.
    getChartModel().setSeriesYAxisIndex(m_lstYIndex.getSelectedIndex());
    initAxisIndexList();
  }
  
  // ==================== Private Methoden  ========================================================================
  
  
  private void initAxisIndexList() throws F1Exception
  {
    ChartModel model = getChartModel();
  
    m_lstYIndex.removeAllItems();
    
    m_lstYIndex.addItem(getImplString(1073741828));
    m_lstYIndex.addItem(getImplString(1073741829));
    // For example, with study charts allowed and getYAxisCount returning 4, the list holds the two
    // fixed entries and then the add-axis text formatted with 1, 2 and 3, five entries in all;
    // without study charts only the two fixed entries exist.
    if (canCreateStudyChart())
    {
      String strAddAxis = getImplString(1073741830);
      m_lstYIndex.addItem(Resources.formatString(strAddAxis, "1"));

      int iLimit = model.getYAxisCount();
      for (int i = 2; i < iLimit; ++i)
        m_lstYIndex.addItem(Resources.formatString(strAddAxis, Integer.toString(i)));
    }
    
    m_lstYIndex.setSelectedIndex(model.getSeriesYAxisIndex());
  }
  
    
  private boolean canCreateStudyChart()
  {
    return Compatibility.canCreateStudyChart(getChartModel().getCompatibilityMode());
  }
  
    
  // ==================== Data ======================================================================================

  private ScrollList m_lstYIndex;

}
