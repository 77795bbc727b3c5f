package com.f1j.swing.engine.ss;

import com.f1j.swing.common.Adapter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 *  Holds a list box drawn by an adapter, such as a picker, in a scroll pane. It scrolls by whole
 *  items: a unit is one item, a block the items that fit in the visible height. The panel keeps
 *  the width of the scroll pane and the height of the list box. The list box's adapter draws
 *  it; the panel only scrolls it.
 */
public class ScrollableListBoxPanel extends JPanel implements Scrollable
{
	public static final long serialVersionUID = 1L;

	private final int m_itemHeight;

	public ScrollableListBoxPanel( Adapter adapter, int itemHeight )
	{
		super( new BorderLayout() );
		m_itemHeight = itemHeight;
	}

	public Dimension getPreferredScrollableViewportSize()
	{
		return getPreferredSize();
	}

	public int getScrollableUnitIncrement( Rectangle visibleRect, int orientation, int direction )
	{
		if ( orientation == SwingConstants.HORIZONTAL || m_itemHeight <= 0 )
		{
			return 1;
		}
		// Scrolling up from the middle of an item first shows the whole of that item.
		int offset = visibleRect.y % m_itemHeight;
		if ( direction < 0 )
		{
			return offset == 0 ? m_itemHeight : offset;
		}
		return m_itemHeight - offset;
	}

	public int getScrollableBlockIncrement( Rectangle visibleRect, int orientation, int direction )
	{
		if ( orientation == SwingConstants.HORIZONTAL )
		{
			return visibleRect.width;
		}
		if ( m_itemHeight <= 0 || visibleRect.height < m_itemHeight )
		{
			return visibleRect.height;
		}
		return visibleRect.height - visibleRect.height % m_itemHeight;
	}

	public boolean getScrollableTracksViewportWidth()
	{
		return true;
	}

	public boolean getScrollableTracksViewportHeight()
	{
		return false;
	}
}
