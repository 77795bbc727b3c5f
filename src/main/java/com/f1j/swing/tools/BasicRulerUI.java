/*
 * Paints a ColumnRuler and edits its markers with the mouse. installUI ties one UI to one ruler as
 * its mouse listener. A press picks the marker at the nearest column or adds one, dragging moves
 * the picked marker, and a release off the ruler removes it. Every such change goes to the ruler's
 * changeValues, which tells listeners. The marker array is kept sorted, so the picked index in
 * m_nDragged is found again after each add.
 */
package com.f1j.swing.tools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

/**
 * The look and mouse handling of a ColumnRuler: a tick at every column, a longer one every five
 * and a number every ten, and a marker at each value. A click between markers adds one at that
 * column, a marker can be dragged to another column, and dragging it off the ruler or double
 * clicking it removes it.
 */
public class BasicRulerUI extends ComponentUI implements MouseListener, MouseMotionListener
{
	/**
	 * A ruler keeps one UI, so that the UI asked for again is the one it paints with.
	 */
	public static ComponentUI createUI(JComponent c)
	{
		// Handing back the UI already installed keeps its scroll text and drag state when the
		// ruler's updateUI runs again.
		if (c instanceof ColumnRuler && ((ColumnRuler)c).getUI() instanceof BasicRulerUI)
			return ((ColumnRuler)c).getUI();
		return new BasicRulerUI();
	}

	/**
	 * The text the ruler stands above; its preferred width is the ruler's.
	 */
	public void setScrollText(ScrollText scrollText)
	{
		m_scrollText = scrollText;
		if (m_ruler != null)
			m_ruler.revalidate();
	}

	public void installUI(JComponent c)
	{
		// A UI moved to another ruler first stops listening to the old one, so it only ever
		// handles one ruler's mouse events.
		if (m_ruler != null && m_ruler != c)
			uninstallUI(m_ruler);
		m_ruler = (ColumnRuler)c;
		m_ruler.setOpaque(true);
		m_ruler.setBackground(UIManager.getColor("Panel.background"));
		m_ruler.setForeground(UIManager.getColor("Label.foreground"));
		m_ruler.setFont(UIManager.getFont("Label.font"));
		m_ruler.addMouseListener(this);
		m_ruler.addMouseMotionListener(this);
	}

	public void uninstallUI(JComponent c)
	{
		c.removeMouseListener(this);
		c.removeMouseMotionListener(this);
		m_ruler = null;
	}

	public Dimension getPreferredSize(JComponent c)
	{
		ColumnRuler ruler = (ColumnRuler)c;
		int width = 0;
		if (m_scrollText != null)
			width = m_scrollText.getTextArea().getPreferredSize().width;
		int[] values = ruler.getValues();
		if (values.length > 0)
			width = Math.max(width, (values[values.length - 1] + 10) * ruler.getTickWidth());
		FontMetrics fm = c.getFontMetrics(c.getFont());
		// One text line for the numbers, the long tick of 2 * 3 = 6 pixels, and 2 pixels of
		// margin.
		return new Dimension(width, fm.getHeight() + kTickHeight * 2 + 2);
	}

	public void paint(Graphics g, JComponent c)
	{
		ColumnRuler ruler = (ColumnRuler)c;
		int tick = ruler.getTickWidth();
		int height = c.getHeight();
		FontMetrics fm = g.getFontMetrics(c.getFont());

		if (c.isOpaque())
		{
			g.setColor(c.getBackground());
			g.fillRect(0, 0, c.getWidth(), height);
		}
		g.setColor(c.getForeground());
		g.drawLine(0, height - 1, c.getWidth(), height - 1);

		java.awt.Rectangle clip = g.getClipBounds();
		int first = (clip == null) ? 0 : clip.x / tick;
		// Only the columns inside the clip are drawn: a clip at x 100 of width 50 with a tick of 8
		// gives columns 12 to 150 / 8 + 1 = 19, the +1 covering the part-column at the right edge.
		int last = (clip == null) ? c.getWidth() / tick : (clip.x + clip.width) / tick + 1;
		for (int col = first; col <= last; col++)
		{
			int x = col * tick;
			int len = (col % 5 == 0) ? kTickHeight * 2 : kTickHeight;
			g.drawLine(x, height - 1 - len, x, height - 1);
			// Column 0 gets a long tick but no number.
			if (col % 10 == 0 && col > 0)
			{
				String s = Integer.toString(col);
				g.drawString(s, x - fm.stringWidth(s) / 2, fm.getAscent());
			}
		}

		int[] values = ruler.getValues();
		g.setColor(c.isEnabled() ? Color.blue : Color.gray);
		for (int i = 0; i < values.length; i++)
		{
			int x = values[i] * tick;
			// A downward triangle 8 pixels wide, from the top of a long tick to its tip on the
			// bottom line.
			g.fillPolygon(new int[] {x - 4, x + 4, x}, new int[] {height - 1 - kTickHeight * 2, height - 1 - kTickHeight * 2, height - 1}, 3);
		}
	}

