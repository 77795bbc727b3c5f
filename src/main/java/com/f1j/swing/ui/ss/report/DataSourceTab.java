package com.f1j.swing.ui.ss.report;

import com.f1j.data.source.DataSourceDef;

/**
 * The Tab class which represents the data source property.
 */
public class DataSourceTab extends Tab {
	/**
	 * Creates a new instance of the tab.
	 * 
	 * @param dlg The parent dialog
	 * @param nID id
	 */
	public DataSourceTab(DataSourceDlg dlg, int nID) {
		super(dlg, nID);
	}

	/**
	 * Creates a new instance of the tab
	 * 
	 * @param dlg The parent dialog
	 * @param nID id
	 * @param info info
	 */
	public DataSourceTab(DataSourceDlg dlg, int nID, String info) {
		super(dlg, nID, info);
	}

	/**
	 * Creates a new instance of the tab
	 * 
	 * @param dlg The parent dialog
	 * @param nID id
	 * @param nHelpId The help id
	 */
	public DataSourceTab(DataSourceDlg dlg, int nID, int nHelpId) {
		super(dlg, nID, nHelpId);
	}
	
	/**
	 * Gets the data source dialog
	 * 
	 * @return the <code>DataSourceDlg</code> that holds the tab
	 */
	protected DataSourceDlg getDataSourceDlg() {
		// The cast assumes every DataSourceTab is hosted by a DataSourceDlg, which all three
		// constructors require.
		return (DataSourceDlg)getTabDlg();
	}
	
	/**
	 * Gets the data source definition
	 * 
	 * @return the <code>DataSourceDef</code> associated to this tab
	 */
	protected DataSourceDef getDataSourceDef() {
		// Each tab reads and writes the definition held by its dialog, not a copy of its own.
		return getDataSourceDlg().getDataSourceDef();
	}
}
