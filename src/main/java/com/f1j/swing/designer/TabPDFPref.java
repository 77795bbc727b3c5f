/*
 * Edits the font search paths used for PDF output. A checkbox chooses custom paths. The list shows
 * the stored custom paths, or the defaults of a fresh PDFOptions when custom paths are off or none
 * are stored, and four buttons add, remove and reorder entries. Each selection change and each
 * button action calls updateControls to recompute which controls are enabled. set stores the
 * checkbox state and, only when it is checked, the list contents; otherwise it stores null.
 */
package com.f1j.swing.designer;

import com.f1j.ss.PDFOptions;
import com.f1j.swing.tools.ScrollList;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.event.ListSelectionEvent;

/**
 * TabPDFPref defines the Preferences dialog PDF tab.
 */
final class TabPDFPref extends Tab
{

    private JCheckBox m_chkUseCustomFontPaths;
    private JButton m_btnAddFontPath, m_btnRemoveFontPath, m_btnMoveUpFontPath, m_btnMoveDownFontPath;
    private ScrollList<String> m_slFontPaths;

	/**
	 * Constructs a tabbed dialog page
	 * @param tabDialog        parent dialog containing this tab
	 */
	TabPDFPref(TabDialog tabDialog)
	{
		super(tabDialog, 1073742223);
	}

	/**
	 * Get components from layout
	 */
	@Override
	protected void initLayout()
	{
		super.initLayout();
		m_chkUseCustomFontPaths = getJCheckBox(1073872989);
		m_slFontPaths = getScrollList(String.class, 1073872990);
		m_btnAddFontPath = getJButton(1073872992);
		m_btnRemoveFontPath = getJButton(1073872993);
		m_btnMoveUpFontPath = getJButton(1073872994);
		m_btnMoveDownFontPath = getJButton(1073872995);

		// Routes list selection changes to valueChanged, which keeps the button states in step
		// with the selection.
		m_slFontPaths.addListSelectionListener(this);
	}

	/**
	 * Initialize tab
	 * @throws Throwable if anything goes wrong
	 */
	@Override
	public void init() throws Throwable
	{
        Preferences prefs = DesignFrame.getPreferences();
        boolean useCustomFontPaths = prefs.getUseCustomFontSearchPaths();
        m_chkUseCustomFontPaths.setSelected(useCustomFontPaths);
        // Stays null when custom paths are off, which forces the default branch below.
        List<String> fontPaths = null;
        if(useCustomFontPaths){
            fontPaths = prefs.getCustomFontSearchPaths();
        }

        // Also covers the case where custom paths are on but none are stored.
        if(fontPaths == null){
            PDFOptions defaultPDFOptions = new PDFOptions();
            fontPaths = defaultPDFOptions.getDefaultFontDirectories();
        }

        for(String path : fontPaths)
        {
            m_slFontPaths.addItem(path);
        }
        updateControls();

	}

	/**
	 * Put values to preferences
	 */
	@Override
	public void set()throws Throwable
    {
         super.set();
         boolean useCustomFontPaths = m_chkUseCustomFontPaths.isSelected();
         Preferences prefs = DesignFrame.getPreferences();
         prefs.setUseCustomFontSearchPaths(useCustomFontPaths);

         List<String> fontList = null;
         // With the box unchecked null is stored, so the default paths shown in the list are never
         // saved as custom paths.
         if(useCustomFontPaths == true){
            fontList = m_slFontPaths.getItems();
         }

         prefs.setCustomFontSearchPaths(fontList);

    }

	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		updateControls();
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
        if(e.getSource() == m_btnAddFontPath)
        {
            JFileChooser chooser = new JFileChooser();
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            // Blocks until the chooser closes. Cancel leaves the list unchanged.
            int returnVal = chooser.showOpenDialog(this);
            if(returnVal == JFileChooser.APPROVE_OPTION){
                m_slFontPaths.addItem(chooser.getSelectedFile().getAbsolutePath().trim());
            }
        }else if(e.getSource() == m_btnRemoveFontPath)
        {
            int selectedIndexes[] = m_slFontPaths.getSelectedIndices();
            // Removes from the highest index down so earlier removals do not shift indices still
            // waiting. For example, selection {1,3} removes 3 and then 1.
            for(int i=selectedIndexes.length-1; i>=0; i--)
            {
                m_slFontPaths.removeItemAt(selectedIndexes[i]);
            }
        }else if(e.getSource() == m_btnMoveUpFontPath){
            int selectedIndex = m_slFontPaths.getSelectedIndex();
            // Removes the entry and reinserts it one row higher, then reselects it so repeated
            // clicks keep moving the same path. For example, index 2 moves to 1.
            if(selectedIndex != 0){
                String selectedItem = m_slFontPaths.getItem(selectedIndex);
                m_slFontPaths.removeItemAt(selectedIndex);
                m_slFontPaths.addItem(selectedItem, selectedIndex-1);
                m_slFontPaths.setSelectedIndex(selectedIndex-1);
            }
        }else if (e.getSource() == m_btnMoveDownFontPath){
            int selectedIndex = m_slFontPaths.getSelectedIndex();
            // Mirrors the move up case: the last row stays where it is, and any other row moves
            // down one and stays selected.
            if(selectedIndex != (m_slFontPaths.getItemCount() - 1)){
                String selectedItem = m_slFontPaths.getItem(selectedIndex);
                m_slFontPaths.removeItemAt(selectedIndex);
                m_slFontPaths.addItem(selectedItem, selectedIndex + 1);
                m_slFontPaths.setSelectedIndex(selectedIndex + 1);
            }
        }
        // Runs after any list change so the button states match the new selection and positions.
        updateControls();

		super.actionPerformed(e);
	}

   private void updateControls()
   {
      // An unchecked box disables the list and every button, so the shown defaults cannot be
      // edited.
      boolean enable = m_chkUseCustomFontPaths.isSelected(); 
      m_slFontPaths.setEnabled(enable);
      m_btnAddFontPath.setEnabled(enable);

      boolean someItemsSelected = m_slFontPaths.getSelectedIndices().length > 0 ; 
      // The move buttons need exactly one selection, and moving up or down is also blocked at the
      // top or bottom row.
      boolean oneItemSelected = m_slFontPaths.getSelectedIndices().length == 1 ; 
      int selectedIndex = m_slFontPaths.getSelectedIndex();
      m_btnRemoveFontPath.setEnabled(enable && someItemsSelected);
      m_btnMoveUpFontPath.setEnabled(enable && oneItemSelected && selectedIndex != 0);
      m_btnMoveDownFontPath.setEnabled(enable && oneItemSelected && selectedIndex != (m_slFontPaths.getItemCount()-1) );
   }
}
