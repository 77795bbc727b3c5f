package com.f1j.swing.ui.ss;

import com.obvivio.util.Debug;
import com.f1j.ss.Helpers;
import com.f1j.ss.RangeRef;
import com.f1j.ss.UndoableEdit;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBuffer;

import java.awt.event.ActionEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;

/**
 * Sort Dialog
 *
 */

public class SortDlg extends Dialog {
  //------------------------------------
  // construction/destruction
  //------------------------------------

  public SortDlg(JBook book) throws F1Exception
    {
    // init and set read only selection 0, hence the single-range check below.
    super(book, true, 1073741922);
    // Make sure the selection is only one range
    check4OnlyOneSelection();

    // Initialize format buffer
    m_formatBuffer = new FormatBuffer();
    }

  /**
   * Handle events
   */
  public void actionPerformed(ActionEvent ev)
    {
    Object src = ev.getSource();
    // If one of the radio buttons
    if (src instanceof JRadioButton ||
    		src instanceof JComboBox)
      {
      // If it is the row or column mode
      if (src == m_rdoRow || src == m_rdoCol)
        {
        // The finally block releases the lock even if init throws, so the dialog cannot stay
        // locked.
        m_bRowMode = (src == m_rdoRow);

        // Re-init the controls
        getLock();
        try
          {
          init();
          }
        finally
          {
          releaseLock();
          }
        }
      else if (m_iKeys != null)
        {
        // Change the key info for this key #
        int iCurKey = m_cboKeys.getSelectedIndex();
        // A key holds the 1-based offset into the reference combo (index 0 is 'none'), and its
        // sign is the direction. For example, -3 means descending on the third column or row of
        // the range, and 0 means no key. Math.abs cannot change 0, so a 'none' key keeps no
        // direction.
        int iKeyValue = m_iKeys[iCurKey];
        if (src == m_rdoAscend)
          {
          // Make key positive
          m_iKeys[iCurKey] = Math.abs(iKeyValue);
          }
        else if (src == m_rdoDescend)
          {
          // Make key negative
          m_iKeys[iCurKey] = -Math.abs(iKeyValue);
          }
        else if (src == m_cboKeys)
          {
          // Got a combo box event
          // Selected a new key - set the direction
          if (iKeyValue < 0)
            m_rdoDescend.setSelected(true);
          else
            m_rdoAscend.setSelected(true);

          // Select that column/row in the reference box
          m_cboReference.setSelectedIndex(Math.abs(iKeyValue));
          }
        else if (src == m_cboReference)
          {
          // Got a combo box event
          int value = m_cboReference.getSelectedIndex();
          // Set the key offset
          m_iKeys[iCurKey] = (m_rdoAscend.isSelected() ? value : -value);
          }
        }
      }
    else
      super.actionPerformed(ev);
    }

  //------------------------------------
  // implementation
  //------------------------------------

  // Memorize components.
  protected void initLayout()
    {
    super.initLayout();
    // Init layout for this dialog
    m_rdoRow = getJRadioButton(1073872949);
    m_rdoCol = getJRadioButton(1073873008);
    m_rdoAscend = getJRadioButton(1073873014);
    m_rdoDescend = getJRadioButton(1073873015);
    m_cboKeys = getJComboBox(1073873011);
    m_cboReference = getJComboBox(1073873013);
    m_rdoRow.setSelected(true);
    }

