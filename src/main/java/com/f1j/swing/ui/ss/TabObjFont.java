/*
 * Font tab of a drawing-object dialog that edits the FontFormat given to the constructor with a
 * FontChooser. The chooser is created by createCustomControl when its resource id comes up; init
 * copies the format into it, and set copies the chooser's choice back into that same format.
 */
package com.f1j.swing.ui.ss;

import com.f1j.paint.FontFormat;
import com.f1j.stdgui.ui.ss.Resources;
import com.f1j.swing.tools.FontChooser;
import com.f1j.util.RscDialog;

import javax.swing.JComponent;

class TabObjFont extends com.f1j.swing.ui.drawing.Tab
{
	private FontChooser m_fontChooser;
	private FontFormat m_format;

	TabObjFont(com.f1j.swing.ui.drawing.TabDialog dialog, FontFormat format)
	{
		super(dialog, Resources.lockAndGetResources(dialog.getGroup()), 
				1073741995, 1073741995);
		m_format = format;
	}

	@Override
	public JComponent createCustomControl(RscDialog rscDlg)
	{
		if(rscDlg.m_nID == 1073872937)
        {
			return m_fontChooser = createFontChooser(m_format, this, 65519);
        }
		else
        {
			return super.createCustomControl(rscDlg);
        }
	}

	@Override
	public void init() throws Throwable
	{
		m_fontChooser.setFormat(m_format, false);
	}

	@Override
	public void set() throws Throwable
	{
		m_fontChooser.getFormat(m_format);
	}
}
