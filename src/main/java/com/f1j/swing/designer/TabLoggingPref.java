/*
 * Lets the user pick console and file logging levels from two combo boxes. The stored levels are
 * strings. getIndexFromLevel maps a name to a combo index and getLevelFromIndex maps an index back
 * to a name, both through the levels table. Unmatched or missing values fall back to WARNING for
 * the console and INFO for the file, both when loading and when saving.
 */
package com.f1j.swing.designer;

import com.f1j.util.F1Enum;

import javax.swing.JComboBox;

/**
 * Logging preferences dialog tab.
 */
public class TabLoggingPref extends Tab
{
   /**
    * Pairs a display name with an F1Enum value. The value doubles as the combo box index.
    */
   private static class Level extends F1Enum
   {
      Level(String name, short value)
      {
         super(value);
         m_name = name;
      }

      String getName()
      {
         return m_name;
      }

      private final String m_name;
   }

   private static final Level kALL =
         new Level("ALL", (short)0);
   private static final Level kSEVERE =
         new Level("SEVERE", (short)1);
   private static final Level kWARNING =
         new Level("WARNING", (short)2);
   private static final Level kINFO =
         new Level("INFO", (short)3);
   private static final Level kCONFIG =
         new Level("CONFIG", (short)4);
   private static final Level kFINE =
         new Level("FINE", (short)5);
   private static final Level kFINER =
         new Level("FINER", (short)6);
   private static final Level kFINEST =
         new Level("FINEST", (short)7);
   private static final Level kOFF =
         new Level("OFF", (short)8);
   /**
    * Values equal array positions and are used directly as combo indices. For example, FINE has
    * value 5 and selects item 5, so the combo items must follow this same order.
    */
   private static final Level[] levels = {kALL, kSEVERE, kWARNING, kINFO, kCONFIG,
         kFINE, kFINER, kFINEST, kOFF};

   private JComboBox m_cboConsoleLoggingLevel;
   private JComboBox m_cboFileLoggingLevel;

   /**
    * Create logging preferences dialog tab
    * @param dialog the tab dialog that owns this tab
    */
   TabLoggingPref(TabDialog dialog)
   {
      super(dialog, 1073742009);
   }


   /**
    * Get components from layout
    */
   protected void initLayout()
   {
      super.initLayout();
      m_cboConsoleLoggingLevel = getJComboBox(1073872980);
      m_cboFileLoggingLevel = getJComboBox(1073872978);
   }

   /**
    * Initialize tab
    */
   public void init()
   {
      int consoleIndex = getIndexFromLevel(DesignFrame.getLoggingPreferences()
            .getConsoleLoggingLevel());
      int fileIndex = getIndexFromLevel(DesignFrame.getLoggingPreferences()
            .getFileLoggingLevel());
      // Example: a stored name such as "verbose" matches no entry, getIndexFromLevel returns -1,
      // and item 2 (WARNING) is selected.
      m_cboConsoleLoggingLevel.setSelectedIndex(consoleIndex == -1 ? kWARNING.getValue()
            : consoleIndex);
      m_cboFileLoggingLevel.setSelectedIndex(fileIndex == -1 ? kINFO.getValue()
            : fileIndex);
   }

   /**
    * Put values to preferences
    */
   public void set()
   {
      // With no selection getSelectedIndex returns -1, no level has that value, getLevelFromIndex
      // returns null, and the default name is stored instead.
      String consoleLevel = getLevelFromIndex(m_cboConsoleLoggingLevel
            .getSelectedIndex());
      String fileLevel = getLevelFromIndex(m_cboFileLoggingLevel
            .getSelectedIndex());

      DesignFrame.getLoggingPreferences().setConsoleLoggingLevel(
            consoleLevel == null ? kWARNING.getName() : consoleLevel);
      DesignFrame.getLoggingPreferences().setFileLoggingLevel(
            fileLevel == null ? kINFO.getName() : fileLevel);
   }

   private int getIndexFromLevel(String level){
      for(int i=0; i<levels.length; i++){
         // The match ignores case, so "warning" finds WARNING. A null level throws
         // NullPointerException at this call.
         if(level.equalsIgnoreCase(levels[i].getName())){
            return levels[i].getValue();
         }
      }
      return -1;
   }

   private String getLevelFromIndex(int index){
      for(int i=0; i<levels.length; i++){
         if(levels[i].getValue()==index){
            return levels[i].getName();
         }
      }
      return null;
   }
}