  // Set the dialog up. Calculate the range of the sort for row/column and
  // init the keys combo to number of columns/rows. Set the reference combo
  // to column A/Row 1
  public void init()
    {
    try
      {
      // Cleared first so that combo events fired while the combos are rebuilt are skipped by
      // actionPerformed.
      m_iKeys = null;
      // Get the selection that we are sorting
      RangeRef range = m_bookModel.getSelection(0);

      int iCol = range.getCol1();
      int iRow = range.getRow1();
      int nKeys;
      int nColRow;
      int rscReferenceControl;

      // If row mode allow multiple columns keys
      if (m_bRowMode)
        {
        // Column count of the selection: B..D gives 3 keys, capped at 256.
        nColRow = range.getCol2() - range.getCol1() + 1;         // Sort the columns
        nKeys = Math.min(nColRow, kMaxColKeyCount); // Max 256 column keys
        rscReferenceControl = 1073741925;
        }
      // Column mode, allow multiple rows
      else
        {
        nColRow = range.getRow2() - range.getRow1() + 1;
        // Row count of the selection, capped at 2000 keys.
        nKeys = Math.min(nColRow, kMaxRowKeyCount);  // Max 2000 row keys
        rscReferenceControl = 1073741924;
        }

      // Remove old items
      if (m_cboKeys.getItemCount() > 0)
        m_cboKeys.removeAllItems();
      if (m_cboReference.getItemCount() > 0)
        m_cboReference.removeAllItems();

      // Create and populate arrays
      String[] keys = new String[nKeys];
      String[] references = new String[nKeys];

      for (int iIndex = 0; iIndex < nKeys; iIndex++)
        {
        String num = Integer.toString(iIndex+1);

        keys[iIndex] = getResources().formatString(1073741923, num);
        String colrow;
        if (m_bRowMode)
          {
          // Rows are referenced by column
          colrow = m_bookModel.getColText(iCol + iIndex);
          if (colrow == null)
            {
            // Use colNr
            m_formatBuffer.clear();
            // Falls back to the column number's letters when the view has no column text.
            Helpers.formatColNr(iCol + iIndex, m_formatBuffer);
            colrow = m_formatBuffer.toString();
            }
          }
        else
          {
          // Columns are referenced by row
          colrow = Integer.toString(iRow + iIndex + 1); // 1 based row
          }
        references[iIndex] = getResources().formatString(rscReferenceControl, colrow);
        }

      // Reinitialize the combo box
      m_cboKeys.setModel(new DefaultComboBoxModel(keys));
      // Inserting 'none' at index 0 shifts each reference up one, so combo index k is the k-th
      // column or row. This matches the key encoding.
      m_cboReference.setModel(new DefaultComboBoxModel(references));
      // Insert the 'none' choice in front
      m_cboReference.insertItemAt(getImplString(1073741926), 0);

      m_rdoAscend.setSelected(true);

      // Initialize sort keys - first key refers to the first column/row
      m_iKeys = new int[nKeys];
      // The other keys stay 0, meaning none.
      m_iKeys[0] = 1;
      }
    catch (F1Exception e)
      {
      // Logging runs only when assertions are enabled. Otherwise the exception is dropped and
      // m_iKeys stays null.
      assert Debug.logExceptionAndAssert(e);
      }
    }

  // Set up the keys from the user input
  public void set() throws Throwable
    {
    // Count up keys based on all non-zero keys
    int iKey;
    // Keys are counted only up to the first 0, so keys after a 'none' are ignored: {2, 0, -1}
    // sends only {2}.
    for (iKey = 0; iKey < m_iKeys.length && m_iKeys[iKey] != 0; iKey++)
      ;
    // At least one key is required
    if (iKey > 0)
      {
      // New array of proper size
      int[] keys = new int[iKey];
      System.arraycopy(m_iKeys, 0, keys, 0, iKey);

      // Get the selection range
      RangeRef range = m_bookModel.getSelection(0);
      
      // Create undo edit
      UndoableEdit edit = createUndoableSheetEdit(1073741842);
      // The undo edit is made before sort and fired only after it returns, so a throwing sort
      // fires no edit.
      m_bookModel.sort(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), m_rdoRow.isSelected(), keys);
      fireUndoableEdit(edit);
      }
    else throw new Exception(getResources().getString(1073741927));
    }

  //------------------------------------
  // data
  //------------------------------------
  private javax.swing.JRadioButton m_rdoRow;
  private javax.swing.JRadioButton m_rdoCol;
  private javax.swing.JRadioButton m_rdoAscend;
  private javax.swing.JRadioButton m_rdoDescend;
  private javax.swing.JComboBox m_cboKeys;
  private javax.swing.JComboBox m_cboReference;

  private boolean m_bRowMode = true; // Sort by rows/columns

  private int[] m_iKeys; // The keys required for the sort call.

  /**
   * These caps bound the key and reference combos however large the selection is.
   */
  private static final int kMaxColKeyCount = 256;
  private static final int kMaxRowKeyCount = 2000;

  // Buffer that we use to format values
  private FormatBuffer m_formatBuffer;
}
