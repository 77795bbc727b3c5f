package com.f1j.ss;

import com.f1j.util.Obj;

public class FormComboBoxListener
    extends Obj
    implements ComboBoxListener {

  public FormComboBoxListener(FcComboBox.View fcbv) {
    m_view = fcbv;
    m_cbPopup = null;

  }

  public FcComboBox.View getView() {
    return m_view;
  }

  public ComboBoxPopup getPopup() {
    return m_cbPopup;
  }

// comboboxlistener interface methods:

  /**
   * Called when the item list is being shown to the user.
   * <p/>
   * @param row  The row that should be highlighted
   * @param col  The column that should be highlighted
   */
  public void onShow(int row, int col) {
    // Only one popup exists at a time. A repeated onShow while one is open is ignored.
    if (m_cbPopup == null) {
      if (isAllowPopup()) {
        m_view.m_bDown = true;
        m_view.invalidate();
        m_cbPopup = m_view.m_fcv.getClientAdapter().createComboBoxPopup(m_view);
      }
      else {
        // If popups are not allowed, the view's list is cancelled instead.
        m_view.onCancel();
      }
    }

  }

  /**
   * Called when the listener is canceled by the user.
   */
  public void onCancel() {
    // Clearing the popup lets the next onShow create a new one.
    m_cbPopup = null;
  }

  /**
   * Called when a selection was made by the user
   */
  public void onSelection() {

  }

  /**
   * Subclasses override this to suppress the popup.
   */
  protected boolean isAllowPopup() {
    return true;
  }

  private final FcComboBox.View m_view;
  private ComboBoxPopup m_cbPopup;

}
