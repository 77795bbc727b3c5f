/*
 * Builds a pattern tab whose panels depend on the type code given at construction.
 * createCustomControl answers the layout's requests for four custom slots. The area panel and the
 * marker panel are created only for the types that need them, with an invisible placeholder
 * otherwise, while the line panel and the sample frame are always created. init then initialises
 * each created panel with the type and the sample frame, and set stores nothing here.
 */
package com.f1j.swing.ui.chart;

import com.f1j.swing.engine.drawing.DrawingClient;
import com.f1j.util.RscDialog;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * This document tab is about patterns. It combines an area panel, a line panel, a marker panel and a sample frame
 * in one class. Which panels are shown is given by the value of m_sType. Available types are eBasicFill, eBasicLine,
 * eSeriesFill, etc.
 */
class TabPatterns extends Tab
{

  TabPatterns(TabDialog dialog, short sType)
  {
    super(dialog,  1073741851);
    m_sType = sType;
  }

  // ==================== Tab-Methoden ================================================================

  /** @see Tab#createCustomControl */
  public JComponent createCustomControl(RscDialog rsc)
  {
    if (rsc.m_nID == 1073872923)
    {
      // The area panel draws through the dialog's panel, which is cast to DrawingClient here.
      if (isShowAreaPanel())
        return m_areaPanel = new AreaPanel(this, this.getFormat(), (DrawingClient)(((TabDialog)getDialog()).getPanel()));
      else
        return createHiddenCtrl();
    }
    else if (rsc.m_nID == 1073872921)
      return m_linePanel = new LinePanel(this, this.getFormat(), isShowAreaPanel());

    else if (rsc.m_nID == 1073872924)
    {
      if (isShowMarkerPanel())
        return m_markerPanel = new MarkerPanel(this, this.getFormat());
      else
        return createHiddenCtrl();
    }
    else if (rsc.m_nID == 1073872922)
      return m_sampleFrame = new SampleFrame(getDialog(), m_sType, rsc.m_rscBase.getString(1073741852), getFormat());

    return super.createCustomControl(rsc);
  } 
    
  /** @see Tab#init */
  public void init() throws Throwable
  {
    // The area and marker panels stay null for types that got a placeholder, so they are checked;
    // the line panel is created for every type and needs no check.
    if (m_areaPanel!=null)
      m_areaPanel.init(m_sType, m_sampleFrame);
    if (m_markerPanel!=null)
      m_markerPanel.init(m_sType,m_sampleFrame);
    m_linePanel.init(m_sType, m_sampleFrame);
  } 

  /** @see Tab#set */
  public void set() throws Throwable
  {
  }
  
  private JPanel createHiddenCtrl()
  {
    // An invisible panel still fills the layout slot while showing nothing.
    JPanel p = new JPanel();
    p.setVisible(false);
    return p;
  }
  
  private boolean isShowAreaPanel()
  {
    // This is true for types 0, 1, 3 and 4; eBasicLine and eSeriesLine get no area panel.
    return     m_sType == eBasicFill
            || m_sType == eBasicFillWithShadow
            || m_sType == eSeriesFill
            || m_sType == eSeriesFillWithInvert;
  }
  
  private boolean isShowMarkerPanel()
  {
    return m_sType == eSeriesLine;
  }



  // ==================== Data ======================================================================================

  private AreaPanel     m_areaPanel;
  private LinePanel     m_linePanel;
  private MarkerPanel   m_markerPanel;
  private SampleFrame   m_sampleFrame;
  
  private final short   m_sType;
  
  static final short eBasicFill           = 0;
  static final short eBasicFillWithShadow = 1;
  static final short eBasicLine           = 2;
  static final short eSeriesFill          = 3;
  static final short eSeriesFillWithInvert= 4;
  static final short eSeriesLine          = 5;
  
 
}
