/*
 * Lets the user drag the tab slider to set the share of m_tabMaxRect width given to tabs. A double
 * click resets that share to 0.60.
 */
package com.f1j.mvc;

class TabSliderMouser extends Mouser
{
	final TabView m_view;
	int m_offset;

	TabSliderMouser(TabController controller)
	{
		super(controller, (short) 31, false);
		m_view = (TabView)controller.getView();
	}

	public boolean dblClk()
	{
		if(m_view.getTabModel().getTabRatio() != 0.60)
		{
			m_view.getTabModel().setTabRatio(0.60);
			m_view.invalidateLayout();
		}
		return true;
	}
	
	public boolean down()
	{
		// Keeps the pointer's offset within the slider, so the slider doesn't jump to the pointer.
		m_offset = getX()-m_view.m_tabSliderRect.x;
		return true;
	}
	
	public boolean hit()
	{
		int x = getX();
		int y = getY();

		return m_view.getShowTabs() != 0
						&& m_view.m_tabSliderRect.contains(x, y);
	}

	public boolean move()
	{
		double dRatio;
		// For example, a width of 400 with x minus offset equal to 240 gives 0.6; results are
		// clamped to 0 through 1.
		dRatio = (double) (getX()-m_offset) / m_view.m_tabMaxRect.width;
		if(dRatio < 0)
			dRatio = 0;
		else if(dRatio > 1)
			dRatio = 1;
		if(m_view.getTabModel().getTabRatio() != dRatio)
		{
			m_view.getTabModel().setTabRatio(dRatio);
			m_view.invalidateLayout();
		}
		
		return true;
	}
}
