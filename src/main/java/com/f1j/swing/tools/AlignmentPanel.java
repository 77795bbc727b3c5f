package com.f1j.swing.tools;

import com.f1j.paint.AlignFormat;
import com.f1j.stdgui.tools.Resources;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;

/**
 * The text alignment of a drawing object: a horizontal and a vertical combo, each change written
 * straight to the format. The combo items come from the layout resource.
 */
public class AlignmentPanel extends MultiPanel
{
	// The combo indexes in the order of the layout's items.
	private static final AlignFormat.EHorizontal[] s_horizontal = {
		AlignFormat.eHorizontalLeft, AlignFormat.eHorizontalCenter,
		AlignFormat.eHorizontalRight, AlignFormat.eHorizontalJustify,
		AlignFormat.eHorizontalDistributed };
	private static final AlignFormat.EVertical[] s_vertical = {
		AlignFormat.eVerticalTop, AlignFormat.eVerticalCenter,
		AlignFormat.eVerticalBottom, AlignFormat.eVerticalJustify,
		AlignFormat.eVerticalDistributed };

	private JComboBox	m_cboHorizontal;
	private JComboBox	m_cboVertical;
	private AlignFormat	m_format;

	public AlignmentPanel(Container container, AlignFormat format)
	{
		super(container, Resources.lockAndGetResources(container.getGroup()),
			1073741872, 1073741872);

		m_format = format;
	}

	public void set()
	{
	}

	public void initLayout()
	{
		super.initLayout();

		m_cboHorizontal = getJComboBox(1073872907);
		m_cboVertical = getJComboBox(1073872912);
	}

	public void actionPerformed(ActionEvent event)
	{
		Object object = event.getSource();
		// An index of -1, no selection, leaves the format untouched and not marked modified.
		if(object != null && object == m_cboHorizontal)
		{
			int i = m_cboHorizontal.getSelectedIndex();
			if(i >= 0 && i < s_horizontal.length)
			{
				m_format.setHorizontalAlignment(s_horizontal[i]);
				setModified(true);
			}
		}
		else if(object != null && object == m_cboVertical)
		{
			int i = m_cboVertical.getSelectedIndex();
			if(i >= 0 && i < s_vertical.length)
			{
				m_format.setVerticalAlignment(s_vertical[i]);
				setModified(true);
			}
		}
	}

	public void init()
	{
		// -1 clears a combo's selection when its alignment is undefined.
		int j = -1;
		if(!m_format.isUndefined(AlignFormat.eHorizontalAlignment))
		{
			short n = m_format.getHorizontalAlignment().getValue();
			for(int i = 0; i < s_horizontal.length; i++)
				if(s_horizontal[i].getValue() == n)
					j = i;
		}
		m_cboHorizontal.setSelectedIndex(j);

		j = -1;
		if(!m_format.isUndefined(AlignFormat.eVerticalAlignment))
		{
			short n = m_format.getVerticalAlignment().getValue();
			for(int i = 0; i < s_vertical.length; i++)
				if(s_vertical[i].getValue() == n)
					j = i;
		}
		m_cboVertical.setSelectedIndex(j);
	}
}
