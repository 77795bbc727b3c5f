/*
 * Shows and edits the number format of the chart element being edited, through a
 * NumberFormatChooser built when the layout asks for the custom control with this ID. init copies
 * the element's number format and its linked-to-source flag into the chooser. set writes the
 * chooser's text format back only when it is not linked, then stores the linked flag.
 */
package com.f1j.swing.ui.chart;

import com.f1j.chart.DataLabelFormat;
import com.f1j.chart.NumberFormat;
import com.f1j.swing.tools.NumberFormatChooser;
import com.f1j.util.Locale;
import com.f1j.util.RscDialog;

import javax.swing.JComponent;

/**
 * This document tab is about the number format of the edited chart element.
 */
class TabNumber extends Tab
{
  TabNumber(TabDialog dialog)
  {
    super(dialog,  1073741903);
  }
  
  // ==================== Tab-Methoden ==============================================================================  

  /** @see Tab#createCustomControl */  
  public JComponent createCustomControl(RscDialog rsc)
  {
    if (rsc.m_nID == 1073873030)
      return m_formatChooser = createNumberFormatChooser(this, 65535, getAllFormats());
    return super.createCustomControl(rsc);
  }  

  /** @see Tab#init */
  public void init() throws Throwable
  {
    NumberFormat fmt     = getFormat().number();
    DataLabelFormat label= getFormat().dataLabel();
    
    m_formatChooser.numberFormatToTextFormat(getFormat().number());
    m_formatChooser.setLinked(fmt.isLinkedToDataSource());
    
    // The linked option is enabled only when the bit with value 8 is clear in the data label type.
    m_formatChooser.enableLinked((label.getType() & 8) == 0);
  } 

  /** @see Tab#set */
  public void set() throws Throwable
  {
    NumberFormat fmt = getFormat().number();
    boolean linked =  m_formatChooser.isLinked();
    // The typed format is copied back only when unlinked; otherwise the number format's own
    // settings are left as they are.
    if (!linked) m_formatChooser.textFormatToNumberFormat(getFormat().number());
    fmt.setLinkedToDataSource(linked);
  }

  
  // ==================== Private  ==================================================================================
  
  private Object[] getAllFormats()
  {
    // There is one entry for each value format index from 0 to 8, each looked up for the default
    // basic locale.
    Object[] o = new Object[9];
    for (int i=0; i<o.length; i++)
    {
      o[i] = getChartModel().getValueFormats(i, Locale.getDefaultBasicLocaleInfo());
    }
    return o;
  }
  
  private NumberFormatChooser m_formatChooser;
  
}
