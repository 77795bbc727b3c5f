package com.f1j.swing.designer;

import com.f1j.swing.tools.Label;
import com.f1j.swing.tools.OptionPane;
import com.f1j.swing.tools.ScrollList;
import com.f1j.swing.tools.TitlePanel;
import com.f1j.util.Group;
import com.f1j.util.Locale;
import com.f1j.util.Obj;
import com.f1j.util.StringComparator;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;

/**
 * Regional preferences dialog tab.
 */
class TabRegionalPref extends Tab
{
   private Label m_lblLanguage;
   private ScrollList m_lstLanguage;
   private JCheckBox m_chkFullTranslations;
   private int[] m_installedLanguages;
   private TitlePanel m_pnlNumbers;
   private JComboBox m_cboDigitSubstitution;

   /**
    * Create regional preferences tab
    * @param tabDialog the tab dialog that owns this tab
    */
   TabRegionalPref(TabDialog tabDialog)
   {
      super(tabDialog, 1073742005);
   }

   /**
    * Get components from layout
    */
   protected void initLayout()
   {
      super.initLayout();
      m_lblLanguage = getLabel(1073872969);
      m_lstLanguage = getScrollList(String.class, 1073872971);
      m_chkFullTranslations = (JCheckBox) getResourceManager().getCtl(
            1073872972);
      m_pnlNumbers = getTitlePanel(1073872973);
      m_cboDigitSubstitution = getJComboBox(1073872975);
      // the numbers panel is only shown for bidirectional text in this UI language
      if (!Obj.isBiDirectionalText()
            || !Locale.areSameLanguage(getDesigner().getGroup().getUILocale(),
                  1247282))
      {
         m_pnlNumbers.setVisible(false);
      }
   }

   /**
    * Sort the given list of language names using a case-insensitive collating
    * order
    * 
    * @param list
    *            the list of language names to use
    * @param selectedIndex
    *            index of the currently selected list item
    */
   private int sortLanguages(String[] list, int selectedIndex)
   {
      // Sorts list in place and applies the same moves to m_installedLanguages, so index i still
      // names the same language in both. Returns the selected item's new position, or -1
      // unchanged. m_installedLanguages must be at least as long as list.
      int n;
      int i;
      int j;
      StringComparator sc = null;
      Group group = getDesigner().getGroup();
      // The comparator is fetched under the group lock, which is released even if the lookup
      // throws.
      group.getLock();

      try
      {
         sc = Locale.getStringComparator(group);
      }
      finally
      {
         group.releaseLock();
      }

      // Strings are converted once so each compare does not convert them again.
      char[][] chars = new char[list.length][];
      for (i = 0; i < list.length; i++)
      {
         chars[i] = list[i].toCharArray();
      }

      int h;
      if (list.length > 1)
      {
         // Shell sort
         for (h = n = list.length; (h = h / 2) > 0;)
         {
            for (i = h; i < n; i++)
            {
               char[] tmpChars = chars[i];
               String tmp = list[i];
               int tmpIndex = m_installedLanguages[i];
               // bSelected marks the element being inserted as the selected one, so its final slot
               // becomes selectedIndex.
               boolean bSelected = false;
               if (selectedIndex == i)
               {
                  bSelected = true;
               }

               for (j = i; sc.compare(chars[j - h], chars[j - h].length,
                     tmpChars, tmpChars.length, true) > 0;)
               {
                  chars[j] = chars[j - h];
                  list[j] = list[j - h];
                  m_installedLanguages[j] = m_installedLanguages[j - h];
                  // When the selected element is shifted up by h, the selection follows it.
                  if (selectedIndex == (j - h))
                  {
                     bSelected = false;
                     selectedIndex = j;
                  }
                  j -= h;
                  // Stopping once j < h keeps j - h from going negative.
                  if (j < h)
                  {
                     break;
                  }
               }
               chars[j] = tmpChars;
               list[j] = tmp;
               m_installedLanguages[j] = tmpIndex;
               if (bSelected)
               {
                  selectedIndex = j;
               }
            }
         }
      }
      return selectedIndex;
   }

