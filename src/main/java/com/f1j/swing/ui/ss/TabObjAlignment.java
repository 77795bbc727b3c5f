/*
 * Alignment tab of a drawing-object dialog that works on a single AlignFormat given to the
 * constructor. createCustomControl builds an alignment panel, an orientation picker and a text
 * direction panel, all bound to that format. init refreshes the alignment and text direction
 * panels from it, and set does no work of its own.
 */
package com.f1j.swing.ui.ss;

import com.f1j.ss.AlignFormat;
import com.f1j.stdgui.ui.ss.Resources;
import com.f1j.swing.tools.AlignmentPanel;
import com.f1j.swing.tools.OrientationPicker;
import com.f1j.swing.tools.TextDirectionPanel;
import com.f1j.util.RscDialog;

import javax.swing.JComponent;

class TabObjAlignment extends com.f1j.swing.ui.drawing.Tab
{

	private AlignFormat m_format;
	private AlignmentPanel m_alignmentPanel;
	private OrientationPicker m_orientationPicker;
	private TextDirectionPanel m_textDirectionPanel;

	TabObjAlignment(com.f1j.swing.ui.drawing.TabDialog dialog, AlignFormat format)
	{
		// The same resource id is passed for both id arguments of the drawing Tab constructor.
		super(dialog, Resources.lockAndGetResources(dialog.getGroup()), 
				1073741996, 1073741996);
		m_format = format;
	}

	@Override
	public JComponent createCustomControl(RscDialog rscDlg)
	{
		// Each panel is kept in a field as it is created so init can reach it; any other id falls
		// through to the base class.
		if(rscDlg.m_nID == 1073873186)
        {
			return m_alignmentPanel = new AlignmentPanel(this, m_format);
        }
		else if(rscDlg.m_nID == 1073873188)
        {
			return m_orientationPicker = new OrientationPicker(m_format);
        }
		else if(rscDlg.m_nID == 1073873190)
        {
			return m_textDirectionPanel = new TextDirectionPanel(this, m_format);
        }
		else
        {
			return super.createCustomControl(rscDlg);
        }
	}

	@Override
	public void init() throws Throwable
	{
		m_alignmentPanel.init();
		m_textDirectionPanel.init();
	}

	@Override
	public void set() throws Throwable
	{
	}
}
