/*
 * Protection tab of a drawing-object dialog that maps the locked and lock-text flags of a
 * ProtectionFormat onto two checkboxes. Either flag can be undefined: init shows that as checkbox
 * state 2, and set turns state 2 back into setUndefined, otherwise copying the checked value.
 * enableComponents hides the lock-text box when the format does not use that flag, while init and
 * set still read and write it.
 */
package com.f1j.swing.ui.ss;

import com.f1j.ss.ProtectionFormat;
import com.f1j.stdgui.ui.ss.Resources;
import com.f1j.swing.tools.CheckBox;

class TabObjProtection extends com.f1j.swing.ui.drawing.Tab
{
	private CheckBox m_chkLocked;
	private CheckBox m_chkLockText;

	private ProtectionFormat m_format;

	TabObjProtection(com.f1j.swing.ui.drawing.TabDialog dialog, ProtectionFormat format)
	{
		super(dialog, Resources.lockAndGetResources(dialog.getGroup()), 
				1073741998, 1073741998);
		m_format = format;
	}

	@Override
	protected void initLayout()
	{
		super.initLayout();
		m_chkLocked = getCheckBox(1073873197);
		m_chkLockText = getCheckBox(1073873198);
	}

	@Override
	protected void enableComponents()
	{
		m_chkLockText.setVisible(m_format.isUsed(ProtectionFormat.eLockText));
	}

	@Override
	public void init() throws Throwable
	{
		// state 2 marks an undefined value
		if(m_format.isUndefined(ProtectionFormat.eLocked))
        {
			m_chkLocked.setState(2);
        }
		else
        {
			m_chkLocked.setSelected(m_format.isLocked());
        }
        
		if(m_format.isUndefined(ProtectionFormat.eLockText))
        {
			m_chkLockText.setState(2);
        }
		else
        {
			m_chkLockText.setSelected(m_format.isLockText());
        }
	}

	@Override
	public void set() throws Throwable
	{
		// Each flag is handled on its own, so one can be undefined while the other is written as
		// checked or unchecked.
		if(m_chkLocked.getState() == 2)
        {
			m_format.setUndefined(ProtectionFormat.eLocked);
        }
		else
        {
			m_format.setLocked(m_chkLocked.isSelected());
        }
        
		if(m_chkLockText.getState() == 2)
        {
			m_format.setUndefined(ProtectionFormat.eLockText);
        }
		else
        {
			m_format.setLockText(m_chkLockText.isSelected());
        }
	}
}
