package com.f1j.swing.engine.ss;

import com.f1j.stdgui.engine.ss.Resources;
import com.f1j.ui.mvc.UIEvent;

/**
 *  The UI factory of the engine itself, the first one a JBook registers. The menus and dialogs of
 *  the book's UI events are shown by the UI part's factory (com.f1j.swing.ui.ss.UIFactory), which
 *  the JBook loads by name next to this one when that part is present; this one leaves every event
 *  to it and handles the commands its base class handles.
 */
class UIFactory extends com.f1j.swing.tools.UIFactory
{
	UIFactory( JBook jbook )
	{
		super( jbook, Resources.lockAndGetResources( jbook.getAdapter().getGroup() ) );
	}

	public void actionPerformed( UIEvent event )
	{
	}
}
