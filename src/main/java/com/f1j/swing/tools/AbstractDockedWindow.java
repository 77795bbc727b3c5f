package com.f1j.swing.tools;

import javax.swing.JPanel;

/**
 * Base of the windows docked in a docking area at an edge of a frame, such as a docked toolbar
 * or panel: a panel the area lays out beside the others docked there.
 */
public abstract class AbstractDockedWindow extends JPanel
{
	public static final long serialVersionUID = 1L;

	/** The place among the docked windows the window was made for. */
	protected final int m_nOrder;

	protected AbstractDockedWindow(int nOrder)
	{
		m_nOrder = nOrder;
	}
}
