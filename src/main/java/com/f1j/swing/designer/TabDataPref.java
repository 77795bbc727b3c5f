/*
 * Shows three checkboxes that mirror flags in the shared DataExplorerPreferences object.
 * initLayout takes the boxes from the layout by resource id, init copies the stored flags into
 * them, and set writes the checked states back. initLayout must run before init or set, because
 * both use the fields it fills.
 */
package com.f1j.swing.designer;

import javax.swing.JCheckBox;

/**
 * Data preferences dialog tab.
 */
class TabDataPref extends Tab
{
   /**
    * Null until initLayout runs.
    */
   private JCheckBox m_chkSuppressAutoJoin = null;
   private JCheckBox m_chkIncludeExamples = null;
   private JCheckBox m_chkShowUnavailable = null;

   /**
    * Create Data Preferences Dialog Tab
    * @param tabDialog the tab dialog that owns this tab
    */
   TabDataPref(TabDialog tabDialog)
   {
      super(tabDialog, 1073741999);
   }

   /**
    * Get components from layout
    */
   protected void initLayout()
   {
      super.initLayout();
      m_chkSuppressAutoJoin = getJCheckBox(1073872953);
      m_chkIncludeExamples = getJCheckBox(1073872955);
      m_chkShowUnavailable = getJCheckBox(1073872957);
   }

   /**
    * Initialize tab
    */
   public void init()
   {
      // Each box takes its state from the preferences object at init time, so reopening the tab
      // shows what was last saved.
      m_chkSuppressAutoJoin.setSelected(
            DataExplorerPreferences.getPreferences().isSuppressAutoJoin());
      m_chkIncludeExamples.setSelected(
            DataExplorerPreferences.getPreferences().isIncludeExamples());
      m_chkShowUnavailable.setSelected(
            DataExplorerPreferences.getPreferences().isShowUnavailableDrivers());
      enableComponents();
   }

   /**
    * Put values to preferences
    */
   public void set() throws Throwable
   {
      // Checkbox states are plain booleans, so unlike the text tabs this set needs no
      // DialogDataException handling.
      DataExplorerPreferences.getPreferences().setSuppressAutoJoin(
            m_chkSuppressAutoJoin.isSelected());
      DataExplorerPreferences.getPreferences().setIncludeExamples(
            m_chkIncludeExamples.isSelected());
      DataExplorerPreferences.getPreferences().setShowUnavailableDrivers(
            m_chkShowUnavailable.isSelected());
   }
}
