/*
 * Edits one grant expression of the book's data source collection, or creates a new one when the
 * constructor gets null. The constructor picks the starting name and expression, initLayout binds
 * the two text fields, init copies the stored values into them, and set reads them back, checks
 * the name and applies the change inside an undoable edit. The two String fields carry the values
 * between these steps, so set relies on init having bound the fields.
 */
package com.f1j.swing.ui.ss.report;

import com.f1j.data.GrantExpression;
import com.f1j.data.GrantExpressions;
import com.f1j.ss.UndoableEdit;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.DuplicateNameException;
import com.f1j.util.F1Exception;
import com.f1j.util.InvalidNameException;
import com.f1j.util.StringHelpers;

import javax.swing.JTextField;

public class GrantExpressionDlg extends Dialog
  {

  private JTextField m_edtName;
  private JTextField m_edtExpression;
  private String m_name;
  private String m_expression;
  private final GrantExpressions m_grantExpressions;
  private final GrantExpression m_grantExpression;

  //--------------------------------------------------------------------------

  public GrantExpressionDlg(final JBook book, final GrantExpression grantExpression)
    {
    super(book, 1073742175);
    m_grantExpressions = book.getDataSourceCollection().getGrantExpressions();
    m_grantExpression = grantExpression;
    // A null grant expression means create mode: a free default name is generated and the
    // expression stays null, so its field starts empty.
    if(m_grantExpression == null)
      {
      m_name = getUniqueName();
      }
    else
      {
      m_name = m_grantExpression.getName();
      m_expression = m_grantExpression.getExpression();
      }
    setSaveSize(true);
    setResizable(true);
    }

  //--------------------------------------------------------------------------

  private String getUniqueName()
    {
    // append a counter to the default name until it is not in use
    int nCount = 1;
    final String sPrefix = getResources().getString(1073742176);
    String sName = sPrefix;
    assert(StringHelpers.isNotNullOrEmpty(sName));
    // Example: if the prefix and "prefix 1" are both in use, the loop tries "prefix 1", then
    // "prefix 2", and returns "prefix 2"; the counter starts at 1, so no candidate ever ends in 0.
    while(m_grantExpressions.get(sName) != null)
      {
      sName = sPrefix + " " + nCount;
      ++nCount;
      }
    return sName;
    }

  //--------------------------------------------------------------------------

  @Override
  protected void initLayout()
    {
    super.initLayout();
    m_edtName = getJTextField(1073872954);
    m_edtExpression = getJTextField(1073873216);
    // Only in create mode is the title replaced with the looked-up resource string.
    if(m_grantExpression == null)
      setTitle(getResources().getString(1073742177));
    }

  @Override
  public void init() throws Throwable
    {
    super.init();
    m_edtName.setText(m_name);
    m_edtExpression.setText(m_expression);
    }

  //--------------------------------------------------------------------------

  private void checkName() throws InvalidNameException
    {
    // Keeping the current name, even with different letter case, skips every check, so a case-only
    // rename is accepted without a duplicate lookup.
    if(m_grantExpression != null &&  m_grantExpression.getName().equalsIgnoreCase(m_name))
      {
      return;
      }
    if(StringHelpers.isNullOrEmpty(m_name))
      throw new InvalidNameException(InvalidNameException.eGeneric);
    if(m_grantExpressions.get(m_name) != null)
      throw new DuplicateNameException();
    }

  //--------------------------------------------------------------------------

  private UndoableEdit createUndoableEdit(final String sTitle)
    {
    // Returns null when no undo record is wanted; otherwise the global edit for the view is
    // fetched while the lock is held, and the finally releases the lock even if getGlobalEdit
    // throws.
    if(wantsUndoableEdit())
      {
      getLock();
      try
        {
        return UndoableEdit.getGlobalEdit(getJBook().getSSView(), sTitle);
        }
      finally
        {
        releaseLock();
        }
      }
    else
      return null;
    }

  //--------------------------------------------------------------------------

  @Override
  public void set() throws Throwable
    {
    super.set();
    m_name = m_edtName.getText();
    m_expression = m_edtExpression.getText();
    // The name is checked before anything changes, so an empty or duplicate name ends set with an
    // exception and leaves the collection untouched.
    checkName();
    new UndoableEditWrapper(createUndoableEdit(getTitle()))
      {
      @Override
      protected void doUndoableEdit() throws F1Exception
        {
        // Editing sets the expression before the name; a new entry is added with both values in
        // one call.
        if(m_grantExpression != null)
          {
          m_grantExpression.setExpression(m_expression);
          m_grantExpression.setName(m_name);
          }
        else
          {
          m_grantExpressions.add(m_name, m_expression);
          }
        }
      }.invoke();
    }
  }
