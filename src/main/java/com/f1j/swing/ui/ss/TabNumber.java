/*
 * Edits one NumberFormat through a NumberFormatChooser built as a custom control of the tab's
 * resource layout. init loads the stored format into the chooser, and set writes the chooser's
 * text back into that same format object; setFormat swaps the target object between those calls.
 */
package com.f1j.swing.ui.ss;

import com.f1j.swing.tools.NumberFormatChooser;
import com.f1j.util.NumberFormat;
import com.f1j.util.RscDialog;

import javax.swing.JComponent;

class TabNumber extends Tab
{
	private NumberFormatChooser m_formatChooser;
	private NumberFormat m_format;

	TabNumber(TabDialog dialog, NumberFormat format)
	{
		super(dialog, 1073741994);
		m_format = format;
	}

	@Override
	public JComponent createCustomControl(RscDialog rscDlg)
	{
		// Only the item with this id becomes the chooser; it has to be created before init or set
		// run, since both use m_formatChooser without a null check.
		if(rscDlg.m_nID == 1073873184)
			return m_formatChooser = createNumberFormatChooser(this, 65534, getAllFormats());
		else
			return super.createCustomControl(rscDlg);
	}

	public void setFormat(NumberFormat format)
	{
		m_format = format;
	}

	@Override
	public void init() throws Throwable
	{
		m_formatChooser.numberFormatToTextFormat(m_format);
	}

	@Override
	public void set() throws Throwable
	{
		m_formatChooser.textFormatToNumberFormat(m_format);
	}

	private Object[] getAllFormats()
	{
		// Collects the book's value formats for indices 0 through 8, each fetched for the group's
		// basic locale info.
		Object[] list = new Object[9];
		for(int i = 0; i < list.length; i++)
			list[i] = getBookModel().getBook().getValueFormats(i, getBookModel().getBook().getGroup().getBasicLocaleInfo());
		return list;
	}
}
