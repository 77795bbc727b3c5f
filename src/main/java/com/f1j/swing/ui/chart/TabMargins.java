/*
 * Edits the chart's print margins and whether printing is centred horizontally and vertically.
 * initLayout binds four margin fields, a units combo and two checkboxes. init fills them from the
 * ChartModel in the default units, and picking other units converts the four texts in place. set
 * parses and range-checks every margin before writing any to the model. m_eUnits holds the unit
 * code the texts are currently written in, and every parse and conversion reads it.
 */
package com.f1j.swing.ui.chart;

import com.f1j.chart.ChartModel;
import com.f1j.stdgui.tools.Units;
import com.f1j.swing.tools.DialogDataException;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * This class is a document tab for the print margins of the chart.
 */
class TabMargins extends Tab
{

  TabMargins(TabDialog dialog)
  {
    super(dialog,  1073741902);
    // m_units must exist before init, set and actionPerformed, which all format, parse or convert
    // through it.
    m_units = new Units(dialog.getGroup());
  }
  
  // ==================== Tab Methods ===============================================================================

  /** @see Tab#initLayout */  
  protected void initLayout()
  {
    super.initLayout();
    // init, set, actionPerformed and getFocusControl all dereference these controls, so initLayout
    // must have run first.
    m_txtTop    = getJTextField(1073873014);
    m_txtBottom = getJTextField(1073873012);
    m_txtLeft   = getJTextField(1073873016);
    m_txtRight  = getJTextField(1073873015);
    m_cboUnits  = getJComboBox (1073873029);
    m_chkHorz   = getJCheckBox (1073873025);
    m_chkVert   = getJCheckBox (1073873026);
  }
  
  /** @see Tab#actionPerformed */  
  public void actionPerformed(ActionEvent e)
  {
    if (e.getSource() == m_cboUnits)
    {
      // The group lock is held while the four texts are rewritten and is released in finally, so a
      // conversion that throws still frees it.
      getGroup().getLock();
      try
      {
        // Combo indexes are unit codes minus one, so index 0 is code 1 and index 2 is code 3; init
        // applies the inverse mapping.
        short nUnits = (short)(m_cboUnits.getSelectedIndex()+1);
        m_txtTop.setText   (m_units.convertText(m_txtTop.getText(),    m_eUnits, nUnits));
        m_txtBottom.setText(m_units.convertText(m_txtBottom.getText(), m_eUnits, nUnits));
        m_txtLeft.setText  (m_units.convertText(m_txtLeft.getText(),   m_eUnits, nUnits));
        m_txtRight.setText (m_units.convertText(m_txtRight.getText(),  m_eUnits, nUnits));
        // This is updated only after all four conversions, because each call above must still see
        // the old units as the source.
        m_eUnits = nUnits;
      }
      finally
      {
        getGroup().releaseLock();
      }
    }
    // Every event, including a units change, is also passed on to Tab.
    super.actionPerformed(e);
  }

  /** @see Tab#getFocusControl */  
  protected JComponent getFocusControl()
  {
    return m_txtTop;
  } 
  
  /** @see Tab#init */
  public void init() throws Throwable
  {
    ChartModel model = getChartModel();
    // Texts start in the default units, not in those last picked on this tab; m_eUnits must be set
    // before formatting and before the combo selection below.
    m_eUnits = m_units.getDefaultUnits();
    m_txtTop.setText   (m_units.format(model.getPrintTopMargin(),    m_eUnits, (short)2));
    m_txtBottom.setText(m_units.format(model.getPrintBottomMargin(), m_eUnits, (short)2));
    m_txtLeft.setText  (m_units.format(model.getPrintLeftMargin(),   m_eUnits, (short)2));
    m_txtRight.setText (m_units.format(model.getPrintRightMargin(),  m_eUnits, (short)2));
    // If this selection fires an action event, m_eUnits already equals the new code, so the
    // conversion goes from a unit to itself.
    m_cboUnits.setSelectedIndex(m_eUnits-1); 
    m_chkHorz.setSelected(model.isPrintHCenter());
    m_chkVert.setSelected(model.isPrintVCenter());
  } 
  
  private double parseAndValidate(JTextField txt) throws DialogDataException
  {
    // This fails if the text does not parse in the current units, or if the parsed value left in
    // m_units.m_rResult lies outside 0 to 48 inclusive; for example -1 and 50 are rejected, while
    // 0 and 48 pass.
    if (!m_units.parseInput(txt.getText(), m_eUnits, (short)2)
      || (m_units.m_rResult < 0.0)
      || (m_units.m_rResult > 48.0))
    {
      throwDialogDataException(txt);
    }
    return m_units.m_rResult;
  }
  
  /** @see Tab#set */
  public void set() throws Throwable
  {
    ChartModel model = getChartModel();

    // All four fields are parsed before any setter runs, so one bad field throws and leaves every
    // margin in the model unchanged.
    double rTop    = parseAndValidate(m_txtTop);
    double rBottom = parseAndValidate(m_txtBottom);
    double rLeft   = parseAndValidate(m_txtLeft);
    double rRight  = parseAndValidate(m_txtRight);
    
    model.setPrintTopMargin(rTop);
    model.setPrintBottomMargin(rBottom);
    model.setPrintLeftMargin(rLeft);
    model.setPrintRightMargin(rRight);
    model.setPrintHCenter(m_chkHorz.isSelected());
    model.setPrintVCenter(m_chkVert.isSelected());
    m_units.setMetric(m_eUnits);
  }
  
  
  // ==================== Data ======================================================================================

  private JTextField m_txtTop;
  private JTextField m_txtBottom;
  private JTextField m_txtLeft;
  private JTextField m_txtRight;
  private JComboBox  m_cboUnits;
  private JCheckBox  m_chkHorz;
  private JCheckBox  m_chkVert;
  
  private Units  m_units;
  /**
   * Unit code of the four margin texts, equal to the combo index plus one.
   */
  private short  m_eUnits;
 
}
