/*
 * Adds the data-range and listing-wizard commands for the matrix UI. The constructor builds an
 * inner UIFactory on the book and registers it as the spreadsheet UIFactory's matrix range UI, and
 * both commands then go through that factory. updateCommandUIInfo refreshes the factory's helpers,
 * whose cell-editing flag gates both commands.
 */
package com.f1j.swing.designer;

import com.f1j.stdgui.designer.Resources;
import com.f1j.swing.common.Panel;
import com.f1j.swing.tools.CommandUI;
import com.f1j.ui.mvc.UIEvent;

import java.awt.Component;

public class CommandMatrix extends CommandBase {

  private final UIFactory m_ui;

  CommandMatrix(JBookEditorBase doc) {
    super(doc);
    com.f1j.swing.ui.ss.UIFactory uif = com.f1j.swing.ui.ss.UIFactory
      .getUIFactory(jBook());
    m_ui = new UIFactory(jBook());
    uif.setMatrixRangeUI(m_ui);
  }

  boolean onCommand(int id, int modifiers, Component source) throws Throwable {
    boolean processed = true;
    switch (id) {
      case 1073742125:
        m_ui.createDataRange();
        break;
      case 1073742126: {
        // The wizard starts from the default file location in the designer preferences.
        m_ui.showListingWizard(DesignFrame.getPreferences()
          .getDefaultFileLocation());
        break;
      }
      default:
        processed = false;
    }
    return processed;
  }

  boolean updateCommandUI(CommandUI cui, Component component) {

    boolean processed = true;

    switch (cui.m_nID) {
      case 1073742126:
      case 1073742125:
        // Both ids return true even when disabled, because processed does not depend on
        // m_bEnabled.
        cui.m_bEnabled = m_ui.allowCreateWizard()
          && !m_ui.getSSHelper().m_bIsEditingCell;
        break;
      default:
        processed = false;
    }
    return processed;

  }

  void updateCommandUIInfo() throws Throwable {
    m_ui.getHelper().updateCommandUIInfo();
    m_ui.getSSHelper().updateCommandUIInfo();
  }

  /**
   * Passes the designer resources locked for the panel's adapter group to the matrix UIFactory and
   * shows its context menu; its own command methods report every id as handled without changing
   * the UI.
   */
  public class UIFactory extends com.f1j.swing.ui.ss.matrix.UIFactory {

    public UIFactory(Panel jPanel) {
      super(jPanel, Resources.lockAndGetResources(jPanel.getAdapter()
        .getGroup()));
    }

    public void showContextMenu(UIEvent event) {
      // The menu is built from two resource ids and shown at the event's position.
      doPopupMenu(1073742261, 1073742262, event.getX(),
        event.getY());
    }

    public boolean onCommand(int id, int modifiers, Component source) {
      // Only takes and releases the panel lock before reporting the command as handled.
      m_jPanel.getLock();
      m_jPanel.releaseLock();
      return true;
    }

    public boolean updateCommandUI(CommandUI cui, Component component) {
      return true;
    }
  }
}
