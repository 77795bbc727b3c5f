package com.f1j.swing.ui.ss;

import com.f1j.ss.ProtectionFormat;

import javax.swing.JCheckBox;

/**
 * Protection page of a format dialog.
 */
class TabProtection extends Tab
{
	private JCheckBox m_chkLocked;
	private JCheckBox m_chkHidden;
	private ProtectionFormat m_format;

	/**
	 * Creates the protection properties dialog page.
	 * 
	 * @param dialog
	 *            the containing dialog.
	 * @param format
	 *            the protection format edited by this page.
	 */
	TabProtection(TabDialog dialog, ProtectionFormat format)
	{
		super(dialog, 1073742004);
		m_format = format;
	}

	/**
	 * @see com.f1j.swing.ui.ss.Tab#initLayout()
	 */
	protected void initLayout()
	{
		super.initLayout();

		m_chkLocked = getJCheckBox(1073873197);
		m_chkHidden = getJCheckBox(1073873236);
	}

	/**
	 * @see com.f1j.swing.ui.ss.Tab#init()
	 */
	public void init() throws Throwable
	{
		// init copies the format into the check boxes. The format itself changes only when set
		// runs.
		m_chkLocked.setSelected(m_format.isLocked());
		m_chkHidden.setSelected(m_format.isHidden());
	}

	/**
	 * @see com.f1j.swing.ui.ss.Tab#set()
	 */
	public void set() throws Throwable
	{
		// The ProtectionFormat passed to the constructor is modified in place.
		m_format.setLocked(m_chkLocked.isSelected());
		m_format.setHidden(m_chkHidden.isSelected());
	}
}
