package com.f1j.swing.ui.ss;

import com.f1j.ss.BookModel;
import com.f1j.swing.tools.ScrollText;
import com.f1j.util.Array;
import com.f1j.util.CharBuffer;
import com.f1j.util.RscBase;

import java.awt.event.ActionEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;

class TabAutoFill extends Tab {
  TabAutoFill(TabDialog dialog)
    {
    super(dialog, 1073741929);
    // A working copy of the book's lists. The book changes only in set().
    m_items = new Array(CharBuffer.class);
    }

  //------------------------------------
  // implementation
  //------------------------------------

  /*-- javax.swing.event.ActionListener: ----------------------------------*/

  public void actionPerformed(ActionEvent ev)
    {
    Object src = ev.getSource();

    // Appends even if the same text already exists. fillListBox then renumbers the entries and
    // returns to "New ...".
    if (src == m_btnAdd)  // Add current list
      {
      m_items.add(new CharBuffer(m_txtCurList.getText()));
      fillListBox();
      setModified(true);
      }
    else if (src == m_btnDelete)
      {
      // Deletes from combo box and array of items.
      m_items.delete(m_cboLists.getSelectedIndex(), 1);
      fillListBox();
      setModified(true);
      }
    else if (src == m_cboLists) // Select
      {
      // Fill in set list text from selection
      int sel = m_cboLists.getSelectedIndex();
      // The last entry is "New ...", at index count. Any smaller index is an existing list.
      if (sel < m_cboLists.getItemCount() - 1)
        {
        m_txtCurList.setText(((CharBuffer)(m_items.getObject(sel))).toString());
        // Delete stays enabled only while an existing list is selected, which keeps the index
        // given to delete within m_items.
        m_btnDelete.setEnabled(true);
        }
      else
        {
        m_txtCurList.setText("");
        // Disable the delete button
        m_btnDelete.setEnabled(false);
        }
      // User cannot add by selecting from combo box
      m_btnAdd.setEnabled(false);
      m_txtCurList.repaint();
      }
    }

  // Set the initial focus
  protected JComponent getFocusControl()
    {
    return m_txtCurList.getTextArea();
    }

  // Memorize components.
  protected void initLayout()
    {
    super.initLayout();
    m_txtCurList = getScrollText(1073873021);
    m_cboLists = getJComboBox(1073873019);
    m_btnAdd = getJButton(1073873022);
    m_btnDelete = getJButton(1073873023);
    }

  public void init() throws Throwable
    {
    // Copy the book's auto fill lists for the duration of the dialog
    BookModel bookModel = getBookModel();
    int cnt = bookModel.getAutoFillItemsCount();
    for (int i = 0; i < cnt; i++)
      {
      m_items.add(new CharBuffer(bookModel.getAutoFillItems(i)));
      }
    fillListBox();
    }

  public void set() throws Throwable
    {
    BookModel bookModel = getBookModel();
    // Remove old items
    int cnt = bookModel.getAutoFillItemsCount();
    // Deleting index 0 cnt times empties the book, since each delete shifts the rest down.
    for (int i = 0; i < cnt; i++)
      bookModel.deleteAutoFillItems(0);

    // Add the new items
    cnt = m_items.getSize();
    for (int i = 0; i < cnt; i++)
      {
      // The lists are written back to indices 0..n-1 in the dialog's order.
      bookModel.setAutoFillItems(i, ((CharBuffer)(m_items.getObject(i))).toString());
      }
    }

  /*-- TextListener: ------------------------------------------------------*/

  /**
   * Enable/disable the add button
   */
  public void textUpdated()
    {
    // Add needs non-empty text.
    m_btnAdd.setEnabled(m_txtCurList.getText().length() > 0);
    // The delete button is disabled while typing an auto fill list
    m_btnDelete.setEnabled(false);
    }

  //------------------------------------
  // helpers
  //------------------------------------

  private  void fillListBox()
    {
    // Remove old items
    if (m_cboLists.getItemCount() > 0)
      m_cboLists.removeAllItems();

    // Add new elements
    int count = m_items.getSize();
    String format = getImplString(1073741930);
    // One extra slot holds "New ...". With 2 lists the entries are "1", "2", then "New ..." at
    // index 2.
    Object[] lists = new Object[count + 1];
    
    for (int i = 0; i < count; i++)
      {
      lists[i] = RscBase.formatString(format, Integer.toString(i+1));
      }
      
    // Add the "New ..." entry
    lists[count] = getImplString(1073741931);
    m_cboLists.setModel(new DefaultComboBoxModel(lists));

    // Select "New ..."
    m_cboLists.setSelectedIndex(count);
    // Clear other parts of dialog
    m_txtCurList.setText("");
    // Init enables/disable of buttons
    m_btnAdd.setEnabled(false);
    m_btnDelete.setEnabled(false);
    }

  //------------------------------------
  // data
  //------------------------------------

  private JButton m_btnAdd;
  private JButton m_btnDelete;
  private JComboBox m_cboLists;
  private ScrollText m_txtCurList;

  private Array m_items;
  }
