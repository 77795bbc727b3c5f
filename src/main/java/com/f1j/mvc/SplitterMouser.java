/*
 * Handles mouse gestures on a tab view's splitter bars. A press records the press point and which
 * bars it hit, and draws inverted feedback lines. Each move snaps and clamps the position, erases
 * the old lines and draws new ones. A release erases the lines and, if the pointer moved far
 * enough, commits the split to the model. Because inverting toggles pixels, every drawn line at
 * m_pos must be inverted once more to erase it; down() must run before setPos(), since it fills
 * m_splittableRect.
 */
package com.f1j.mvc;

import com.obvivio.util.Debug;
import com.f1j.impl.paint.DC;
import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.Rectangle;
import com.f1j.util.DataConflictException;

/**
 * A double click asks the view to auto-split along whichever splitter bars contain the pointer.
 */
class SplitterMouser extends Mouser
{
	Point m_tmpPos = new Point();
	Point m_pos = new Point();
	/**
	 * Bounds taken from the view on each press; setPos() clamps the feedback position into it.
	 */
	Rectangle m_splittableRect;
	int m_nDownX;
	int m_nDownY;
	boolean m_bMovingX;
	boolean m_bMovingY;

	SplitterMouser(TabController controller)
	{
		super(controller, (short) 14, false);
	}
	
	public boolean dblClk()
	{
		final TabView view = (TabView) getView();
		final int x = getX();
		final int y = getY();
		
		try 
		{
			view.autoSplit(view.m_hSplitterRect.contains(x,y), view.m_vSplitterRect.contains(x,y));
		} 
		catch(DataConflictException ex)
		{
			assert Debug.logExceptionAndAssert(ex);
		}
		
		return true;
	}

	/**
	 * Snaps the pointer to the grid and clamps it into m_splittableRect; for example, with x at
	 * 10, a snapped x of 4 becomes 10.
	 */
	protected void setPos(boolean bUpdate)
	{
		m_tmpPos.set(getX(), getY());
        ((TabView)getView()).snapToGrid(m_tmpPos);
		if(m_tmpPos.x < m_splittableRect.x)
			m_tmpPos.x = m_splittableRect.x;
		else if(m_tmpPos.x > m_splittableRect.right())
			m_tmpPos.x = m_splittableRect.right();
			
		if(m_tmpPos.y < m_splittableRect.y)
			m_tmpPos.y = m_splittableRect.y;
		else if(m_tmpPos.y > m_splittableRect.bottom())
			m_tmpPos.y = m_splittableRect.bottom();
			
		// Redraws only when a moving axis changed, or when bUpdate forces it; the first invert
		// erases the line at the old m_pos and the second draws at the new one.
		if(m_bMovingX && m_tmpPos.x != m_pos.x || m_bMovingY && m_tmpPos.y != m_pos.y || bUpdate)
		{
			// From down(), bUpdate is true and nothing has been drawn yet, so the erase is
			// skipped.
			if(!bUpdate)
				invert();
			m_pos.copy(m_tmpPos);
			invert();
		}
	}
	
	public boolean down()
	{
		final TabView view = (TabView) getView();
		m_splittableRect = view.getSplittableRect();
		int x = m_nDownX = getX();
		int y = m_nDownY = getY();
		// The vertical bar moves the x split and the horizontal bar the y split; a press on both
		// moves both.
		m_bMovingX = view.m_vSplitterRect.contains(x,y);
		m_bMovingY = view.m_hSplitterRect.contains(x,y);
		setPos(true);
		return true;
	}
	
	public boolean hit()
	{
		final TabView view = (TabView) getView();

		// Splitter hits count only when the model has active splitters; the cell where both bars
		// cross gets its own cursor.
		if(view.getTabModel().isActiveSplitters())
		{
			int x = getX();
			int y = getY();
			
			if(view.m_hSplitterRect.contains(x,y))
			{
				if(view.m_vSplitterRect.contains(x,y))
					setCursor((short) 14);
				else
					setCursor((short) 30);
				return true;
			}
			else if(view.m_vSplitterRect.contains(x,y))
			{
				setCursor((short) 31);
				return true;
			}
		}
		return false;
	}

	/**
	 * Does nothing unless the adapter inverts on drag; then it toggles a strip across the view for
	 * each moving axis.
	 */
	public void invert()
	{
		if(getView().getAdapter().isInvertOnDrag())
		{
			DC dc = getView().getDC();
			if(m_bMovingX)
				dc.patInvert(m_pos.x, 0, 7, 32000);
			if(m_bMovingY)
				dc.patInvert(0, m_pos.y, 32000, 7);
			getView().release(dc);
		}
	}
	
	public boolean move()
	{
		// Ignored while the gesture still counts as a click; without inverted feedback, up() is
		// called on each move so the split follows the pointer live.
		if(!isClick() && (getX() != m_pos.x || getY() != m_pos.y))
		{
			setPos(false);
			setCursor(m_bMovingX?(m_bMovingY?(short) 14:(short) 31):(short) 30);
			if(!getView().getAdapter().isInvertOnDrag())
				up();
		}
		
		return true;
	}

	public boolean up()
	{	
		TabView view = (TabView) getView();
		invert();
		view.invalidateScrollbars();
		int	x = getX();
		int y = getY();
		// a release within one pixel of the press point leaves the split unchanged
		if(x < m_nDownX-1 || x > m_nDownX+1 || y < m_nDownY-1 || y > m_nDownY+1)
			view.getTabModel().setClientSplit(m_bMovingX?m_pos.x:view.m_split.x, m_bMovingY?m_pos.y:view.m_split.y);

		return true;
	}
}
