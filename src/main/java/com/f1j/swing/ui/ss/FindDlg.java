package com.f1j.swing.ui.ss;

import com.obvivio.util.Debug;
import com.f1j.ss.FindReplaceInfo;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.GridManager;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.Locale;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Implementation of the "Find" command.
 */
public class FindDlg extends Dialog {
  JTextField  m_txtFind;
  private JComboBox m_cboSearch;
  private JComboBox  m_cboLookIn;
  private JCheckBox m_chkMatchCase;
  private JCheckBox m_chkMatchWidth;
  private JCheckBox m_chkEntire;
  private JButton m_btnFindNext;
  private JButton m_btnClose;  
  protected JButton m_btnReplace;
  /**
   * These static values are shared by all FindDlg instances so the next dialog restores them. They
   * are saved only by close and replace, not when the window is disposed any other way.
   */
  private static String m_FindText = ""; //saves the previous find text
  private static int m_iSearch = 0, m_iLookIn = 1;
  private static boolean m_bMatchCase = false, m_bMatchWidth= false, m_bEntire = false;
  FindReplaceInfo m_frInfo;
  GridManager m_gm;
  Group m_group;
  /**
   * Constructor
   * @param jBook the JBook for which this dialog is showing.
   */
  public FindDlg(JBook jBook) {
    this (jBook, 1073741873);
  }
  /**
   * Constructor
   * @param jBook the JBook for which this dialog is showing.
   * @param resDialog the resource id for this dialog
   */
  public FindDlg(JBook jBook, int resDialog) {
    super (jBook, false, resDialog, 1073741875);
    m_group = jBook.getBook().getGroup();
  }
  /**
   * Implement this to initialize the dialog's visual objects.
   */
  @Override
  protected void initLayout() {
    super.initLayout();
    m_txtFind = getJTextField(1073872952);
    m_cboSearch = getJComboBox(1073872955);
    m_cboLookIn = getJComboBox(1073872957);
    m_chkMatchCase = getJCheckBox(1073872959);
    m_chkMatchWidth = getJCheckBox(1073872961);
    m_chkEntire = getJCheckBox(1073872960);
    m_btnFindNext = getJButton(1073872962);
    m_btnClose = getJButton(1073872963);
    m_btnReplace = getJButton(1073872964);
        // Items must be added before the saved indexes are selected below.
        getResourceManager().addComboBoxItems(1073872955, 1073741877);
        getResourceManager().addComboBoxItems(1073872957, 1073741878);
        // restore the settings of the previous search
        m_txtFind.setText(m_FindText);
        m_chkMatchCase.setSelected(m_bMatchCase);
        m_chkMatchWidth.setSelected(m_bMatchWidth);
        m_chkEntire.setSelected(m_bEntire);
        m_cboSearch.setSelectedIndex(m_iSearch);
        m_cboLookIn.setSelectedIndex(m_iLookIn);
        // Enter runs Find Next.
        getRootPane().setDefaultButton(m_btnFindNext);
        // match width is only shown for CJK locales
        m_chkMatchWidth.setVisible(Locale.usesCJKCodePage(m_group.getUILocale())
                || Locale.usesCJKCodePage(m_group.getFormatLocale()));
  }
  @Override
  public void actionPerformed(ActionEvent ae) {
    // Sources other than these three buttons are ignored; super is not called.
    Object source = ae.getSource();
    if (source == m_btnFindNext) {
      findNext();
    }
    else if (source == m_btnClose) {
      close();
    }
    else if (source == m_btnReplace) {
      replace();
    }
  }
  /* (non-Javadoc)
   * @see com.f1j.swing.tools.Dialog#getFocusControl()
   */
  @Override
  protected JComponent getFocusControl() {
    return m_txtFind;
  }  
  /**
   * Saves the current settings and disposes the dialog.
   */
  void close() {
    setDefaults();
    dispose(); 
  }
  /**
   * Each option adds a distinct bit, so the sums act as OR. For example, search index 1, match
   * case and entire cell give 4 + 1 + 2 = 7.
   */
  int getFlags() {
    int iFlags = 0;
    if (m_cboSearch.getSelectedIndex() == 1)
      iFlags += 4;
    if (m_cboLookIn.getSelectedIndex() == 0)
      iFlags += 8;
    if (m_chkMatchCase.isSelected())
      iFlags += 1; 
    if (m_chkMatchWidth.isSelected())
      iFlags += 32; 
    if (m_chkEntire.isSelected())
      iFlags += 2; 
    return iFlags;
  }
  /**
   * Finds the next match; returns false if there is none.
   * @throws F1Exception
   */
  boolean find() throws F1Exception {
    m_frInfo = m_bookModel.findNext(m_txtFind.getText(), getFlags());
    // m_frInfo is null when nothing matched; showInfoCell reads it only after a successful find.
    return m_frInfo != null;
  }
  void findNext() {
    try {
      if (find())
        showInfoCell();
      else
        showMessage(getImplString(1073741879));
    }
    catch (Throwable t) {
      showError(t);
    }
  }
  @Override
  public void init() {
    // control activation based on the fact that if
    // the sheet is protected.no replacements can be made
    m_btnReplace.setEnabled(!m_bookModel.isSheetProtected());
  }
  @Override
  protected boolean okClicked() {
    // OK runs the same search as the Find Next button.
    findNext();
    return true;
  }
  void replace() {
    // The settings are saved before the replace dialog is built, so the shared static values hold
    // this dialog's entries.
    setDefaults();
    new ReplaceDlg(m_jBook).setVisible(true);
    // dispose comes after ReplaceDlg is created, because windowClosed nulls m_jBook.
    dispose();  
  } 
  private void setDefaults() {
    m_FindText = m_txtFind.getText();
    m_iSearch = m_cboSearch.getSelectedIndex();
    m_iLookIn = m_cboLookIn.getSelectedIndex();
    m_bMatchCase = m_chkMatchCase.isSelected();
    m_bMatchWidth = m_chkMatchWidth.isSelected();
    m_bEntire = m_chkEntire.isSelected();
  }
  /**
   * Scroll to the location of the found cell. Alters the selections.
   *
   */
  void showInfoCell() {
    try {
      int r = m_frInfo.getRow(), c = m_frInfo.getCol();
      // The active cell is moved first, then scrolled into view; failures are only logged.
      m_bookModel.setActiveCell(r, c);
      m_bookModel.showActiveCell();
    }
    catch (F1Exception ex) {
      assert (Debug.logExceptionAndAssert(ex));
    }
  }  
}
