/*
 * Draws a title at the top left of a group of children, with a two-pixel etched line running from
 * the end of the text to the right edge, instead of a full frame. Sizing works as in a framed
 * title: getAdjustedSize widens the size to fit the title and the width limits. In addition, a
 * panel with no children gets a fixed height of one font line plus 2 dialog units. Zero alignments
 * place the panel at the top left in box-style layouts.
 */
package com.f1j.swing.tools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.SystemColor;

public class TitlePanel extends javax.swing.JPanel implements Panel
{
	private String m_strTitle;
	private Color m_clrTitle;
	private Color m_clrDisabled;
	private Color m_clrHighlight;
	private Color m_clrShadow;

	private int m_nMinimumWidth = 0;
	private int m_nMaximumWidth = Integer.MAX_VALUE;
	/**
	 * Package-private and only read in this class. It decides whether the insets include a
	 * 9-dialog-unit right margin.
	 */
	boolean m_bWantsRightMargin = false;

	public void setMinimumWidth(int n)
	{
		m_nMinimumWidth = n;
	}
	public void setMaximumWidth(int n)
	{
		m_nMaximumWidth = n;
	}

	public Insets getInsets()
	{
		// The bottom inset is 0, so children sit directly under the title row.
		return DlgUnits.dlusToPixels(this,
			new Insets(11, 9, 0, (m_bWantsRightMargin) ? 9 : 0));
	}

	public void setEnabled(boolean bEnable)
	{
		super.setEnabled(bEnable);

		repaint();
	}

	public void setText(String str)
	{
		m_strTitle = str;

		repaint();
	}
	public String getText()
	{
		return m_strTitle;
	}

	public TitlePanel(String strTitle)
	{
		m_strTitle = strTitle;
		m_clrTitle = SystemColor.textText;
		m_clrDisabled = SystemColor.textInactiveText;
		m_clrHighlight = SystemColor.controlLtHighlight;
		m_clrShadow = SystemColor.controlShadow;
	}

	public void paint(Graphics g)
	{
		super.paint(g);

		FontMetrics fm = g.getFontMetrics();
		int nYOffset = DlgUnits.yDlusToPixels(this, 4);
		int nLeftTextWidth = fm.stringWidth(m_strTitle);

		g.setColor((isEnabled()) ? m_clrTitle : m_clrDisabled);
		g.drawString(m_strTitle, 1, fm.getMaxAscent());
		g.setColor(m_clrShadow);
		// The shadow line starts one pixel past the title text, at 4 dialog units down, and the
		// highlight line sits one pixel below it.
		g.drawLine(nLeftTextWidth + 1, nYOffset, getWidth(), nYOffset);
		g.setColor(m_clrHighlight);
		g.drawLine(nLeftTextWidth + 1, nYOffset + 1, getWidth() , nYOffset + 1);
	}

	/**
	 * Width follows the same order as the framed title: the title plus 9 dialog units on each
	 * side, then the minimum, then the maximum, which wins. A panel with children keeps its
	 * computed height unless that is less than one font line.
	 */
	public Dimension getAdjustedSize(Dimension s)
	{
		if(!isVisible())
		{
			return new Dimension(0, 0);
		}

		FontMetrics fm = getFontMetrics(getFont());
		int nXOffset = DlgUnits.xDlusToPixels(this, 9);
		int nMinimumWidth = fm.stringWidth(m_strTitle) + nXOffset * 2;
		if(nMinimumWidth > s.width)
		{
			s.width = nMinimumWidth;
		}
		if(m_nMinimumWidth > s.width)
		{
			s.width = m_nMinimumWidth;
		}
		if(m_nMaximumWidth < s.width)
		{
			s.width = m_nMaximumWidth;
		}
		if(getComponentCount() == 0)
		{
			s.height = fm.getHeight() + DlgUnits.yDlusToPixels(this, 2);
		}
		else if(s.height < fm.getHeight())
		{
			s.height = fm.getHeight();
		}

		return s;
	}

	public Dimension getMinimumSize()
	{
		return getAdjustedSize(super.getMinimumSize());
	}

	public Dimension getPreferredSize()
	{
		return getAdjustedSize(super.getPreferredSize());
	}

	public float getAlignmentX()
	{
		return 0;
	}

	public float getAlignmentY()
	{
		return 0;
	}


	private java.awt.Container m_container;
	public java.awt.Container getContainer()
	{
		return ((m_container == null) ? this : m_container);
	}

	public void setContainer(java.awt.Container container)
	{
		assert(isAncestorOf(container));

		m_container = container;
	}

}
