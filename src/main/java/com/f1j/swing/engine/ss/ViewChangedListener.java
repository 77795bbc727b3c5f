package com.f1j.swing.engine.ss;

import java.util.EventListener;

/**
 *  Told when the layout of the view changed. Register with JBook.addViewChangedListener.
 */
public interface ViewChangedListener extends EventListener
{
	public void viewChanged( ViewChangedEvent event );
}
