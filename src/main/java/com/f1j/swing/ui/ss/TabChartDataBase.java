package com.f1j.swing.ui.ss;

import com.f1j.chart.Chart;
import com.f1j.ss.ChartGraphicImpl;
import com.f1j.ss.ChartGraphicRangeData;
import com.f1j.swing.engine.chart.JChart;

import javax.swing.JTextField;

/**
 * Base class for tabs
 * Initializes Resources group
 */

// Tab locks and unlocks the parent Dialog in getLock, releaseLock
// JChart m_jChart is initialized in constructor
class TabChartDataBase extends Tab
  {
  // Initialize the Data Base,
  // Create Sample Chart JChart instance for UI usage only
  // /param aContainer The container for the dialog
  // /param group The resource group for the dialog
  TabChartDataBase(TabDialog aContainer, int group)
    {
    super(aContainer, group);
    // The sample chart comes from the main dialog during construction, so that dialog must already
    // hold its sample chart graphic.
    m_jChart = JChart.create(getSampleChart());
    }

  // This is particular to Chart Data Format Dialogs.
  // Also locks the parent dialog
  public void getLock()
    {
    // Locks this tab first, then the parent. Each getLock must be matched by one releaseLock,
    // which releases the same two locks.
    super.getLock();
    getMainDialog().getLock();
    }

  // This is particular to Chart Data Format Dialogs.
  // When we are done with getLock we must release the parent's dialog
  public void releaseLock()
    {
    super.releaseLock();
    getMainDialog().releaseLock();
    }

  protected void windowClosed()
    {
    // we must remove JChart from the content pane
    this.remove(m_jChart);
    // Detaches and destroys temporary JChart
    m_jChart.destroy();
    m_jChart = null;
    // and in all cases - call super
    super.windowClosed();
    }

    // Return the containing dialog's chart graphic
  ChartGraphicImpl getChartGraphic()
    {
    return getMainDialog().getChartGraphic();
    }

  // Return the main containing dialog
  ChartDataSourceDlg getMainDialog()
    {
    // The containing dialog must be a ChartDataSourceDlg, or this cast throws ClassCastException.
    return (ChartDataSourceDlg)getDialog();
    }

    // Return the dialog's private sample chart peer instance
  Chart getSampleChart()
    {
    return getSampleChartGraphic().getChart();
    }

    // Return the dialog's private sample chart graphic instance
  ChartGraphicImpl getSampleChartGraphic()
    {
    return getMainDialog().getSampleChartGraphic();
    }

    // Return the dialog's private sample chart range data instance
  ChartGraphicRangeData getSampleRangeData()
    {
    return getMainDialog().getSampleRangeData();
    }

    // Return to the range chart data tab
  TabChartDataRange getTabChartDataRange()
    {
    return getMainDialog().getTabChartDataRange();
    }

    // Return to the series chart data tab
  TabChartDataSeries getTabChartDataSeries()
    {
    return getMainDialog().getTabChartDataSeries();
    }

    // Return true 'Is Report Data'
  boolean isReportData()
    {
    return getMainDialog().isReportData();
    }

    // Return true 'Is Active Formula Tab'
  boolean isActiveFormulaTab()
    {
    // Passes this tab so the main dialog can compare it with its active formula tab.
    return getMainDialog().isActiveFormulaTab(this);
    }

    // Set Active Formula Tab
  void setActiveFormulaTab()
    {
    getMainDialog().setActiveFormulaTab(this);
    }

    // Set the text of a field without the change counting as the user's:
    // the tab is not marked modified by it
  void setTextQuiet(JTextField field, String text)
    {
    m_bQuiet = true;
    try
      {
      field.setText(text);
      }
    finally
      {
      m_bQuiet = false;
      }
    }

  public void textUpdated()
    {
    if (!m_bQuiet)
      super.textUpdated();
    }

    // --- DATA ---

    // This is a Sample JChart instance for UI purposes only
  JChart m_jChart;

    // True while setTextQuiet changes a field
  private boolean m_bQuiet;
  } // Ends TabChartDataBase
