package com.f1j.ss;

/**
 * The new sheet tab mouser of the spreadsheet controller: clicking the new tab asks the
 * controller for a new sheet, as the tab controller does for any tab view.
 */
class NewTabMouser extends com.f1j.mvc.NewTabMouser
{
	NewTabMouser(Controller controller)
	{
		super(controller);
	}
}
