package com.f1j.swing.tools;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * A ruler of character columns, shown above fixed-width text, with markers at column positions.
 * Its look and mouse handling come from the UI registered for "com.f1j.swing.tools.RulerUI",
 * BasicRulerUI unless another is. A change of the markers by the user is told as a change of the
 * property "value".
 */
public class ColumnRuler extends JComponent
{
	public static final long serialVersionUID = 1L;

	private static final String uiClassID = "com.f1j.swing.tools.RulerUI";

	public ColumnRuler()
	{
		updateUI();
	}

	public void updateUI()
	{
		if (UIManager.get(uiClassID) == null)
			UIManager.put(uiClassID, BasicRulerUI.class.getName());
		setUI(UIManager.getUI(this));
	}

	public String getUIClassID()
	{
		return uiClassID;
	}

	public javax.swing.plaf.ComponentUI getUI()
	{
		return ui;
	}

	/**
	 * The width of a character column, in pixels.
	 */
	public int getTickWidth()
	{
		return m_nTickWidth;
	}

	public void setTickWidth(int nTickWidth)
	{
		m_nTickWidth = Math.max(1, nTickWidth);
		revalidate();
		repaint();
	}

	/**
	 * The columns of the markers, ascending.
	 */
	public int[] getValues()
	{
		return m_values.clone();
	}

	/**
	 * Sets the markers; this tells no listener, as it is no change by the user.
	 */
	public void setValues(int[] values)
	{
		m_values = (values == null) ? new int[0] : values.clone();
		java.util.Arrays.sort(m_values);
		repaint();
	}

	/**
	 * The user moved, added or removed a marker.
	 */
	void changeValues(int[] values)
	{
		int[] old = m_values;
		setValues(values);
		firePropertyChange("value", old, m_values.clone());
	}

	private int m_nTickWidth = 8;
	private int[] m_values = new int[0];
}
