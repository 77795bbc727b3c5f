package com.f1j.ss;

/**
 * Takes the mouse while the view is in scroll mode, where the distance of the pointer from the
 * scroll anchor sets the speed and direction of scrolling. Any press ends the mode.
 */
class ScrollMouser extends com.f1j.mvc.Mouser
{
	ScrollMouser(Controller controller)
	{
		super(controller, (short) 0, false);
	}

	public boolean hit()
	{
		return ((View) getView()).getInScrollMode();
	}

	public boolean move()
	{
		((View) getView()).variableScroll(getX(), getY());
		return true;
	}

	public boolean down()
	{
		((View) getView()).endScrollMode();
		return true;
	}

	public boolean wantDblClk()
	{
		return false;
	}
}
