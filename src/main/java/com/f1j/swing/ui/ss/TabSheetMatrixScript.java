package com.f1j.swing.ui.ss;

import com.f1j.data.DataSet;
import com.f1j.ss.Book;
import com.f1j.ss.Sheet;
import com.f1j.ss.report.functions.SheetProperties;
import com.f1j.swing.tools.ScrollListCheckBox;
import com.f1j.swing.tools.ScrollText;
import com.f1j.util.RscDialog;

import java.util.Iterator;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * Report function script page of a sheet properties dialog.
 */
class TabSheetMatrixScript extends Tab
{
	/** The wrapped <code>Sheet</code> upon which this tab operates. */
	private final Sheet m_sheet = getBookModel().getBook().getSheet(getBookModel().getSheet());
	/** The <code>SheetProperties</code> representation of the Report function data for {@link #m_sheet}. */
	private final SheetProperties m_properties = m_sheet.getReportFunctionsProperties();
	
	/** The edit component for the report function sheet script. */
    private ScrollText m_edtScript;
    
    /** The scrolling list of checkboxes which determine which sections should be hidden if it has no query results. */
    private ScrollListCheckBox m_hideChkList;
    
    /** Combo box for selection of parent sheet, if any. */
    private JComboBox m_cboParent;
    
    /** The name for the &quot;no parent&quot; option. */
    private String m_noParentString;
    
	/**
	 * Creates the matrix sheet script properties dialog page.
	 * 
	 * @param dialog
	 *            the containing dialog.
	 */
	TabSheetMatrixScript(TabDialog dialog)
	{
		super(dialog, 1073741988);
		// The "no parent" label is fetched once here and added as the first parent combo item in
		// initLayout.
		m_noParentString = getResources().getString(1073741989);
	}

	/**
	 * @see com.f1j.swing.ui.ss.Tab#initLayout()
	 */
	protected void initLayout()
	{
		super.initLayout();

        m_edtScript = getScrollText(1073873164);
        m_cboParent = getJComboBox(1073873161);
		m_cboParent.setEditable(false);
        
		// m_hideChkList is assigned only in createCustomControl, so that must already have run
		// while the template loaded.
		m_hideChkList.setVisibleRows(10);
        String cmd = m_properties.getCommands();
        // A null script is shown as empty text. set later stores that text, not null.
        m_edtScript.setText((cmd != null) ? cmd : "");
        
        // Go through the data sets of the Book.
        Book book = getJBook().getBook();
        Iterator dataSetIt = book.getDataQueryMasterCollection().getAllDataSets();
        // i is the index of the item just added, so each check state lands on its own data set's
        // row.
        int i = 0;
        while (dataSetIt.hasNext())
        {
			String dataSetName = ((DataSet)dataSetIt.next()).getName();
			m_hideChkList.addItem(dataSetName);		
        	m_hideChkList.setItemSelected(i++, m_properties.hidesSectionsWhenNoResults(dataSetName));
        }
        
        // Go through the sheets on the Book.
        int numSheets = book.getSheetCount();
        int selectedIdx = 0;
        // The "no parent" entry stays at index 0 and is the default selection when no listed sheet
        // is the current parent.
        m_cboParent.addItem(m_noParentString);
        for (int j = 0; j < numSheets; ++j)
        {
        	Sheet sheet = book.getSheet(j);
        	if (m_properties.isValidParentSheet(sheet))
        	{
        		m_cboParent.addItem(new SheetItem(sheet));
        		// Sheets are compared by identity, not by name.
        		if (sheet == m_properties.getParentSheet())
        		{
        			// The last addition was the selected item.
        			selectedIdx = m_cboParent.getItemCount()-1;
        		}
        	}
        }
        m_cboParent.setSelectedIndex(selectedIdx);
        // The combo is enabled only when at least one valid parent sheet was added besides the "no
        // parent" entry.
        m_cboParent.setEnabled(m_cboParent.getItemCount() > 1);

	}
	
	/**
	 * Overridden to provide an instance of <code>ScrollListCheckBox</code> when loading the dialog template.
	 * @see com.f1j.swing.ui.ss.Tab#createCustomControl(com.f1j.util.RscDialog)
	 */
	public JComponent createCustomControl(RscDialog rscDialog)
	{
		if (rscDialog.m_nID == 1073873159)
		{
			// The reference is kept so that initLayout and set can fill and read the list.
			return m_hideChkList = new ScrollListCheckBox();
		}
		return super.createCustomControl(rscDialog);
	}

	/**
	 * @see com.f1j.swing.ui.ss.Tab#init()
	 */
	public void init() throws Throwable
	{
	}

	/**
	 * @see com.f1j.swing.ui.ss.Tab#set()
	 */
	public void set() throws Throwable
	{
        m_properties.setCommands(m_edtScript.getText());
        int count = m_hideChkList.getItemCount();
        for (int j = 0; j < count; ++j)
        {
        	 JCheckBox chk = m_hideChkList.getCheckBox(j);
        	 // The check box text is used as the data set name, so labels must be the exact names
        	 // added in initLayout.
        	 m_properties.setHidesSectionsWhenNoResults(chk.getText(), chk.isSelected());
        }
        
        Object selection = m_cboParent.getSelectedItem();
        // Only SheetItem entries name a sheet. The "no parent" string maps to null.
        m_properties.setParentSheet(selection instanceof SheetItem ? ((SheetItem)selection).getSheet() : null);
        
        // The properties object is written back to the sheet after all the changes above.
        m_sheet.setReportFunctionsProperties(m_properties);
	}

	
	/**
	 * Representation of a <code>Sheet</code> for use in the &quot;parent sheet&quot; combo-box.
	 */
	private static class SheetItem
	{
		/** The <code>Sheet</code> encapsulated by this class. */
		private final Sheet m_sheet;
		
		/**
		 * Constructor: store the <code>Sheet</code>.
		 * @param sht the <code>Sheet</code> to be encapsulated.
		 */
		SheetItem(Sheet sht)
		{
			m_sheet = sht;
		}
		
		/**
		 * Get the <code>Sheet</code> encapsulated by this class.
		 * @return the <code>Sheet</code>.
		 */
		public Sheet getSheet()
		{
			return m_sheet;
		}
		
		/**
		 * @see java.lang.Object#toString()
		 */
		public String toString()
		{
			// The combo box displays an item by its sheet name.
			return m_sheet.getName();
		}
	}
}