	// MouseListener

	public void mousePressed(MouseEvent e)
	{
		if (!m_ruler.isEnabled())
			return;
		int col = getColumn(e.getX());
		int[] values = m_ruler.getValues();
		// The index of a marker already at the pressed column, or -1 when there is none.
		m_nDragged = indexOf(values, col);
		if (e.getClickCount() == 2 && m_nDragged >= 0)
		{
			m_ruler.changeValues(remove(values, m_nDragged));
			m_nDragged = -1;
		}
		else if (m_nDragged < 0 && col > 0)
		{
			// Column 0 never gets a marker. add sorts the array, so the new marker's index is
			// looked up again instead of being taken as the last one.
			values = add(values, col);
			m_ruler.changeValues(values);
			m_nDragged = indexOf(values, col);
		}
	}

	public void mouseDragged(MouseEvent e)
	{
		if (m_nDragged < 0)
			return;
		int[] values = m_ruler.getValues();
		int col = getColumn(e.getX());
		// A marker only moves to a free column, so no two markers ever share one.
		if (col > 0 && col != values[m_nDragged] && indexOf(values, col) < 0)
		{
			// Removing and adding re-sorts, so the marker can pass others: dragging index 0 of
			// {10, 20} to 25 gives {20, 25} and m_nDragged 1.
			values = add(remove(values, m_nDragged), col);
			m_nDragged = indexOf(values, col);
			m_ruler.changeValues(values);
		}
	}

	public void mouseReleased(MouseEvent e)
	{
		// Letting go above or below the ruler removes the dragged marker.
		if (m_nDragged >= 0 && (e.getY() < 0 || e.getY() >= m_ruler.getHeight()))
			m_ruler.changeValues(remove(m_ruler.getValues(), m_nDragged));
		m_nDragged = -1;
	}

	public void mouseClicked(MouseEvent e)
	{
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	public void mouseMoved(MouseEvent e)
	{
	}

	/**
	 * The column nearest to x.
	 */
	private int getColumn(int x)
	{
		int tick = m_ruler.getTickWidth();
		// Rounds to the nearest column and clamps at 0: with a tick of 8, x 13 gives (13 + 4) / 8
		// = 2 and x 11 gives 1.
		return Math.max(0, (x + tick / 2) / tick);
	}

	private static int indexOf(int[] values, int col)
	{
		for (int i = 0; i < values.length; i++)
			if (values[i] == col)
				return i;
		return -1;
	}

	private static int[] add(int[] values, int col)
	{
		int[] result = new int[values.length + 1];
		System.arraycopy(values, 0, result, 0, values.length);
		result[values.length] = col;
		java.util.Arrays.sort(result);
		return result;
	}

	private static int[] remove(int[] values, int index)
	{
		int[] result = new int[values.length - 1];
		System.arraycopy(values, 0, result, 0, index);
		System.arraycopy(values, index + 1, result, index, values.length - index - 1);
		return result;
	}

	private static final int kTickHeight = 3;

	private ColumnRuler m_ruler;
	private ScrollText m_scrollText;
	/** Index of the marker being dragged, or -1. */
	private int m_nDragged = -1;
}
