/*
 * Edits the undo limit, the recent-file count, the default file location and three flags. init
 * reads the undo limit from the designer's undo manager and the rest from
 * DesignFrame.getPreferences(), showing the numbers as text. set parses the values and writes them
 * back in the same order. Before each text field is written, one DialogDataException is re-pointed
 * at that field and a message resource, so any failure is rethrown as that exception for the last
 * field reached.
 */
package com.f1j.swing.designer;

import com.f1j.stdgui.designer.Resources;
import com.f1j.swing.tools.DialogDataException;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

/**
 * General preferences dialog tab.
 */
class TabGeneralPref extends Tab
{
   private JTextField   m_txtUndoLimit;
   private JTextField   m_txtRecentFile;
   private JTextField   m_txtDefaultFile;
   private JCheckBox    m_showReportInExcel;
   private JCheckBox    m_checkForDefaultCheckBox;
   private JCheckBox    m_showGettingStartedDialog;
   /**
    * Create general preferences dialog tab.
    * @param tabDialog the tab dialog that owns this tab
    */
   TabGeneralPref(TabDialog tabDialog)
   {
      super(tabDialog, 1073742000);
   }

   /**
    * Get components from layout
    */
   protected void initLayout()
   {
      super.initLayout();
      m_txtUndoLimit = getJTextField(1073872959);
      m_txtRecentFile = getJTextField(1073872961);
      m_txtDefaultFile = getJTextField(1073872963);
      m_showReportInExcel = getJCheckBox(1073872964);
      m_checkForDefaultCheckBox = getJCheckBox(1073872965);
      m_showGettingStartedDialog = getJCheckBox(1073872966);
   }

   /**
    * Initialize tab
    */
   public void init()
   {
      // The undo limit comes from the designer's live undo manager rather than the preferences
      // object, so the tab shows the value currently in force.
      m_txtUndoLimit.setText(Integer.toString(getDesigner().m_undoManager.getUndoLimit()));
      Preferences prefs =DesignFrame.getPreferences();
      m_txtRecentFile.setText(Integer.toString(prefs.getRecentFileMaxCount()));
      m_txtDefaultFile.setText(prefs.getDefaultFileLocation());
      m_showReportInExcel.setSelected(prefs.showReportInExcel());
      m_checkForDefaultCheckBox.setSelected(prefs.wantsDefaultAppConfirm());
      m_showGettingStartedDialog.setSelected(prefs.wantsGettingStartedDialog());
      enableComponents();
   }

   /**
    * Handles ActionEvent for check and radio boxes.
    * @param actionEvent action event
    */
   public void actionPerformed(ActionEvent actionEvent)
   {
      // Recomputes which controls are enabled before the base handler sees the event.
      enableComponents();
      super.actionPerformed(actionEvent);
   }

   /**
    * Put values to preferences
    */
   public void set() throws Throwable
   {
      // One instance is reused for the whole method, and each init call re-targets it before the
      // matching write.
      DialogDataException kludge = createDialogDataException();
      try
      {
         kludge.init(m_txtUndoLimit, Resources.class, 1073742001);
         // If this text fails to convert, every later write is skipped, because control jumps
         // straight to the catch block.
         getDesigner().m_undoManager.setUndoLimit(text2Int(m_txtUndoLimit));
         kludge.init(m_txtRecentFile, Resources.class, 1073742002);
         DesignFrame.getPreferences().setRecentFileMaxCount(text2Int(m_txtRecentFile));
         kludge.init(m_txtDefaultFile, Resources.class, 1073742003);
         // The three checkbox writes that follow have no init call of their own, so a failure in
         // them is still reported against the default-file field.
         getDesigner().m_fileHelper.setDefaultFileLocation(m_txtDefaultFile.getText());
         DesignFrame.getPreferences().setShowReportInExcel(m_showReportInExcel.isSelected());
         DesignFrame.getPreferences().setWantsDefaultAppConfirm(
               m_checkForDefaultCheckBox.isSelected());
         DesignFrame.getPreferences().setWantsGettingStartedDialog(
               m_showGettingStartedDialog.isSelected());
      }
      catch (Throwable t)
      {
         // Callers receive kludge, not the caught t.
         throw kludge;
      }
   }
}
