/*
 * Selects tabs on press and drags the selected tabs to a new position, then reports a move or a
 * copy to the controller on release. hit() records the tab under the pointer in m_tab, which
 * down() and dblClk() then act on. A drag starts once the pointer moves more than two pixels from
 * the press point. Its insertion marker is drawn by inverting, so every draw is paired with an
 * erase at the same index.
 */
package com.f1j.mvc;

import com.f1j.impl.paint.DC;

public class TabMouser extends Mouser
{
	final TabView m_view;
	int m_tab;
	int m_downX;
	int m_downY;
	boolean m_isDown = false;
	boolean m_isInTabArea = false;
	int m_insertAt;
	boolean m_isDragging = false;
	boolean m_isCopy = false;

	protected TabMouser(TabController controller)
	{
		super(controller, (short) 0, false);
		m_view = (TabView)controller.getView();
	}
	
	/**
	 * If a tab context exists and the base double-click handles it, nothing more happens.
	 * Otherwise a left double-click on a non-current tab acts as a fresh press, and on the current
	 * tab calls onDblClickTab.
	 */
	public boolean dblClk()
	{
		eContext = ((TabController)controller).getTabContext();
		if(eContext == null || !super.dblClk())
		{
			if(getButton() == 1)
			{
				if(m_tab != m_view.getTabModel().getCurrentTab())
					return down();
				((TabController)controller).onDblClickTab(m_tab);
			}
		}
		return true;
	}

	public boolean down()
	{
		m_view.ensureVisibleTab(m_tab);
		
		if(isPopupTrigger())
		{
			m_view.getTabModel().setCurrentTab(m_tab);
		    eContext = ((TabController)controller).getTabContext();
			if(eContext != null)
				super.down();
		}
		else if(getButton() == 1)
		{
			// A shift press selects the range between the clicked and current tabs; with current
			// tab 2 and a click on 5, tabs 2 to 5 are selected and all others cleared. After the
			// swap, m_tab holds the lower bound.
			if(isShiftDown())
			{
				int iCurrentTab = m_view.getTabModel().getCurrentTab();
				if(m_tab > iCurrentTab)
				{
					int iTemp = m_tab;
					m_tab = iCurrentTab;
					iCurrentTab = iTemp;	
				}
				for(int i = 0; i < m_view.getTabModel().getTabCount(); i++)
					m_view.getTabModel().setTabSelected(i, i >= m_tab && i <= iCurrentTab);
			}
			else if(isControlDown())
			{
				m_view.toggleTab(m_tab);
			}
			else
			{
				m_view.getTabModel().setCurrentTab(m_tab);
			}
			
			m_isDown = true;
			m_isInTabArea = true;
			m_downX = getX();
			m_downY = getY();
		}
		
		return true;
	}

	public boolean hit()
	{
		int		x = getX();
		int		y = getY();
		int iTab = m_view.getTab(x, y);

		if(iTab != -1)
			m_tab = iTab;
		
		if(!m_isDragging)
			setCursor((short) 0);
		
		return iTab != -1;
	}

	public boolean move()
	{
		if(m_isDown)
		{
			int		x = getX();
			int		y = getY();
			
			if(m_isDragging)
			{
				// Crossing the edge of the tab area toggles the marker off or on; outside the area
				// the view is asked to scroll the tabs instead of tracking an insertion point.
				boolean isInTabArea = m_isInTabArea;
				m_isInTabArea = m_view.isDraggingInTabArea(x);
				if(m_isInTabArea != isInTabArea)
					invert();
				if(!m_isInTabArea)
				{
					m_view.checkTabScrolling(x);
					return true;
				}
			}
			
			int oldInsertAt = m_insertAt;
			m_insertAt = m_view.getTabInsertionIndex(x, y);

			if(m_isDragging)
			{
				// Erases the marker at the old index and draws it at the new one, only when the
				// index changed.
				invert(oldInsertAt);
			}
			else if(m_view.getTabModel().isDraggableTabs()
				&& m_view.getTabModel().isTabSelected(m_tab)
				&& (Math.abs(x - m_downX) > 2 || Math.abs(y - m_downY) > 2))
			{
				m_isDragging = true;
				invert();
			}
			if(m_isDragging)
			{
				// Holding Control at any point during the drag switches between copy and move, and
				// the cursor follows.
				m_isCopy = isControlDown();
				setCursor(m_isCopy ? (short) 38 : (short) 37);
			}
		}

		return true;
	}

	public boolean up()
	{
		// A drop outside the tab area commits nothing; its marker was already erased when the
		// pointer left the area.
		if(m_isInTabArea)
		{
			if(m_isDragging)
			{
				invert();
				setCursor((short) 0);
				if(m_isCopy)
					((TabController)controller).onCopyTabs(m_insertAt);
				else
					((TabController)controller).onMoveTabs(m_insertAt);
				m_isDragging = false;
			}
		}
		if(m_isDragging)
		{
			setCursor((short) 0);
			m_isDragging = false;
		}
		m_isDown = false;
		return true;
	}
	
	public void invert()
	{
		// The DC is released in finally, so it is returned even if drawing throws.
		DC dc = m_view.getDC();
		try
		{
			invert(dc);
		}
		finally
		{
			m_view.release(dc);
		}
	}
	
	public void invert(int oldInsertAt)
	{
		if(oldInsertAt != m_insertAt)
		{
			DC dc = m_view.getDC();
			try
			{
				invert(dc, oldInsertAt);
				invert(dc);
			}
			finally
			{
				m_view.release(dc);
			}
		}
	}
	
	public void invert(DC dc, int iTab)
	{
		m_view.invertTabInsertionPoint(dc, iTab);
	}
	
	public void invert(DC dc)
	{
		invert(dc, m_insertAt);
	}
	
	public boolean wantMovesWithMouseUp()
	{
		return true;
	}
	
	/**
	 * The view does not auto-scroll during this gesture; tab scrolling comes from
	 * checkTabScrolling in move().
	 */
	public boolean wantViewAutoScrolling()
	{
		return false;
	}
	
}
