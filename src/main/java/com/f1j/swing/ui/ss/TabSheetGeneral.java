package com.f1j.swing.ui.ss;

import com.f1j.ss.BookModel;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * General page of a sheet properties dialog.
 */
class TabSheetGeneral extends Tab
{
	private JTextField m_txtName;
	private JCheckBox m_chkLotus;

	/**
	 * Creates the sheet general properties dialog page.
	 * 
	 * @param dialog
	 *            the containing dialog.
	 */
	TabSheetGeneral(TabDialog dialog)
	{
		super(dialog, 1073741987);
	}

	/**
	 * @see com.f1j.swing.ui.ss.Tab#initLayout()
	 */
	protected void initLayout()
	{
		super.initLayout();

		m_txtName = getJTextField(1073873057);
		m_chkLotus = getJCheckBox(1073873156);
	}

	/**
	 * @see com.f1j.swing.ui.ss.Tab#getFocusControl()
	 */
	protected JComponent getFocusControl()
	{
		// The sheet name field receives the initial focus.
		return m_txtName;
	}

	/**
	 * @see com.f1j.swing.ui.ss.Tab#init()
	 */
	public void init() throws Throwable
	{
		BookModel bookModel = getBookModel();

		m_txtName.setText(bookModel.getSheetName(bookModel.getSheet()));
		m_chkLotus.setSelected(bookModel.isLotusEvaluation());

		// Disable sheet renaming when this book action is prohibited
		m_txtName.setEnabled(!bookModel
				.isProhibitedBookAction(Integer.MIN_VALUE));
	}

	/**
	 * @see com.f1j.swing.ui.ss.Tab#set()
	 */
	public void set() throws Throwable
	{
		BookModel bookModel = getBookModel();

		// When renaming is prohibited, the disabled field still holds the name loaded in init, so
		// that same name is written back.
		bookModel.setSheetName(bookModel.getSheet(), m_txtName.getText());
		bookModel.setLotusEvaluation(m_chkLotus.isSelected());
	}
}
