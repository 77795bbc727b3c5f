/*
 * Calculation tab that copies the book model's recalculation, iteration and precision settings
 * into check boxes and text fields in init, and writes them back to the model in set.
 */
package com.f1j.swing.ui.ss;

import com.f1j.ss.BookModel;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

class TabCalculation extends Tab {
  TabCalculation(TabDialog d)
    {
    super(d, 1073741944);
    }

  //------------------------------------
  // implementation functions
  //------------------------------------

  // Memorize components.
  protected void initLayout()
    {
    super.initLayout();
    m_chkAuto       = getJCheckBox(1073872942);
    m_chkIteration  = getJCheckBox(1073873041);
    m_chkPrecision  = getJCheckBox(1073873039);
    m_txtIteration  = getJTextField(1073873043);
    m_txtChange     = getJTextField(1073873045);
    }

  public void init() throws Throwable
    {
    BookModel bookModel = getBookModel();
    m_chkAuto.setSelected(bookModel.isAutoRecalc());
    m_chkIteration.setSelected(bookModel.isIterationEnabled());
    m_chkPrecision.setSelected(bookModel.isPrecisionAsDisplayed());
    m_txtIteration.setText(Integer.toString(bookModel.getIterationMax()));
    // Double.toString writes very small values in exponent form, so 0.0001 appears as "1.0E-4".
    m_txtChange.setText(Double.toString(bookModel.getIterationMaxChange()));
    }

  public void set() throws Throwable
    {
    BookModel bookModel = getBookModel();
    // The iteration limits are written first; if either text conversion throws, none of the
    // check-box settings below reach the model.
    bookModel.setIterationMax(text2Int(m_txtIteration));
    bookModel.setIterationMaxChange(text2Double(m_txtChange));

    // Recalculation in Automatic mode:
    bookModel.setAutoRecalc(m_chkAuto.isSelected());

    // Iteration
    bookModel.setIterationEnabled(m_chkIteration.isSelected());

    // Precision
    boolean precision = m_chkPrecision.isSelected();
    // Confirmation is asked only when precision as displayed is being turned on, not when it was
    // already on. A result of 2 from showConfirm keeps it off and unchecks the box, so the dialog
    // matches what is stored.
    if (precision && !bookModel.isPrecisionAsDisplayed())
      {
      if (showConfirm(getImplString(1073741945)) == 2)
        {
        precision = false;
        m_chkPrecision.setSelected(false);
        }
      }
    bookModel.setPrecisionAsDisplayed(precision);
    }

  //------------------------------------
  // private members
  //------------------------------------

  private JCheckBox           m_chkAuto;
  private JCheckBox           m_chkIteration;
  private JCheckBox           m_chkPrecision;
  private JTextField          m_txtIteration;
  private JTextField          m_txtChange;
  }
