/*
 * Shows a combo box whose three entries stand for context, left-to-right and right-to-left reading
 * order, and keeps it in step with an AlignFormat. init copies the format's reading order into the
 * selection, and actionPerformed writes the chosen order back and marks the panel modified.
 * initLayout must run first, because both of the other methods use the combo box it looks up.
 */
package com.f1j.swing.tools;

import com.f1j.paint.AlignFormat;
import com.f1j.stdgui.tools.Resources;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;

public class TextDirectionPanel extends MultiPanel
{
	private JComboBox	m_cboDirection;
	private AlignFormat	m_format;

	public TextDirectionPanel(Container container, AlignFormat format)
	{
		super(container, Resources.lockAndGetResources(container.getGroup()),
			1073741873, 1073741873);

		m_format = format;
	}

	public void set()
	{
	}

	public void initLayout()
	{
		super.initLayout();

		m_cboDirection = getJComboBox(1073872901);
	}

	public void actionPerformed(ActionEvent event)
	{
		Object object = event.getSource();
		if(object != null && object == m_cboDirection)
		{
			AlignFormat.EReadingOrder eReadingOrder = null;
			// Indexes 0, 1 and 2 must match the mapping in init. Any other index, such as -1 when
			// nothing is selected, leaves eReadingOrder null, so the format is left unchanged and
			// the panel is not marked modified.
			switch(m_cboDirection.getSelectedIndex())
			{
			case 0:
				eReadingOrder = AlignFormat.eReadingOrderContext;
				break;
			case 1:
				eReadingOrder = AlignFormat.eReadingOrderLeftToRight;
				break;
			case 2:
				eReadingOrder = AlignFormat.eReadingOrderRightToLeft;
				break;
			}
			if(eReadingOrder != null)
			{
				m_format.setReadingOrder(eReadingOrder);
				setModified(true);
			}
		}
	}

	public void init()
	{
		// -1 clears the combo box selection when the format has no reading order defined. Any
		// defined order other than context or left-to-right falls through to index 2.
		int j = -1;
		if(!m_format.isUndefined(AlignFormat.eReadingOrder))
		{
			AlignFormat.EReadingOrder eReadingOrder = m_format.getReadingOrder();
			if(eReadingOrder == AlignFormat.eReadingOrderContext)
			{
				j = 0;
			}
			else if(eReadingOrder == AlignFormat.eReadingOrderLeftToRight)
			{
				j = 1;
			}
			else
			{
				j = 2;
			}
		}
		m_cboDirection.setSelectedIndex(j);
	}
}
