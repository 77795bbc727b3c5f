package com.f1j.swing.ui.ss;

import com.f1j.mvc.UndoableEdit;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.F1Exception;

/**
 * Options of the workbook: general display options, calculation, the auto fill lists, the color
 * palette and the workbook's code name.
 */
public class OptionsDlg extends TabDialog {

	/**
	 * This is static, so the last tab index is shared by every instance and the next dialog
	 * reopens on that tab.
	 */
	private static int m_iDefaultIndex = 0;

	public OptionsDlg(JBook book) throws F1Exception {
		super(book, true, 1073741892);

		addTab(new TabOptionsGeneral(this));
		addTab(new TabCalculation(this));
		addTab(new TabAutoFill(this));
		addTab(new TabColorPalette(this));
		addTab(new TabWorkbookVBA(this));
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
