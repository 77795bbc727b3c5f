package com.f1j.mvc;

/**
 * The mouser of the new tab after the last tab: it highlights the new tab while the mouse is over
 * it, and a press asks the tab controller for a new tab.
 */
public class NewTabMouser extends Mouser
{
	final TabView m_view;

	protected NewTabMouser(TabController controller)
	{
		super(controller, (short) 0, false);
		m_view = (TabView)controller.getView();
	}

	public boolean hit()
	{
		return m_view.isInNewTab(getX(), getY());
	}

	public void beginFocus(Mouser pMouser)
	{
		m_view.setNewTabHighlight(true);
	}

	public void endFocus(Mouser pMouser)
	{
		m_view.setNewTabHighlight(false);
	}

	public boolean wantDblClk()
	{
		return false;
	}

	public boolean down()
	{
		if(getButton() == 1)
			((TabController)controller).onNewTab();
		return true;
	}

	public String getToolTipText()
	{
		return ((TabController)controller).getNewTabTooltipText();
	}
}
