package com.f1j.swing.ui.ss;

import com.obvivio.util.Debug;
import com.f1j.ss.BookModel;
import com.f1j.ss.Constants;
import com.f1j.ss.UndoableEdit;
import com.f1j.stdgui.ui.ss.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.F1Exception;
import com.f1j.util.Locale;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.WindowEvent;

/**
 * Base class for implementing dialogs on JBook.
 */
/*
 * This dialog makes little distinction between the JBook and BookModel
 * interfaces. The subclasses of this dialog can access anything on
 * JBook and BookModel that is public.
 *
 */
public abstract class Dialog extends com.f1j.swing.tools.Dialog implements Constants {
  /**
   * The parent JBook.
   */
  public JBook m_jBook;

  /**
   * The parent JBook's components BookModel
   */
  public BookModel m_bookModel;

  /**
   * Additional initialization required for the dialog.
   */
  public Dialog(JBook jbook, boolean bModal, int captionID) {
    // The JBook also serves as the parent component.
    this(jbook, jbook, bModal, captionID);
  }

  /**
   * Additional initialization required for the dialog.
   */
  public Dialog(Component parent, JBook jbook, boolean bModal, int captionID) {
    // The caption ID doubles as the dialog's resource ID.
    this(parent, jbook, bModal, captionID, captionID);
  }

  /**
   * Additional initialization required for the dialog. Specific constructor
   * version when the captionID and the dialog's resource id are different.
   * @param defaultResourceID dialog's resource ID
   */
  public Dialog(JBook jbook, boolean bModal, int captionID, int defaultResourceID) {
    this(jbook, jbook, bModal, captionID, defaultResourceID);
  }


    /**
     * @param defaultResourceID dialog's resource ID
     */
    public Dialog(Component parent, JBook jBook, boolean bModal, int captionID, int defaultResourceID) {
    super(parent, jBook.getAdapter(), 
    		Resources.lockAndGetResources(jBook.getBook().getGroup()), 
    		bModal, captionID, defaultResourceID );
    m_jBook = jBook;
    // JBook is assignable to BookModel, so both fields refer to the same object.
    m_bookModel = jBook;
    // The JBook is told at construction and again on every window activation.
    childIsActive();
  }

  /**
   * Tells the parent JBook that this dialog is active.
   */
  @Override
  public void windowActivated(WindowEvent we) {
    childIsActive();
  }
  @Override
  public void windowClosed(WindowEvent we) {
    super.windowClosed(we);
    // After close both fields are null; childIsActive skips its call in that case.
    m_jBook = null;
    m_bookModel = null;
  }
  
  /**
   * Convenience method.
   */
  void checkAtLeastOneSelection() throws F1Exception {
    if (m_bookModel.getSelectionCount() == 0) {
      throwException((short) 35);
    }
  }

  /**
   * Convenience method
   */
  void check4OnlyOneSelection() throws F1Exception {
    // Both zero selections and several selections fail with code 14.
    if (m_bookModel.getSelectionCount() != 1) {
      throwException((short) 14);
    }
  }
  /**
   * Convenience method
   */
  void checkSheetProtected() throws F1Exception {
    if (m_bookModel.isSheetProtected()) {
      throwException((short) 71);
    }
  }

  /**
   * Convenience method
   */
  void throwException(short retcode) throws F1Exception {
    throw new F1Exception (retcode);
  }
  /**
   * Convenience method.
   */
  void throwRscException(int key) throws Exception {
    // This throws a plain Exception whose message is the resource string, not an F1Exception.
    throw new Exception (getImplString(key));
  }
  /**
   * Convenience method.
   */
  UndoableEdit createUndoableGlobalEdit(int rscID) {
    UndoableEdit action = null;
    // This returns null when no undo is wanted; the lock is held only while the edit is built.
    if (wantsUndoableEdit()) {
      getLock();
      try {
        action = UndoableEdit.getGlobalEdit(m_jBook.getSSView(), getImplString(rscID));
      }
      finally {
        releaseLock();
      }
    }
    return action;
  }
  /**
   * Convenience method.
   */
  UndoableEdit createUndoableSheetEdit(int rscID) {
    UndoableEdit action = null;
    if (wantsUndoableEdit()) {
      getLock();
      try {
        action = UndoableEdit.getSheetEdit(m_jBook.getSSView(), getImplString(rscID));
      }
      finally {
        releaseLock();
      }
    }
    return action;
  }
  /**
   * Convenience method.
   */
  UndoableEdit createUndoableRegionEdit(int rscID) {
    UndoableEdit action = null;
    if (wantsUndoableEdit()) {
      getLock();
      try {
        action = UndoableEdit.getSheetEdit(m_jBook.getSSView(), getImplString(rscID));
      }
      finally {
        releaseLock();
      }
    }
    return action;
  }
  /**
   * Override in inherited class to provide a more complete implementation.
   */
  public UndoableEdit createUndoableEdit(int idsResID) {
    return null;
  }

  /**
   * Convenience fuction for creating a JBook which can be used as part of
   * either a preview or a sample for the dialog.
   * @return the JBook created.
   */
  JBook createSampleJBook() {
    // The sample is a 50 by 100 grid with blank column headings and no tabs, edit bar or row
    // headings.
    int numRows = 50;
    int numCols = 100;
    JBook jbook = new JBook();
    jbook.getLock();
    try {
      jbook.setShowEditBar(false);
      jbook.setShowEditBarCellRef(false);
      jbook.setShowTabs((short) 0);
      jbook.setShowTypeMarkers(false);
      jbook.setShowRowHeading(false);
      jbook.setAllowEditHeaders(false);
      jbook.setMaxRow(numRows);
      jbook.setMaxCol(numCols);
      for (int i=0;  i < numCols;  i++) {
        jbook.setColText(i, "");
      }
      int iResolution = getToolkit().getScreenResolution();
      // The preferred size is 3 by 1.5 inches at screen resolution; at 96 dpi that is 288 by 144
      // pixels.
      jbook.setPreferredSize(new Dimension(iResolution * 300 / 100, iResolution * 150 / 100));
      int iDefFontHeight = 200;
      jbook.setDefaultFont(Locale.getFixedCharWidthFont(jbook.getBook().getGroup().getUILocale()), iDefFontHeight);
      jbook.setColWidthAuto(0, 0, numRows, numCols, true);
      jbook.getBook().getSheet(0).setEnableProtection(true);
      jbook.setVisible(true);
      return jbook;
    }
    catch (F1Exception e) {
      // On an exception the method returns null after the finally block releases the lock, so
      // callers must handle null.
      assert(Debug.logException(e, "Error displaying SampleJBook "));      
    }
    finally {
      // The lock is released on every path, including the early return.
      jbook.releaseLock();
    }
    return null;
  }
  /**
   * Tell the JBook about any changes to the active dialog status.
   */
  private void childIsActive() {
    if (m_jBook != null) {
      getLock();
      try {
        m_jBook.childIsActive();
      }
      finally {
        releaseLock();
      }
    }
  }
  /**
   * Returns the BookModel of the parent JBook.
   */
  protected BookModel getBookModel() {
    return m_bookModel;
  }
  /**
   * Returns the parent JBook.
   */
  public JBook getJBook() {
    return m_jBook;
  }
}
