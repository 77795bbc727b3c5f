package com.f1j.swing.ui.ss;

import com.f1j.ss.BookModel;
import com.f1j.ss.ValidationFormat;
import com.f1j.ss.ValidationFormatImpl;
import com.f1j.swing.engine.ss.RefEdit;
import com.f1j.swing.tools.ScrollText;
import com.f1j.util.RscDialog;

import javax.swing.JComponent;

/**
 * Validation page of a format dialog.
 */
class TabValidation extends Tab
{
	private RefEdit m_reRule;
	private ScrollText m_txtText;
	private ValidationFormatImpl m_validationFormat;

	/**
	 * Creates the validation properties dialog page.
	 * 
	 * @param dialog
	 *            the containing dialog.
	 * @param validationFormat
	 *            the validation format edited by this page.
	 */
	TabValidation(TabDialog dialog, ValidationFormat validationFormat)
	{
		super(dialog, 1073742007);
		m_validationFormat = ValidationFormatImpl.fromAPI(validationFormat);
	}

	/**
	 * @see com.f1j.swing.ui.ss.Tab#initLayout()
	 */
	protected void initLayout()
	{
		super.initLayout();

		m_txtText = getScrollText(1073873253);
	}

	/**
	 * @see com.f1j.swing.ui.ss.Tab#createCustomControl(com.f1j.util.RscDialog)
	 */
	public JComponent createCustomControl(RscDialog rd)
	{
		if (rd.m_nID == 1073873251)
		{
			// m_reRule exists only after the template asks for this control. getFocusControl, init
			// and set all depend on that.
			m_reRule = new RefEdit(getBookModel(), 1073745920);
			return m_reRule;
		}
		else
		{
			return super.createCustomControl(rd);
		}
	}

	/**
	 * @see com.f1j.swing.ui.ss.Tab#getFocusControl()
	 */
	protected JComponent getFocusControl()
	{
		return m_reRule;
	}

	/**
	 * @see com.f1j.swing.ui.ss.Tab#init()
	 */
	public void init() throws Throwable
	{
		m_reRule.setFormula(m_validationFormat.getRuleFormula());
		m_txtText.setText(m_validationFormat.getText());
	}

	/**
	 * @see com.f1j.swing.ui.ss.Tab#set()
	 */
	public void set() throws Throwable
	{
		BookModel bookModel = getBookModel();

		// An empty rule editor is stored as a null formula, not an empty one. The active row and
		// column are passed along with it.
		m_validationFormat
				.setRule(m_reRule.isEmpty() ? null : m_reRule.getFormula(),
						bookModel.getActiveRow(), bookModel.getActiveCol());
		m_validationFormat.setText(m_txtText.getText());
	}
}
