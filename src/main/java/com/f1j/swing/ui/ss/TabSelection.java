/*
 * Copies the active sheet's selection settings between its SheetViewInfo and this page: initLayout
 * fills the show combo box from a resource list, init loads three check boxes and the combo, and
 * set writes them back. Only the combo is kept in a field, so initLayout must run before init or
 * set.
 */
package com.f1j.swing.ui.ss;

import com.f1j.ss.SheetViewInfo;
import com.f1j.swing.tools.DialogResourceManager;

import javax.swing.JComboBox;

/**
 * Selection page of a sheet properties dialog.
 */
class TabSelection extends Tab
{
	private JComboBox m_cboShow;

	/**
	 * Creates the selection properties dialog page.
	 * 
	 * @param dialog
	 *            the containing dialog.
	 */
	TabSelection(TabDialog dialog)
	{
		super(dialog, 1073742005);
	}

	/**
	 * @see com.f1j.swing.ui.ss.Tab#initLayout()
	 */
	protected void initLayout()
	{
		super.initLayout();

		m_cboShow = getJComboBox(1073873241);
		getResourceManager().addComboBoxItems(m_cboShow,
				1073741831);
	}

	/**
	 * @see com.f1j.swing.ui.ss.Tab#init()
	 */
	public void init() throws Throwable
	{
		SheetViewInfo sheetViewInfo = getBookModel().getSheetViewInfo();

		DialogResourceManager rm = getResourceManager();
		rm.setCheck(1073873237, sheetViewInfo
				.isAllowSelections());
		rm.setCheck(1073873238, sheetViewInfo
				.isAllowObjectSelections());
		rm.setCheck(1073873239, sheetViewInfo.isRowMode());
		// The stored value is used directly as the combo index, so the resource item order must
		// follow that value's numbering.
		m_cboShow.setSelectedIndex(sheetViewInfo.getShowSelections());
	}

	/**
	 * @see com.f1j.swing.ui.ss.Tab#set()
	 */
	public void set() throws Throwable
	{
		SheetViewInfo sheetViewInfo = getBookModel().getSheetViewInfo();

		DialogResourceManager rm = getResourceManager();
		sheetViewInfo.setAllowSelections(rm
				.getCheck(1073873237));
		sheetViewInfo.setAllowObjectSelections(rm
				.getCheck(1073873238));
		sheetViewInfo.setRowMode(rm.getCheck(1073873239));

		int show = m_cboShow.getSelectedIndex();

		// With no item selected the index is -1, which the short cast keeps as -1.
		sheetViewInfo.setShowSelections((short) show);
	}
}
