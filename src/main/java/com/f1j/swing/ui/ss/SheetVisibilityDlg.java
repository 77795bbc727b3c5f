package com.f1j.swing.ui.ss;

import com.f1j.ss.Book;
import com.f1j.ss.Sheet;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.ScrollListCheckBox;
import com.f1j.util.F1Exception;
import com.f1j.util.Obj;
import com.f1j.util.RscDialog;

import java.util.Vector;

import javax.swing.JComponent;

/**
 * Dialog for the format/visibility dialog.
 *
 */

public class SheetVisibilityDlg extends Dialog {
  //------------------------------------
  // construction/destruction
  //------------------------------------

  public SheetVisibilityDlg(JBook book)
    throws F1Exception
    {
    // Modal dialog. The saved size and the resizable frame let the sheet list be enlarged and keep
    // that size.
    super(book, true, 1073741919);
    setSaveSize(true);
    setResizable(true);
    }

  //------------------------------------
  // implementation
  //------------------------------------

  public JComponent createCustomControl(RscDialog rscControl)
    {
    if (rscControl.m_nID == 1073872999)
      {
      m_lstSheets = createScrollListCheckBox(8);
      return m_lstSheets;
      }
    else
      return super.createCustomControl(rscControl);
    }

  // Set the initial focus
  protected JComponent getFocusControl()
    {
    return m_lstSheets;
    }

  /**
   * List item i always stands for m_curSheets element i. Both are filled in the same order here,
   * and set() relies on that pairing.
   */
  public void init()
    {
    // Collect the sheets that can be shown in the list
    Book book = m_bookModel.getBook();
    int iSheets = book.getSheetCount();
    for (int iSheet = 0; iSheet < iSheets; iSheet++)
      {
      Sheet sheet = book.getSheet(iSheet);
      int state = sheet.getHiddenState();
      // Add all but very hidden sheets
      if (state != 2)
        m_curSheets.addElement(sheet);
      }

    // This count can be smaller than the book's sheet count because very hidden sheets are
    // skipped, so the loop uses the vector's count.
    iSheets = getSheetVectorCount();
    for (int iSheet = 0; iSheet < iSheets; iSheet++)
      {
      Sheet sheet = getSheetFromVector(iSheet);
      m_lstSheets.addItem(sheet.getName());
      // If hidden state - visible will be false
      m_lstSheets.setItemSelected(iSheet, (sheet.getHiddenState() == 0) ? true : false);
      }

    // Adjust layout for new data
    m_lstSheets.checkLayout();
    }

  // Apply the chosen visibility to the sheets
  public void set() throws Throwable
    {
    // Unchecked items are the sheets to hide. An empty list also counts as all hidden (0 == 0) and
    // raises the exception.
    Vector toBeHidden = getSheetsFromVector(false);

    // If all of the sheets are going to be hidden, throw exception
    if (toBeHidden.size() == getSheetVectorCount())
      Obj.throwF1Exception((short) 56);

    // Sheets are shown before any are hidden. At least one item is checked, so at no step are all
    // listed sheets hidden at once.
    Vector toBeShown = getSheetsFromVector(true);
    // First show all sheets
    int iSize = toBeShown.size();
    for (int iSheet = 0; iSheet < iSize; iSheet++)
      {
      Sheet sheet = (Sheet)toBeShown.elementAt(iSheet);
      sheet.setHiddenState((short) 0);
      }

    // Hide the selected ones
    iSize = toBeHidden.size();
    for (int iSheet = 0; iSheet < iSize; iSheet++)
      {
      Sheet sheet = (Sheet)toBeHidden.elementAt(iSheet);
      // State 1 is plain hidden, so these sheets stay in the list the next time the dialog opens.
      // Only state 2 is left out.
      sheet.setHiddenState((short) 1);
      }
    }

  //------------------------------------
  // helpers
  //------------------------------------

  private int getSheetVectorCount() { return m_curSheets.size(); }

  private  Sheet getSheetFromVector(int index)
    {
    return (Sheet)m_curSheets.elementAt(index);
    }

  /**
   * Returns the sheets whose check state equals toBeVisible, in list order.
   */
  private Vector getSheetsFromVector(boolean toBeVisible)
    {
    int iSheet, iSize;

    Vector selected = new Vector();

    iSize = getSheetVectorCount();
    for (iSheet = 0; iSheet < iSize; iSheet++)
      {
      boolean isSelected = m_lstSheets.isItemSelected(iSheet);
      // If the sheet is shown
      if (toBeVisible)
        {
        // If in the new list and we want selected
        if (isSelected)
          selected.addElement(getSheetFromVector(iSheet));
        }
      else
        {
        // If not in the new list and we want non-selected
        if (!isSelected)
          selected.addElement(getSheetFromVector(iSheet));
        }
      }

    return selected;
    }

  //------------------------------------
  // data
  //------------------------------------
  private ScrollListCheckBox m_lstSheets;
  private Vector m_curSheets = new Vector();
}
