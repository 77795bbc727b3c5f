package com.f1j.swing.ui.chart;

import com.f1j.chart.Constants;

import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
* <p> Description: </p> Base panel for a tab that holds a group of toggle
* buttons, one of which is selected.
**/
class TogglePanelBase
extends JPanel implements Constants
{
	TogglePanelBase(Tab tab)
	{
		m_tab = tab;
	}
	protected Tab getTab() { return m_tab; }
	private JToggleButton[] getButtonTypes() { return m_btnTypes; }
	protected void setButtonTypes(JToggleButton[] buttonTypes)
	{
		m_btnTypes = buttonTypes;
	}
	/**
	 * Returns the first selected button. If none is selected, the assertion fails and -1 is
	 * returned.
	 */
	int getSelectedIndex()
	{
		for (int i = 0; i < m_btnTypes.length; i++)
		{
			if (m_btnTypes[i].isSelected())
			{
				return i;
			}
		}
		assert false;
		return -1;
	}
	void setSelectedIndex(int index)
	{
		// For an empty array or an index at or past the end, nothing is selected and the assertion
		// fails.
		if (m_btnTypes.length > 0 && index < m_btnTypes.length)
		{
			m_btnTypes[index].setSelected(true);
		}
		else
		{
			assert false;
		}
	}
	private final Tab m_tab;
	private JToggleButton[] m_btnTypes;
}
