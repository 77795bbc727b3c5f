package com.f1j.swing.ui.chart;

import com.obvivio.util.Debug;
import com.f1j.util.Obj;

/**
 * Base class of the series option tabs. Before the tab becomes active, the options are initialised again
 * whenever the Y axis index of the series has changed.
 */
abstract class TabSeries extends Tab
{

  TabSeries(TabDialog dialog, int iDocumentID)
  {
    super(dialog, iDocumentID);
  }


  // ==================== Tab-Methoden ========================================================================
  
  /** @see Tab#becomingActive */
  protected boolean becomingActive()
  {
    // If the base class refuses activation, the options are not reloaded.
    if (!super.becomingActive()) return false;
    
    try
    {
      initOptions();
      return true;
    }
    catch (Throwable e)
    {
      // Logging happens only with assertions enabled; either way a failed reload keeps the tab
      // from becoming active.
      assert Debug.logExceptionAndAssert(e);
    }
    return false;
  }
  
  /** @see Tab#init */
  public void init() throws Throwable
  {
  }
  
  /** @see Tab#set */
  public void set() throws Throwable
  {
    // Options are stored only if they were loaded for the Y axis index the model reports now.
    if (m_iYAxisIndex == getChartModel().getSeriesYAxisIndex())
    {
      setValidated();
    }
    else
    {
      // the Y axis index has changed: reload the options instead of storing them
      initOptions();
    }
  }

  protected abstract void setValidated() throws Throwable;
  protected abstract void initValidated() throws Throwable;
  
  // ==================== Data ======================================================================================
  
  private int m_iYAxisIndex = -1; // Y axis index the options were last initialised for
  
  private void initOptions() throws Throwable
  {
    int iNewYAxisIndex = getChartModel().getSeriesYAxisIndex();
    // The start value -1 forces a load on the first call unless the model itself reports -1.
    if (m_iYAxisIndex != iNewYAxisIndex)
    {
      // The index is recorded before initValidated runs, so if that call throws it is not retried
      // for the same index.
      m_iYAxisIndex = iNewYAxisIndex;
      assert Obj.actraceSimple("TabSeries.initOptions() calling subClass.initValidated()");
      initValidated();
      // Runs after the values are loaded, since visibility may depend on them.
      enableComponents();
    }
  }

}
