package com.f1j.ss;

/**
 * The sheet tab mouser of the spreadsheet controller: selecting, double clicking and dragging
 * the sheet tabs, as the tab controller does for any tab view.
 */
class TabMouser extends com.f1j.mvc.TabMouser
{
	TabMouser(Controller controller)
	{
		super(controller);
	}
}
