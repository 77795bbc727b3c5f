/*
 * Frames a group of child components under a title, in one of two modes. It either uses a Swing
 * TitledBorder, when constructed with bTitleBorder true, or paints its own etched rectangle with
 * the title text. Insets, title colour, text and font updates each act on whichever mode was
 * chosen. getMinimumSize and getPreferredSize both pass through getAdjustedSize, which widens the
 * size to fit the title and clamps it to the configured width limits. getContainer returns the
 * panel itself unless setContainer has named a descendant.
 */
package com.f1j.swing.tools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.SystemColor;

import javax.swing.border.TitledBorder;

public class TitleFrame extends javax.swing.JPanel implements Panel
{
	private TitledBorder m_ttlBorder;
	private String m_strTitle;
	private Color m_clrTitle;
	private Color m_clrDisabled;
	private Color m_clrHighlight;
	private Color m_clrShadow;

	/**
	 * The defaults of 0 and Integer.MAX_VALUE leave the width unclamped until the setters are
	 * called.
	 */
	private int m_nMinimumWidth = 0;
	private int m_nMaximumWidth = Integer.MAX_VALUE;

	public void setMinimumWidth(int n)
	{
		m_nMinimumWidth = n;
	}
	public void setMaximumWidth(int n)
	{
		m_nMaximumWidth = n;
	}

	/**
	 * In border mode the insets are fixed pixel values. Otherwise dialog units are converted to
	 * pixels, with the larger top inset leaving room for the painted title line.
	 */
	public Insets getInsets()
	{
		if(m_ttlBorder != null)
		{
			return new Insets(20, 10, 10, 10);
		}
		return DlgUnits.dlusToPixels(this,
			new Insets(11, 9, 7, 9));
	}

	public void setEnabled(boolean bEnable)
	{
		super.setEnabled(bEnable);

		if(m_ttlBorder != null)
		{
			m_ttlBorder.setTitleColor((bEnable) ? m_clrTitle : m_clrDisabled);
		}

		repaint();
	}

	public void setText(String str)
	{
		m_strTitle = str;

		if(m_ttlBorder != null)
		{
			m_ttlBorder.setTitle(m_strTitle);
		}

		repaint();
	}
	public String getText()
	{
		return m_strTitle;
	}

	public void setFont(Font font)
	{
		super.setFont(font);

		if(m_ttlBorder != null)
		{
			m_ttlBorder.setTitleFont(font);
		}
	}

	public TitleFrame(String strTitle, boolean bTitleBorder)
	{
		m_strTitle = strTitle;
		m_clrTitle = SystemColor.textText;
		m_clrDisabled = SystemColor.textInactiveText;
		m_clrHighlight = SystemColor.controlLtHighlight;
		m_clrShadow = SystemColor.controlShadow;
		if(bTitleBorder)
		{
			// In border mode m_clrTitle is replaced by the border's own title colour, so
			// setEnabled switches between that colour and the inactive text colour.
			m_ttlBorder = new TitledBorder(strTitle);
			m_ttlBorder.setTitleFont(getFont());
			m_clrTitle = m_ttlBorder.getTitleColor();
			m_clrDisabled = SystemColor.textInactiveText;
			setBorder(m_ttlBorder);
		}
	}

	/**
	 * Reused on every paint rather than allocated each time.
	 */
	private Rectangle m_rc = new Rectangle();
	private java.awt.Container m_container;

	/**
	 * Draws only in the self-painted mode, and after super.paint, so the frame and title are drawn
	 * over the children's painting.
	 */
	public void paint(Graphics g)
	{
		super.paint(g);

		if(m_ttlBorder == null)
		{
			getBounds(m_rc);
			m_rc.y = 0;
			m_rc.x = 0;
			m_rc.width = getWidth();
			m_rc.height = getHeight();

			FontMetrics fm = g.getFontMetrics();
			// Moving the top edge down 4 dialog units makes it run beside the title text, whose
			// baseline sits at the font's maximum ascent from the top.
			int nYOffset = DlgUnits.yDlusToPixels(this, 4);
			m_rc.y += nYOffset;
			m_rc.height -= nYOffset;

			int nXOffset = DlgUnits.xDlusToPixels(this, 9);
			int nLeftTextWidth = fm.stringWidth(m_strTitle);
			// The top edge is split around the title. One segment runs up to just before nXOffset,
			// and the other starts one pixel after the title ends. For example, with nXOffset 13
			// and a title 60 pixels wide, it starts at 74.
			int nRighTextOffset = nXOffset + fm.stringWidth(m_strTitle);

			g.setColor((isEnabled()) ? m_clrTitle : m_clrDisabled);
			g.drawString(m_strTitle, nXOffset, fm.getMaxAscent());
			// The shadow lines on the outer top and left and the inner bottom and right, combined
			// with highlight lines offset by one pixel, give the etched look.
			g.setColor(m_clrShadow);
			g.drawLine(m_rc.x, m_rc.y, nXOffset - 1, m_rc.y);
			g.drawLine(nRighTextOffset + 1, m_rc.y, nRighTextOffset + m_rc.width - nLeftTextWidth - 1, m_rc.y);
			g.drawLine(m_rc.x, m_rc.y, m_rc.x, m_rc.y + m_rc.height);
			g.drawLine(m_rc.x + 2, m_rc.y + m_rc.height - 2, m_rc.x + m_rc.width - 2, m_rc.y + m_rc.height - 2);
			g.drawLine(m_rc.x + m_rc.width - 2, m_rc.y + 2, m_rc.x + m_rc.width - 2, m_rc.y + m_rc.height - 2);
			g.setColor(m_clrHighlight);
			g.drawLine(m_rc.x + 1, m_rc.y + 1, nXOffset - 1, m_rc.y + 1);
			g.drawLine(nRighTextOffset + 1, m_rc.y + 1, nRighTextOffset + m_rc.width - nLeftTextWidth - 2, m_rc.y + 1);
			g.drawLine(m_rc.x + 1, m_rc.y + 1, m_rc.x + 1, m_rc.y + m_rc.height - 2);
			g.drawLine(m_rc.x + 1, m_rc.y + m_rc.height - 1, m_rc.x + m_rc.width - 1, m_rc.y + m_rc.height - 1);
			g.drawLine(m_rc.x + m_rc.width - 1, m_rc.y + 1, m_rc.x + m_rc.width - 1, m_rc.y + m_rc.height - 1);
		}
	}

	/**
	 * Changes and returns the Dimension passed in, and returns 0 by 0 when hidden. Example: a
	 * 60-pixel title with a 13-pixel offset needs 86; a minimum of 100 raises it to 100; a maximum
	 * of 90 then cuts it to 90, so the maximum wins over both. The height is at least one font
	 * line.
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
		if(s.height < fm.getHeight())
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

	public java.awt.Container getContainer()
	{
		return ((m_container == null) ? this : m_container);
	}

	/**
	 * Only a descendant is accepted, and only when assertions are enabled.
	 */
	public void setContainer(java.awt.Container container)
	{
		assert(isAncestorOf(container));

		m_container = container;
	}
}
