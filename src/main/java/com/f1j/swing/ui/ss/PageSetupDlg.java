package com.f1j.swing.ui.ss;

import com.f1j.mvc.UndoableEdit;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.F1Exception;

/**
 * Print settings of the active sheet: page, margins, header and footer, and the sheet's print
 * options.
 */
public class PageSetupDlg extends TabDialog {

	/**
	 * This is static, so the last tab index is shared by every instance and the next dialog
	 * reopens on that tab.
	 */
	private static int m_iDefaultIndex = 0;

	public PageSetupDlg(JBook book) throws F1Exception {
		super(book, true, 1073741894);

		addTab(new TabPage(this));
		addTab(new TabMargins(this));
		addTab(new TabHeaderFooter(this));
		addTab(new TabSheet(this));
	}

	protected int getDefaultIndex() {
		return m_iDefaultIndex;
	}
	protected void setDefaultIndex( int iIndex ) {
		m_iDefaultIndex = iIndex;
	}

	protected UndoableEdit createUndoableEdit() throws F1Exception {
		return com.f1j.ss.UndoableEdit.getNonCellEdit(getJBook().getSSView(), getTitle(), false);
	}
}
