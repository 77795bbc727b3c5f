package com.f1j.swing.engine.ss;

import java.util.EventListener;

/**
 *  Told when a hyperlink is clicked. A listener that returns true has handled the click, and JBook follows the link no further. Register with JBook.addHyperlinkListener.
 */
public interface HyperlinkListener extends EventListener
{
	public boolean hyperlinkClicked( HyperlinkEvent event );
}
