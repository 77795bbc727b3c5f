package com.f1j.swing.ui.ss;

import com.f1j.ss.BookModel;
import com.f1j.ss.Sheet;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Code name page of a sheet properties dialog.
 */
public class TabSheetVBA extends Tab
{
	private Sheet m_sheet;
	private JTextField m_txtCodeName;

	/**
	 * Creates the sheet code name properties dialog page.
	 * 
	 * @param dialog
	 *            the containing dialog.
	 */
	TabSheetVBA(TabDialog dialog)
	{
		super(dialog, 1073741990);
	}

	/**
	 * @see com.f1j.swing.ui.ss.Tab#initLayout()
	 */
	protected void initLayout()
	{
		super.initLayout();

		m_txtCodeName = getJTextField(1073873166);
	}

	/**
	 * @see com.f1j.swing.ui.ss.Tab#getFocusControl()
	 */
	protected JComponent getFocusControl()
	{
		return m_txtCodeName;
	}

	/**
	 * @see com.f1j.swing.ui.ss.Tab#init()
	 */
	public void init() throws Throwable
	{
		BookModel bookModel = getBookModel();
		// The sheet is resolved here. set relies on init having run, and it writes to this sheet
		// even if the active sheet changes in between.
		m_sheet = bookModel.getBook().getSheet(bookModel.getSheet());
		m_txtCodeName.setText(m_sheet.getCodeName());
	}

	/**
	 * @see com.f1j.swing.ui.ss.Tab#set()
	 */
	public void set() throws Throwable
	{
		// An empty field is stored as an empty code name, not null.
		m_sheet.setCodeName(m_txtCodeName.getText());
	}
}