   /**
    * Initialize tab
    */
   public void init()
   {
      initCurLocale();
      getDesigner();
      boolean bFullTranslations = true;
      int selectedIndex = -1;

      // The first pass searches fully translated languages and the second searches all installed
      // ones. The checkbox shows which pass matched. If neither matches, the list has no selection
      // and the box is cleared.
      for (int j = 0; j < 2; j++)
      {
         m_installedLanguages = Locale.getInstalledLanguages(bFullTranslations);

         for (int i = 0; i < m_installedLanguages.length; i++)
         {
            if (Locale.areSameLanguage(m_installedLanguages[i],
               DesignFrame.getPreferences().getLocale()))
            {
               selectedIndex = i;
               break;
            }
         }

         if (selectedIndex >= 0)
            break;
         else
            bFullTranslations = false;

      }

      String[] languages =
            Locale.getLanguageNames(m_installedLanguages,
                  getDesigner().getGroup().getUILocale());
      // Sorting after the match keeps the selection on the same language.
      selectedIndex = sortLanguages(languages, selectedIndex);
      m_lstLanguage.setItems(languages);
      if (selectedIndex >= 0)
      {
         m_lstLanguage.setSelectedIndex(selectedIndex);
      }
      m_chkFullTranslations.setSelected(bFullTranslations);
      // The combo index equals the group's digit substitution value, and set() stores the index
      // back as a short.
      m_cboDigitSubstitution.setSelectedIndex(getDesigner().getGroup()
            .getDigitSubstitution());
   }

   /**
    * initialize current locale fields
    */
   private void initCurLocale()
   {
      // The label shows the UI language's name in that language itself.
      int uiLocale;
      int[] langs = new int[1];
      String[] langName = new String[1];
      uiLocale = getGroup().getUILocale();
      langs[0] = uiLocale;
      langName = Locale.getLanguageNames(langs, uiLocale);
      m_lblLanguage.setText(langName[0]);
   }
    
    /**
     * Handles ActionEvent for check and radio boxes.
     * @param actionEvent action event
     */
   public void actionPerformed(ActionEvent actionEvent)
   {
      if (actionEvent.getSource() == m_chkFullTranslations)
      {
         boolean bFullTranslations = m_chkFullTranslations.isSelected();
         // The selected language id is saved before the list is rebuilt; 0 means nothing was
         // selected.
         int index = m_lstLanguage.getSelectedIndex();
         int uiLocale = getGroup().getUILocale();
         int lcid;
         if (index < 0)
         {
            lcid = 0;
         }
         else
         {
            lcid = m_installedLanguages[index];
         }
         m_installedLanguages = Locale.getInstalledLanguages(bFullTranslations);
         m_lstLanguage.removeAllItems();
         String[] languages = Locale.getLanguageNames(m_installedLanguages, uiLocale);
         // Positions differ between the old and new lists, so selection is restored below by
         // language id.
         index = sortLanguages(languages, index);
         m_lstLanguage.setItems(languages);
         if (lcid != 0)
         {
            for (int j = 0; j < m_installedLanguages.length; j++)
            {
               // There is no break, so if several entries share the language, the last one stays
               // selected.
               if (Locale.areSameLanguage(m_installedLanguages[j], lcid))
               {
                  m_lstLanguage.setSelectedIndex(j);
               }
            }
         }
         m_lstLanguage.invalidate();
      }
      else if (actionEvent.getSource() == m_cboDigitSubstitution)
      {
         setModified(true);
      }
   }

   /**
    * Saves settings to preferences
    */
   public void set() throws Throwable
   {
      // Any exception is swallowed. With no language selected, the stored locale is kept.
      try
      {
         if (m_lstLanguage.getSelectedIndex() >= 0)
            DesignFrame.getPreferences().setLocale(
               m_installedLanguages[m_lstLanguage.getSelectedIndex()]);
         DesignFrame.getPreferences().setDigitSubstitution(
            (short)m_cboDigitSubstitution.getSelectedIndex()); 
      }
      catch (Throwable t)
      {}
    }

    /**
     * Show warning message on language change
     * @return              the dialog result, or 0 if no warning is shown
     */
    int showRestartWarning()
    {
      // Returns 0 before init. Otherwise it warns only when a language is chosen and differs from
      // the stored one, so it must run before set() stores the new locale.
      if (!isInited())
       {
         return 0;
         }
         DesignFrame designer = getDesigner();
         if (m_lstLanguage.getSelectedIndex() >= 0
               && !Locale.areSameLanguage(m_installedLanguages[m_lstLanguage.getSelectedIndex()],
                            DesignFrame.getPreferences().getLocale()))
            {
         return OptionPane.showConfirmDialog(getDialog(),
                  designer.getRscString(1073742006),
                  designer.getApplicationName(),
               JOptionPane.DEFAULT_OPTION,
                  JOptionPane.INFORMATION_MESSAGE);
      }
      return 0;
   }
}
