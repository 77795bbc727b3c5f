/*
 * Moves sheet print options between the BookModel and this page: init copies gridlines, no-color,
 * row and column headings and page order into the controls, and set writes the control states
 * back. initLayout must run first, since it binds every field to its control by ID.
 */
package com.f1j.swing.ui.ss;

import com.f1j.ss.BookModel;

import javax.swing.JCheckBox;
import javax.swing.JRadioButton;

/**
 * Sheet print options page of a properties dialog.
 */
class TabSheet extends Tab
{
	private JCheckBox m_chkGridLines;
	private JCheckBox m_chkNoColor;
	private JCheckBox m_chkRowHeading;
	private JCheckBox m_chkColHeading;
	private JRadioButton m_rdoTopToBottom;
	private JRadioButton m_rdoLeftToRight;

	/**
	 * Creates the sheet properties dialog page.
	 * 
	 * @param dialog
	 *            the containing dialog.
	 */
	TabSheet(TabDialog dialog)
	{
		super(dialog, 1073742006);
	}

	/**
	 * @see com.f1j.swing.ui.ss.Tab#initLayout()
	 */
	protected void initLayout()
	{
		super.initLayout();

		m_rdoTopToBottom = getJRadioButton(1073873248);
		m_rdoLeftToRight = getJRadioButton(1073873249);
		m_chkGridLines = getJCheckBox(1073873243);
		m_chkNoColor = getJCheckBox(1073873244);
		m_chkRowHeading = getJCheckBox(1073873245);
		m_chkColHeading = getJCheckBox(1073873246);
	}

	/**
	 * @see com.f1j.swing.ui.ss.Tab#init()
	 */
	public void init() throws Throwable
	{
		BookModel bm = getBookModel();

		m_chkGridLines.setSelected(bm.isPrintGridLines());
		m_chkNoColor.setSelected(bm.isPrintNoColor());
		m_chkRowHeading.setSelected(bm.isPrintRowHeading());
		m_chkColHeading.setSelected(bm.isPrintColHeading());
		// Both radio buttons are set from one flag, one of them negated, so exactly one comes up
		// selected.
		m_rdoTopToBottom.setSelected(!bm.isPrintLeftToRight());
		m_rdoLeftToRight.setSelected(bm.isPrintLeftToRight());
	}

	/**
	 * @see com.f1j.swing.ui.ss.Tab#set()
	 */
	public void set() throws Throwable
	{
		BookModel bm = getBookModel();

		bm.setPrintGridLines(m_chkGridLines.isSelected());
		bm.setPrintNoColor(m_chkNoColor.isSelected());
		bm.setPrintRowHeading(m_chkRowHeading.isSelected());
		bm.setPrintColHeading(m_chkColHeading.isSelected());
		// Only the left-to-right button is read; top-to-bottom order is implied whenever it is not
		// selected.
		bm.setPrintLeftToRight(m_rdoLeftToRight.isSelected());
	}
}
