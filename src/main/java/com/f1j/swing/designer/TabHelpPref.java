/*
 * Edits two text settings, the help browser and the help file path, held in
 * DesignFrame.getPreferences(). init shows a null value as empty text. set writes each field back,
 * re-pointing a DialogDataException at the field before writing it, so a failure is rethrown tied
 * to that field.
 */
package com.f1j.swing.designer;

import com.f1j.stdgui.designer.Resources;
import com.f1j.swing.tools.DialogDataException;

import javax.swing.JTextField;

/**
 * Help preferences dialog tab.
 */
class TabHelpPref extends Tab
   {
   private JTextField   m_txtBrowser;
   private JTextField   m_txtHelpPath;

   /**
    * Create help preferences dialog tab.
    * @param tabDialog the tab dialog that owns this tab
    */
   TabHelpPref(TabDialog tabDialog)
   {
      super(tabDialog, 1073742217);
   }

   /**
    * Get components from layout
    */
   protected void initLayout()
   {
      super.initLayout();
      m_txtBrowser = getJTextField(1073872982);
      m_txtHelpPath = getJTextField(1073872984);
   }

   /**
    * Initialize tab
    */
   public void init()
   {
      Preferences prefs = DesignFrame.getPreferences();
      String str = prefs.getBrowser();
      // Null becomes empty text, so after a round trip set stores "" rather than null.
      m_txtBrowser.setText((str==null) ? "" : str);
      str = prefs.getHelpFilePath();
      m_txtHelpPath.setText((str==null) ? "" : str);
   }

   /**
    * Put values to preferences
    */
   public void set() throws Throwable
   {
      // Any failure in either setter is rethrown as this exception, aimed at whichever field was
      // last passed to init.
      DialogDataException kludge = createDialogDataException();
      try
      {
         kludge.init(m_txtBrowser, Resources.class, 1073742218);
         DesignFrame.getPreferences().setBrowser(m_txtBrowser.getText());
         kludge.init(m_txtHelpPath, Resources.class, 1073742219);
         DesignFrame.getPreferences().setHelpFilePath(m_txtHelpPath.getText());
      }
      catch (Throwable t)
      {
         throw kludge;
      }
   }
}
