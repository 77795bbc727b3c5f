/*
 * Drives one tab scroll button, chosen by its index. Focus turns the button's highlight on and
 * off. A press marks it down and scrolls once. While held, a move over the button scrolls again
 * once 250 ms have passed since the press, so after T+250 every move scrolls.
 */
package com.f1j.mvc;

class TabScrollerMouser extends Mouser
{
	final TabView m_view;
	final int m_button;

	long m_downTime;

	TabScrollerMouser(TabController controller, int button)
	{
		super(controller, (short) 0, false);
		m_view = (TabView)controller.getView();
		m_button = button;
	}
	
	public boolean hit()
	{
		return m_view.isInTabScroll(getX(), getY(), m_button);
	}
	
	public void beginFocus(Mouser pMouser)
	{
		m_view.setTabScrollHighlight(m_button, true);
	}

	public void endFocus(Mouser pMouser)
	{
		m_view.setTabScrollHighlight(m_button, false);
	}
	
	public boolean wantDblClk()
	{
		return false;
	}

	public boolean down()
	{
		m_view.setTabScrollDown(m_button, true);
		m_view.scrollTabs(m_button);
		m_downTime = System.currentTimeMillis();
		return true;
	}

	public boolean up()
	{
		m_view.setTabScrollDown(m_button, false);
		return true;
	}

	public boolean move()
	{
		// The pressed look tracks whether the pointer is still over the button.
		boolean bHit = hit();
		m_view.setTabScrollDown(m_button, bHit);
		if(bHit && System.currentTimeMillis() > m_downTime+250L)
			m_view.scrollTabs(m_button);
		return true;
	}
	
}
