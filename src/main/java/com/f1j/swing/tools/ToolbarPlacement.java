/*
 * Holds a toolbar's floating position and size, its docked width, the side and position where it
 * last docked, and whether it is docked now. checkBounds pulls the floating origin back inside a
 * bounding rectangle.
 */
package com.f1j.swing.tools;

import java.awt.Rectangle;

public class ToolbarPlacement
{
	// Floating location
	public int m_x;
	public int m_y;

	// Size
	public int m_cx;
	public int m_cy;

	// Preferred width
	public int m_cxDocked;

	// Last place docked
	public short m_eDockedSide;
	public int m_nDockedPosition;

	// Are we currently docked
	public boolean m_bDocked;

	public ToolbarPlacement(int x, int y, int cx, int cy, int cxDocked,
		short eDockedSide, int nDockedPosition, boolean bDocked)
	{
		m_x = x;
		m_y = y;
		m_cx = cx;
		m_cy = cy;
		m_cxDocked = cxDocked;
		m_eDockedSide = eDockedSide;
		m_nDockedPosition = nDockedPosition;
		m_bDocked = bDocked;
	}

	/**
	 * Moves the origin only when it lies past the right or bottom edge, so that the far edge lines
	 * up with that edge. Example: with a rectangle of x 0 and width 800, m_x 900 and m_cx 200
	 * gives m_x 600.
	 */
	public void checkBounds(Rectangle rc)
	{
		int nRight = rc.x + rc.width;
		int nBottom = rc.y + rc.height;

		if(m_x > nRight)
		{
			m_x = nRight - m_cx;
		}
		if(m_y > nBottom)
		{
			m_y = nBottom - m_cy;
		}
	}
}
